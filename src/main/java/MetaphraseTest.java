/*
 * Command-line client that exercises a remote authority server over RMI. It reads leading options,
 * prints the server's software version and database names, and opens an RMIMetaphrase connection.
 * It then lists every source and prints details, partition and concept for each source whose
 * status is not "UMLS". Each remaining argument, or "knee fracture" when there is none, is
 * matched. The first match's concept is explored through its partitions and hierarchies, its
 * neighbourhood, its nearest atoms and its co-occurrence lists. Any Throwable is caught and
 * printed as a stack trace.
 */
import COM.Lanrizo.Metaphrase.Atom;
import COM.Lanrizo.Metaphrase.Concept;
import COM.Lanrizo.Metaphrase.HierarchicalElement;
import COM.Lanrizo.Metaphrase.Match;
import COM.Lanrizo.Metaphrase.Metaphrase;
import COM.Lanrizo.Metaphrase.Partition;
import COM.Lanrizo.Metaphrase.RMIMetaphrase;
import COM.Lanrizo.Metaphrase.Source;

import java.util.Enumeration;
import java.util.Stack;

public class MetaphraseTest {


    public static void main(String args[]) {

        int i = 0;
        // Stays null unless -d is given; it is passed as is to the RMIMetaphrase constructor.
        String DBName = null;
        String username = "METAPHRASE";
        String password = "PASSWORD_PLACEHOLDER";
        String serverIP = "metaphrase-server.example";
	Source mshSource = null;
	Source snmiSource = null;

        try {

            // Options must be leading and written as one token, such as "-uNAME". The loop stops
            // at the first argument without a dash, and everything from there is a phrase.
            // Example: {"-sHOST","-uU","knee"} leaves i = 2.
            while ((args.length > i) &&  args[i].startsWith("-")) {

                if (args[i].startsWith("-d")) {
                    DBName = args[i].substring(2);
                } else if (args[i].startsWith("-u")) {
                    username = args[i].substring(2);
                } else if (args[i].startsWith("-p")) {
                    password = args[i].substring(2);
                } else if (args[i].startsWith("-s")) {
                    serverIP = args[i].substring(2);
                } else {
                    // An unknown option is reported but still consumed, so it is not treated as a
                    // phrase.
                    System.err.println("Unrecognized option '" + args[i] +
                                       "'");
                }
                i++;
            }

            System.out.println("Connecting to Metaphrase");
            String url = "//" + serverIP + "/RemoteMetaphrase";
            System.out.println("  Server software version: " +
                               RMIMetaphrase.serverSoftwareVersion(url));
	    System.out.print("  DBs on server: \"");
            String[] dbNames = RMIMetaphrase.getDBNames(url);

            System.out.print(dbNames[0]);

            for (int j=1; j<dbNames.length; j++) {
                System.out.print("\", \"" + dbNames[j]);
            }
            System.out.println("\".");

            Metaphrase mph =
                new RMIMetaphrase(url,
                                  DBName,
                                  username,
                                  password);

            System.out.println("Connection established to " + mph.DBName());

	    // The MSH and SNMI sources kept are the last ones seen whose SAB starts with those
	    // prefixes; they are used later for nearestAtoms and neighborhoodAtoms.
	    Enumeration sources = mph.getSources();
	    Stack nonUMLSSources = new Stack();
	    System.out.print("getSources returned:");

	    while (sources.hasMoreElements()) {
		Source s = (Source)sources.nextElement();
		if (s.SAB().startsWith("MSH"))
		    mshSource = s;
		else if (s.SAB().startsWith("SNMI"))
		    snmiSource = s;
		if (!s.status().equals("UMLS"))
		    nonUMLSSources.push(s);
		System.out.print(' ');
		System.out.print(s.toString());
	    }
	    System.out.println();
	    System.out.println("non-UMLS Sources:");

	    // Stack.elements enumerates from index 0, so the sources print in the order they were
	    // pushed, not popped.
	    Enumeration nonUMLSSourceEnum = nonUMLSSources.elements();
	    int counter = 0;
	    while(nonUMLSSourceEnum.hasMoreElements()) { 
		Source s = (Source)nonUMLSSourceEnum.nextElement();
		System.out.print(String.valueOf(counter++) + ": ");
		s.Print(System.out);
		// The partition and its concept may each be null; in that case only what exists is
		// printed.
		Partition p = s.partition();
		if (p != null) {
		    System.out.println(p.toString());
		    System.out.println();
		    Concept c = p.concept(); 
		    if (c != null) {
			c.Print(System.out);
		    }
		}
		System.out.println();
	    }
	    
	    // With no phrase arguments, args is replaced by one default phrase and i is reset to 0.
	    if (args.length == i) {
		args = new String[1];
		args[0] = "knee fracture";
		i = 0;
	    }

            // print the matches for each phrase given on the command line
            for (int k=i; k<args.length; k++) {

                System.out.println("Matches for \"" + args[k] + "\"");
                
                // Stays null when there are no matches, and the whole exploration block below is
                // then skipped.
                Match firstMatch = null;
                Enumeration e = mph.matches(args[k], 10);
                
                if (e.hasMoreElements()) {
                    firstMatch = (Match)e.nextElement();
                    firstMatch.Print(System.out);
                }

                while(e.hasMoreElements()) {
                    ((Match)e.nextElement()).Print(System.out);
                }
                

		if (firstMatch != null) {

		    System.out.println("Concept of first match:");
		    firstMatch.concept().Print(System.out);
		    System.out.println();

		    System.out.println("\nPartitions from first match:");

		    // Walks every partition of every source of the concept and prints its atoms and
		    // hierarchical elements. Ancestors are indented one more ". " per level, the element
		    // sits after all of them, children one level deeper, and siblings at the element's
		    // level. Example: two ancestors put the element after ". . ".
		    Source[] sources1 = firstMatch.concept().sources();

		    for(int m=0; m<sources1.length; m++) {
			Partition[] p1 = firstMatch.concept().partitions(sources1[m]);
			for(int i1=0; i1<p1.length; i1++) {
			    System.out.println();
			    System.out.println(p1[i1].toString() + ":");
			    Atom[] a1 = p1[i1].atoms();
			    for(int i2=0; i2<a1.length; i2++) {
				a1[i2].Print(System.out);
			    }
			    
			    HierarchicalElement[] he1=p1[i1].hierarchicalElements();
			    for(int i3=0; i3<he1.length; i3++) {
				String indent = "";
				System.out.println("");
				HierarchicalElement[] ancestors = 
				    he1[i3].ancestors();
				for(int i4=0; i4<ancestors.length; i4++) {
				    System.out.print(indent);
				    ancestors[i4].Print(System.out);
				    indent += ". ";
				}

				System.out.print(indent);
				he1[i3].Print(System.out);
				if (he1[i3].hasChildren()) {
				    HierarchicalElement[] c1 = 
					he1[i3].children();
				    for(int i5=0; i5<c1.length; i5++) {
					System.out.print(indent+". ");
					c1[i5].Print(System.out);
				    }
				}

				HierarchicalElement[] s1=he1[i3].siblings();
				for(int i6=0; i6<s1.length; i6++) {
				    System.out.print(indent);
				    s1[i6].Print(System.out);
				}
			    }
			}
		    }
		    
		    // Source of the first match's preferred atom; its partition's concept may be null.
		    Source s1 = firstMatch.preferred().source();
		    System.out.println("\nConcept for source " + s1 + ":");
		    // A source without its own concept prints nothing here, as in the listing above.
		    if (s1.partition().concept() != null)
			s1.partition().concept().Print(System.out);


		    System.out.println("\nNeighborhood of Partition(s) for first Source of Concept of first Match:");

		    Concept sample = firstMatch.concept();
		    // Takes the partitions of the concept's first source, so the concept needs at least
		    // one source.
		    Partition[] p1 = sample.partitions(sample.sources()[0]);

		    for(int i1=0; i1<p1.length; i1++) {
			
			p1[i1].Print(System.out);
			
			System.out.println("Parents:");
			Partition[] parents = p1[i1].parents();
			for(int i2=0; i2<parents.length; i2++) {
			    parents[i2].Print(System.out);
			}
			
			System.out.println("Children:");
			
			Partition[] children = p1[i1].children();
			for(int i2=0; i2<children.length; i2++) {
			    children[i2].Print(System.out);
			}
			
			System.out.println("Siblings:");
			
			Partition[] siblings = p1[i1].siblings();
			for(int i2=0; i2<siblings.length; i2++) {
			    siblings[i2].Print(System.out);
			}

			System.out.println();

			// Details of the first parent are printed only when the partition has a parent.
			if (parents.length > 0) {

			    System.out.print("Children of First Parent ");
			    parents[0].Print(System.out);
			    Partition[] children1 = parents[0].children();
			    for(int i4=0; i4<children1.length; i4++) {
				children1[i4].Print(System.out);
			    }
			    System.out.println("Atoms of First Parent");
			    Atom[] atoms = parents[0].atoms();
			    for(int i5=0; i5<atoms.length; i5++) {
				atoms[i5].Print(System.out);
			    }
			}
		    
			// String concatenation prints "null" here when no SNMI source was found in the scan
			// above.
			System.out.println("\nNearest " + snmiSource 
				       + " Atoms to first Match:");
		    
			Atom[] nearestSNMIAtoms = 
			    firstMatch.concept().nearestAtoms(snmiSource);
			for(int j=0; j<nearestSNMIAtoms.length; j++) {
			    System.out.print(nearestSNMIAtoms[j].concept()
					     .toString()+"\t");
			    nearestSNMIAtoms[j].Print(System.out);
			}
		    
			System.out.println("\nNeighborhood " + mshSource 
			    + " MHs, HTs, EPs, and ENs from first Match:");
			// Restricted to the four MSH termgroups "MH", "HT", "EP" and "EN".
			Atom[] neighborhoodMSHAtoms=
			    firstMatch.concept()
			    .neighborhoodAtoms(mshSource, 
					       new String[] {"MH", "HT", 
							     "EP", "EN"});
		    
			for(int j=0; j<neighborhoodMSHAtoms.length; j++) {
			    System.out.print(neighborhoodMSHAtoms[j].concept()
					     .toString()+"\t");
			    neighborhoodMSHAtoms[j].Print(System.out);
			}
			
		    }


		    System.out.println();
		    System.out.println();
		    System.out.println("Cooccurrences for firstMatch");

		    System.out.println();
		    System.out.println("Meds:");
		    // coOccur is queried for four categories in turn, "med", "lab", "proc" and "diag", and
		    // each returned string is printed on its own line.
		    String[] med = 
			mph.coOccur(firstMatch.concept(), "med");
		    for(int n=0; n<med.length; n++) {
			System.out.println(med[n]);
		    }

		    System.out.println();
		    System.out.println("Labs:");
		    String[] lab = 
			mph.coOccur(firstMatch.concept(), "lab");
		    for(int n=0; n<lab.length; n++) {
			System.out.println(lab[n]);
		    }

		    System.out.println();
		    System.out.println("Procs:");
		    String[] proc = 
		    mph.coOccur(firstMatch.concept(), "proc");
		    for(int n=0; n<proc.length; n++) {
			System.out.println(proc[n]);
		    }

		    System.out.println();
		    System.out.println("Diagnoses:");
		    String[] diag = 
			mph.coOccur(firstMatch.concept(), "diag");
		    for(int n=0; n<diag.length; n++) {
			System.out.println(diag[n]);
		    }

		    firstMatch.concept().cooccurs();
		}
	    }

	} catch (Throwable e) {
	    e.printStackTrace();
	}
    }
}
