/*
 * Command-line tool that connects to each database account it is given through the Oracle JDBC
 * driver and has a JDBCNormIndex1 rebuild its frequency cache, printing the elapsed time. With
 * four or five arguments the account comes from them. Otherwise each non-empty line of config.txt
 * supplies one. In both cases the first value is skipped, and an optional fifth names the norm
 * class, which defaults to Norm98_2.
 */
package COM.Lanrizo.Metaphrase.Server;

import COM.Lanrizo.Metaphrase.Editor.CodeFactory;
import COM.Lanrizo.Metaphrase.MetaphraseException;

import java.io.BufferedReader;
import java.io.FileReader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.StringTokenizer;

public class JDBCNormIndex1_Init {
	JDBCNormIndex1_Init(String[] args) {
		String URL = null;
		String username = null, 
		       password = null;
		String norm = "COM.Lanrizo.Metaphrase.Server.Norm98_2";
		
		try {
			Class.forName("oracle.jdbc.driver.OracleDriver");
			// args[0] is never read; with four arguments the norm keeps its default.
			if (args.length == 4) {
				URL = args[1];
				username = args[2];
				password = args[3];
				init(URL, username, password, norm);
			} else if (args.length == 5) {
				URL = args[1];
				username = args[2];
				password = args[3];
				norm = args[4];
				init(URL, username, password, norm);
			} else {
				BufferedReader br = new BufferedReader(new FileReader("config.txt"));
				if (br == null) {
					System.out.println("Unable to open 'config.txt'--exiting");
					return;
				}
				String line;
				boolean emptyfile = true;
				
				while ((line = br.readLine()) != null) {
					if (!line.equals("")) {
						emptyfile = false;
						// A line with fewer than four tokens throws NoSuchElementException here;
						// that is printed and the next line is still tried.
						try {
							StringTokenizer st = new StringTokenizer(line, " ");
							st.nextToken();
							URL = st.nextToken();
							username = st.nextToken();
							password = st.nextToken();
							if(st.hasMoreTokens()) {
								norm = st.nextToken();
								init(URL, username, password, norm);
							} else {
								init(URL, username, password, norm);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
				br.close();
				// Printed only when every line read was empty.
				if (emptyfile) {
					System.out.println("'config.txt' is empty--exiting");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	void init(String URL, String username, String password, String norm) throws SQLException, MetaphraseException {
		System.out.println(username + " init:");
		Connection con = 
			DriverManager.getConnection(URL, username, password);
		// The one connection fills both connection roles of CodeFactory and of JDBCNormIndex1.
		CodeFactory codeFactory = new CodeFactory(con, con);
		long startTime = System.currentTimeMillis();
		
		try {
		new JDBCNormIndex1(norm, 
		                     codeFactory, 
							 con,
							 con,
							 "match2", 
							 6)
		.rebuildFreqCache();
		} finally {
			// Closing in finally releases the connection even when the rebuild throws, in which
			// case the timing line is skipped.
			con.close();
		}
		// Elapsed milliseconds, also shown in minutes: 90000 ms prints as 1.5 min.
		long delta  = System.currentTimeMillis() - startTime;
		System.out.println("Done ("
							+ delta
							+ " ms = "
							+ ((double) delta / 60000)
							+ " min)");
	}	
	
	public static void main(String[] args) {
		new JDBCNormIndex1_Init(args);
	}
}
