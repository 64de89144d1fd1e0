package COM.Lanrizo.Metaphrase.Server;

import COM.Lanrizo.MultiplexBuffer;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Constructor;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.Hashtable;

import org.h2.tools.RunScript;

/**
 * A server started behind the licence check: an H2 database made from db/schema.sql plus the
 * test's own rows, a RemoteAuthorityDBImpl built as MPhServMain's four-argument start builds it,
 * served by a RemoteAuthorityImpl made with its private constructor and bound as RemoteMetaphrase
 * in a registry on a free port of 127.0.0.1.
 */
public class TestServer {
	/** The column and storage clause MPhServMain passes; used only if match2_freq is missing. */
	static final String FREQ_TABLE_DEF =
		"(CNT NUMBER NOT NULL,  PREFIX VARCHAR2(250) NOT NULL, FREQ NUMBER NOT NULL) "
		+ "PCTFREE 0 STORAGE (INITIAL 1M NEXT 1M MINEXTENTS 1 MAXEXTENTS UNLIMITED PCTINCREASE 0) ";

	/** Metadata the server only reads, and the users: 'editor' may write, 'reader' may not. */
	public static final String[] METADATA = {
		"INSERT INTO meta VALUES (1, 'SRC', 'SRC~UMLS~Source of sources')",
		"INSERT INTO meta VALUES (2, 'SRC', 'MSH~UMLS~Medical Subject Headings~M0@Headings@M0@@x')",
		"INSERT INTO meta VALUES (3, 'SRC', 'MSH.Q~UMLS~Qualifiers')",
		"INSERT INTO meta VALUES (4, 'SRC', 'LOC~local~Local terms')",
		"INSERT INTO meta VALUES (13, 'SRC', 'SNMI~UMLS~Systematized Nomenclature of Medicine')",
		"INSERT INTO meta VALUES (5, 'STY', 'T071~Entity~A')",
		"INSERT INTO meta VALUES (6, 'STY', 'T121~Pharmacologic Substance~A1.4.1.1.1')",
		"INSERT INTO meta VALUES (7, 'STY', 'T170~Intellectual Product~A2.4')",
		"INSERT INTO meta VALUES (8, 'STY', 'T051~Event~B')",
		"INSERT INTO meta VALUES (9, 'STY', 'T047~Disease or Syndrome~B2.2.1.2.1')",
		"INSERT INTO meta VALUES (10, 'STY', 'T059~Laboratory Procedure~B1.3.1.1')",
		"INSERT INTO meta VALUES (11, 'REL', 'R1~isa~R1~inverse_isa')",
		"INSERT INTO meta VALUES (12, 'REL', 'R2~inverse_isa~R2~isa')",
		"INSERT INTO inverse VALUES ('isa', 'inverse_isa')",
		"INSERT INTO inverse VALUES ('inverse_isa', 'isa')",
		"INSERT INTO subsource VALUES ('MSH', 0, 'Q', 1)",
		"INSERT INTO precedence VALUES (0, 'SRC', 'RPT')",
		"INSERT INTO precedence VALUES (1, 'MSH', 'MH')",
		"INSERT INTO precedence VALUES (2, 'MSH', 'EN')",
		"INSERT INTO precedence VALUES (3, 'Q', 'MH')",
		"INSERT INTO precedence VALUES (4, 'LOC', 'PT')",
		"INSERT INTO precedence VALUES (5, 'SNMI', 'PT')",
		"INSERT INTO precedence VALUES (6, 'SRC', 'SSN')",
		"INSERT INTO codetemp (tag, code) VALUES ('LOC', 'LOC0001')",
		"INSERT INTO users VALUES ('editor', 'secret', 'W')",
		"INSERT INTO users VALUES ('reader', 'secret', 'R')",
	};

	public final String jdbcUrl;
	public final int port;
	public final String url;
	public final RemoteAuthorityDBImpl db;
	public final RemoteAuthorityImpl authority;
	private final Registry registry;

	/** Starts a server on a new database holding the schema, then each of the statements. */
	public TestServer(String[] statements) throws Exception {
		File dir = Files.createTempDirectory("thesaurus").toFile();
		jdbcUrl = "jdbc:h2:" + dir.getAbsolutePath() + "/thesaurus;MODE=Oracle;NON_KEYWORDS=OFFSET;"
			+ "DEFAULT_NULL_ORDERING=HIGH;DEFAULT_ESCAPE=";
		RunScript.execute(jdbcUrl, "sa", "sa", "db/schema.sql", null, false);
		for (int i = 0; i < statements.length; i++) sql(statements[i]);

		db = new RemoteAuthorityDBImpl(jdbcUrl, "sa", "sa", FREQ_TABLE_DEF, new MultiplexBuffer());
		Constructor c = RemoteAuthorityImpl.class.getDeclaredConstructor(Hashtable.class);
		c.setAccessible(true);
		authority = (RemoteAuthorityImpl) c.newInstance(new Object[] {new Hashtable()});
		MPhServMain.bind(authority, "Thesaurus", db);

		ServerSocket s = new ServerSocket(0);
		port = s.getLocalPort();
		s.close();
		registry = LocateRegistry.createRegistry(port);
		registry.rebind("RemoteMetaphrase", authority);
		url = "//127.0.0.1:" + port + "/RemoteMetaphrase";
	}

	public TestServer() throws Exception {
		this(METADATA);
	}

	/** A new temporary file holding text. */
	public static File write(String text) throws Exception {
		File f = File.createTempFile("test", ".txt");
		f.deleteOnExit();
		FileWriter w = new FileWriter(f);
		w.write(text);
		w.close();
		return f;
	}

	/** Runs one update on the database, with the values as its parameters. */
	public void sql(String sql, String... values) throws Exception {
		Connection conn = DriverManager.getConnection(jdbcUrl, "sa", "sa");
		try {
			PreparedStatement st = conn.prepareStatement(sql);
			for (int i = 0; i < values.length; i++) st.setString(i + 1, values[i]);
			st.executeUpdate();
		} finally {
			conn.close();
		}
	}

	/** Runs one query on the database, for checks the remote interface has no call for. */
	public Object query(String sql) throws Exception {
		Connection conn = DriverManager.getConnection(jdbcUrl, "sa", "sa");
		try {
			java.sql.ResultSet rs = conn.createStatement().executeQuery(sql);
			return rs.next() ? rs.getObject(1) : null;
		} finally {
			conn.close();
		}
	}
}
