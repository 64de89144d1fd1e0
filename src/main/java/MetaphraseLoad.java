/*
 * Connects over RMI to a remote authority server, then reads a delimited text file of tagged lines
 * and applies each one as a change: new sources and concepts, added or deleted synonyms, semantic
 * types, definitions and relations, concept deletes and merges. The constructor keeps the
 * connection's editor and ticket and caches the known source names and "SAB/TTY" termgroups. Every
 * change call passes that ticket. load locks through the ticket, handles lines in file order, and
 * unlocks in finally. It holds ADDREL lines back until the whole file is read, so temporary
 * concept names bound by NEWCON lines in cuiTable can be resolved wherever they appear.
 */
import COM.Lanrizo.Metaphrase.AuthenticationException;
import COM.Lanrizo.Metaphrase.MetaphraseException;
import COM.Lanrizo.Metaphrase.Server.MetaphraseServerException;
import COM.Lanrizo.Metaphrase.Server.RemoteAuthority;
import COM.Lanrizo.Metaphrase.Server.RemoteAuthorityDB;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.net.MalformedURLException;
import java.rmi.Naming;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

public class MetaphraseLoad {


    /**
     * Remote handle that every query and change goes through; it is set once, in the constructor.
     */
    private RemoteAuthorityDB mph;
    /**
     * Ticket from the connection; it is the first argument of each change call and of lock and
     * unlock.
     */
    private Object ticket;
    /**
     * "SAB/TTY" strings known to exist. They are filled from EV11 at startup, and checkTermgroup
     * adds each one it registers.
     */
    private HashSet termgroups = new HashSet();
    /**
     * Source names parsed from the SRC rows of V0; a NEWSRC line naming one of these is a fatal
     * error.
     */
    private HashSet sources = new HashSet();
    /**
     * {sab, tty} of the first EV11 entry whose source is not local. It is passed as the last two
     * arguments of EV12 and stays null if every entry is local.
     */
    private String[] firstNonLocalTermgroup = null;
    /**
     * Maps temporary names from NEWCON lines to the CUIs the server returned; resolveCUI reads it.
     */
    private Hashtable cuiTable = new Hashtable();
    
   
    public MetaphraseLoad(String user, String password) throws MetaphraseException {

	this("127.0.0.1", user, password);
    }
    

    /**
     * Uses the database name "Thesaurus".
     */
    public MetaphraseLoad(String serverIP, 
			  String user, 
			  String password)
	                      throws MetaphraseException {

	this(serverIP, "Thesaurus", user, password);
    }

    public MetaphraseLoad(String serverIP, 
			  String dbName, 
			  String user, 
			  String password)
	                      throws MetaphraseException {
	
	try {
	    
	    // A host string that forms a bad URL gives MalformedURLException, and a host with nothing
	    // bound under "RemoteMetaphrase" gives NotBoundException; both are wrapped below.
	    RemoteAuthority ra = 
		(RemoteAuthority)Naming.lookup("//" + serverIP +
					       "/RemoteMetaphrase");
	    
	    RemoteAuthority.Connection
		c = ra.getConnection(dbName, user, password);
	    mph = c.editor;
	    ticket = c.ticket;
	    
	    // Only rows whose first cell is "SRC" count, and their second cell must contain '~'. For
	    // "X.ABC~local~" the text before the first '~' is "X.ABC", and the text after its first
	    // '.' is "ABC". With no '.', indexOf gives -1, so the whole prefix is kept.
	    String[][] rows = mph.V0();
	    HashSet localSources = new HashSet();
	    
	    for (int i=0; i<rows.length; i++) {
		
		if (rows[i][0].equals("SRC")) {
		    String s = rows[i][1].substring(0, rows[i][1].indexOf('~'));
		    s = s.substring(s.indexOf('.')+1);
		    sources.add(s);
		    // "~local~" marks the source local only when it is found after index 0; local sources
		    // are skipped when choosing firstNonLocalTermgroup.
		    if (rows[i][1].indexOf("~local~") > 0)
			localSources.add(s);
		}
	    }
	    
	    // Each entry must hold a '/' while firstNonLocalTermgroup is still null, or the second
	    // nextToken throws NoSuchElementException. After the first non-local entry, entries are
	    // only recorded.
	    String[] a = mph.EV11();
	    for (int i=0; i<a.length; i++) {
		termgroups.add(a[i]);
		if (firstNonLocalTermgroup == null) {
		    StringTokenizer t = new StringTokenizer(a[i], "/");
		    String sab = t.nextToken();
		    String tty = t.nextToken();
		    if (!localSources.contains(sab))
			firstNonLocalTermgroup = new String[] {sab, tty};
		}
	    }
	    
	} catch (NotBoundException nbe) {
	    // Each RMI failure is turned into a MetaphraseServerException carrying the original
	    // exception's text.
	    throw new MetaphraseServerException(nbe.toString());
	} catch (MalformedURLException murle) {
	    throw new MetaphraseServerException(murle.toString());
	} catch (RemoteException re) {
	    throw new MetaphraseServerException(re.toString());
	}
    }
    
