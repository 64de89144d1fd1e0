/*
 * Serves read and edit requests over RMI against a relational store of concepts, atoms,
 * definitions, relations, contexts and source metadata. A caller first authenticates to get a
 * ticket, which reg maps to the user name. Most edit methods then change data on writeConn, where
 * auto-commit is off, and end in one of two ways. commit checks the ticket and the db_lock row and
 * then commits. rollback undoes the transaction, records the failure and rethrows. log writes each
 * edit to edit_log and edit_log_return inside that same transaction, and commit echoes it to a
 * per-user log file. Read methods share prepared statements and guard each one with its own lock;
 * the element helpers built by the constructor do the per-type edit work.
 */
package COM.Lanrizo.Metaphrase.Server;

import COM.Lanrizo.Metaphrase.AuthenticationException;
import COM.Lanrizo.Metaphrase.Editor.AtomElement;
import COM.Lanrizo.Metaphrase.Editor.CodeFactory;
import COM.Lanrizo.Metaphrase.Editor.DefElement;
import COM.Lanrizo.Metaphrase.Editor.MetaphraseEditorException;
import COM.Lanrizo.Metaphrase.Editor.RelElement;
import COM.Lanrizo.Metaphrase.Editor.StyElement;
import COM.Lanrizo.Metaphrase.MetaphraseException;
import COM.Lanrizo.Metaphrase.MetaphraseUnimplemented;
import COM.Lanrizo.MultiplexBuffer;
import COM.Lanrizo.RemoteEnumBuffer;

import java.io.ByteArrayOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.rmi.RemoteException;
import java.rmi.server.RemoteServer;
import java.rmi.server.ServerNotActiveException;
import java.rmi.server.UID;
import java.rmi.server.UnicastRemoteObject;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.BitSet;
import java.util.Date;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Stack;
import java.util.StringTokenizer;
import java.util.Vector;

import ncsa.habanero.security.Crypt;

/**
 * Public edit methods are synchronized on the instance, but several read methods are not. Any
 * prepared statement that both kinds can reach is therefore locked on its own object around the
 * set, execute and read steps.
 */
public class RemoteAuthorityDBImpl extends UnicastRemoteObject implements RemoteAuthorityDB {
    
    /**
     * Registry that V1 hands match buffers to when the search spec asks for a multiplexed buffer.
     */
    private MultiplexBuffer mBuffer;
    /**
     * First '~'-separated token of the meta row tagged VER, read once by the constructor.
     */
    public String dbName;
    /**
     * Shared spec used by the two-argument V1; being static, it is the same object in every
     * instance.
     */
    private static SearchSpec defaultSearchSpec = new SearchSpec();
    private String freqTableDef;    private String connString;
    private String userID;
    private String password;
    /**
     * Maps each ticket issued by authenticate to its user name. commit, log, setResultflag and
     * getConcepts reject or cannot attribute tickets that are not present here.
     */
    private Hashtable reg = new Hashtable();
    /**
     * Append-mode file named after the database user; commit writes each committed log entry to
     * it.
     */
    private FileWriter logFile;
    /**
     * Append-mode error file; rollback writes stack traces and one summary line per failure to it.
     */
    private PrintWriter errorWriter;
    
    protected NormIndex normIndex;
    
    /**
     * Connection used by most read statements and by the authenticator built here.
     */
    protected Connection conn;
    
    /**
     * Connection handed to the element helpers and used by getConcepts for its ad hoc queries.
     */
    protected Connection readConn;
    
    /**
     * Connection used only by the norm index for matching.
     */
    protected Connection matchConn;
    
    /**
     * Transactional connection used for every write and for the db_lock queries, so lock checks
     * see this transaction's own uncommitted changes.
     */
    protected Connection writeConn;
    
    private boolean authorized;
    
    private PreparedStatement pstmt1;
    
    private PreparedStatement pstmt2;
    
    private PreparedStatement pstmt3;
    
    private PreparedStatement pstmt9;
    
    private PreparedStatement pstmt30;
    
    private PreparedStatement pstmt4;
    
    private PreparedStatement pstmt42;
    
    private PreparedStatement pstmt5;
    
    private PreparedStatement pstmt6;
    
    private PreparedStatement pstmt7;
    
    private PreparedStatement[] pstmt8;
    
    private PreparedStatement pstmt81;
    
    private PreparedStatement pstmt102;
    
    private PreparedStatement pstmt14;
    
    private PreparedStatement pstmt16;
    
    private PreparedStatement pstmt17;
    
    private PreparedStatement pstmt171;
    
    private PreparedStatement pstmt172;
    
    private PreparedStatement pstmt173;
    
    private PreparedStatement pstmt174;
    
    private PreparedStatement pstmt26;
    
    private PreparedStatement pstmt36;
    
    private PreparedStatement pstmt37;
    
    private PreparedStatement pstmt38;
    
    private PreparedStatement pstmt39;
    
    private PreparedStatement pstmt40;
    
    private PreparedStatement pstmt50;
    
    private PreparedStatement pstmt51;
    
    private PreparedStatement pstmt60;
    
    private PreparedStatement pstmt61;
    
    private PreparedStatement pstmt62;
    
    private PreparedStatement pstmt63;
    
    private PreparedStatement pstmt64;
    
    private PreparedStatement pstmt70;
    
    private PreparedStatement pstmt71;
    
    private PreparedStatement pstmt80;
    
    private PreparedStatement pstmt82;
    
    private PreparedStatement pstmt83;
    
    private PreparedStatement pstmt200;
    
    private PreparedStatement pstmt201;
    
    private PreparedStatement pstmt202;
    
    private PreparedStatement selectResultflag;
    
    /**
     * Last edit_log sequence number used; log increments it before each insert, and a rolled-back
     * transaction does not give its numbers back.
     */
    private int seq;
    
    protected String authConnString;
    
    private CodeFactory codeFactory;
    
    protected RelElement relElement;
    
    protected DefElement defElement;
    
    protected StyElement styElement;
    
    protected AtomElement atomElement;
    
    protected CodeFinder codeFinder;
    
    protected PrecedenceTable precedenceTable;
    
    private Authenticator authenticator;
    
    /**
     * Single static dictionary that matchArray places into slot 7 of every result, so all callers
     * share it.
     */
    static Dictionary attributes = new Hashtable();
    
