package COM.Lanrizo.Metaphrase;

import java.io.PrintStream;
import java.util.BitSet;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Several Match objects grouped under one set of chunk flags and one score. elements() enumerates
 * the stored Vector itself, not a copy.
 */
public class AmbigMatch extends MatchSet
{
/*
Stores information of an ambig match.
*/

protected  AmbigMatch(BitSet chunkFlags, int score, Vector matches){
  super(chunkFlags, score);
  this.matches = matches;
  }

// SECTION: Public Methods
public  void  Print(PrintStream out){
  out.println("Ambig Match: \t" + this.chunkFlags() + "\t" + this.score());

  // Each match is printed on its own line, indented by one tab under the header line.
  for(int i=0; i < matches.size(); i++) {
	Match match = (Match) matches.elementAt(i);
	out.print("\t");
	match.Print(out);
	}
  }

// Returns Match's
public  Enumeration  elements(){
  return matches.elements();
  }

// SECTION: Instance Variables
private	Vector	matches;
}
