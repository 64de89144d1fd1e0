/*
 * Generates the MPhServ DSA key pair into working-directory files, reads both back and prints each
 * stored name, creation stamp and key, reports any exception, then waits for enter.
 */
package com.drabevo.util.license;

import com.drabevo.util.IO;

public class MPhServLicenseKeyGenerator  
{
    public static void main( String [] pArgs )
    {
	try
	{
	    new LicenseKeyGenerator( "MPhServ" ).create();

	    // Loading uses classpath resources, so the files just written are found only if the
	    // working directory is a classpath root.
	    LicenseKey key = LicenseKey.loadPrivateKey( "MPhServ" );
	    System.out.println( key.m_name );
	    System.out.println( key.m_created );
	    System.out.println( key.m_key );

	    key = LicenseKey.loadPublicKey( "MPhServ" );
	    System.out.println( key.m_name );
	    System.out.println( key.m_created );
	    System.out.println( key.m_key );

	} catch( Exception e ) 
	{
	    IO.printException( e );;
	}

	IO.promptForTerminate();
    }
}
