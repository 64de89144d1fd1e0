/*
 * Connects to a remote database through RMIMetaphrase and prints the match sets for each query
 * string, for each listed source and each search specification. variousSearchSpecs supplies one
 * SearchSpec for every combination of SearchSpec's boolean bean properties. source turns a source
 * name into a Source, falling back to a match search on the "SRC" source with a shared options
 * spec that it initialises on first use. Elapsed milliseconds are printed after the first match
 * set and again after all of them.
 */
import COM.Lanrizo.Metaphrase.MatchSet;
import COM.Lanrizo.Metaphrase.Metaphrase;
import COM.Lanrizo.Metaphrase.MetaphraseException;
import COM.Lanrizo.Metaphrase.MetaphraseUnimplemented;
import COM.Lanrizo.Metaphrase.RMIMetaphrase;
import COM.Lanrizo.Metaphrase.SearchSpec;
import COM.Lanrizo.Metaphrase.Source;
import COM.Lanrizo.Metaphrase.SourceMatch;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.util.Enumeration;
import java.util.Stack;

/** Also includes some utility functions that are applicable generally.
 */
public class MatchTest {

    public static void main(String argv[]) {
	String dbName=null, username="METAPHRASE", password="PASSWORD", host="metaphrase-server.example";
	// A null entry makes source return null, and that null is then set on every spec.
	String sourceNames[]={ null, "MeSH", "SNMI." }; // source names to match on
	SearchSpec specs[], options=new SearchSpec();
	int arg=0;
	// set up boolean properties:
	try {
	    specs=variousSearchSpecs();
	} catch(Exception e) {
	    e.printStackTrace();
	    return;
	}
	System.out.println();
	try {
	    System.out.println("Connecting to Metaphrase");
	    // Options carry their value glued on, as in "-dX" for database X, and scanning stops at
	    // the first argument without a dash. "-so" must be tested before "-s", which would also
	    // match it. "-so" replaces the whole source list with one name.
	    while(argv.length>arg && argv[arg].startsWith("-")) {
		if(argv[arg].startsWith("-d")) dbName=argv[arg].substring(2);
		else if(argv[arg].startsWith("-u")) username=argv[arg].substring(2);
		else if(argv[arg].startsWith("-p")) password=argv[arg].substring(2);
		else if(argv[arg].startsWith("-so")) { sourceNames=new String[]{argv[arg].substring(3)}; }
		else if(argv[arg].startsWith("-s")) host=argv[arg].substring(2);
		else System.err.println("Unrecognized option '"+argv[arg]+"'");
		arg++;
	    }
	    Metaphrase dbase=new RMIMetaphrase("//"+host+"/RemoteMetaphrase", dbName, username, password);
	    System.out.println("Connection established to "+dbase.DBName());
	    
	    dbase.matches("taxol", 0);
	    // Without query arguments, one built-in phrase is searched.
	    if(argv.length==arg) {
		argv=new String[]{"EXPLORATION FOR CONGENITAL ATRESIA OF BILE DUCTS, WITHOUT REPAIR, WITH OR WITHOUT LIVER BIOPSY, WITH OR WITHOUT CHOLANGIOGRAPHY"};
		arg=0;
	    }
	    for(;arg<argv.length;arg++) {
		System.out.println();
		System.out.println();
		System.out.println();
		System.out.println("Matches for \""+argv[arg]+"\"");
		for(int j=0;j<sourceNames.length;j++) {
		    // options is shared across all calls, so the "SRC" setup made on first use persists.
		    Source source=source(sourceNames[j], dbase, options);
		    System.out.println();
		    System.out.println();
		    System.out.println("Source="+source);
		    for(int i=0;i<specs.length;i++) try {
			System.out.println();
			// The specs are reused, so each one keeps the last source set on it.
			specs[i].setSource(source);
			System.out.println("> "+specs[i].toString()+':');
			long t0=System.currentTimeMillis();
			Enumeration e=dbase.matches(argv[arg], specs[i]);
			if(e.hasMoreElements()) {
			    ((MatchSet)e.nextElement()).Print(System.out);
			}
			System.out.println("<t+"+(System.currentTimeMillis()-t0)+">");
			while(e.hasMoreElements()) {
			    ((MatchSet)e.nextElement()).Print(System.out);
			}
			System.out.println("<t+"+(System.currentTimeMillis()-t0)+">");
		    } catch(Exception e) {
			e.printStackTrace();
		    }
		}
	    }
	} catch(Exception e1) {
	    e1.printStackTrace();
	    return;
	}
    }