    public void	addDef(String cui, String sab, String def)
	              throws MetaphraseException {

	addElement(cui, new String[] {"DEF", sab, def});
    }

    /**
     * The cui goes through resolveCUI first, so a temporary name from an earlier NEWCON line
     * reaches the server as the real CUI.
     */
    private void addElement(String cui, String[] element)
                              throws MetaphraseException {
	
	try {
	    mph.EV1(ticket, resolveCUI(cui), element);
	} catch  (RemoteException re) {
	    throw new MetaphraseServerException(re.toString());
	}
    }
    
    /**
     * Adds the relation with an empty attribute.
     */
    public void	addRel(String cui1, String rel, String aui1, String cui2)
                     throws MetaphraseException{

	addRel(cui1, rel, aui1, cui2, "");
    }

    public void	addRel(String cui1, String rel, String aui1, String cui2,
		       String attr) throws MetaphraseException {
	
	// Element order is rel, cui2, attr, aui1. Only cui1 is resolved here, so load resolves cui2
	// before it calls this method.
	addElement(cui1, new String[] {rel, cui2, attr, aui1});
    }

    /**
     * The termgroup is chosen by defaultTermgroup from what the server already holds for sab and
     * id.
     */
    public void	addSynonym(String cui, String sab, String id, String str)
                     throws MetaphraseException {
	
	addSynonym(cui, sab, id, str, defaultTermgroup(cui, sab, id, str));
    }
    
    public void	addSynonym(String cui, String sab, String id, String str,
			   String groupId) throws MetaphraseException {
	
	try {
	    // The termgroup is registered before the atom is added; a RemoteException from that step
	    // is wrapped the same way as in addElement.
	    checkTermgroup(sab, groupId);
	} catch (RemoteException re) {
	    throw new MetaphraseServerException(re.toString());
	}
	
	addElement(cui, new String[] {"ATOM", sab, groupId, id, str});
    }
	
    public void	addType(String cui, String tui)
	              throws MetaphraseException {
	
	addElement(cui, new String[] {"STY", tui});
    }
	        
    /**
     * Key is "sab/groupId", for example "ABC/SY". EV12 is called at most once per new key in a
     * run. A new key needs firstNonLocalTermgroup to be non-null, or the array access throws
     * NullPointerException.
     */
    private final void checkTermgroup(String sab, String groupId)
	          throws MetaphraseException, RemoteException {
	
	String s = new StringBuffer().append(sab).append('/') 
            .append(groupId).toString();
	if (!termgroups.contains(s)) { // recorded once EV12 has registered it
	    mph.EV12(ticket, sab, groupId, firstNonLocalTermgroup[0],
		     firstNonLocalTermgroup[1]);
	    termgroups.add(s);
	}
    }
    
    /**
     * Returns "SY" when V3 returns a first row that is an ATOM and either names a different CUI or
     * has a third cell not ending in "@" plus str. In every other case, including no rows, it
     * returns "PT". Example: cui "C1", str "knee", first row {"ATOM","C1","x@knee"} gives "PT";
     * with cui "C2" the same row gives "SY".
     */
    private String defaultTermgroup(String cui, String sab, String id, String str)	
	           throws MetaphraseException {
	
	try {
	    String[][] atoms = mph.V3(sab, id);
	    if ((atoms.length > 0) 
		&& (atoms[0][0].equals("ATOM"))
		&& ((!atoms[0][1].equals(cui)) 
		    || (!atoms[0][2].endsWith('@' + str)))) {
		return "SY";
	    } else {
		return "PT";
	    }
	} catch (RemoteException re) {
	    throw new MetaphraseServerException(re.toString());
	}
    }
    
