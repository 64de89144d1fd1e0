/*
 * Loads a text file of dot-command lines into a remote authority database reached over RMI,
 * passing the connection's ticket to each editing call. Outside a block, each line is one command.
 * A "./EV7" line starts a block of blank-line-separated groups, which are either source headers or
 * concept records, until an "eoq" line ends it. Concept records record replacement identifiers in
 * cuiTable and queue their relationship rows. Those rows are written only after the whole file is
 * read, with targets mapped through currCUI, after the atom rows that first threw
 * LastAtomException are retried. With -chg, deleted and merged identifiers are preloaded before
 * load runs.
 */
import COM.Lanrizo.Metaphrase.LastAtomException;
import COM.Lanrizo.Metaphrase.MetaphraseException;
import COM.Lanrizo.Metaphrase.Server.RemoteAuthority;
import COM.Lanrizo.Metaphrase.Server.RemoteAuthorityDB;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.rmi.Naming;
import java.util.Hashtable;
import java.util.Stack;
import java.util.StringTokenizer;
import java.util.Vector;

public class EV7 {
  /**
   * Set once the reader returns null; it ends the main loop in load.
   */
  boolean EOF;
  /**
   * True between a "./EV7" line and an "eoq" line; it makes load read whole groups through getText
   * instead of single lines.
   */
  boolean inEV7;
  boolean local;
  boolean chg;
  RemoteAuthorityDB mph;
  /**
   * Both relationship tables hold {cui, relation, target, attr, value} rows: relTable1 those that
   * had an attribute, relTable2 those that did not. lastAtom holds {cui, elem} pairs to retry.
   */
  Vector relTable1, relTable2, lastAtom;
  /**
   * cuiTable maps an old identifier to its replacement and is filled from CUI.merge, from EV3
   * results and by currCUI's cache. deleted is used only as a set of identifiers from CUI.delete.
   */
  Hashtable cuiTable, deleted;
  Object ticket = "NCI";
  
  String chgpath;
  
  BufferedReader stdin=new BufferedReader(new InputStreamReader(System.in));
  
  public EV7(boolean local, boolean chg, String chgpath, String host, String dbName, String username, String password) throws java.lang.Exception {
    RemoteAuthority.Connection connection;
    this.local = local;
    this.chg = chg;
    this.chgpath = chgpath;
    relTable1=new Vector();
    relTable2=new Vector();
    lastAtom=new Vector();
    cuiTable=new Hashtable();
    deleted=new Hashtable();
    // Lookup or login failures propagate out of the constructor, so no loading starts without a
    // connection.
    connection=((RemoteAuthority)Naming.lookup("//"+host+"/RemoteMetaphrase")).getConnection(dbName,username,password);
    mph=connection.editor;
    ticket=connection.ticket;
    if(local) {
      System.err.println("!!Reminder: remember to check the values in codetemp before proceeding");
      System.err.print(" (press <return> to proceed)"); stdin.readLine();
    }
    // Runs before load, so the merged and deleted lookups in setConcept already see the change
    // files.
    if(chg) loadchg();
  }
  
  /**
   * Resolves an identifier: a cuiTable entry is returned as stored, without further lookup.
   * Otherwise the server's rows are scanned for the first one starting with "STA", and its third
   * column (or cui itself, if the row has only two) is cached. With no such row the result is null
   * and nothing is cached. On an exception cui comes back unchanged and uncached.
   */
  private String currCUI(String cui) {
    String result;
    if((result=(String)cuiTable.get(cui))==null)
      try {
        String vector[][]=mph.V2(cui);
        for(int i=0;i<vector.length;i++)
          if(vector[i][0].equals("STA")) {
            result=(vector[i].length>2? vector[i][2] : cui);
            cuiTable.put(cui,result);
            break;
          }
      } catch(Exception e) {
        System.err.println("currCui(\""+cui+"\"): "+e);
        result=cui;
      }
    return result;
  }
  
  /**
   * Splits the text between the first and last single quote on tabs, keeping empty fields; the
   * line must contain a quote. Because tabs come back as tokens, a value consumes the tab after
   * it, and a tab met where a value is expected pushes "". Example: A, tab, tab, B gives
   * ["A","","B"], while a trailing tab adds nothing.
   */
  private String[] element(String str) {
    StringTokenizer tokenizer=new StringTokenizer(str.substring(str.indexOf("'")+1,str.lastIndexOf("'")),"\t",true);
    Stack r=new Stack();
    while(tokenizer.hasMoreTokens()) {
      String token;
      if((token=tokenizer.nextToken()).equals("\t"))
        r.push("");
      else {
        r.push(token);
        if(tokenizer.hasMoreTokens())
          tokenizer.nextToken();
      }
    }
    String result[]=new String[r.size()];
    r.copyInto(result);
    return result;
  }
  