    /**
     * Create a RemoteAuthorityDBImpl using <code>connString</code>, <code>userID</code>
     * and <code>password</code> to connect to the database, <code>normIndexName</code>
     * to build the normIndex, and <code>mBuffer</code> as the multiplex buffer.
     */
    public RemoteAuthorityDBImpl( String connString, String userID, 
            String password, String normIndexName, Authenticator authenticator,
            String freqTableDef, MultiplexBuffer mBuffer) throws Exception {
        
        this.mBuffer = mBuffer;
        this.connString = connString;
        this.userID = userID;
        this.freqTableDef = freqTableDef;
        // Both files are opened in append mode and named after the database user, e.g. user "ed"
        // writes to ed_log.txt and ed_error.txt in the working directory.
        logFile = new FileWriter(userID+"_log.txt", true);
        FileWriter ew = new FileWriter(userID+"_error.txt", true);
        if (logFile==null || ew==null) {
            System.out.println(userID+": Unable to open log files");
            throw new MetaphraseServerException("Unable to open log files");
        }
        errorWriter = new PrintWriter(ew);
        System.out.println(userID+": Logs open");
        // Four separate connections with the same credentials keep reads, matching and the open
        // write transaction from sharing statement or transaction state.
        conn = DriverManager.getConnection(connString, userID, password);  
        
        readConn = DriverManager.getConnection(connString, userID, password);            
        matchConn = DriverManager.getConnection(connString, userID, password);            
        writeConn = DriverManager.getConnection(connString, userID, password);
        // With auto-commit off, each edit's data changes and its edit_log rows form one
        // transaction that only commit or rollback ends.
        writeConn.setAutoCommit(false);
        authConnString = connString;

        // Read statements are prepared on conn and write statements on writeConn; a statement's
        // connection decides whether it sees the open write transaction.
        pstmt1 = conn.prepareStatement
            ("SELECT status, types"
                                     +"  FROM concept "
                                     +" WHERE cui = ?");
        
        pstmt2 = conn.prepareStatement
            ("SELECT lui,source,termgroup,code,name "
                                     +"  FROM conatom "
                                     +"  WHERE cui = ? "
                                     +"  AND rank = 0 ");
        
        pstmt3 = conn.prepareStatement
            ("SELECT lui,source,termgroup,code,name "
                                     +"  FROM conatom "
                                     +"  WHERE cui = ? "
                                     +"  AND lui = ? "
                                     +"  AND atomflag = 0 ");
        
        pstmt9 = conn.prepareStatement
            ("SELECT lui, source,termgroup,code,name "
                                     +"  FROM conatom "
                                     +"  WHERE cui = ? "
                                     +"  AND (source = ? "
                                     +"   OR source IN "
                                     +"   (SELECT sub FROM subsource "
                                     +"    WHERE super= ? )) "
                                     +"  AND code = ? "
                                     +"  ORDER BY rank ");
        
        pstmt30 = conn.prepareStatement
            ("SELECT DISTINCT code "
                                     +"  FROM conatom "
                                     +"  WHERE cui = ? "
                                     +"  AND (source = ? "
                                     +"   OR source IN "
                                     +"   (SELECT sub FROM subsource "
                                     +"    WHERE super= ? )) ");
        
        pstmt4 = conn.prepareStatement
            ("SELECT sources, status, types "           
                                     +" FROM concept "
                                     +" WHERE cui = ? ");
        
        pstmt42 = conn.prepareStatement
            ("SELECT defnum, def "
                                     +" FROM condef "
                                     +" WHERE cui = ? "
                                     +" ORDER BY defnum, segment");
        
        pstmt5 = conn.prepareStatement
            ("SELECT * "
                                     + " FROM conrel "
                                     + " WHERE cui = ? ");

        pstmt6 = conn.prepareStatement
            ("SELECT * "
                                     +" FROM conatom "
                                     +" WHERE cui = ? "
                                     +" ORDER BY rank");
        
        
        pstmt7 = conn.prepareStatement
            ("SELECT cui2, status, name, types, sab, cof FROM concept,cooccur," +
            "conatom WHERE conatom.cui=cui2 AND concept.cui=cui2 AND cui1=? AND " +
            "rank=0 ORDER BY cof DESC, name");

        // Two lookups by code, tried in order by V3: index 0 matches the source exactly, and index
        // 1 matches any source listed as a sub of it in subsource.
        pstmt8= new PreparedStatement[]
            {conn.prepareStatement
            ("SELECT * "
                                     +" FROM conatom "
                                     +" WHERE source = ? "
                                     +" AND code = ? "),
                                     
                                     conn.prepareStatement
            ("SELECT * "
                                     +" FROM conatom "
                                     +" WHERE source IN"
                                     +"  (SELECT sub FROM subsource "
                                     +"   WHERE super= ? ) "
                                     +" AND code = ? ")
            };
        
        pstmt81 = conn.prepareStatement
            ("SELECT * "
                                     + " FROM context "
                                     +" WHERE source = ? "
                                     +" AND code = ? "
                                     +" ORDER BY cxtnum, segment");
        
        pstmt102 = writeConn.prepareStatement
            ("DELETE FROM conatom "         
                                     +" WHERE cui = ?");
        
        
        pstmt14 = conn.prepareStatement
            ("SELECT * FROM meta ORDER BY rank");
        
        // Assumes a meta row tagged VER exists; its text is split on '~', e.g. "NAME~rest" yields
        // dbName "NAME".
        ResultSet rs = conn.prepareStatement
            ( "SELECT * "
             +"  FROM meta"
             +" WHERE tag='VER'").executeQuery();
        
        rs.next();
	StringTokenizer t = 
	    new StringTokenizer(rs.getString("text"), "~");
	dbName = t.nextToken();
	
        rs.close();
        
        // Meta columns are rank, tag, text in that order, as the index-based reads in EV9 and EV13
        // rely on.
        pstmt17 = writeConn.prepareStatement( "INSERT INTO meta VALUES(?,?,?)");
	
	pstmt171 = writeConn.prepareStatement
		("UPDATE meta "
	          +" SET text= ? "
  		  +" WHERE tag='SRC' "
		  +" AND text like ? ");
	
	pstmt172= conn.prepareStatement
		("SELECT * FROM meta"
		+" WHERE tag=? AND text like ? ");
		
	pstmt173 = writeConn.prepareStatement
		("UPDATE meta SET rank=rank+1 "
		  +" WHERE rank >= ? ");
	
	pstmt174 =conn.prepareStatement
		("SELECT * FROM meta"
		+" WHERE tag=? AND rank>=(SELECT max(rank) FROM meta"
			+"             WHERE text LIKE ?)"
		+" ORDER BY rank");
	
        pstmt26 = writeConn.prepareStatement
            ("INSERT INTO codetemp(tag,code) VALUES(?,?)");
        
        pstmt36 = writeConn.prepareStatement
            ("INSERT INTO concept(cui,status,sources,types) "
                                     +"VALUES(?,?,?,'[]')");
        
        pstmt37 = writeConn.prepareStatement
            ("DELETE FROM conrel WHERE cui = ?");
        
        pstmt40 = writeConn.prepareStatement
            ("DELETE FROM conrel WHERE cui2= ? ");
        
        pstmt38 = writeConn.prepareStatement
            ("DELETE FROM concept WHERE cui =? ");                     
                                 
        pstmt39 = writeConn.prepareStatement
            ("DELETE FROM condef WHERE cui =? ");                    
        
        pstmt50 = writeConn.prepareStatement
            ("INSERT INTO submit(tempcui,name,source,nearest,"
                                     +"note,related,attrs,userid,result) "
                                     +" VALUES(?,?,?,?,?,?,?,?,?) ");

        pstmt51 = writeConn.prepareStatement
            ( "UPDATE submit"
              +" SET result = ? , userid = ? "
              +" WHERE tempcui = ?");
        
        pstmt60 = writeConn.prepareStatement
            (  "INSERT INTO subsource "
                                     +" (SELECT super, depth, ?, dist+1 "
                                     +" FROM subsource "
                                     +"  WHERE sub=? ) ");
        
        pstmt61 = writeConn.prepareStatement
            (  "INSERT INTO subsource "
                                     +" values( ? , ? , ? , 1) ");
        
        pstmt62 = conn.prepareStatement
            ( "SELECT super FROM subsource "
                                     +" WHERE sub = ? AND depth=0 ");
        
        pstmt63 = conn.prepareStatement
            ( "SELECT super FROM subsource "
                                     +" WHERE sub = ? AND dist=1 ");
        
        pstmt64 = conn.prepareStatement
		("SELECT max(rank) FROM meta ");
	
        pstmt70 = writeConn.prepareStatement
            ("INSERT INTO edit_log "
                                     +" values(?,?,?,?,?) ");
        
        
        pstmt71 = writeConn.prepareStatement
            ("INSERT INTO edit_log_return "
                                     +" values(?,?,?) ");
        
        // The db_lock statements run on writeConn so that lock, steal and unlock see their own
        // insert or delete before commit re-checks the lock.
        pstmt80 = writeConn.prepareStatement
            ("SELECT ticket,descript FROM db_lock");
        
        pstmt82 = writeConn.prepareStatement
            ("DELETE db_lock");
        
        pstmt83 = writeConn.prepareStatement
            ("INSERT INTO db_lock VALUES(?,?)");

        pstmt200 = writeConn.prepareStatement
            ("INSERT INTO merged VALUES(?,?)");

        pstmt201 = conn.prepareStatement
            ("SELECT newcui FROM merged WHERE oldcui=?");

        pstmt202 = writeConn.prepareStatement
            ("UPDATE merged SET newcui = ? WHERE newcui=?");

        
        selectResultflag = conn.prepareStatement
            ("SELECT * FROM submit WHERE tempcui=?");
        
        // Resumes edit_log numbering after the largest existing seq; on an empty table getInt
        // returns 0 for the NULL maximum.
        ResultSet rs1 = conn.createStatement().executeQuery
            ("SELECT max(seq) FROM edit_log");
        
        rs1.next();
        seq= rs1.getInt(1);
        rs1.close();
        
        // The code factory gets the read and write connections, so codes it issues through
        // writeConn are part of the current transaction.
        codeFactory = new CodeFactory(readConn, writeConn);
        
        System.out.println("Using JDBCNormIndex2");
        normIndex = new JDBCNormIndex2(normIndexName, codeFactory, conn, matchConn, writeConn, "match2", 6, freqTableDef);            
        
        
        precedenceTable = new PrecedenceTable (conn, writeConn);
        
        relElement = new RelElement(readConn, writeConn, pstmt172);
        
        defElement = new DefElement(readConn, writeConn, pstmt172);
        
        styElement = new StyElement(readConn, writeConn,relElement);
        
        atomElement = new AtomElement(readConn, writeConn, normIndex, pstmt6,
            
                                  relElement, codeFactory, precedenceTable);
        
        codeFinder = new CodeFinder(conn);

        
        // A null authenticator selects the table-backed JDBCAuthenticator on conn.
        if (authenticator!=null) {
            this.authenticator = authenticator;
        } else {
            this.authenticator = new JDBCAuthenticator (conn);
        }  
        
    
    }

    /**
     * Checks credentials against the users table and issues a ticket only to users whose
     * permission is W.
     */
    private static class JDBCAuthenticator implements Authenticator{
        
        private PreparedStatement queryStmt;
        
        JDBCAuthenticator(Connection conn) throws SQLException {
            queryStmt = conn.prepareStatement
                ("SELECT password,permission "
                +"FROM users WHERE lower(username)=?");
        }
        
        /**
         * The ticket is built before the lookup so it can carry the caller's host, then discarded
         * if the permission check fails. A missing user or a wrong password throws
         * AuthenticationException, and a duplicate user row throws a server exception.
         */
        public synchronized Object authenticate(String userID, String password) throws MetaphraseException {
            String lowerID = userID.toLowerCase();
            Object ticket = null;
            
            // Ticket layout is UID:userID:hashed-password@clientHost; the fresh UID makes each
            // login's ticket distinct even for the same user and host.
            try {
                ticket = new UID().toString()
                    +':'+userID
                    +':'+Crypt.crypt(Crypt.randomSalt(), password)
                    +'@'+RemoteServer.getClientHost();
            } catch  (ServerNotActiveException e) {
                // When not called through an RMI request there is no client host, so the "@host"
                // suffix is left off.
                ticket = new UID().toString()
                    +':'+userID
                    +':'+Crypt.crypt(Crypt.randomSalt(), password);
                
            }
            String permission;
            
            try {
                
                // Usernames are matched without regard to case, because the query lowers the
                // stored name and the argument is lowered here.
                queryStmt.setString( 1, lowerID);
                ResultSet results = queryStmt.executeQuery();
                 
                if ( !results.next()) {
                    
                    results.close();
                    
                    throw new AuthenticationException("Invalid username");
                }
                
                String dbpass = results.getString(1);
                // The supplied password must equal the stored value exactly.
                if (!dbpass.equals( password)) {
                    
                     throw new AuthenticationException();
                }
                
                permission = results.getString(2).toLowerCase();
                
                // More than one row for a lowered name means two usernames differ only in case,
                // which is reported as a corrupt table.
                if (results.next()) {
                    
                    results.close();
                    
                    throw new MetaphraseServerException
                            ( "Users table is corrupt!");
                }
                
                results.close(); 
                
            } catch ( SQLException se) {
                
                se.printStackTrace();
                
                throw new MetaphraseServerException( se.toString());
            }   
            
            // Only a W permission keeps the ticket; for read-only users authenticate returns null,
            // so nothing is registered.
            if (!permission.equalsIgnoreCase("W")) {
                ticket = null;
            }
             
            return ticket;
        }
  
    }

    /**
     * The fixed class-name string is passed on as normIndexName, and the caller's normIndexName
     * argument is passed on as freqTableDef.
     */
    public RemoteAuthorityDBImpl( String connString, String userID, 
            String password, String normIndexName, MultiplexBuffer mBuffer) throws Exception {
        this(connString, userID, password, "COM.Lanrizo.Metaphrase.Server.Norm98_2", normIndexName, mBuffer);
                        
    }
    
    /**
     * Leaves the authenticator null, so the main constructor installs a JDBCAuthenticator.
     */
    public RemoteAuthorityDBImpl( String connString, String userID, 
            String password, String normIndexName, String freqTableDef, MultiplexBuffer mBuffer) throws Exception {
        this(connString, userID, password, normIndexName, null, freqTableDef, mBuffer);
                        
    }
    
    /**
     * The edit and its log entry commit together. Any failure goes to rollback, which undoes both
     * and rethrows.
     */
    public synchronized void EV1 (Object ticket, String cui, String[] edit)
    
              throws MetaphraseException {
        String et = argsString(cui,edit);
        try {
            
            EV1(cui, edit, true); 
            // et is rebuilt after the edit so the logged text reflects the array as it stands once
            // the element code has run.
            et = argsString(cui,edit);
            commit( ticket, "EV1", et, null);
            
        } catch( Exception e) {
            
            rollback( ticket, "EV1", et, e);
        } 
    }
    
    /**
     * Chooses the helper from edit[0]: "DEF", "STY" and "ATOM" have their own elements, and any
     * other tag is treated as a relation. Only DEF checks here that the concept exists; valid is
     * passed through only for atoms.
     */
    private final void EV1 (String cui, String[] edit, boolean valid)
    
              throws SQLException, MetaphraseException {
        
        String type = edit[0]; 
        
        if (type.equals("DEF")) {
            
            // pstmt1 is shared with unsynchronized readers such as matchArray, so its parameter,
            // execute and read steps are kept together under its own lock.
            synchronized (pstmt1) {
                
                pstmt1.setString(1, cui);
                
                ResultSet results = pstmt1.executeQuery();
                
                if ( !results.next()) {
                    
                    results.close();
                    
                    throw new MetaphraseEditorException
                    ( "Error: Invalid CUI: " + cui);
                }
                
                results.close();
                
                
            }
            
            defElement.setElementInConcept( cui, edit);
            
        } else if (type.equals("STY")) {
            
            styElement.setElementInConcept( cui, edit);
            
        } else if (type.equals("ATOM")) {
            
            atomElement.setElementInConcept( cui, edit, valid);
            
        } else {
            
            relElement.setElementInConcept( cui, edit);
        }
    }
    
