package com.drabevo.util.license;

import com.drabevo.util.IO;

public class MPhServLicense
{
    public static void main( String [] pArgs )
    {
	try
	{
	    new License( "MPhServ" ).prompt();
	    System.out.println( verify() );

	} catch( Exception e ) 
	{
	    IO.printException( e );
	}

	IO.promptForTerminate();
    }

    /**
     * Verifies the currently installed license.
     *
     * @return true if license is valid; 
     *         false otherwise.
     */
    public static boolean verify()
    {
	License lic = new License( "MPhServ" ); 
	boolean is_valid = lic.verify();
	
	System.out.println( "Licensed to " + lic.m_licensee );

	return is_valid;
    }
}
