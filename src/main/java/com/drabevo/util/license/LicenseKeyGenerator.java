package com.drabevo.util.license;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Date;

public class LicenseKeyGenerator
{
    String m_name;
    String m_created;

    /**
     * Creates a new LicenseKeyGenerator with the specified name.
     *
     **/
    public LicenseKeyGenerator( String pName )
    {
	m_name = pName;
	m_created = new Date().toString();
    }

    /**
     * Generates a DSA key pair and saves the public and
     * private keys to disk.
     *
     **/
    public void create() throws Exception
    {        
	KeyPairGenerator keygen = KeyPairGenerator.getInstance( "DSA" );
	keygen.initialize( 512 );
	KeyPair keys = keygen.generateKeyPair();

	LicenseKey pub_key = 
	    new LicenseKey( LicenseKey.getPublicKeyResourceName( m_name ), 
			    m_created, keys.getPublic() );

	LicenseKey priv_key = 
	    new LicenseKey( LicenseKey.getPrivateKeyResourceName( m_name ), 
			    m_created, keys.getPrivate() );

	pub_key.save();
	priv_key.save();
    }
}