    /**
     * The cui is passed as given; temporary names from cuiTable are not resolved here.
     */
    public void	deleteConcept(String cui)
	             throws MetaphraseException {
	
	try {
	    mph.EV4(ticket, cui);
	} catch (RemoteException re) {
	    throw new MetaphraseServerException(re.toString());
	}
    }

    public void	deleteDef(String cui, String sab, String def)
	              throws MetaphraseException {
	
	deleteElement(cui, new String[] {"DEF", sab, def});
    }

    /**
     * Unlike addElement, the cui is not resolved through cuiTable, so every delete needs a real
     * CUI.
     */
    private void deleteElement(String cui, String[] element)
                              throws MetaphraseException {
	
	try {
	    mph.EV2(ticket, cui, element);
	} catch  (RemoteException re) {
	    throw new MetaphraseServerException(re.toString());
	}
    
    }
    
    public void	deleteRel(String cui, String rel, String aui1, String cui2)
	              throws MetaphraseException {
	
	deleteRel(cui, rel, aui1, cui2, "");
    }

    public void	deleteRel(String cui, String rel, String aui1, String cui2,
			String attr)
	              throws MetaphraseException {
	
	deleteElement(cui, new String[] {rel, cui2, attr, aui1});
    }

    /**
     * Tries termgroup "SY" first and then "PT". If both fail, the "SY" failure is thrown and the
     * "PT" error is dropped.
     */
    public void	deleteSynonym(String cui, String sab, String id, String str)
                     throws MetaphraseException {

	try {
	    deleteSynonym(cui, sab, id, str, "SY");
	} catch (MetaphraseException me) {
	    try {
		deleteSynonym(cui, sab, id, str, "PT");
	    } catch (Exception e) {
		throw me;
	    }
	}
    }

    public void	deleteSynonym(String cui, String sab, String id, String str,
			      String termgroup)
                         throws MetaphraseException {
 
	deleteElement(cui, new String[] {"ATOM", sab, termgroup, id, str});
    }

    public void	deleteType(String cui, String tui)
	              throws MetaphraseException {
	
	deleteElement(cui, new String[] {"STY", tui});
    }
    
