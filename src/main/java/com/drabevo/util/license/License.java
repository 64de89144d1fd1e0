package com.drabevo.util.license;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.Serializable;
import java.net.InetAddress;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.util.Date;
import java.util.StringTokenizer;

public class License implements Serializable
{
    String m_name;
    String m_licensee;
    String m_ip_addr;
    String m_expiration_date;
    byte [] m_signature;

    /**
     * Creates a new License with the specified name.
     *
     **/
    public License( String pName )
    {
	m_name = pName;
    }

    /**
     * Signs this license with the private key and saves it to disk.
     *
     **/
    protected void create() throws Exception
    {        
	PrivateKey priv_key =
	    (PrivateKey) LicenseKey.loadPrivateKey( m_name ).m_key;

	Signature sig = Signature.getInstance( "DSA" );
	sig.initSign( priv_key );
	sig.update( getBytes() );
	m_signature = sig.sign();

	save();
    }

    /**
     * Returns the raw bytes corresponding to this license.
     * this is the concatenation of the elements not
     * including the signature itself.
     *
     * @return raw bytes including name, ip addr, and date
     */
    protected byte [] getBytes()
    {
	String raw = 
	    m_name + m_ip_addr + m_expiration_date;

	return raw.getBytes();
    }

    /**
     * Returns name of this license.
     *
     **/
    protected String getName()
    {
	return m_name;
    }

    /**
     * Returns unqualified resource name for a license.
     *
     **/
    public static String getResourceName( String pName )
    {
	return pName + "License" + ".bin";
    }

    /**
     * Determines whether <code>pIPAddr</code> is included 
     * in the specified list.  The inclusion list may be
     * an absolute list or a wildcard pattern.  
     *
     * @param  pIPAddr   target ip addr to be checked
     * @param  pIPAddrs  list of ip addrs to check against
     * @return  true if <code>pIPAddr</code> is matched;
     *          false otherwise.
     */
    private static boolean matches( String pIPAddr, String pIPAddrs ) 
    {
	StringTokenizer toker = new StringTokenizer( pIPAddrs, ", " );
	while( toker.hasMoreTokens() )
	{
	    String ip = toker.nextToken();

	    if( ip.endsWith( "*" ) )
	    {
		ip = ip.substring( 0, ip.length() - 1 );
		if( pIPAddr.startsWith( ip ) )
		{
		    return true;
		}
	    }
	    else if( pIPAddr.equals( ip ) )
	    {
		return true;
	    }
	}

	return false;
    }

    /**
     * Prompts for required fields and creates a new License.
     *
     **/
    protected void prompt() throws Exception
    {
	BufferedReader toker = 
	    new BufferedReader( new InputStreamReader( System.in ) );
	
	System.out.println( "Enter licensee name: " );
	m_licensee = toker.readLine();
	System.out.println( "Enter ip addr(s): " );
	m_ip_addr = toker.readLine();
	System.out.println( "Enter expiration date (or <return> for none): " );
	m_expiration_date = toker.readLine();

	try
	{
	    Date.parse( m_expiration_date );

	} catch( IllegalArgumentException e )
	{
	    System.out.println( "(No expiration)" );
	    m_expiration_date = null;
	}

	create();
    }

    /**
     * Restores a license with the specified non-qualified resource name.
     *
     **/
    protected static License restore( String pName ) throws Exception
    {
 	FileInputStream fis = 
	    new FileInputStream( getResourceName( pName ) );
	
	ObjectInputStream ois = new ObjectInputStream( fis )
	{
	    protected Class resolveClass( ObjectStreamClass pDesc )
		throws IOException, ClassNotFoundException
	    {
		String name = pDesc.getName();
		if( ! name.equals( License.class.getName() ) &&
		    ! name.equals( String.class.getName() ) &&
		    ! name.equals( byte[].class.getName() ) )
		{
		    throw new InvalidClassException( 
			name, "Unexpected class in license" );
		}
		return super.resolveClass( pDesc );
	    }

	    protected Class resolveProxyClass( String [] pInterfaces )
		throws IOException, ClassNotFoundException
	    {
		throw new InvalidClassException( 
		    "Unexpected proxy class in license" );
	    }
	};
	return (License) ois.readObject();
    }

    /**
     * Saves the current object to disk.
     *
     **/
    protected void save() throws IOException
    {
	FileOutputStream fos = 
	    new FileOutputStream( getResourceName( m_name ) );
	    
	ObjectOutputStream oos = new ObjectOutputStream( fos );
	oos.writeObject( this );
	oos.flush();
	fos.close();
    }

    /**
     * Validates the license against the current 
     * ip and date; returns true iff the ip matches and
     * the license has not yet expired.
     *
     **/
    protected boolean validate() throws Exception
    {
	String ip = InetAddress.getLocalHost().getHostAddress();
	if( ! matches( ip, m_ip_addr ) ) 
	{
	    System.out.println( "IP addr is: " + ip );
	    System.out.println( "License valid for: " + m_ip_addr );
	    return false;
	}

	if( m_expiration_date == null ) { return true; }

	Date now = new Date();
	Date expires = new Date( Date.parse( m_expiration_date ) );
	if( expires.before( now ) )
	{
	    System.out.println( "Today is: " + now );
	    System.out.println( "License expires: " + expires );
	    return false;
	}

	return true;
    }


    /**
     * Checks the signature of the license against the key.
     *
     * @return true if signature is valid; 
     *         false if signuture is invalid
     */
    public boolean verify()
    {
	try
	{
	    PublicKey pub_key =
		(PublicKey) LicenseKey.loadPublicKey( m_name ).m_key;

	    License check = License.restore( m_name );
	    m_licensee = check.m_licensee;

	    Signature sig = Signature.getInstance( "DSA" );
	    sig.initVerify( pub_key );
	    sig.update( check.getBytes() );
	    if( ! sig.verify( check.m_signature ) )
	    {
		System.out.println( "License not properly signed" );
		return false;
	    }

	    if( ! check.validate() )
	    {
		return false;
	    }

	} catch( Throwable pThr )
	{
		System.out.println( 
		    "Error in verifying license: " + pThr.getMessage() );
		pThr.printStackTrace();
		return false;
	}

	return true;
    }
}