    /**
     * Read-only; no ticket is needed.
     */
    public String[] EV11() throws MetaphraseException {
        return precedenceTable.precedenceList();
    }
    
    /**
     * Logged as "ab1/tg1<TAB>ab2/tg2"; the change and its log row commit or roll back together.
     */
    public synchronized void EV12 (Object ticket, String ab1,
                                  String tg1, String ab2, String tg2)
    
             throws MetaphraseException {
        String et = ab1 + '/' + tg1 + '\t' + ab2 + '/' + tg2;
            
        try {
            
            precedenceTable.setPrecedence( ab1, tg1, ab2, tg2);
            
            commit( ticket, "EV12", et, null);
            
        } catch( Exception e) {
            
            rollback( ticket, "EV12", et, e);
        }
    }
    
    /**
     * Adds a new semantic type row to meta under the tag parentCui, placed after the last
     * descendant of semType[2] and numbered as that parent's next child. semType holds the code,
     * name, parent and an optional relation. The new text is returned, and it stays null if
     * nothing is inserted.
     */
    public synchronized String EV13 (Object ticket, String parentCui,
            String[] semType)
            
            throws MetaphraseException {
        
        String children=null;
        String et = argsString(parentCui,semType);
        try {
            
            // A null code is replaced by a freshly issued TUI code, and the log text is rebuilt so
            // it records that code.
            if (semType[0]==null) {
            
                semType[0] = codeFactory.newCode("TUI");
                
                et = argsString(parentCui,semType);
            }
           
            
            // Rejects a code that already heads any text under this tag, e.g. semType[0] "T5"
            // matches text "T5~...".
            pstmt172.setString(1,parentCui);
            
            pstmt172.setString( 2, semType[0] + "~%" );
		   
		   
		ResultSet rs = pstmt172.executeQuery();
		
            
            if (rs.next()) {
                
                rs.close();
                
                throw new MetaphraseEditorException
                    ("TUI \""+semType[0]+"\" already defined");
            }
            
	    // semType[2] names the parent type whose row the new one is placed beneath.
	    String parent = semType[2];
	    
	    if (parent==null || parent.equals("")) {
		throw new MetaphraseEditorException("Must specify a parent "+parentCui);
	    }
	    
	    // Returns the rows with this tag from the last row whose text starts with the parent name
	    // onward, in rank order, so the first row is the parent itself.
	    pstmt174.setString(1, parentCui);
	    
	    pstmt174.setString( 2, parent + "~%" );


	    rs.close();

	    ResultSet rs1 = pstmt174.executeQuery();
	    
	    if (!rs1.next()) {
	        rs1.close();
		throw new MetaphraseEditorException("Parent "+parentCui+" \""
			+parent+ "\" not found");
	    }
	    
	    int rank = rs1.getInt(1);
	    
	    // Text is code~name~rel...; the third token is the hierarchy number, e.g. "A1.2".
	    StringTokenizer t = new StringTokenizer(rs1.getString("text"),"~");
	    
	    t.nextToken();
	    
	    t.nextToken();
	    
	    String rel = t.nextToken();
	    
	    String lastChild = null;
	    
	// Walks the parent's subtree, which ends at the first row whose number does not start with the
	// parent's. rank follows the deepest row seen, and lastChild keeps the last number at most two
	// characters longer, i.e. a direct child.
	while (rs1.next()) {
		
		t = new StringTokenizer(rs1.getString("text"),"~");
	    
	    t.nextToken();
	    
	    t.nextToken();
	    
	    String rel2 = t.nextToken();
	
		if (!(rel2.startsWith(rel))) {
		
			break;
		}
		
		rank = rs1.getInt(1);
		
		// The two-character limit separates children from grandchildren. Under "A1", "A1.2" (two
		// longer) is a child but "A1.2.1" (four longer) is not.
		if ((rel2.length()-rel.length())<=2) {
	    
		lastChild = rel2;
		}
		
	    }
	
	    rs1.close();

	    // The new row goes right after the subtree. E.g. parent "A1" with rows "A1.1", "A1.2" and
	    // "A1.2.1" inserts after "A1.2.1".
	    rank++;

	    // Moves every meta row at or above the target rank up one, freeing that rank for the
	    // insert.
	    pstmt173.setInt(1, rank);
            
	    pstmt173.executeUpdate();
            
	    pstmt17.setInt( 1, rank);
	   
            pstmt17.setString( 2, parentCui);
	   
            // Builds code~name~number. A one-character parent number takes no dot ("A" gives
            // "A1"), while longer ones do ("A1" gives "A1.1").
            StringBuffer sb = new StringBuffer(semType[0]);
	   
            sb.append('~').append(semType[1]).append('~');
	   
            sb.append(rel);
	   
            if (rel.length()>1) {
	    
                sb.append('.');
            }
	   
            if (lastChild==null) {
	    
                sb.append('1');
            } else {
	    
                // The next child number comes from the last child's final character. With children
                // "A1.1" and "A1.2" the new number is "A1.3", and after '9' comes 'A'.
                char c = lastChild.charAt(lastChild.length()-1);
		if (c=='9') {
		   
                    c = 'A';
                
		} else {
		
                    c++;	
                }    
	      
                sb.append(c);
	       
            }
                
            // A fourth element defines a relation through relElement and is appended as a fourth
            // '~' field.
            if (semType.length>3) {
                
                relElement.newRela(semType[1], semType[3]);
                
                sb.append('~').append(semType[3]);
            }
	    
	    children = sb.toString();
	   
            pstmt17.setString( 3, children);
	   
	    pstmt17.executeUpdate();
                
	        
	    commit( ticket, "EV13", et, null);
        
        } catch( Exception e) {
            
                rollback( ticket, "EV13", et, e);
        }
        
	// rollback ends by throwing, so this is reached only after a successful commit.
	return children; 
    }
    
    
    /**
     * Removes one element; it commits with its log row or rolls back and rethrows.
     */
    public synchronized void EV2 (Object ticket, String cui, String[] edit)
    
              throws MetaphraseException {
        
        String et = argsString( cui, edit);
	
        try {
            
            EV2(cui, edit);          
            
            commit( ticket, "EV2", et, null);
            
        } catch( Exception e) {
            
            rollback( ticket, "EV2", et, e);
        }    
    }        
    
    /**
     * Same dispatch on edit[0] as the add path: DEF, STY and ATOM go to their elements and
     * anything else to relations.
     */
    private final void EV2(String cui, String[] edit)
    
             throws SQLException, MetaphraseException{
        
        String type = edit[0];  
        
        if (type.equals("DEF")) {
            
            defElement.delElementInConcept( cui, edit);
        
        } else if (type.equals("STY")) {
            
            styElement.delElementInConcept( cui, edit);
            
        } else if (type.equals("ATOM")) {    
            
            atomElement.delElementInConcept( cui, edit);
            
            
        } else {    
            relElement.delElementInConcept( cui, edit);
        }         

    }
    
    /**
     * Creates a concept under a caller-chosen ID, e.g. "C0012345" passes but "C001234a" and "C12"
     * fail. It also marks a submitted term with the same code as handled. The array named sab is
     * the atom edit, and the method returns cui unchanged.
     */
    public synchronized String EV3 ( Object ticket, String cui, String[] sab )
        
        throws MetaphraseException {
            
        String et = argsString(cui,sab);
            
        try {
            String formatMsg = "conceptID must be of the form /C[0-9A-Z]{7}/";
            // The check accepts 'C' followed by seven characters from 0-9 or A-Z. The range test
            // also rejects the punctuation that lies between '9' and 'A'.
            if (cui==null || cui.length()!=8 || cui.charAt(0)!='C') {
                throw new MetaphraseServerException(formatMsg);    
            }
            for (int i=1; i<8; i++) {
                char c;
                if ((c=cui.charAt(i))  <'0' || c>'Z' 
                   || c>'9' && c < 'A' ) {
                   throw new MetaphraseServerException(formatMsg);    
                }

            }
               
            EV3(cui, sab, true);
            et = argsString( cui, sab);
            // When no submitted term has this code, setResultflag returns false and the concept is
            // still created.
            setResultflag( ticket, cui);
            commit ( ticket, "EV3", et, null);
        } catch ( Exception e ) {
            // Failures here are logged under the method name EV3UMLS.
            rollback ( ticket, "EV3UMLS", argsString(cui,sab), e
);
        }
        
        return cui;
    }
    
    /**
     * Creates a concept under a newly issued CUI from one atom edit and returns the new code.
     */
    public synchronized String EV3(Object ticket, String[] edit)
    
            throws MetaphraseException {
        
        String cui = null;
        
        try {
            
            argsString(cui,edit);
            
            // The code is issued through writeConn, so a rollback also undoes its allocation as
            // far as the database is concerned.
            cui = codeFactory.newCode("CUI");
            
            argsString(cui,edit);
            
            EV3(cui, edit, true);
            
            commit(ticket,  "EV3", argsString(cui, edit), null);
            
        } catch ( Exception e) {
            e.printStackTrace();
            rollback( ticket, "EV3", argsString(cui,edit), e);
            
        }
        
        return cui;
    }
            
        
    /**
     * Inserts the concept row with status "local", the given source string and an empty type list
     * "[]".
     */
    private void EV3(String cui, String sab) throws SQLException,  MetaphraseException {
        
        pstmt38.setString(1,cui);
        
        // The delete serves as an existence check: if a row was removed the ID was taken, and
        // throwing sends the caller to rollback, which restores it.
        if ( pstmt38.executeUpdate()> 0) {
            
            throw new MetaphraseServerException
                ("conceptID \""+cui+"\" already defined");
        }
        
        pstmt36.setString( 1, cui);
           
        pstmt36.setString( 2, "local");
        
        pstmt36.setString( 3, sab);
        
        pstmt36.executeUpdate();
    }
    
    
    /**
     * The concept's source is the root source that precedenceTable gives for edit[1].
     */
    private void EV3(String cui, String[] edit, boolean valid)
            
            throws SQLException, MetaphraseException {
        
        
        String sab = precedenceTable.rootSource(edit[1]);
        
        EV3(cui, sab); 
            
        atomElement.setElementInNewConcept(cui,edit, valid); 
    }
    
    
    /**
     * Adds several atoms to a new concept and records their sources joined by '|', e.g. ["A","B"]
     * becomes "A|B", which V2 later splits back. sources must hold at least one element.
     */
    private void EV3(String cui, String[][] atoms, Vector sources) throws SQLException,  MetaphraseException {
        
        atomElement.setElementsInNewConcept( cui, atoms);
        
        StringBuffer sb;
        
        Enumeration e = sources.elements();
        
        sb = new StringBuffer((String)e.nextElement());
        
        while (e.hasMoreElements()) {
            sb.append('|').append((String)e.nextElement());
        
        }
        EV3(cui, sb.toString());
    }
    
    /**
     * Deletes a concept and returns its former content from V2, or handles a submitted term. Given
     * "~code", it marks that submitted term as handled and returns null.
     */
    public synchronized String[][] EV4(Object ticket, String cui)
    
