package com.drabevo.util;

/**
 * Class for performing "built-in" I/O.
 **/
public class IO 
{
    /**
     * Outputs error message to stdout.
     *
     * @param  pErr  error causing the finding
     **/
    static public void printError( Error pErr ) 
    {
	System.out.println( "Severe error encountered" );
	System.out.println( pErr.getMessage() );
	pErr.printStackTrace();    
    }

    /**
     * Outputs error message to stdout.
     *
     * @param  pThr  throwable causing the finding
     **/
    static public void printError( Throwable pThr ) 
    {
	System.out.println( "Severe error (throwable) encountered" );
	System.out.println( pThr.getMessage() );
	pThr.printStackTrace();    
    }

    /**
     * Outputs exception message to stdout.
     *
     * @param  pExc  exception causing the finding
     **/
    static public void printException( Exception pExc ) 
    {
	System.out.println( pExc.getMessage() );
	pExc.printStackTrace();    
    }

    /**
     * Waits for the enter key before the program terminates.
     *
     **/
    static public void promptForTerminate()
    {
	try
	{
	    System.out.println( "-----" );	
	    System.out.println( "Hit enter to terminate." );
	    System.in.read();

	} catch( Exception exc ) { printException( exc ); }
    }
}
