package COM.Lanrizo.Metaphrase;

import java.io.PrintStream;

public class Definition   implements  ConceptElement
{
/*
Class representing a definition of a concept.
*/

// SECTION: Cons
protected  Definition(Source source, String text){
  this.source = source;
  this.text = text;
  }
// SECTION: Pub Meths
// Writes `Definition' to `out'
public	void  Print(PrintStream out){
  // Print shows the source SAB in parentheses. toString uses the source's own toString after a DEF
  // tag.
  out.println("(" + source.SAB() + ") " + text);
  }
// Identifying/SourceName
public	Source  source(){ return source;  }
// Text of the definition
public	String  text() { return text;  }
// Writes definition to string 
public	String  toString()  {
  return "DEF\t" + source + '\t' + text;
  }
// Identifying/SourceName
private	Source  source;
// Text of the definition
private	String  text;
}