  /**
   * Reads one group of lines ended by an empty line or by end of input. A null first line sets
   * EOF, and an "eoq" first line (any case) leaves block mode; both return an empty array. An
   * empty first line also returns an empty array, so load skips runs of blank lines.
   */
  private String[] getText(BufferedReader in) throws IOException {
    String tmp="";
    Vector v=new Vector();
    tmp=in.readLine();
    if(tmp==null) {
      EOF=true; return new String[0];
    }
    if(tmp.equalsIgnoreCase("eoq")) {
      inEV7=false; return new String[0];
    }
    while(tmp!=null && tmp.length()>0) {
      v.addElement(tmp);
      if((tmp=in.readLine())==null) {
        EOF=true; break;
      }
    }
    String result[]=new String[v.size()];
    v.copyInto(result);
    return result;
  }
  
  public void load(BufferedReader in) {
    String tmp;
    String l[];
    String elem[],cui;
    StringTokenizer tokenizer;
    try {
      // The inner try confines a failing line or record to a printed stack trace, and reading goes
      // on with the next line.
      while(!EOF) try {
        if(inEV7) {
          if((l=getText(in)).length==0) continue;
          // Only the first line of a group is checked; a source header is taken from that line
          // alone.
          if(l[0].startsWith("SRC"))
            setSource(l[0]);
          else
            setConcept(l);
        } else {
          if((tmp=in.readLine())==null) {
            EOF=true; continue;
          }
          if(tmp.startsWith("./EV7"))
            inEV7=true;
          else if(tmp.startsWith("./EV12")) {
            // The first call reads the command word with " '" as delimiters; the next call
            // switches to " '/", which stays in force. So "./EV12 'a/b/c/d'" passes a, b, c and d.
            tokenizer = new StringTokenizer(tmp);
            tokenizer.nextToken(" '");
            mph.EV12(ticket, tokenizer.nextToken(" '/"), tokenizer.nextToken(), tokenizer.nextToken(), tokenizer.nextToken());
          } else if(tmp.startsWith("./EV4")) {
            tokenizer = new StringTokenizer(tmp);
            tokenizer.nextToken(" '");
            mph.EV4(ticket,tokenizer.nextToken());
          } else if(tmp.startsWith("./EV13")) {
            tokenizer = new StringTokenizer(tmp);
            tokenizer.nextToken(" '");
            mph.EV13(ticket,tokenizer.nextToken(),element(tmp));
          } else if(tmp.startsWith("./EV2")) {
            tokenizer=new StringTokenizer(tmp);
            tokenizer.nextToken(" '");
            // The quote is a delimiter, so the identifier comes through without quotes.
            cui=tokenizer.nextToken();
            elem=element(tmp);
            // An ATOM row needs at least three fields. Its second field "A/B/C" becomes three
            // fields, giving {ATOM, A, B, C, third field}; anything after the second slash stays
            // in C.
            if(elem[0].equals("ATOM")) {
              int q1=elem[1].indexOf('/');
              q1++;
              // "A/B/C" gives "A", "B" and "C". A value with fewer than two slashes throws here, and
              // the handler at the end of the loop skips the line.
              int q2=elem[1].indexOf('/', q1),q3=q2+1;
              String atom[]={
                elem[0],elem[1].substring(0,q1-1),elem[1].substring(q1,q2),elem[1].substring(q3),elem[2]
              };
              elem=atom;
            }
            try {
              mph.EV2(ticket, cui, elem);
              System.err.println("./EV2 "+cui);
            } catch(LastAtomException e) {
              // The row is kept and retried after every other line of the file has been applied.
              lastAtom.addElement(new Object[]{cui,elem});
            }
          } else if(tmp.startsWith("./EV6")) {
            // EV6 lines are accepted and ignored
          } else
            System.err.println("Unrecognized line '"+tmp+"'");
        }
      } catch(Exception e) {
        e.printStackTrace();
      }
      // Each retry that throws MetaphraseException is printed and dropped. Any other exception
      // reaches the outer handler, which ends all remaining replay.
      for(int i=0;i<lastAtom.size();i++) try {
        Object s[]=(Object[])lastAtom.elementAt(i);
        cui=(String)s[0];
        mph.EV2(ticket,cui,(String[])s[1]);
        System.err.println("./EV2 "+cui);
      } catch(MetaphraseException e) { System.out.println(e.toString()); }
      // Relationships are written only now so that targets created or merged anywhere in the file
      // resolve through currCUI in setRel. The source cui was already resolved when the row was
      // queued.
      for(int i=0;i<relTable1.size();i++) try {
        String rel[]=(String[])relTable1.elementAt(i);
        cui=rel[0];
        String relationship[]={
          rel[1],rel[2],rel[3],rel[4]
        };
        setRel(cui,relationship);
      } catch(Exception e) { System.out.println(e.toString()); }
      // Rows without an attribute go after all rows with one, and their attr is "".
      for(int i=0;i<relTable2.size();i++) try {
        String rel[]=(String[])relTable2.elementAt(i);
        cui=rel[0];
        String relationship[]={
          rel[1],rel[2],rel[3],rel[4]
        };
        setRel(cui,relationship);
      } catch(Exception e) { System.out.println(e.toString()); }
    } catch(Exception e) {
      e.printStackTrace();
    }
  }
  