    /**
     * Each line is split on any character of delimiter. StringTokenizer treats a run of delimiters
     * as one, so an empty field cannot be written. A line missing a field throws
     * NoSuchElementException, which is reported for that line, and reading goes on.
     */
    private void load(BufferedReader in, String delimiter) {

	// Counts from 1; it is used only in the printed messages.
	int lineNumber = 0;
	// Deferred ADDREL entries, each stored as {lineNumber, line, cui1, rel, aui1, cui2, attr}.
	Vector rels = new Vector();

	try {
	    // Locks before any change; the finally block unlocks even after a fatal break or a
	    // rethrown exception.
	    mph.lock(ticket);
	    String line;

	    while ((line = in.readLine()) != null) {
		lineNumber++;
		StringTokenizer s = new StringTokenizer(line, delimiter);

		try {
		    String tag = s.nextToken();

		    if (tag.equals("NEWSRC")) {

			// NEWSRC sab iconv; the second token is read only when the source is new.
			String sab = s.nextToken();
			if (!sources.contains(sab))
			    newSource(sab, s.nextToken());
			else {
			    printerr(lineNumber, line, "Fatal error: Source \""
				     + sab + "\" is already defined");
			    // fatal errors stop reading further lines
			    break;
			}

		    } else if (tag.equals("NEWCON")) {
		   
			// NEWCON tempCUI type sab id str [groupId]. The CUI returned by the server is stored
			// under tempCUI, and binding the same tempCUI twice is fatal.
			String tempCUI = s.nextToken();
			String type = s.nextToken();
			String sab = s.nextToken();
			String id = s.nextToken();
			String str = s.nextToken();
			String cui = (String)cuiTable.get(tempCUI);
			
			// The first else pairs with the hasMoreTokens test and picks the default termgroup.
			// The second else pairs with the cui == null test.
			if (cui == null)
			    if (s.hasMoreTokens())
				cuiTable.put(tempCUI, 
					     newConcept(type, sab, id, str,
							s.nextToken()));
			    else
				cuiTable.put(tempCUI, newConcept(type, sab, id, str));
			else {
			    printerr(lineNumber, line,
				     "Fatal error: tempCUI \"" + tempCUI
				     + "\" already bound to new concept " + cui);
			    // fatal errors stop reading further lines
			    break;
			}
			
		    } else if (tag.equals("DELCON")) {

			deleteConcept(s.nextToken());

		    } else if (tag.equals("ADDSYN")) {

			// ADDSYN cui sab id str [termgroup]; without a termgroup, defaultTermgroup chooses
			// "SY" or "PT".
			String cui = s.nextToken();
			String sab = s.nextToken();
			String id = s.nextToken();
			String str = s.nextToken();

			if (s.hasMoreTokens())
			    addSynonym(cui, sab, id, str, s.nextToken());
			else
			    addSynonym(cui, sab, id, str);

		    } else if (tag.equals("DELSYN")) {

			// DELSYN cui sab id str [termgroup]; without a termgroup, both "SY" and "PT" are
			// tried.
			String cui = s.nextToken();
			String sab = s.nextToken();
			String id = s.nextToken();
			String str = s.nextToken();
	
			if (s.hasMoreTokens())
			    deleteSynonym(cui, sab, id, str, s.nextToken());
			else
			    deleteSynonym(cui, sab, id, str);

		    } else if (tag.equals("ADDSTY")) {

			// Java evaluates arguments left to right, so the first token is the cui and the second
			// the tui.
			addType(s.nextToken(), s.nextToken());
		    
		    } else if (tag.equals("DELSTY")) {
		    
			deleteType(s.nextToken(), s.nextToken());
		    
		    } else if (tag.equals("ADDREL")) {
		    
			// Only queued here; the tokens are read in array order, cui1, rel, aui1, cui2, then
			// attr or "".
			rels.addElement(new String[] {String.valueOf(lineNumber), line,
				    s.nextToken(),	// cui1
				    s.nextToken(),	// rel
				    s.nextToken(),	// aui1
				    s.nextToken(),	// cui2
				    s.hasMoreTokens() ? s.nextToken() : ""});	// attr
	
		    } else if (tag.equals("DELREL")) {

			// Applied at once, with no cuiTable lookup for either CUI.
			deleteRel(s.nextToken(),	// cui1
				  s.nextToken(),	// rel
				  s.nextToken(),	// aui1
				  s.nextToken(),	// cui2
				  s.hasMoreTokens() ? s.nextToken() : "");	// attr

		    } else if (tag.equals("ADDDEF")) {

			addDef(s.nextToken(), s.nextToken(), s.nextToken());

		    } else if (tag.equals("DELDEF")) {

			deleteDef(s.nextToken(), s.nextToken(), s.nextToken());

		    } else if (tag.equals("MERGE")) {

			// MERGE cui1 cui2; neither name is resolved through cuiTable.
			merge(s.nextToken(), s.nextToken());

		    } else {
			printerr(lineNumber, line,
				 "Unrecognized tag \"" + tag + "\"");
		    }
		} catch (Exception e) {
		    // Any failure on one line is printed and the next line is read. IOException and
		    // AuthenticationException are rethrown to the outer catch, which ends the whole run.
		    printerr(lineNumber, line, e.toString());
		    if ((e instanceof IOException) 
			|| (e instanceof AuthenticationException)) {
			throw e;
		    }
		}
	    }

	    // add relations after all cui aliases defined and created
	    Enumeration ei = rels.elements();
	    while (ei.hasMoreElements()) {
		String[] rel = (String[])ei.nextElement();
		try {
		    // cui1 is resolved inside addElement and cui2 here. So "ADDREL T1 r a T2" works even
		    // when the NEWCON for T2 comes after it in the file.
		    addRel(rel[2], rel[3], rel[4], resolveCUI(rel[5]), rel[6]);
		} catch (Exception e) {
		    // Reported with the line number and text saved when the line was queued.
		    printerr(rel[0], rel[1], e.toString());
		    if ((e instanceof IOException) 
			|| (e instanceof AuthenticationException)) {
			throw e;
		    }
		}
	    }


	} catch (Exception e) {
	    // load itself never throws; fatal problems end up only as a stack trace.
	    e.printStackTrace();
	} finally {
	    try {
		// A failed unlock is printed and not thrown.
		mph.unlock(ticket);
	    } catch (Exception e) {
		e.printStackTrace();
	    }
	}	
    }
    