            throws MetaphraseException {    
            
        StringBuffer et = new StringBuffer();
        
        String[][] rs = null;
        
        try {
	// The '~' branch commits directly, without an edit_log row or the db_lock check that commit
	// performs.
	if (cui.startsWith("~")) {    
            cui = cui.substring(1);
            if (!setResultflag(ticket, cui)) {
		
		throw new MetaphraseEditorException
		    ( "Error: Invalid SubmittedTerm Code: " + cui);
		
	    }
	    // Makes the result-flag update from setResultflag durable.
	    writeConn.commit();
        } else {
            rs = EV4(cui);
            commit( ticket, "EV4", cui, returnString(rs));
            }
        } catch( Exception e) {
            
            rollback( ticket, "EV4", cui, e);
        } 
        return rs;
    }
    
    /**
     * V2 runs first, so an unknown ID throws before anything is deleted and the returned snapshot
     * shows the concept as it was. Rows are then removed from conatom, from conrel on either side,
     * and from concept and condef, and finally from the norm index.
     */
    private String[][] EV4(String cui) throws SQLException,  MetaphraseException {
        
        String[][] rs = V2(cui);
        
        pstmt102.setString( 1, cui);
        
        pstmt102.executeUpdate();
        
        pstmt37.setString( 1, cui);
        
        pstmt37.executeUpdate();
        
        // Relations of other concepts that point to this one are removed too.
        pstmt40.setString( 1, cui);
        
        pstmt40.executeUpdate();
        
        pstmt38.setString(1,cui);
        
        pstmt38.executeUpdate();
            
        pstmt39.setString( 1, cui);
        
        pstmt39.executeUpdate();
            
        normIndex.remove( cui);
        
        return rs;
    }        
    
            
            
    /**
     * Defines or updates a source's metadata row. desc is "relation-text[TAB attr]", and an sab of
     * the form "prefix.root" declares root as a new subsource of prefix.
     */
    public synchronized void EV9(Object ticket, String sab, String tg, String desc)
    
        throws MetaphraseException {
                        
        String et = sab + '\t' + tg + '\t' + desc;
        int parent=0;
        try {
	    
	    // The first tab field becomes the third part of the stored text. An optional second field
	    // is recorded in codetemp against sab.
	    StringTokenizer st= new StringTokenizer(desc,"\t");
	    
	    String rl = st.nextToken();
	    
	    if (st.hasMoreTokens()) {
		
		String attr = st.nextToken();
		pstmt26.setString(1, sab);
		
		pstmt26.setString(2, attr);
		
		pstmt26.executeUpdate();
	    }
	    
	    int rank = 0;
	// A dotted sab goes through the subsource path, which sets rank to one past the largest meta
	// rank. That makes the later update-or-insert search unnecessary.
	int dot = sab.indexOf('.');
        if (dot >=0 ) {
	    //prefix, root
	    String pre = sab.substring(0,dot);
	    String rt = sab.substring(dot+1);	
	    // A name that is already a top-level source cannot be made into a subsource.
	    pstmt172.setString(1, "SRC");
	    pstmt172.setString(2, rt + "~%");
	   
	     ResultSet rs1 = pstmt172.executeQuery();
	     
	     if (rs1.next()) {
		 rs1.close();
		 throw new MetaphraseEditorException
		 ("Sources cannot be changed into subsources");
	     }
	     
	    rs1.close();
	    
	    // A row with depth 0 for this sub means it is already attached beneath some source.
	    pstmt62.setString(1,rt);
	    
	    rs1 = pstmt62.executeQuery();
	    
	    if (rs1.next()) {
		rs1.close();
		throw new MetaphraseEditorException("Subsource already defined");
	    }
	    
	    rs1.close();
	    
	    // A top-level prefix leaves parent at 0. Otherwise the prefix's own ancestor rows are
	    // copied for root with dist+1, and parent becomes the number of those rows.
	    pstmt172.setString(1, "SRC");
	    
	    pstmt172.setString(2, pre + "~%");
	    
	    rs1 = pstmt172.executeQuery();
	    
	    if (rs1.next()) {
		
		rs1.close();
	    } else {
	    
		// E.g. if X is top-level and pre is under X (row X,0,pre,1), this copies (X,0,rt,2) and
		// parent becomes 1.
		pstmt60.setString(1, rt); 
	
		pstmt60.setString(2, pre); 
    
		parent = pstmt60.executeUpdate();
	    
		if (parent <=0) {
		    
		    rs1.close();
		    throw new MetaphraseEditorException("Unrecognized parent");
		}
	    
		rs1.close();
	    }
	            
	    // Adds the direct link (pre, parent, rt, 1), whose depth is pre's level: 0 under a
	    // top-level source and 1 one level down.
	    pstmt61.setString(1, pre);
	    
	    pstmt61.setInt(2,parent);
	    
	    pstmt61.setString(3,rt);

	    pstmt61.executeUpdate();
	    
	    precedenceTable.defSubsource(pre,rt);
	    
	    // Subsource rows are appended after the current maximum rank rather than placed in sorted
	    // order.
	    ResultSet rs2 = pstmt64.executeQuery();
	    
	    if (!rs2.next()) {
		rs2.close();
		throw new MetaphraseEditorException("No return from select max(rank) from meta!");
	    }
	    
	    rank = 1+rs2.getInt(1);
	    
	    rs2.close();
	    
	    } else {
	    
	    // A plain name that already has exactly one direct parent is stored in its dotted form,
	    // e.g. "SUB" under "TOP" becomes "TOP.SUB".
	    pstmt63.setString(1,sab);
	    
	    ResultSet rs1 = pstmt63.executeQuery();
	    
	    if (rs1.next()) {
		String parentRoot = rs1.getString(1);
		
		if (rs1.next()) {
			rs1.close();
		throw new MetaphraseEditorException("Multiple parents found for \""+sab+"\"");
		}
		
		// From here the name carries its parent prefix, so the update below matches its existing
		// dotted row.
		sab = parentRoot + '.' + sab;
	    }
	    
		rs1.close();
	    
		    }
	    
	    // Stored text is sab~termgroup~relation-text.
	    String s = sab + '~' + tg + '~' + rl;
	    if (rank==0) {
		// First tries to replace the existing SRC row(s) whose text starts with "sab~". Any match
		// commits and returns at once.
		pstmt171.setString(1,s);
		
		pstmt171.setString(2, sab + "~%" );
	    
	    int count = pstmt171.executeUpdate();
	    
	    if (count>0) { 
		System.out.println("Updated " + count + " sources with SAB " + sab);
		commit(ticket,  "EV9", et, null);
	        return;
	    }
		
		// A known subsource with no row to update is an error rather than a reason to insert a new
		// top-level row.
		if (sab.indexOf('.')>=0) {
	
		 throw new MetaphraseEditorException
		("Unable to update description of \""+sab+"\"");
		}
	    
	    // pstmt14 is shared with V0, so it is locked while iterating.
	    synchronized (pstmt14) {
	    ResultSet rs = pstmt14.executeQuery();
	    
	    // The first row by rank is skipped. The first later row that is not SRC, or whose text
	    // sorts after the new text, gives the insert rank, which keeps SRC rows alphabetical.
	    rs.next();
	    while (rs.next()) {
		if (!rs.getString(2).equals("SRC")||rs.getString(3).compareTo(s)>0) {
		    rank = rs.getInt(1);
	 	   break;
		}
	    }
	    
	    rs.close();
	    }
	    
	    if (rank==0) {
		 throw new MetaphraseEditorException("Data missing from meta");
	     }
	    
	    // Moves the chosen row and everything after it up one rank so the new row can take that
	    // rank.
	    pstmt173.setInt(1,rank);
	    
	    pstmt173.executeUpdate();
	}
	
	    pstmt17.setInt( 1, rank);
            pstmt17.setString( 2, "SRC");
            pstmt17.setString( 3, s);
            pstmt17.executeUpdate();
            
            
            commit( ticket, "EV9", et, null);
            
            
        } catch (Exception e) {
            
            rollback( ticket, "EV9", et, e);
        } 
    }
    
    /**
     * Returns every meta row as {tag, text} in rank order; no ticket is needed.
     */
    public String[][] V0() throws MetaphraseException {
        
       Vector vec = new Vector();
       
       try { 
        
            synchronized (pstmt14) {
                
                ResultSet resultSet = pstmt14.executeQuery();
                
                while ( resultSet.next()) {
                    String tag = resultSet.getString("tag");
                    String text = resultSet.getString("text");
                    vec.addElement(new String[] {tag, text});
                }
            
                resultSet.close();
            }
        } catch (Exception e) {
            
            e.printStackTrace();
            
            throw new MetaphraseServerException(e.toString());
        }
        
       String [][] strings = new String[vec.size()][];
       
       vec.copyInto(strings);
       
       return strings;
       
    }     
    /**
     * Uses the shared default spec.
     */
    public RemoteEnumBuffer V1( String string, int m) 
    
        throws MetaphraseException, RemoteException {
        
        return V1(string, m, defaultSearchSpec);
    }
    
    /**
     * Runs a search through the norm index into a new match buffer and returns it, either directly
     * or after registering it with mBuffer. n below 1 becomes the spec's default limit and n above
     * 101 is refused.
     */
    public RemoteEnumBuffer V1( String string, int n, SearchSpec searchSpec)
        
        throws MetaphraseException, RemoteException {
	
	boolean shortSearch = searchSpec.shortSearch,
            byScore = searchSpec.byScore;
	
	String SAB = searchSpec.SAB;
	
	boolean multiplex = searchSpec.multiplexBuffer,
            group = searchSpec.groupMatches,
            spellCheck = searchSpec.spellCheck;

	int grpLimit = searchSpec.grpLimit;
	
	boolean conservativeMatch = searchSpec.conservativeMatch;
	
	String[] tuis= searchSpec.tuis;
	boolean[] quals= searchSpec.flags;
	
	try {
            
            
            if (n < 1) {
		n = SearchSpec.DEFAULT_LIMIT;
                
		} else if (n > 101 ) {	   
		    throw new MetaphraseServerException
			("Maximum supported limit is 101");
		}

	    // Spelling correction cannot be combined with grouped matching or with conservative
	    // matching; either pair is refused before any search runs.
	    if (group&&spellCheck) {
		
		throw new MetaphraseUnimplemented
		    ("Cannot have both spelling correction and group matches turned on"
		+ "at the same time.");
		
	    }

	    if (conservativeMatch&&spellCheck) {
		
		throw new MetaphraseUnimplemented
		    ("Cannot have both spelling correction and conservativeMatch turned on"
		+ "at the same time.");
		
	    }


	    
	    // The buffer is given this object, the limit, source filter, group limit, type list and
	    // flags before the index fills it.
	    MatchBufferImpl mBuf = new MatchBufferImpl(this, n, SAB, grpLimit, tuis, quals);
            
            normIndex.search( string, mBuf, searchSpec);
            // A multiplexed request returns whatever mBuffer.addBuffer returns for the buffer, not
            // the buffer itself.
            if(multiplex) {
                return mBuffer.addBuffer( mBuf); 
            } else { 
                return mBuf;
            }
        } catch ( RuntimeException e) {
            // Runtime failures are printed on the server and rethrown to the caller unchanged.
            e.printStackTrace();
            throw e;
        }
    }
    
    public RemoteEnumBuffer V1( String str, SearchSpec searchSpec) 
    
