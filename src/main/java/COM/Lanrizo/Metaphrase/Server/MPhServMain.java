/*
 * Starts the RMI server. It parses leading dash options, starts or reuses an RMI registry and
 * installs a security manager. It then builds one RemoteAuthorityImpl and attaches
 * RemoteAuthorityDBImpl instances under database names taken from the arguments,
 * install.properties, config.txt or config.xml. Every branch calls setPort before building a
 * RemoteAuthorityDBImpl, because setPort creates the MultiplexBuffer passed to them. Once at least
 * one name is bound, the authority is rebound as RemoteMetaphrase and main waits on standard input
 * for quit.
 */
package COM.Lanrizo.Metaphrase.Server;

import COM.Lanrizo.MultiplexBuffer;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.rmi.Naming;
import java.rmi.RMISecurityManager;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.RMISocketFactory;
import java.util.Properties;
import java.util.StringTokenizer;

public class MPhServMain {

	/**
	 * Set by setPort and shared by every database object built afterwards; it stays null if its
	 * constructor throws RemoteException on the first call.
	 */
	private static MultiplexBuffer multiplexBuffer;

	/**
	 * Splits on "|", so "A|B" registers the same database object under both A and B.
	 */
	static void bind(RemoteAuthorityImpl rai, String dbnames, RemoteAuthorityDB rmph) {
		StringTokenizer st = new StringTokenizer(dbnames, "|");
		while ( st.hasMoreTokens() ) {
			rai.addAuthorityDB(st.nextToken(), rmph);
		}
	}
	
