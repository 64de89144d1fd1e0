package com.drabevo.util.license;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.security.Key;

public class LicenseKey implements Serializable
{
    String m_name;
    String m_created;
    Key    m_key;

    // Cached class object used to locate key resources.
    static Class s_keyClass;

    /**
     * Creates a new LicenseKey with the specified name.
     *
     **/
    public LicenseKey( String pName, String pCreated, Key pKey )
    {
	m_name = pName;
	m_created = pCreated;
	m_key = pKey;
    }

    /**
     * Looks up a class by name, reporting a missing class
     * as a NoClassDefFoundError.
     *
     **/
    static Class classForName( String pName )
    {
	try
	{
	    return Class.forName( pName );
	
	} catch( ClassNotFoundException e )
	{
	    throw new NoClassDefFoundError( e.getMessage() );
	}
    }

    /**
     * Returns unqualified resource name for private key.
     *
     **/
    public static String getPrivateKeyResourceName( String pName )
    {
	return pName + "PrivateKey" + ".bin";
    }

    /**
     * Returns unqualified resource name for public key.
     *
     **/
    public static String getPublicKeyResourceName( String pName )
    {
	return pName + "PublicKey" + ".bin";
    }

    /**
     * Loads the private key from the specified key name.
     *
     **/
    protected static LicenseKey loadPrivateKey( String pName ) 
	throws Exception
    {
	Class cls = (s_keyClass != null) ?
	    s_keyClass :
	    (s_keyClass = 
	     classForName( "com.drabevo.util.license.LicenseKey" ));

	InputStream is =
	    cls.getResourceAsStream( "/" + getPrivateKeyResourceName( pName ) );

	ObjectInputStream ois = new ObjectInputStream( is );
	return (LicenseKey) ois.readObject();
    }

    /**
     * Loads the public key from the specified key name.
     *
     **/
    protected static LicenseKey loadPublicKey( String pName ) 
	throws Exception
    {
	Class cls = (s_keyClass != null) ?
	    s_keyClass :
	    (s_keyClass = 
	     classForName( "com.drabevo.util.license.LicenseKey" ));

	InputStream is =
	    cls.getResourceAsStream( "/" + getPublicKeyResourceName( pName ) );

	ObjectInputStream ois = new ObjectInputStream( is );
	return (LicenseKey) ois.readObject();
    }

    /**
     * Hand-crafted deserialization for LicenseKey.
     *
     **/
    private void readObject( ObjectInputStream pStr )
	throws IOException, ClassNotFoundException
    {
	m_name = (String) pStr.readObject();
	m_created = (String) pStr.readObject();
	m_key = (Key) pStr.readObject();
    }

    /**
     * Saves the current object to disk.
     *
     **/
    protected void save() throws IOException
    {
	FileOutputStream fos = new FileOutputStream( m_name );
	ObjectOutputStream oos = new ObjectOutputStream( fos );
	oos.writeObject( this );
	oos.flush();
	fos.close();
    }

    /**
     * Hand-crafted serialization for LicenseKey.
     *
     **/
    private void writeObject( ObjectOutputStream pStr )
	throws IOException
    {
	pStr.writeObject( m_name );
	pStr.writeObject( m_created );
	pStr.writeObject( m_key );
    }
}