        throws MetaphraseException, RemoteException {
	
        return V1( str, searchSpec.limit, searchSpec);
	}

    /**
     * Returns a concept's content as tagged rows in a fixed order: SRC, STA, STY, DEF, relation
     * rows, then SYN/ATOM rows.
     */
    public String[][] V2(String cui)
    
        throws MetaphraseException {
        
        String [][] strings;
        
        Vector vec = new Vector();
                                                           
        V2( cui, vec);
                            
        strings = new String[vec.size()][];
                      
        vec.copyInto( strings);
         
        return strings;
    }     
    
    /**
     * Appends the rows to vec. An ID missing from concept is looked up in merged, and the
     * surviving concept is read instead.
     */
    private void V2( String cui, Vector vec)
    
        throws MetaphraseException {
        
        try {
	    	String newCui = null;
		
            // pstmt4 is also used a second time for the redirected ID, so both executions stay
            // under the one lock.
            synchronized( pstmt4) {
                
                pstmt4.setString(1, cui);
                
		ResultSet resultSet = pstmt4.executeQuery();
                // For a merged ID the STA row gets the new ID as a third element, telling callers
                // the content belongs to a different concept.
                if( !resultSet.next()) {
		  
		    resultSet.close();
		    
		    pstmt201.setString(1,cui);
		    
		    ResultSet rs = pstmt201.executeQuery();
		    
	            if (!rs.next()) {
		        rs.close();
		        
		        throw new MetaphraseServerException(
		            "Invalid conceptID: " + cui);
		    }
		    
		    // Only one hop through merged is followed here; merge keeps older entries pointing at
		    // the latest target.
		    newCui = rs.getString("newcui");
		    cui = newCui;
		    rs.close(); 
		    
		    pstmt4.setString(1, cui);
                
	    	    resultSet = pstmt4.executeQuery(); 
		    
		    if (!resultSet.next()) {
			resultSet.close();
		       throw new MetaphraseServerException("Concept " + cui + " has been merged into " + newCui
			    + ", which has since been deleted");
		    }
		} 
                
                String sources = resultSet.getString("sources"),
                    status = resultSet.getString("status"),
                    types = resultSet.getString("types");
                
                StringTokenizer m;
                
                if(sources!= null) {
                    m = new StringTokenizer(sources, "|");
                    while((m.hasMoreTokens())) {
                
                        vec.addElement(new String[] {"SRC", m.nextToken()});
                    }
                }
                // e.g. {"STA", status, "C0000002"} after a redirect, or {"STA", status} otherwise.
                if (newCui!=null) {
                    vec.addElement(new String[] {"STA", status, newCui});
                } else {
                	vec.addElement(new String[] {"STA", status});
                }
		if (types!=null) {
                    // Tokens are split on '[', '|' and ']', so "[T1|T2]" yields STY rows T1 and
                    // T2, and the initial "[]" yields none.
                    m =new StringTokenizer( types, "[|]");
                
                    while ( m.hasMoreTokens()) {
                        vec.addElement(new String[]
                            {"STY", m.nextToken()});
                    }
                }
		// A second concept row for the same ID is reported as an error before any other content is
		// read.
		if ( resultSet.next()) {
                    throw new MetaphraseServerException
                        ("Error: More than one concept found for conceptID " + cui); 
                }
                
                resultSet.close();
                                 
            }
              
            StringBuffer sb = new StringBuffer();
            
            int recnum=0;
	    
            // Definition segments arrive ordered by number and segment. Segments with the same
            // number are joined, and each whole definition is split at its first '@' into two
            // fields.
            synchronized( pstmt42) {
                
                pstmt42.setString(1, cui);
                
                ResultSet rs = pstmt42.executeQuery();
                
                while( rs.next()) {
                    
                    int defnum = rs.getInt("defnum");
                    
                    
                    String def = rs.getString("def");
            
                    // The buffer starts with definition 0. E.g. rows (0,"ab@c"), (0,"d"),
                    // (1,"x@y") give DEF {"ab","cd"} and then {"x","y"}.
                    if (defnum==recnum) {
                        
                        sb.append(def);
                    } else {
                        
                        String descript = sb.toString();
                        
                        vec.addElement(new String[]
                            {"DEF", descript.substring(0,descript.indexOf('@')),
                            descript.substring(descript.indexOf('@')+1)});
                       
                        sb= new StringBuffer(def);
                        recnum=defnum;
                        
                    }
                }
                
                rs.close();

                // The last definition is flushed after the loop, since no later number arrives to
                // trigger it.
                if (sb.length()>0) {
                    String descript = sb.toString();
                    
                    vec.addElement(new String[]
                        {"DEF", descript.substring(0,descript.indexOf('@')),
		         descript.substring(descript.indexOf('@')+1)});
                   
                }    
            }
             
            synchronized( pstmt5) {
                        
                pstmt5.setString( 1, cui);
		
                ResultSet rs = pstmt5.executeQuery();

		while( rs.next()) {                    
                    
                    // Relation rows keep the table's columns from the second onward, and the first
                    // of them is trimmed; the leading cui column is dropped.
                    String[] strarray = new String[7];
                    
                    strarray[0] = rs.getString(2).trim();  
                    
                    for (int i=1; i<7; i++) {
                        
                        strarray[i] = rs.getString(i+2);
                    
                    }
                    
                    vec.addElement( strarray); 

		}
                
                rs.close();
            
            }    

            synchronized( pstmt6) {
                        
                pstmt6.setString( 1, cui);
                
                ResultSet rs = pstmt6.executeQuery();

                while( rs.next()) {  
                                 
                    // Atom rows come in rank order. The fourth column chooses the tag (0 gives
                    // SYN, anything else ATOM), followed by column 3 and columns 5 to 8.
                    String[] strarray = new String[6];
                    
                    strarray[0] = (rs.getInt(4) == 0 ? "SYN"
                                                             : "ATOM");  
                    
                    strarray[1] = rs.getString( 3);
                    
                    for (int i=2; i<6; i++) {
                        
                        strarray[i] = rs.getString( i+3);
                    
                    }
       
                    vec.addElement( strarray);
                
                }
                
                rs.close();
            } 
           
        } catch( SQLException e) {
     
            e.printStackTrace();
            
            throw new MetaphraseServerException( e.toString());
        }
    }     
    
    /**
     * Returns the atoms that a source code names, as {"ATOM", cui, "lui@source/tg/code@name"},
     * followed by that code's context rows as {"CXT", cui, text}. "NOCODE" returns an empty
     * result.
     */
    public String[][] V3( String sab, String atomCode)
        
        throws MetaphraseException {
        

        Vector vec = new Vector();
	if (atomCode.equals("NOCODE")) {

	    return new String[0][];

	}
	
       try { 
	   String con = null;
	   String lui = null;
	   String source = null;
	   String tg= null;
	   String code = null;
	   String name = null;
           
           // The array object serves as a single lock for both statements in it.
           synchronized( pstmt8) {
               
	       boolean first = true;
	    
	    // Exact-source matches are collected first, then matches from the source's subsources.
	    for (int i =0; i<pstmt8.length; i++) {	
	    	boolean sub = false;	   
               PreparedStatement ps = pstmt8[i];
               
               ps.setString(1,sab);
               
	       ps.setString(2,atomCode);
	       
               ResultSet resultSet = ps.executeQuery();
               
               while ( resultSet.next()) {
		   
                   con = resultSet.getString("cui");
                   lui = resultSet.getString("lui");
                   source = resultSet.getString("source");
                   tg = resultSet.getString("termgroup");
                   code = resultSet.getString("code");
                   name = resultSet.getString("name");
		
		String[] atom = {con, lui, source,tg, code,name};
                   
	     	  // The first atom found is added as is. Each later one goes through
	     	  // precedenceTable.insertAtom, which decides where it goes in vec.
	     	  if (first){
	     	  
                vec.addElement(atom);
             	first = false;
	     	 
		} else {
		    
		    precedenceTable.insertAtom(atom,vec);
		}    
                   
	       }
               
               resultSet.close();	    
		
	    }
	    
	    // Each atom becomes the same lui@source/termgroup/code@name layout that atomString
	    // produces.
	    for (int i=vec.size()-1; i>=0; i--) {
		
	       String[]	atom = (String[])vec.elementAt(i);
		
		StringBuffer sb = new StringBuffer(atom[1]).append('@').append(atom[2])
			.append('/').append(atom[3]).append('/').append(atom[4])
			.append('@').append(atom[5]);
		
		vec.setElementAt(new String[] {"ATOM", atom[0], sb.toString()}, i);
	    }	
            }    

            int refnum=0;
            
            StringBuffer sb = new StringBuffer();
            
            con = null;
            
            synchronized( pstmt81) {
                String descript;
		ResultSet rs;	
		// An empty code reads contexts whose code is NULL, using a one-off statement.
		if (atomCode.equals("")) {
			
			PreparedStatement cxtStmt = conn.prepareStatement(" SELECT * "
                                + " FROM context "
                                +" WHERE source = ? "
		                +" AND code IS NULL "
                                +" ORDER BY cxtnum, segment");
			
			cxtStmt.setString(1, sab);
			
			rs = cxtStmt.executeQuery();
			// The one-off statement closes itself once its result set is closed below.
			cxtStmt.closeOnCompletion();
		
		} else {
		
                pstmt81.setString(1,sab);
               
	       	pstmt81.setString(2,atomCode);
		   
               rs = pstmt81.executeQuery();
			
		}
               if (rs.next()) {
               
               // Context numbers must start at 0; otherwise the method throws.
               if ( rs.getInt("cxtnum") != 0 ) {
	       	rs.close();
	        throw new MetaphraseServerException("Excepted cxtnum to start at 0");
               }
               
               con = rs.getString("cui");
               
               sb.append( rs.getString("context").trim());

               while( rs.next()) {
                
                   int cxt_num = rs.getInt("cxtnum");
           
                   String context = rs.getString("context");
            
                   // Segments sharing a context number are joined, each trimmed. The first segment
                   // of a new number goes in untrimmed and sets the cui reported for that group.
                   if (cxt_num==refnum) {
                        
                         sb.append( context.trim());
                   
		   } else {
                        
                        descript = sb.toString();
                        
                        vec.addElement(new String[]
			    {"CXT", con, descript});
		
                       
                        sb= new StringBuffer( context);
                        refnum=cxt_num;
                        
                        con = rs.getString("cui");
                    } 
                
		}
		
		descript = sb.toString();
                
                vec.addElement(new String[]
                    {"CXT", con, descript});
                }
                rs.close();

            }    

        } catch( SQLException e) {

               e.printStackTrace();
               throw new MetaphraseServerException( e.toString());
        }

        String [][] strings = new String[vec.size()][];
        
        vec.copyInto(strings);
        
        return strings;
    }    
   
/**
 * Wraps any SQLException from codeFinder in a server exception.
 */
public String[][] V4(String sab, String before) throws MetaphraseException {

    try {

    return codeFinder.getSourceNeighbors(sab, before);

    } catch (SQLException e) {

    e.printStackTrace();
    throw new MetaphraseServerException(e.toString());

    }
}       

/**
 * Same wrapping as the two-argument V4.
 */
public String[][] V4(String code, String sab, String[] nesLabels) throws MetaphraseException {

    try {

    return codeFinder.getSourceNeighbors(code,  sab, nesLabels);

    } catch (SQLException e) {

    e.printStackTrace();
    throw new MetaphraseServerException(e.toString());

    }
} 