  /**
   * Reads CUI.delete (one identifier per line) and CUI.merge ("old|new" per line; "C1|C2" maps C1
   * to C2, and a later line for the same old identifier wins). A missing file throws out through
   * the constructor.
   */
  public void loadchg() throws IOException {
    String key;
    System.err.print("Loading change files...");
    File path=new File(chgpath);
    BufferedReader in=new BufferedReader(new FileReader(new File(path,"CUI.delete")));
    for(key=in.readLine();key!=null;key=in.readLine())
      deleted.put(key,key);
    in.close();
    in=new BufferedReader(new FileReader(new File(path,"CUI.merge")));
    String tmp;
    int pos;
    for(tmp=in.readLine();tmp!=null;tmp=in.readLine()) {
      pos=tmp.indexOf('|');
      cuiTable.put(tmp.substring(0,pos),tmp.substring(pos+1));
      System.err.println("cuiTable.put(\""+tmp.substring(0,pos)+"\",\""+tmp.substring(pos+1)+"\");");
    }
    in.close();
    System.err.println(" (press <return> to proceed)"); stdin.readLine();
    System.err.println("Done.");
  }
  
  public static void main(String[] argv) {
    if(argv.length>0 && argv[0].equals("-version")) {
      System.out.println("Authority1.1.4, 25 Jul 2000");
      return;
    }
    String dbName, username, password, host, filename;
    String usage="Usage: EV7 [-local] [-chg <path>] <filename> [<serverIP> [<DBName>]] <username> <password>";
    boolean local=false, chg=false;
    String chgpath=null;
    int i=0;
    if(i<argv.length && argv[i].equals("-local")) { local=true; i++;}
    if(i<argv.length && argv[i].equals("-chg")) { chg=true;i++;chgpath=argv[i];i++;}
    try {
        if(argv.length-i==3) {
        filename=argv[i]; host="127.0.0.1"; dbName="Thesaurus";
        username=argv[i+1]; password=argv[i+2];
      } else if(argv.length-i==4) {
        filename=argv[i]; host=argv[i+1]; dbName="Thesaurus";
        username=argv[i+2]; password=argv[i+3];
      } else if(argv.length-i==5) {
        filename=argv[i]; host=argv[i+1]; dbName=argv[i+2];
        username=argv[i+3]; password=argv[i+4];
      } else {
        System.err.println(usage);
        return;
      }
      new EV7(local,chg,chgpath,host,dbName,username,password).load(new BufferedReader(new FileReader(filename)));
    } catch(Exception e) {
      e.printStackTrace();
    }
  }
  