    /** Returns the Source object corresponding to <CODE>sourceName</CODE>
     * using <CODE>dbase</CODE> to do a matches search (if necessary) with attributed search specification
     * <CODE>options</CODE>.
     */
    public static Source source(String sourceName, Metaphrase dbase, SearchSpec options) throws MetaphraseException {
	if(sourceName==null)
	    return null;
	Enumeration e;
	Source source=dbase.source(sourceName);
	if(source!=null) return source;
	else {
	    // Only an options spec with no source is changed, to the "SRC" source with limit 2; one
	    // that has a source is used as given.
	    if(options.getSource()==null) {
		Source srcSource=dbase.source("SRC");
		if(srcSource==null)
		    throw new MetaphraseUnimplemented();
		options.setSource(srcSource);
		options.setLimit(2);
	    }
	    e=dbase.matches(sourceName, options);
	}
	// The first match's partition code names the source. No match, or an unknown code, ends in
	// MetaphraseUnimplemented, and a second match only triggers a warning.
	if(e.hasMoreElements())
	    source=dbase.source(((SourceMatch)e.nextElement()).partition().code());
	if(source==null)
	    throw new MetaphraseUnimplemented("Source \""+sourceName+"\" not found");
	if(e.hasMoreElements())
	    System.err.println("Source name \""+sourceName+"\" is ambiguous, using \""+source+"\"");
	return source;
    }

    /** Returns an array of SearchSpec's covering every combination of the boolean properties,
     * the first one being the default SearchSpec.
     */
    public static SearchSpec[] variousSearchSpecs() throws IntrospectionException, ClassNotFoundException {
	SearchSpec result[], s=new SearchSpec();
	BeanInfo beanInfo;
	// Stopping at Object keeps properties inherited from Object out of the list.
	beanInfo=Introspector.getBeanInfo((Class)s.getClass(), (Class)new Object().getClass());
	PropertyDescriptor pd[]=beanInfo.getPropertyDescriptors(), p;
	Stack boolProp=new Stack();
	Class booleanClass=boolean.class;
	System.out.println("SearchSpec properties:");
	for(int i=0;i<pd.length;i++) {
	    System.out.println(pd[i].getPropertyType().getName()+' '+pd[i].getName());
	    if(pd[i].getPropertyType()==booleanClass) {
		boolProp.push(pd[i]);
		System.out.println(" (boolean)");
	    }
	}
	// One entry per subset of n boolean properties, 2^n in total; 3 properties give 8.
	result=new SearchSpec[(int)java.lang.Math.pow(2.0, boolProp.size())];
	result[0]=s;
	Object none[]=new Object[0];
	Object one[]=new Object[1];
	Enumeration e=boolProp.elements();
	// Each pass copies entries 0 to branch-1 into branch to 2*branch-1 with property k negated, so
	// bit k of an index marks a flipped property. For P and Q: 1 flips P, 2 flips Q, 3 flips both.
	// Stack enumerates in push order.
	for(int branch=1;e.hasMoreElements();branch*=2) {
	    p=(PropertyDescriptor)e.nextElement();
	    for(int i=0;i<branch;i++) {
		try {
		    s=(SearchSpec)result[i].clone();
		    // The read value is negated, so each flip is the opposite of the copied spec's value.
		    // A failed clone or invoke is printed and leaves that slot null.
		    one[0]=new Boolean(!((Boolean)p.getReadMethod().invoke(s,none)).booleanValue());
		    p.getWriteMethod().invoke(s,one);
		    result[branch+i]=s;
		} catch(Exception exception) {
		    exception.printStackTrace();
		}
	    }
	}
	return result;
    }

}