    /**
     * Joins cui and args with tabs, writing nulls as empty text. E.g. ("C1", {"DEF", null, "x"})
     * gives "C1\tDEF\t\tx", and a null cui gives a leading tab.
     */
    private String argsString(String cui, String[] args) {
        if (cui==null) {
            cui="";
        }    
        StringBuffer sb = new StringBuffer(cui);
        for (int i=0; i<args.length; i++) {
            sb.append('\t');
            String arg;
            if ((arg=args[i])!=null) {
                sb.append(arg);
            }    
        }
        
        return sb.toString();
    }     

                
    /**
     * Appends lui@source/termgroup/code@name to sb and returns the whole buffer. Callers reusing
     * sb must clear it first, or the earlier string stays in front.
     */
    String atomString(StringBuffer sb, ResultSet rs) throws SQLException {   
        sb.append( rs.getString("lui"));
        sb.append( '@');
        sb.append( rs.getString("source"));
        sb.append( '/');
        sb.append( rs.getString("termgroup"));
        sb.append( '/');
        sb.append( rs.getString("code"));
        sb.append( '@');
        sb.append( rs.getString("name"));

        return sb.toString();
    }


    /**
     * returns a ticket Object if successful. Otherwise, unsuccessful
     **/
    protected Object authenticate(String user, String cryptPsswd) 
	throws MetaphraseException {
	
        // A null result means the credentials were refused or lacked write permission, and nothing
        // is registered.
        Object ticket = authenticator.authenticate(user, cryptPsswd);
        if (ticket!=null) {
            reg.put(ticket, user);           
            }
	return ticket;
    }

    /**
     * Writes the edit_log rows for this call and then commits; the rows are part of the
     * transaction being committed.
     */
    private final void commit( Object ticket, String method, 
                         String et, String result)
        throws SQLException, MetaphraseException {
        
        StringBuffer sb = new StringBuffer();
        log( ticket, method, et, result, sb);
        commit(ticket, sb);
    }
    
    /**
     * Ends a transaction whose log text was built by earlier log calls. The ticket must be
     * registered, and if db_lock holds a row it must name this ticket.
     */
    private final void commit( Object ticket, StringBuffer sb)
        throws SQLException, MetaphraseException {

        if (!reg.containsKey(ticket)) {

            throw new AuthenticationException("Invalid ticket");

        }

        // The lock query runs on writeConn, so an insert or delete made earlier in this
        // transaction, by lock, steal or unlock, is already visible.
        ResultSet rs = pstmt80.executeQuery();
        

        if (rs.next()) {
            if (!ticket.toString().equals(rs.getString(1))) {
                String descript = rs.getString(2);
                rs.close();
                throw new AuthenticationException
                    ("Database is locked: " + descript);
            }
            
        }    
        rs.close();
        
        // The data is committed before the file write, so a failure writing the file only prints a
        // trace and does not undo the commit.
        writeConn.commit();
        
        try {    

        String output = sb.toString();
        
        System.out.print(output);
    
        logFile.write(output);
        
        logFile.flush();
        
        } catch (Exception e) { 
            try {
                e.printStackTrace();
                    } catch (Exception are) {
            }
        }
    }
    
    /**
     * Returns co-occurring concepts as {"COC", cui2, status, name, types, sab, count}, ordered by
     * count descending and then name. It joins on each concept's rank-0 atom.
     */
    public Object[][] cooccur (String cui) throws MetaphraseException {
        
        Stack stack = new Stack();
        
        try {
            
            synchronized ( pstmt7) {
                    
                pstmt7.setString( 1, cui);
                
                ResultSet rs = pstmt7.executeQuery();
            
                while ( rs.next()) {
                    
                    stack.push( new Object[]{"COC", rs.getString(1),rs.getString(2),
                                rs.getString(3), rs.getString(4), 
                                rs.getString(5), new Integer( rs.getInt(6))} );
                }
                
                rs.close();

            }
        
        } catch (SQLException e) {
            
            e.printStackTrace();
            
            throw new MetaphraseServerException( e.toString());
        }
            
        Object[][] strings = new Object[stack.size()][];
        
        stack.copyInto( strings);
                
        return strings;

    }     