  private void setConcept(String[] s) throws MetaphraseException,IOException {
    String cui="";
    String elem[];
    int start;
    Vector r=new Vector();
    StringTokenizer tokenizer;
    for(int i=0;i<s.length;i++) {
      Vector v=new Vector();
      tokenizer=new StringTokenizer(s[i],"\t");
      while(tokenizer.hasMoreTokens()) {
        v.addElement(tokenizer.nextToken());
        // A field equal to "ATOM" in any position splits the field after it. "A/B/C/D" yields A, B
        // and "C/D", because nextToken("") returns the rest including its leading slash, which
        // substring(1) drops.
        if(v.lastElement().equals("ATOM")) {
          StringTokenizer atomTokenizer=new StringTokenizer(tokenizer.nextToken(),"/");
          v.addElement(atomTokenizer.nextToken());
          v.addElement(atomTokenizer.nextToken());
          v.addElement(atomTokenizer.nextToken("").substring(1));
        }
      }
      String a[]=new String[v.size()];
      v.copyInto(a);
      r.addElement(a);
    }
    cui = ((String[])r.elementAt(0))[1];
    // The header's third field is optional.
    if(((String[])r.elementAt(0)).length > 2 && ((String[])r.elementAt(0))[2].equals("local")) {
      // In local mode the header's identifier is kept for the new concept; otherwise the server's
      // returned identifier replaces it and is recorded in cuiTable.
      if(local) {
        mph.EV3(ticket,cui,(String[])r.elementAt(1));
      } else { // not local
        cui=mph.EV3(ticket,(String[])r.elementAt(1));
        cuiTable.put(((String[])r.elementAt(0))[1],cui);
      }
      System.err.println("EV3 old cui: '"+((String[])r.elementAt(0))[1]+"' new cui: '"+cui+"'");
      start=2;
    } else {
      // Any cuiTable hit takes this branch: a merge entry, an earlier EV3 result or a value cached
      // by currCUI.
      if(cuiTable.get(cui)!=null) {
        System.err.println("Encountered merged cui \""+cui+'"');
        cui=currCUI(cui); start=1;
      } else {
        // A deleted identifier is replaced by a new concept built from row 1, so start is 2 so
        // that row 1 is not applied twice.
        if (deleted.get(cui)!= null) {
          cui=mph.EV3(ticket,(String[])r.elementAt(1));
          cuiTable.put(((String[])r.elementAt(0))[1],cui);
          System.err.println("EV3 old cui: '"+((String[])r.elementAt(0))[1]+"' new cui: '"+cui+"'");
          start = 2;
        } else { // not in any of the pre-loaded files...
          cui=currCUI(cui); start=1;
          elem=(String[])r.elementAt(1);
          // Row 1 is applied to the resolved cui only if it is an ATOM. If that throws, a new
          // concept is made from it instead. A non-ATOM row 1 is left to the loop below.
          if (((String[])r.elementAt(1))[0].equals("ATOM")) {
            try {
              mph.EV1(ticket,cui,(String[])r.elementAt(1));
              start = 2;
            } catch (MetaphraseException exc) {
              cui=mph.EV3(ticket,(String[])r.elementAt(1));
              cuiTable.put(((String[])r.elementAt(0))[1],cui);
              System.out.println("EV3 old cui: '"+((String[])r.elementAt(0))[1]+"' new cui: '"+cui+"'");
              start = 2;
            }
          }
        }
      }
    }
    System.err.println("Current cui = '"+cui+"'");
    String relation = "",target = "",relAttr = "", relVal = "";
    // Each row has its own try, so one failure does not stop the rest of the record.
    for(int i=start;i<r.size();i++) try {
      if((elem=(String[])r.elementAt(i))[0].equals("ATOM") || elem[0].equals("STY") ||
         elem[0].equals("DEF"))
        mph.EV1(ticket,cui,((String[])r.elementAt(i)));
      else {
        relation = elem[0];
        target = elem[1];
        // Rows read relation, target, [attr,] value. A row with fewer than three fields throws
        // here and is printed.
        if(elem.length<4) {
          relAttr = "";
          relVal = elem[2];
          relTable2.addElement(new String[]{cui,relation,target,relAttr,relVal});
        } else {
          relAttr = elem[2];
          relVal = elem[3];
          relTable1.addElement(new String[]{cui,relation,target,relAttr,relVal});
        }
      }
    } catch(Exception e1) {
      e1.printStackTrace();
    }
  }
  
  /**
   * Rewrites the target in rel, at index 1, to its current identifier before sending; cui is
   * passed through as given.
   */
  private void setRel(String cui, String[] rel) throws MetaphraseException, IOException {
    rel[1]=currCUI(rel[1]);
    mph.EV1(ticket,cui,rel);
  }
  
  /**
   * Field 0 is the "SRC" marker, and fields 1 to 3 are passed in order. A header with fewer than
   * four fields throws and is printed by load.
   */
  private void setSource(String s) throws MetaphraseException,IOException {
    Vector a=new Vector();
    System.err.println("setSource(\""+s+"\"");
    StringTokenizer tokenizer=new StringTokenizer(s,"\t");
    while(tokenizer.hasMoreTokens()) a.addElement(tokenizer.nextToken());
    String program=(String)a.elementAt(1), version=(String)a.elementAt(2), language=(String)a.elementAt(3);
    mph.EV9(ticket,program,version,language);
  }
  
}
