/*
 * Serves incoming remote calls on a RemoteAuthorityImpl. dispatch resolves the call to one of six
 * operations, either from opnum or, when opnum is negative, from the hash. It then reads that
 * operation's String arguments from the call's input stream, releases the stream, invokes the
 * matching server method and writes the return value to the result stream. Read failures become
 * UnmarshalException and write failures become MarshalException, while exceptions thrown by the
 * server methods leave dispatch unchanged.
 */
package COM.Lanrizo.Metaphrase.Server;

public final class RemoteAuthorityImpl_Skel
 implements java.rmi.server.Skeleton
{
    /**
     * An entry's index here is its operation number in dispatch, so entry 0 is getConnection and
     * entry 5 is getUserManager. Reordering the entries without reordering the switch cases would
     * route calls to the wrong method.
     */
    private static final java.rmi.server.Operation[] operations = {
	new java.rmi.server.Operation("COM.Lanrizo.Metaphrase.Server.RemoteAuthority.Connection getConnection(java.lang.String, java.lang.String, java.lang.String)"),
	new java.rmi.server.Operation("COM.Lanrizo.Metaphrase.Server.RemoteMetaphraseDB getDB(java.lang.String)"),
	new java.rmi.server.Operation("COM.Lanrizo.Metaphrase.Server.RemoteMetaphraseDB getDB(java.lang.String, java.lang.String, java.lang.String)"),
	new java.rmi.server.Operation("java.lang.String getDBNames()[]"),
	new java.rmi.server.Operation("java.lang.String getSoftwareVersion()"),
	new java.rmi.server.Operation("COM.Lanrizo.Metaphrase.Server.UserManager getUserManager(java.lang.String, java.lang.String)")
    };
    
    /**
     * Only checked when the caller supplies a non-negative opnum; a negative opnum is resolved
     * through the per-method hashes instead.
     */
    private static final long interfaceHash = 6035263987321902977L;
    
    public java.rmi.server.Operation[] getOperations() {
	// Returns a copy so a caller cannot replace entries in the shared static array.
	return (java.rmi.server.Operation[]) operations.clone();
    }
    
    public void dispatch(java.rmi.Remote obj, java.rmi.server.RemoteCall call, int opnum, long hash)
	throws java.lang.Exception
    {
	// A negative opnum means the call is identified by hash alone. For example, a hash of
	// 1441811197772564997L becomes opnum 0 and is handled as getConnection. Any hash not in this
	// chain is rejected before anything is read.
	if (opnum < 0) {
	    if (hash == 1441811197772564997L) {
		opnum = 0;
	    } else if (hash == -6392311724604899909L) {
		opnum = 1;
	    } else if (hash == -6556346925125689125L) {
		opnum = 2;
	    } else if (hash == -8590596240611116753L) {
		opnum = 3;
	    } else if (hash == 1848225382581923327L) {
		opnum = 4;
	    } else if (hash == 9082959191775897589L) {
		opnum = 5;
	    } else {
		throw new java.rmi.UnmarshalException("invalid method hash");
	    }
	} else {
	    // With an explicit opnum, the hash must equal interfaceHash, or the call fails before any
	    // argument is read.
	    if (hash != interfaceHash)
		throw new java.rmi.server.SkeletonMismatchException("interface hash mismatch");
	}
	
	// Throws ClassCastException if obj is not a RemoteAuthorityImpl.
	RemoteAuthorityImpl server = (RemoteAuthorityImpl) obj;
	switch (opnum) {
	case 0: {
	    String $param_String_1;
	    String $param_String_2;
	    String $param_String_3;
	    try {
		java.io.ObjectInput in = call.getInputStream();
		$param_String_1 = (String) in.readObject();
		$param_String_2 = (String) in.readObject();
		$param_String_3 = (String) in.readObject();
	    } catch (java.io.IOException e) {
		throw new java.rmi.UnmarshalException("error unmarshalling arguments", e);
	    } catch (java.lang.ClassNotFoundException e) {
		throw new java.rmi.UnmarshalException("error unmarshalling arguments", e);
	    } finally {
		// Runs whether or not reading succeeded, so the input stream is always released before the
		// server method runs or the exception propagates.
		call.releaseInputStream();
	    }
	    // An unknown dbName yields a null Connection, which is written as a null result. A
	    // MetaphraseException from authenticate is not caught here and leaves dispatch before any
	    // result stream is opened.
	    RemoteAuthority.Connection $result = server.getConnection($param_String_1, $param_String_2, $param_String_3);
	    try {
		// Passing true marks the reply as a normal return rather than an exception.
		java.io.ObjectOutput out = call.getResultStream(true);
		out.writeObject($result);
	    } catch (java.io.IOException e) {
		throw new java.rmi.MarshalException("error marshalling return", e);
	    }
	    break;
	}
	
	case 1: {
	    String $param_String_1;
	    try {
		java.io.ObjectInput in = call.getInputStream();
		$param_String_1 = (String) in.readObject();
	    } catch (java.io.IOException e) {
		throw new java.rmi.UnmarshalException("error unmarshalling arguments", e);
	    } catch (java.lang.ClassNotFoundException e) {
		throw new java.rmi.UnmarshalException("error unmarshalling arguments", e);
	    } finally {
		call.releaseInputStream();
	    }
	    // The server's one-argument getDB always returns null, so this case always writes a null
	    // result.
	    RemoteMetaphraseDB $result = server.getDB($param_String_1);
	    try {
		java.io.ObjectOutput out = call.getResultStream(true);
		out.writeObject($result);
	    } catch (java.io.IOException e) {
		throw new java.rmi.MarshalException("error marshalling return", e);
	    }
	    break;
	}
	
	case 2: {
	    String $param_String_1;
	    String $param_String_2;
	    String $param_String_3;
	    try {
		java.io.ObjectInput in = call.getInputStream();
		$param_String_1 = (String) in.readObject();
		$param_String_2 = (String) in.readObject();
		$param_String_3 = (String) in.readObject();
	    } catch (java.io.IOException e) {
		throw new java.rmi.UnmarshalException("error unmarshalling arguments", e);
	    } catch (java.lang.ClassNotFoundException e) {
		throw new java.rmi.UnmarshalException("error unmarshalling arguments", e);
	    } finally {
		call.releaseInputStream();
	    }
	    RemoteMetaphraseDB $result = server.getDB($param_String_1, $param_String_2, $param_String_3);
	    try {
		java.io.ObjectOutput out = call.getResultStream(true);
		out.writeObject($result);
	    } catch (java.io.IOException e) {
		throw new java.rmi.MarshalException("error marshalling return", e);
	    }
	    break;
	}
	
	case 3: {
	    // getDBNames takes no arguments, so the stream is released without being read.
	    call.releaseInputStream();
	    String[] $result = server.getDBNames();
	    try {
		java.io.ObjectOutput out = call.getResultStream(true);
		out.writeObject($result);
	    } catch (java.io.IOException e) {
		throw new java.rmi.MarshalException("error marshalling return", e);
	    }
	    break;
	}
	
	case 4: {
	    call.releaseInputStream();
	    String $result = server.getSoftwareVersion();
	    try {
		java.io.ObjectOutput out = call.getResultStream(true);
		out.writeObject($result);
	    } catch (java.io.IOException e) {
		throw new java.rmi.MarshalException("error marshalling return", e);
	    }
	    break;
	}
	
	case 5: {
	    String $param_String_1;
	    String $param_String_2;
	    try {
		java.io.ObjectInput in = call.getInputStream();
		$param_String_1 = (String) in.readObject();
		$param_String_2 = (String) in.readObject();
	    } catch (java.io.IOException e) {
		throw new java.rmi.UnmarshalException("error unmarshalling arguments", e);
	    } catch (java.lang.ClassNotFoundException e) {
		throw new java.rmi.UnmarshalException("error unmarshalling arguments", e);
	    } finally {
		call.releaseInputStream();
	    }
	    // A null dbName is replaced by "Thesaurus" inside the server, and an unknown name produces
	    // a null result.
	    UserManager $result = server.getUserManager($param_String_1, $param_String_2);
	    try {
		java.io.ObjectOutput out = call.getResultStream(true);
		out.writeObject($result);
	    } catch (java.io.IOException e) {
		throw new java.rmi.MarshalException("error marshalling return", e);
	    }
	    break;
	}
	
	default:
	    // Reached for an explicit opnum outside 0 to 5, since the hash check alone does not bound
	    // the value.
	    throw new java.rmi.UnmarshalException("invalid method number");
	}
    }
}