	public static void main(String[] args) {
		boolean verbose = false;
		int nxtarg;
		RemoteAuthorityImpl rai = null;
		BufferedReader br;
		String line, dbNames, connectString, userName, password, norm;
		try {
      /* parse options */
			for(nxtarg=0 ; args.length > nxtarg&&args[nxtarg].startsWith("-") ; ++nxtarg)
				if(args[nxtarg].equals("-verbose"))
					verbose =  true;
				else
					System.err.println("Unrecognized option '"+args[nxtarg] + "'");

			// Oracle column and storage clause for the frequency table, used by the argument and
			// config.txt branches; the config.xml branches read freqTableDef from the file
			// instead.
			String freqTableDef =
				 "(CNT NUMBER NOT NULL, "+
				 " PREFIX VARCHAR2(250) NOT NULL,"+
				 " FREQ NUMBER NOT NULL) "+
				 "PCTFREE 0 STORAGE (INITIAL 1M NEXT 1M "+
				 "MINEXTENTS 1 MAXEXTENTS UNLIMITED PCTINCREASE 0) ";

			// A failure to start the registry on its default port is taken to mean that a registry
			// already runs.
			try {
				LocateRegistry.createRegistry( Registry.REGISTRY_PORT );
			} catch(RemoteException e) {
				System.err.println("<Unable to start new RMI Registry: " + e);
				System.err.println(" Assuming one's already running, and proceeding.>");
			}

			try {
				System.runFinalizersOnExit(true);
				System.out.println("System.runFinalizersOnExit(true);");
			} catch(SecurityException | NoSuchMethodError e) {
				System.err.println(e.toString());
				System.out.println("Failed to set runFinalizersOnExit (non-fatal)");
			}

			System.setSecurityManager(new RMISecurityManager()); 


			// Four positional arguments are the database names, connect string, user name and
			// password.
			if (args.length == 4+nxtarg) {
				setPort(1101);
				rai = new RemoteAuthorityImpl();
				RemoteAuthorityDBImpl rmph =
					new RemoteAuthorityDBImpl(args[1+nxtarg],
					                          args[2+nxtarg],
					                          args[3+nxtarg],
					                          freqTableDef, multiplexBuffer);
				bind(rai, args[0+nxtarg], rmph);
			} else if (args.length == 5+nxtarg) {
				setPort(1101);
				rai = new RemoteAuthorityImpl();
				bind(rai, args[    nxtarg],
          	new RemoteAuthorityDBImpl( args[1+nxtarg],
          	                           args[2+nxtarg],
          	                           args[3+nxtarg],
          	                           args[4+nxtarg],
          	                           freqTableDef, multiplexBuffer));
			} else if (args.length == 1+nxtarg) {
				// The single argument takes the place where the config.xml fallback passes a SAX
				// parser class name.
				XMLassoc conf = new XMLassoc(args[nxtarg], "config.xml");
				// A missing or non-numeric port throws NumberFormatException, which the outer
				// catch prints, and the server does not start.
				setPort(new Integer(conf.get("port")).intValue());
				rai = new RemoteAuthorityImpl(conf.get("JDBCclass"));
				bind(rai, conf.get("database"),
					new RemoteAuthorityDBImpl(
	          			conf.get("connectString"),
	          			conf.get("userName"),
	          			conf.get("password"),
	          			conf.get("algorithm"),
		                conf.get("freqTableDef"), multiplexBuffer));
			} else {

				// With no matching argument count, install.properties wins. Otherwise config.txt
				// is used only when config.xml is absent, and config.xml is used when present.
				BufferedReader installbr = null;
				BufferedReader configbr = null;
	
				try {
					installbr = new BufferedReader(new FileReader("install.properties"));
				} catch(IOException ioe) {}
				try {
					configbr = new BufferedReader(new FileReader("config.xml"));
				} catch(IOException ioe) {}
	
				if (installbr != null) {
					
					// The readers only test that the files exist, so they are closed at once.
					installbr.close();
					if (configbr != null) configbr.close();
					Properties props = new Properties();
					FileInputStream in1 = new FileInputStream("install.properties");
					props.load(in1);
					in1.close();
					
					// System.setProperty throws NullPointerException on a null value, so all three
					// keys must be in install.properties.
					System.setProperty("java.rmi.server.codebase", props.getProperty("java.rmi.server.codebase"));
					System.setProperty("java.rmi.server.hostname", props.getProperty("java.rmi.server.hostname"));
					System.setProperty("java.security.policy", props.getProperty("java.security.policy"));
	
					setPort(new Integer(props.getProperty("server.port")).intValue());
					rai = new RemoteAuthorityImpl();
					dbNames       = props.getProperty("server.dbnames");
					connectString = props.getProperty("server.connectionstring");
					userName      = props.getProperty("server.username");
					password      = props.getProperty("server.password");
					norm          = props.getProperty("server.algorithm");
					bind(rai, dbNames, new RemoteAuthorityDBImpl(connectString, userName, password, norm, freqTableDef, multiplexBuffer));
		        	System.out.println("Started " + dbNames);
	
	
				} else if (configbr == null) {
					System.out.println("cannot find 'config.xml' file.  now looking for 'config.txt' file...");
					setPort(1101);
					br = new BufferedReader(new FileReader("config.txt"));
					if (br == null) {
						System.out.println("Unable to open 'config.txt'--exiting");
						return;
					}
					rai = new RemoteAuthorityImpl();
					// Each non-empty line holds names, connect string, user and password, then an
					// optional norm and an optional WebAuthenticator argument. A bad line is
					// printed and the rest still load.
					while ((line = br.readLine()) != null) {
						if (!line.equals("")) {
							try {
								StringTokenizer st = new StringTokenizer(line, " ");
								dbNames       = st.nextToken();
								connectString = st.nextToken();
								userName      = st.nextToken();
								password      = st.nextToken();
	
		          				if (verbose) {
		      						System.out.println("java.version: '"
		      								+ System.getProperty("java.version") + "'");
		      						System.out.println("java.vender: '"
		      								+ System.getProperty("java.vendor") + "'");
		      						System.out.println("DBNames: '" + dbNames + "'");
									System.out.println("ConnString: '" + connectString + "'");
		      						System.out.println("Username: '" + userName + "'");
		      						System.out.println("Password: '" + "********" + "'");
		      					}
		
								if (st.hasMoreTokens()) {
									norm = st.nextToken();
									if (verbose) {
										System.out.println("Norm: '" + norm + "'");
									}
									if (st.hasMoreTokens()) {
										bind(rai, dbNames, new RemoteAuthorityDBImpl(connectString, userName, password, norm,
		                         				new WebAuthenticator(st.nextToken()), freqTableDef, multiplexBuffer));
		                                	System.out.println("Started " + dbNames);
									} else {
										bind(rai, dbNames,new RemoteAuthorityDBImpl(connectString, userName, password, norm,
		                            			freqTableDef, multiplexBuffer));
		                        		System.out.println("Started " + dbNames);
		            				}
	
								} else {
									bind(rai, dbNames,new RemoteAuthorityDBImpl(connectString, userName, password,
		                        	                      freqTableDef, multiplexBuffer));
		                        	System.out.println("Started " + dbNames);
		            			} // end else
							} catch (Exception e) {
								e.printStackTrace();
							} //end try/catch
						} //end if
					} //end while
					br.close();
				} else {
		      			configbr.close();
		      			XMLassoc conf = new XMLassoc("com.ibm.xml.parsers.SAXParser", "config.xml");
		      			setPort(new Integer(conf.get("port")).intValue());
		      			rai = new RemoteAuthorityImpl(conf.get("JDBCclass"));
		      			bind(rai, conf.get("database"),
          		   		new RemoteAuthorityDBImpl( conf.get("connectString"),
            	             	conf.get("userName"),
              	           		conf.get("password"),
                	        	conf.get("algorithm"),
                  	      		conf.get("freqTableDef"),multiplexBuffer));
				}
			}

			// Names that were bound; only these count towards starting the server.
			String dbnames[] = rai.getDBNames();

			// With nothing bound, main returns without registering in the registry.
			if (dbnames.length == 0) {
				System.out.println("No DB names successfully bound");
				return;
			} else if (dbnames.length > 1) {
				System.out.println(""+dbnames.length+" DB names successfully bound");
			}


		System.out.println("Trying to bind");
		// rebind replaces any earlier binding of this name in the local registry on the default
		// port.
		Naming.rebind ("///RemoteMetaphrase", rai);
			System.out.println("RemoteAuthority bound in registry");

			BufferedReader console =
					new BufferedReader(new InputStreamReader(System.in));
			// Keeps main running; a read error is printed and reading resumes.
			while(true) {
				try {
					line = console.readLine();
					// End of input ends the wait as quit does.
					if(line == null || line.equalsIgnoreCase("quit"))
						break;
				} catch(IOException e) {
					e.printStackTrace();
				}	
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

   static void setPort(int port) {
		// Zero or negative ports fall back to 1101.
		if (port <= 0) port = 1101;
		try {
			// The RMI socket factory can be set only once per JVM; a refusal is reported and
			// startup continues.
			RMISocketFactory.setSocketFactory(
				new MPRMISocketFactory(port));
			System.out.println(
				"RMISocketFactory.setSocketFactory("+
				"new MPRMISocketFactory("+port+"));");
		} catch(IOException e) {
			System.err.println(e.toString());
			System.out.println("Failed to set RMISocketFactory (non-fatal)");
		}
      try {
			// A new buffer each call; on failure the field keeps its earlier value.
			multiplexBuffer = new MultiplexBuffer();
      } catch(RemoteException re){
			System.out.println(re.toString());
      }
   }

}