    /**
     * Arguments are: filename, then an optional -d<chars>, then [serverIP [DBName]], then username
     * and password.
     */
    public static void main(String args[]) {

	int i = 0;
	// Default field delimiters are tab and '|'.
	String delimiter = "\t|";

	// -version is recognised only as the first argument; it prints a fixed string and returns
	// without connecting.
	if ((args.length > 0) && (args[0].equals("-version"))) {
	    System.out.println("Authority1.1b4, 19 Jan 2000");
	    return;
	}

	String msg = 
	    "Usage: MetaphraseLoad <filename> "
		+"[-d<fieldDelimiterChar(s)>] "
		+"[<serverIP> [<DBName>]] "
		+"<username> <password>\n"
		+" The default fieldDelimiterChars are '|' and '\\t'";

	// the optional delimiter option follows the file name
	if ((args.length > 1) && (args[1].startsWith("-d"))) {
	    // i shifts the later indexes past -d. Example: {"f.txt","-d,","u","p"} gives i = 1,
	    // args.length - i = 3, user args[2] and password args[3].
	    i++;
	    delimiter = args[1].substring(2);
	}
	
	try {
	    
	    MetaphraseLoad m;

	    // The count left after removing -d picks the constructor: 3 means file, user, password; 4
	    // adds the server; 5 adds the server and database.
	    if ((args.length - i) == 3) {
		m = new MetaphraseLoad(args[1 + i],
				       args[2 + i]);
	    } else if ((args.length - i) == 4) {
		m = new MetaphraseLoad(args[1 + i], args[2 + i],
				       args[3 + i]);
	    } else if ((args.length - i) == 5) {
		m = new MetaphraseLoad(args[1 + i], args[2 + i],
				       args[3 + i], args[4 + i]);
	    } else {
		System.err.println(msg);
		return;
	    }
	    
	    // The input file is opened only after the connection succeeds.
	    BufferedReader in = 
		new BufferedReader(new FileReader(args[0]));
	    m.load(in, delimiter);

	} catch (Exception e) {
	    e.printStackTrace();
	}
    }

    public void merge(String cui1, String cui2)
                     throws MetaphraseException {

	try {
	    mph.merge(ticket, cui1, cui2);
	} catch (RemoteException re) {
	    throw new MetaphraseServerException(re.toString());
	}
    } 

    /**
     * Passes "" as the cui to defaultTermgroup, so any existing ATOM row for sab and id yields
     * "SY" unless its CUI cell is "".
     */
    public String newConcept(String type, String sab, String id, String str)
                              throws MetaphraseException {

	return newConcept(type, sab, id, str,
			  defaultTermgroup("", sab, id, str));
    }
    
    /**
     * The termgroup is registered first, then EV3 gets the ATOM element and returns the new CUI,
     * which is given the semantic type before it is returned.
     */
    public String newConcept(String type, String sab, String id, String str,
			     String groupId)
                              throws MetaphraseException {

	String cui;

	try {
	    checkTermgroup(sab, groupId);
	    cui = mph.EV3(ticket, new String[] {"ATOM", sab, groupId, id, str});
	    addType(cui, type);
	    return cui;
	
	} catch (RemoteException re) {
	    throw new MetaphraseServerException(re.toString());
	}
    }
    
    /**
     * Uses iconv as the label too.
     */
    public void newSource(String sab, String iconv)
                              throws MetaphraseException {

	newSource(sab, iconv, iconv);
    }
	        
    /**
     * Registers sab with EV9 as "local". It then creates a concept of type "T170" in source "SRC",
     * with id sab and string iconv, and adds sab itself as its "AB" synonym. The sources set is
     * not updated here.
     */
    public void newSource(String sab, String iconv, String label)
                              throws MetaphraseException {
	
	try {
	    mph.EV9(ticket, sab, "local", label);
	    String cui = newConcept("T170", "SRC", sab, iconv);
	    addSynonym(cui, "SRC", sab, sab, "AB");
	} catch (RemoteException re) {
	    throw new MetaphraseServerException(re.toString());
	}
    }

    
    private final void printerr(int lineNumber, String line, String msg) {
	printerr(String.valueOf(lineNumber), line, msg);
    }

    /**
     * Prints two lines to standard output, "Line n: <text>" and then a tab followed by the
     * message.
     */
    private final void printerr(String lineNumber, String line, String msg) {
	System.out.println(new StringBuffer().append("Line ")
			   .append(lineNumber)
			   .append(": ")
			   .append(line)
			   .toString());
	System.out.println(new StringBuffer().append("\t")
			   .append(msg)
			   .toString());
    }

    /**
     * Names not in cuiTable are returned unchanged, so real CUIs pass straight through.
     */
    private final String resolveCUI(String key) {
	String value = (String)cuiTable.get(key);
	if (value != null)
	    return value;
	else
	    return key;
    }
}