    /**
     * Closes the four connections if the object is finalized; the first SQLException stops the
     * remaining closes.
     */
    public void finalize() throws Throwable { 
        try { 
            if (conn!=null) {
                conn.close();
            }    
            if (readConn!=null) {
                readConn.close();
            }    
            if (matchConn!=null) {
                matchConn.close();
            }
            if (writeConn!=null) {
                writeConn.close();
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }            
        
    }    

    /**
     * Given "~ticket", lists every submitted term, provided the string equals a registered ticket.
     * Otherwise it returns the sorted, distinct cuis that have atoms from source expr or from any
     * of its subsources.
     */
    public Vector getConcepts(String expr) throws MetaphraseException {
        
        try {    
            
        if (expr.startsWith("~")) {
            String tk = expr.substring(1);
            if (!reg.containsKey(tk)) {

                throw new AuthenticationException("Invalid ticket");

            }
	    
            Statement st = readConn.createStatement();
            ResultSet rs = st.executeQuery(
            "SELECT * FROM submit");
	    
            Vector vec = new Vector();
            
            while (rs.next()) {
		
                // Slots 0 to 5 are text fields, slot 6 holds the raw serialized attrs bytes and
                // slot 8 the result flag as a Boolean.
                Object[] arr = new Object[9]; 
                
                arr[0]= rs.getString("tempcui");
                
                arr[1] = rs.getString("name");
                
                arr[2] = rs.getString("source");
                
                arr[3] = rs.getString("nearest");
                
                arr[4] = rs.getString("note");
                
                arr[5] = rs.getString("related");
                
                arr[6] = rs.getBytes("attrs");
                
                arr[7] = rs.getString("userid");
                
                arr[8] = new Boolean( rs.getBoolean("result"));
                
                vec.addElement(arr);
            }
            	
	    rs.close();
	    st.close();
            return vec;
            
        } else {
            
            PreparedStatement ps1 = readConn.prepareStatement
                ("SELECT DISTINCT cui FROM conatom "
                                 +" WHERE source=?"
                                 +" ORDER BY cui");
            
            ps1.setString(1, expr);
            
            ResultSet rs1 = ps1.executeQuery();
            // Each statement closes once its result set is closed; every return below closes both.
            ps1.closeOnCompletion();
            
            PreparedStatement ps2 = readConn.prepareStatement
                ("SELECT DISTINCT cui FROM conatom "
                                 +" WHERE source IN "
                                 +" (SELECT sub FROM subsource "
                                 +" WHERE super=?)"
                                 +" ORDER BY cui");
            
            ps2.setString(1, expr);
            
            ResultSet rs2 = ps2.executeQuery();
            ps2.closeOnCompletion();
            
            Stack stack = new Stack();
            
            String string2;
            
            // With no subsource cuis, the result is simply the direct-source list.
            if (!rs2.next()) {
                
                rs2.close();
                
                return putRest( rs1, stack);
                
            }
           
            string2 = rs2.getString(1);
            
            // merge the two sorted cui lists, dropping duplicates
            while (rs1.next()) {
                String string1 = rs1.getString(1);
                int i;
                // Subsource cuis smaller than the current direct cui are output first. E.g. direct
                // A,C and subsource B,C,D give A, B, C, D.
                for (; (i=string1.compareTo(string2))>0; string2=rs2.getString(1)) {
                    
                    stack.push(string2);
                    
                    if (!rs2.next()) {
                        rs2.close();
                        stack.push(string1);
                        return putRest( rs1, stack);
                    }
                }
                
                stack.push(string1);
                
                // Equal cuis were pushed once, so the subsource cursor moves past its copy before
                // the next direct cui is compared.
                if (i==0) {
                    if (rs2.next()) {
                        string2=rs2.getString(1);
                        continue;
                    }
                    rs2.close();
                    return putRest( rs1, stack);
                } 
            }    
            
            rs1.close();
            
            // Once the direct list is exhausted, the pending subsource cui and the rest of its
            // list are appended.
            stack.push(string2);
               
            return putRest( rs2, stack);
        }
             
        } catch (SQLException e) {
            
            throw new MetaphraseServerException( e.toString());
        }

    }    

    /**
     * The manager connects with this object's connection string and database user but the password
     * given here.
     */
    public UserManager getUserManager( String password) 
        throws RemoteException, MetaphraseException {
        
        try {
            return new UserManagerImpl( connString, userID, password);
        } catch ( SQLException e) {
            e.printStackTrace();
            throw new MetaphraseServerException( e.toString());
        }
    }    

    /**
     * Returns the description stored with the current lock, or throws if no lock row exists.
     */
    public synchronized String identifyLock() throws MetaphraseException {  

        String descript = null;
        
        try {
        
            ResultSet rs = pstmt80.executeQuery();
        
            if( !rs.next()) {
                rs.close();
                throw new MetaphraseEditorException("Database is not locked");
            }
        
            descript = rs.getString(2);
        
            rs.close();
           
        } catch ( SQLException e) {
            e.printStackTrace();
            throw new MetaphraseServerException( e.toString());
        }
        
        
        return descript;        
    }    


    /**
     * Takes the database lock for this ticket; it fails if any lock row exists, including one
     * already held by the same ticket.
     */
    public synchronized void lock(Object ticket) throws MetaphraseException {
        
        String descript = null;
        try {
              
            ResultSet rs = pstmt80.executeQuery();
        
            if (rs.next()) {
                
                descript = rs.getString(2);
                
                if ( ticket.toString().equals(rs.getString(1))) {
                    rs.close();
                    throw new MetaphraseEditorException
                        ("lock already held: " + descript);
                } else {
                    rs.close();
                    throw new MetaphraseEditorException
                        ("Database already locked: " + descript);
                }
            }
            
            rs.close();

            // The description is the registered user name and the current time joined by '@'.
            descript = reg.get(ticket) + "@" + new Date();
            
            pstmt83.setString( 1, ticket.toString());
            
            pstmt83.setString( 2, descript);
            
            pstmt83.executeUpdate();
            
            // commit re-reads db_lock within this transaction, finds this ticket's row and accepts
            // it.
            commit( ticket, "lock", descript, null);
            
        } catch ( Exception e) {
            rollback( ticket, "lock", descript, e);
        }
        
  
    }    

    /**
     * Adds one edit_log row, plus edit_log_return rows when there is result text, and appends a
     * tab-separated line to entry for commit to print and store.
     */
    private final void log( Object ticket, String method, String et, 
                      String result, StringBuffer entry) throws SQLException, MetaphraseException {
        Date date = new Date();
        
        // The sequence number is taken before the ticket check, so a rejected call still uses up a
        // number.
        pstmt70.setInt( 1, ++seq);
        
        pstmt70.setTimestamp(2, new Timestamp(date.getTime()));
        
        if (ticket==null || !reg.containsKey(ticket)) {
            
            throw new AuthenticationException("Invalid ticket");
	} else {
	pstmt70.setString( 3, reg.get(ticket).toString());
        }    
        
        pstmt70.setString( 4, method );
            
        // With no separate result, et beyond 2000 characters moves into result. E.g. 4500
        // characters leave 2000 in et and 2500 as result.
        if (result==null) {
            int i= 2000;
            int l = et.length();
            if (l>i) {
                result = et.substring(i);
                et = et.substring(0,i);
            }
        }    
        pstmt70.setString( 5, et);
        
        pstmt70.executeUpdate();
        
        // Result text is stored in 2000-character chunks numbered from 0. E.g. 4500 characters
        // give chunks 0 and 1 of 2000 and chunk 2 of 500, and empty text gives one empty chunk 0.
        if (result!=null) {

            pstmt71.setInt( 1, seq);
            
            int i= 0;
            int j =2000;
            int s= 0;
            int l = result.length();
            while (j< l) {
                
                pstmt71.setInt( 2, i++);
                
                pstmt71.setString( 3, result.substring(s,j));
                
                pstmt71.executeUpdate();
                
                s=j;
                
                j+=2000;
            }    
            
            pstmt71.setInt( 2, i);
                
            pstmt71.setString( 3, result.substring(s));
                
            pstmt71.executeUpdate();
        }
        
        // Line layout: date, user, method, then et after a tab and result after '|'.
        entry.append(date.toString());
        
        entry.append( '\t').append(reg.get(ticket));
        
        entry.append( '\t').append( method);
        
        if (et!=null) { 
            entry.append( '\t').append( et);
        }    
        if (result!=null) { 
            entry.append( '|').append( result);
        }    
        entry.append( '\n');
    }

    /**
     * Builds a match row: cui, status, preferred atom, the synonym for lui, types, sourceMap,
     * weight and the shared attributes. A ninth slot is added when flags is non-null. A missing
     * row throws a RuntimeException, and extra rows are only reported on the console.
     */
    public Object[] matchArray( String cui, String lui,
                         BitSet sourceMap,Float weight, String flags,
                         String terms) throws SQLException {   
        Object[] obj;
        
        // Non-null flags adds slot 8, filled with the first atom by rank whose source is flags or
        // one of its subsources and whose code is terms.
        if (flags!=null) {
            obj = new Object[9];
        } else {
            obj = new Object[8];
        }
        obj[0] = cui;

        // pstmt1 is shared with the synchronized edit methods, and this method is not
        // synchronized, so the statement lock alone keeps its use consistent.
        synchronized (pstmt1) {

            pstmt1.setString( 1, cui);

            ResultSet rs = pstmt1.executeQuery();

            if ( !rs.next()) {
                rs.close();
		
	    throw new RuntimeException(
		"!!!No concept for " + cui);
	
            }

            obj[1] = rs.getString("status");

	obj[4] = rs.getString("types");

            if (rs.next()) {

                System.out.println(
                                  "!!!Found more than one concept for " + cui);
            }

            rs.close();   

        }     


        // The one lock covers pstmt2, pstmt3 and pstmt9, which are used only in this block.
        synchronized (pstmt2) {
	    StringBuffer sb = new StringBuffer();
	    
            pstmt2.setString( 1, cui);

            ResultSet rs = pstmt2.executeQuery();

            if ( !rs.next()) {
                rs.close();

                throw new RuntimeException(
                                          "!!!No preferred atom for " + cui);
            }
					
	    obj[2] = atomString( sb, rs);
	    
            if ( rs.next()) {
		
		System.out.println(
                                  "!!!Found more than one preferred atom for " + cui);
	    }
	    
	    rs.close();   

	    // Clearing is needed because atomString returns the whole buffer; without it slot 3 would
	    // begin with slot 2's text.
	    sb.setLength(0);
		
	    pstmt3.setString( 1, cui);

            pstmt3.setString( 2, lui);
		
	    rs = pstmt3.executeQuery();
	    
	    if ( !rs.next()) {
                rs.close();

                throw new RuntimeException(
                                          "!!!No synonym for " + cui + ", " + lui);
            }

            obj[3] = atomString( sb, rs);
	    
            if ( rs.next()) {
		
		System.out.println(
                                  "!!!Found more than one synonym for " + cui + ", " + lui);
	    }
	    
	    rs.close();   
	    
	    if (flags!=null) {
		sb.setLength(0);
		
		pstmt9.setString( 1, cui);

            	pstmt9.setString( 2, flags);
		
		pstmt9.setString( 3, flags);
		
		pstmt9.setString( 4, terms);
		
		rs = pstmt9.executeQuery();
	    
	    	if ( !rs.next()) {
                	rs.close();
			
			throw new RuntimeException(
                                          "!!!No atom for " + cui + ", " + flags + "/" + terms);
            	}

            	obj[8] = atomString( sb, rs);
		
		rs.close();   
	    }

        } 
	
	obj[5] = sourceMap;

        obj[6] = weight;

        // Every match row refers to the same static dictionary object.
        obj[7] = attributes;

        return obj;
        
    }    

    
    /**
     * Moves one concept's content into another and records the old ID in merged, all in one
     * transaction. Failures on single elements are collected and returned instead of aborting.
     * Given "~code", it instead marks a submitted term as merged into an existing concept.
     */
    public synchronized Exception[] merge ( Object ticket, String oldCui, 
                                  String cui) throws MetaphraseException {
        StringBuffer logString = new StringBuffer();
        Vector exceptionV = new Vector();
        try {
	    if (!oldCui.startsWith("~")) {
            	// The old concept is deleted first, and its content snapshot drives the copy.
            	String[][] rs = EV4(oldCui);

            	Vector atoms = new Vector();
            
            	Vector sources = new Vector();
            
            	Vector stys = new Vector();
           
            	Vector rels = new Vector();
		
	    	log(ticket,"EV4",oldCui,returnString(rs),logString);
            
            	// SRC entries become the source list and STA is dropped. STY, ATOM/SYN and
            	// relation entries are collected, while DEF is copied at once; failures inside the
            	// last branch are collected.
            	for (int i=0; i<rs.length; i++) {
                
                	String field = rs[i][0];
                
                	if (field.equals("SRC")) {
                    
                    		sources.addElement( rs[i][1]);   
                
                	} else if (field.equals("STA")) { 
                    
               
                	} else if (field.equals("STY")) {
                    
                    		stys.addElement( rs[i]); 
              
                	} else {
                    
				// Per-element exceptions are added to exceptionV, and the loop goes on to the next
				// entry.
				try {
                    			if (field.equals("ATOM") || field.equals("SYN")) {
                    
                        			atoms.addElement(rs[i]);
                        
                       				 StringBuffer sb = new StringBuffer(cui).append('\t')
                            				.append("ATOM");
                        
					 for (int j=2; j<rs[i].length; j++) {
                                
                            					sb.append('\t').append(rs[i][j]); 
                        			}
                        			log(ticket,"EV1",sb.toString(), null, logString); 
                    
                   			 } else if (field.equals("DEF")) {
                   
                        			String str = argsString(cui,rs[i]);
                   
                        			defElement.setElementInConcept( cui, rs[i]);
                        
                        			log(ticket, "EV1", str, null, logString); 
                    			} else {
                    
                        			rels.addElement(rs[i]);
                    			}  
				} catch (Exception e) {
		    			exceptionV.addElement(e);
				}		    
			}
	    	} 
            
            	String[][] atomArray = new  String[atoms.size()][];
           
            	atoms.copyInto(atomArray);
            
            	// Atoms are added first because their result, newSUIs, is passed on to the
            	// relation copy together with the new STY result.
            	String newSUIs = atomElement.setElementsInConcept(cui, atomArray, sources);
            
           	String newSTYIs = styElement.setElementsInConcept(cui,stys);

           	Enumeration e = stys.elements();
           
            	while (e.hasMoreElements()) {
                
                 	log(ticket, "EV1",argsString(cui,
                     	(String[])e.nextElement()), null, logString); 
           	 }
                    
           
            	// The relation helper gets the same exceptionV list to add its failures to.
            	relElement.setElementsInConcept(cui, newSUIs,
                                  newSTYIs, rels, exceptionV);
            
          
            	e = rels.elements(); 
             
            	while(e.hasMoreElements()) {
                
                 	String[] rel = (String[])e.nextElement();
                
                 	log(ticket, "EV1", argsString(cui, new String[] 
                        	{rel[0], rel[1], rel[5], rel[6]}), null, logString);
            
            	}
                
	    	// Older merged rows that pointed at oldCui are pointed at cui. E.g. after A was merged
	    	// into B, merging B into C leaves A→C and adds B→C.
	    	pstmt202.setString(1, cui);
         
            	pstmt202.setString(2, oldCui);
         
            	pstmt202.executeUpdate();
	    } else {
		// The submitted-term branch needs three things: the code must not already exist as a
		// concept, the target must exist, and the submit row must be found and not yet handled.
		oldCui = oldCui.substring(1);

		synchronized (pstmt1) {
			pstmt1.setString( 1, oldCui);
			ResultSet rs = pstmt1.executeQuery();
			if ( rs.next()) {
				rs.close();
				throw new MetaphraseEditorException
				( "Error: SubmittedTerm " + oldCui + " has already been promoted");
			}

        	pstmt1.setString( 1, cui);

		rs = pstmt1.executeQuery();

            	if ( !rs.next()) {
                	rs.close();
                
	    		throw new MetaphraseEditorException
				( "Error: Invalid CUI: " + cui);
            	}
		rs.close();
		
          if (!setResultflag( ticket, oldCui)) {
		
		throw new MetaphraseEditorException
		    ( "Error: Invalid SubmittedTerm Code: " + oldCui);
		
	    }

          }  
       }

	    // Both branches record oldCui→cui; the submitted-term branch records the code without its
	    // '~'.
	    pstmt200.setString(1, oldCui);
	    pstmt200.setString(2, cui);
	    pstmt200.executeUpdate();
            commit( ticket, logString);
            
        } catch( Exception e) {
            
            rollback( ticket,"merge", oldCui + '\t' + cui, e);
        }
	// Reached only after a successful commit, because rollback ends by throwing.
	Exception[] ex = new Exception[exceptionV.size()];
	exceptionV.copyInto(ex);
        return ex;
    }    
    
    
    /**
     * Removes an element from one concept and adds it to another in a single transaction; the add
     * is marked not valid. A failed removal throws through rollback before the add is attempted.
     */
    public synchronized void move ( Object ticket, String oldCui, 
                          String[] oldEdit, String cui) throws MetaphraseException {
       
        
        String str = argsString(oldCui,oldEdit);
        StringBuffer logString = new StringBuffer();
        try {
 
            EV2(oldCui, oldEdit);
            
            log( ticket, "EV2", str, null, logString); 
        } catch( Exception e) {
            
            rollback( ticket,"EV2", str, e);
        }

        // The same edit array is reused for the add, with cui in place of oldCui.
        str = argsString( cui, oldEdit); 
        
        try {   
            EV1(cui,oldEdit, false);                       
        
            log( ticket, "EV1", str, null, logString); 
        
            commit( ticket, logString);
        } catch (Exception e) {

            rollback( ticket,"EV1", str, e);
        }
    }             

    /**
     * Pushes the first column of every remaining row after the cursor's current position, then
     * closes the result set.
     */
    private final Vector putRest( ResultSet rs, Stack stack) throws SQLException {
        
        while (rs.next()) {
            
            stack.push(rs.getString(1));
        
        }
        
        rs.close();
        
        return stack;
    }
    
    /**
     * Flattens a row set for logging: fields within a row are tab-separated and rows are joined by
     * '|', with each '@' in a field turned into a tab. A null first field of the first row becomes
     * empty. An exception while building gives a marker string instead.
     */
    private String returnString( String[][] rs) {
	try {

        StringBuffer sb ;
	if (rs[0][0]==null) {
	    rs[0][0]= "";
        }	
        sb= new StringBuffer(rs[0][0]);
        for (int i=1; i<rs[0].length; i++) {
            sb.append('\t');

            String arg;

            if ((arg=rs[0][i])!=null) {
                sb.append(arg.replace('@','\t'));
            }    
        }
        
        for (int i=1; i<rs.length; i++) {
            if (rs[1][0]==null) {
		rs[1][0]= "";
            }	
            sb.append('|' + rs[i][0]);
            for (int j=1; j<rs[i].length; j++) {
                sb.append('\t');

                String arg;

                if ((arg=rs[i][j])!=null) {
                    sb.append(arg.replace('@','\t'));
                }    
            }
        }

        return sb.toString();
	} catch (Exception e) {
		e.printStackTrace();
		return "!!!Exception \""+e+"\" building returnString";
	}
    } 
    /**
     * Undoes the open transaction, writes the failure to the console and the error file, and ends
     * by throwing. A MetaphraseException is rethrown as is; anything else is wrapped in a
     * MetaphraseEditorException. If the rollback fails and closing writeConn also fails, the
     * process exits.
     */
    private final void rollback( Object ticket, String method, String et, 
                                 Throwable e) throws MetaphraseException {
        
        try {
            
            e.printStackTrace();
            
            e.printStackTrace( errorWriter);	
            errorWriter.flush();
                } catch (Exception e1) {
            try {
                e1.printStackTrace();
            } catch (Exception e2) {
            }
        }
        try {
            
            // Rolling back also removes any edit_log rows and submit or lock changes written
            // earlier in this transaction.
            writeConn.rollback();
            
            System.out.println("Rollback succeeded.");
            
        } catch (SQLException ee) {
            
            try {    
                ee.printStackTrace();
                        
                ee.printStackTrace( errorWriter);	
                errorWriter.flush();
	            } catch (Exception e2) {
            }
            
            // After a failed rollback the write connection is closed; if even that fails, the
            // server exits with status 1.
            try {    
                writeConn.close();
            } catch (Exception e2) {
                try {    
                    ee.printStackTrace();
                    
                    ee.printStackTrace( errorWriter);	
                    errorWriter.flush();
                } catch (Exception e3) {
                }
                
                System.exit(1);
                
            }
            
        } 
        
        
        
        try {
            
            try {
                Date date = new Date();
                
                StringBuffer sb = new StringBuffer(date.toString());

                // A null ticket prints as "null", and an unregistered ticket looks up as null.
                sb.append('\t').append(
                         ticket==null ? ticket: reg.get(ticket));
                
                sb.append( '\t').append( method);
                
                if (et!=null) { 
                    sb.append( '\t').append( et);
                }    
                
                sb.append('|').append(e.toString());

                sb.append( '\n');
                
                String output = sb.toString();
                
                System.out.print(output);
                
                errorWriter.write(output);
                
                errorWriter.flush();
                
            } catch (Exception ea) {
                
                ea.printStackTrace();
                
                ea.printStackTrace( errorWriter);
                
                errorWriter.flush();
            }
        } finally {
            
            // This finally block runs whatever happened above, so every call that gets this far
            // ends by throwing.
            if ( e instanceof MetaphraseException) { 
                throw (MetaphraseException)e;
            } else {
                throw new MetaphraseEditorException( e.toString());
            }
        }
    }


    //must be synchronized
    protected synchronized boolean setResultflag(Object ticket, String cui)
        throws MetaphraseException {

        // Returns false when no submit row has this code. An already handled row throws with the
        // user who handled it. Otherwise it sets result true, stores the current user and returns
        // true.
        try {

        selectResultflag.setString( 1, cui);
          
        ResultSet rs = selectResultflag.executeQuery();

        if (rs.next()) {
            boolean flag = rs.getBoolean("result");
            if (flag) {
                String userid = rs.getString("userid");
                rs.close();

                throw new MetaphraseEditorException
                    ( new StringBuffer("Error: SubmittedTerm '")
                .append(cui).append("' has already been").append
                    ("promoted, mapped or rejected by user ")
                    .append(userid).toString());
            }

            rs.close();

            // Parameter order follows the statement: 1 is the result, 2 the user ID and 3 the
            // code.
            pstmt51.setString(3, cui);

            pstmt51.setBoolean(1, true);

            pstmt51.setString(2, reg.get(ticket).toString());

            if ( pstmt51.executeUpdate() > 0) {

                System.out.println("Updated " + cui);

                return true;
            }

            throw new MetaphraseEditorException 
                    ("Unable to update submittedTerm Status");
        }
        
        rs.close();
        
        } catch ( SQLException e) {

            throw new MetaphraseEditorException( e.toString());
        }

        // Reached only when no submit row matched.
        return false;
    }    

    /**
     * Returns the distinct codes the concept has under sab or any of its subsources.
     */
    public String[] sourceMatchCodes( String cui, String lui, String sab)
        throws MetaphraseException {
        
        Stack stack = new Stack();
        
        try {
            
            synchronized (pstmt30) {
        
                pstmt30.setString( 1, cui);
          
                pstmt30.setString( 2, sab);
        
                pstmt30.setString( 3, sab);
          
                ResultSet rs = pstmt30.executeQuery();
        
                while (rs.next()) {
        
                    stack.push( rs.getString(1));
        
                }
            
                rs.close();
            }
    
        } catch( SQLException e) {
        
            e.printStackTrace();
        
            throw new MetaphraseServerException( e.toString());
        }
    
        String[] strings = new String[stack.size()];
            
        stack.copyInto( strings);
        
        return strings;
        
    }     
        

    /**
     * Splits off a single atom by wrapping it as a one-element list.
     */
    public synchronized String splitAtom( Object ticket, String cui, String[] atom) throws MetaphraseException {
        return splitConcept( ticket, cui, new String[][] {atom});
    }

    /**
     * Moves the given atoms from cui into a newly issued concept and returns its code. The atoms'
     * sources come from precedenceTable, and the whole change commits as one transaction.
     */
    public synchronized String splitConcept( Object ticket, String cui, String[][] atom) throws MetaphraseException {
        String newCui = null;
        StringBuffer logString = new StringBuffer();
        // An empty list is refused before any log row or code is created, so no rollback is
        // needed.
        if (atom.length==0) {
            throw new MetaphraseEditorException("splitConcept: atoms list must be non-empty");
        }
        try {
            // The first atom is logged as removed from cui and as creating the new concept; each
            // further atom is logged as a remove/add pair.
            log(ticket, "EV2", argsString(cui, atom[0]), null, logString);
            
            newCui = codeFactory.newCode("CUI");

            log(ticket, "EV3", argsString(newCui, atom[0]), null, logString);

            // The source list is used both to record the new concept's sources and to delete the
            // atoms from the old concept.
            Vector v = precedenceTable.sources(atom);
        
            EV3(newCui, atom, v);
        
            atomElement.delElementsInConcept( cui, atom, v);
        
            for (int i=1; i<atom.length; i++) {
            
                log(ticket, "EV2", argsString(cui, atom[i]), null, logString);
            
                log(ticket, "EV1", argsString(newCui, atom[i]), null, logString);
            }
            
            commit( ticket, logString);

        } catch (Exception e) {
            rollback( ticket, "splitConcept", cui + '|' + returnString(atom), e);
        }
        return newCui;
    }   
    
    /**
     * Takes the lock whatever its current holder: all db_lock rows are deleted and a row for this
     * ticket is inserted, so commit's check passes.
     */
    public synchronized void steal ( Object ticket) throws MetaphraseException {
	String descript = null;
	
        try {              
            pstmt82.executeUpdate();
            
            descript = reg.get(ticket) + "@" + new Date();
            
            pstmt83.setString( 1, ticket.toString());
            
            pstmt83.setString( 2, descript);
            
            pstmt83.executeUpdate();
            
            commit( ticket, "steal", descript, null);
            
        } catch ( Exception e) {
            rollback( ticket, "steal", descript, e);
        }
    }   

    /**
     * Records a proposed term with a new temporary code and returns it; no ticket is needed. The
     * code is used later with a '~' prefix by EV4, merge and getConcepts.
     */
    public synchronized String submitTerm( String source, String tg, String name, 
                                     String note, String[] related, Dictionary attrs) 
                                     throws MetaphraseException, ClassCastException { 
        try {
            StringBuffer sb = new StringBuffer();
        
            if (related!=null && related.length > 0) {
            
                sb.append( related[0]);
            
                for (int i=1; i<related.length; i++) {
                
                    sb.append('|').append(related[i]);
                }
            }
            // attrs is serialized whole, so its keys and values must be serializable; a failure is
            // reported as a server exception.
            byte [] rs = toByteArray(attrs);
            
            // Temporary codes come from the same "CUI" generator as real concepts.
            String temp = codeFactory.newCode("CUI");
            
            pstmt50.setString( 1, temp);
            
            pstmt50.setString( 2, source);
            
            pstmt50.setString( 3, tg);
            
            pstmt50.setString( 4, name);
            
            pstmt50.setString( 5, note);
            
            pstmt50.setString( 6, sb.toString());
            
            pstmt50.setBytes(  7, rs);
            
            pstmt50.setString( 8, null);
            
            pstmt50.setBoolean(9, false);
            
            pstmt50.executeUpdate();
            
            // Commits directly, with no edit_log row and no db_lock check.
            writeConn.commit();
            
            return temp;
        
        } catch (SQLException e) {
            
            throw new MetaphraseServerException( e.toString());
        
        } catch (IOException er) {
            
            throw new MetaphraseServerException( er.toString());
        }
    }    

    /**
     * Standard Java object serialization into an in-memory byte array; a null argument serializes
     * as a null reference.
     */
    protected byte[] toByteArray ( Object o) throws IOException {

        ByteArrayOutputStream boas =
                   new ByteArrayOutputStream();
        ObjectOutputStream oos =
                   new ObjectOutputStream( boas);
        oos.writeObject( o);
        oos.close();
        return boas.toByteArray();
    }    

    /**
     * Only the ticket stored in db_lock can release it; any other caller, or an unlocked database,
     * gets an error.
     */
    public synchronized void unlock(Object ticket) 
        throws MetaphraseException {
        
        String descript = null;
        try {
            ResultSet rs = pstmt80.executeQuery();
            if( !rs.next()) {
                rs.close();
                throw new MetaphraseEditorException("Database is not locked");
            }
            descript = rs.getString(2);
            if (!ticket.toString().equals(rs.getString(1))) {
                rs.close();
                throw new MetaphraseEditorException
                    ("Not owner of lock: " + descript);
            }
            rs.close();
            // After this delete, commit's lock query on the same transaction finds no row and lets
            // the commit go ahead.
            pstmt82.executeUpdate();
            commit( ticket, "unlock", descript, null);
        
        } catch ( Exception e) {
            rollback( ticket, "unlock", descript, e);
        }    
    }    
    

}
