package COM.Lanrizo.Metaphrase;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Stack;
import java.util.StringTokenizer;

/**
 *
 * A SubmittedTerm holds attributes, descriptions of newly submitted terms
 * in the metaphrase server.
 *
 */
public class SubmittedTerm {
    private final Metaphrase metaphrase;
    private String newCUI;
    private String conceptID;
    private String relatedCUIs;
    private String name;
    private Concept nearestConcept;
    private Concept[] related;
    private String note;
    private Source source;
    private Dictionary attrs;
    private boolean resultflag;
    private String userid;

    /**
     * result layout: [0] code (null becomes ""), [1] name, [2] source SAB, [3] nearest concept id,
     * [4] note, [5] '|'-separated related ids, [6] serialized attribute Dictionary, [7] user id,
     * [8] Boolean result flag.
     */
    protected SubmittedTerm(Metaphrase host, Object[] result) {
	metaphrase = host;
	newCUI=(String)result[0];
	if (newCUI==null)
	    newCUI="";
	name=(String)result[1];
	// A failed source or concept lookup is only printed; construction goes on with source or
	// nearestConcept left null.
	try {
	    source=host.source((String)result[2]);
	    // A missing or empty nearest concept id is shown as "None", and nearestConcept stays null.
	    if (result[3] == null || result[3].equals(""))
		conceptID = "None";
	    else {
		nearestConcept = host.getConcept((String)result[3]);
		conceptID = nearestConcept.toString();
	    }
	} catch (Exception x) { x.printStackTrace(); }
	note=(String)result[4];
	Stack tmp=new Stack();
	if (result[5]!=null) {
	    StringTokenizer tok=new StringTokenizer((String)result[5], "|");
	    while (tok.hasMoreTokens())
		tmp.push(host.concept(tok.nextToken()));
	}
	// copyInto keeps push order, so related concepts keep the order of their ids.
	related = new Concept[tmp.size()];
	tmp.copyInto(related);
	resultflag=((Boolean)result[8]).booleanValue();
	userid=(String)result[7];
	byte[] attrData=(byte[])result[6];
	ByteArrayInputStream bis=new ByteArrayInputStream(attrData);
	try {
	    ObjectInputStream ois=new ObjectInputStream(bis) {
		protected Class resolveClass(ObjectStreamClass desc)
			throws IOException, ClassNotFoundException {
		    // Only Dictionary subclasses, String, Boolean, Character and java.lang Number classes
		    // are resolved. Any other class in the stream ends the read with
		    // InvalidClassException.
		    Class cls=super.resolveClass(desc);
		    if (!isAttributeClass(cls))
			throw new InvalidClassException(desc.getName(),
				"unexpected class in attribute data");
		    return cls;
		}
	    };
	    // Any failure here is printed, and attrs stays null.
	    attrs=(Dictionary)ois.readObject();
	    ois.close();
	} catch (IOException e) {
	    e.printStackTrace();
	} catch (ClassNotFoundException e) {
	    e.printStackTrace();
	} catch (Exception e) { e.printStackTrace(); }
    }

    private static boolean isAttributeClass(Class cls) {
	return Dictionary.class.isAssignableFrom(cls)
		|| cls==String.class || cls==Boolean.class
		|| cls==Character.class
		|| (Number.class.isAssignableFrom(cls)
		    && cls.getName().startsWith("java.lang."));
    }

    /**
     * Returns the Dictionary of user-defined attributes for this
     * SubmittedTerm.
     *
     */
    public Dictionary attributes() { return attrs; }

    /**
     * Returns the code for the concept group to which this specific term
     * was assigned.
     *
     */
    public String code() { return newCUI; }

    /**
     * Returns the name of the SubmittedTerm.
     *
     */
    public String name() { return name; }

    /**
     * Returns the nearest Metaphrase concept given for this term, or null
     * if none was given.
     *
     */
    public Concept nearestConcept() { return nearestConcept; }

    /**
     * Returns the note describing the SubmittedTerm.
     *
     */
    public String note() { return note; }

    /**
     * Returns the related concepts.
     *
     */
    public Concept[] relatedConcepts() { return related; }

    /**
     * Returns the source of the SubmittedTerm.
     *
     */
    public Source source() { return source; }

    /**
     * Returns a summary of the SubmittedTerm.
     *
     */
    public String toString() {
        String attrVals="";
	// Values are joined as text, each followed by two spaces.
	if(attrs!=null && !attrs.isEmpty()){
	    for(Enumeration e=attrs.elements();e.hasMoreElements();)
		attrVals+=e.nextElement()+"  ";
	}
	return "new CUI='"+newCUI+"', "+
		"name='"+name+"', "+
		"nearest CUI='"+conceptID+"', "+
		"note='"+note+"', "+
		"source='"+(source==null? null : source.SAB())+"', "+
		"DictionaryValues='"+attrVals+"', "+
		"result='"+resultflag+"'";
    }
}
