/*
 * Client-side proxy that forwards each UserManager call over RMI to the remote object held in the
 * inherited ref field. A static initializer decides once, by reflection, which calling style the
 * local RemoteRef supports. If RemoteRef has invoke(Remote, Method, Object[], long), each method
 * passes its reflected Method, its arguments as an Object array and a fixed per-method hash.
 * Otherwise it opens a RemoteCall by operation index, writes the arguments to the call's stream,
 * invokes, reads any result and then calls done. Both paths rethrow runtime, remote and
 * MetaphraseException failures unchanged and wrap any other exception in UnexpectedException.
 */
package COM.Lanrizo.Metaphrase.Server;

import COM.Lanrizo.Metaphrase.MetaphraseException;

import java.rmi.server.RemoteStub;

/**
  * Client-side RMI stub for UserManager.
  */
public final class UserManagerImpl_Stub
    extends RemoteStub
    implements UserManager, java.rmi.Remote
{
    /**
     * Operation descriptors for the stream-based path; each method passes its position here (0 to
     * 3) to newCall, so the order must match the indexes used below.
     */
    private static final java.rmi.server.Operation [] operations = {
	new java.rmi.server.Operation("void addUser(java.lang.String, java.lang.String, java.lang.String)"),
	new java.rmi.server.Operation("boolean deleteUser(java.lang.String)"),
	new java.rmi.server.Operation("java.lang.String getUserInfo()[][]"),
	new java.rmi.server.Operation("boolean updateUser(java.lang.String, java.lang.String, java.lang.String)")
    };
    
    /**
     * Sent with every stream-based call, together with the operation index, so the server can tell
     * which interface the call targets.
     */
    private static final long interfaceHash = -8601119822873546523L;
    
    /**
     * Fixed so that serialized stubs stay compatible across builds of this class.
     */
    private static final long serialVersionUID = 2;
    
    /**
     * Set once in the static block; true selects the reflective invoke path in every method, false
     * the RemoteCall stream path.
     */
    private static boolean useNewInvoke;
    /**
     * Reflected UserManager methods passed to ref.invoke on the reflective path; they are filled
     * only when that path is chosen.
     */
    private static java.lang.reflect.Method $method_addUser_0;
    private static java.lang.reflect.Method $method_deleteUser_1;
    private static java.lang.reflect.Method $method_getUserInfo_2;
    private static java.lang.reflect.Method $method_updateUser_3;
    /**
     * Class objects cached by the static block so that each name goes through loadClass at most
     * once.
     */
    static java.lang.Class remoteRefClass;
    static java.lang.Class remoteClass;
    static java.lang.Class methodClass;
    static java.lang.Class objectArrayClass;
    static java.lang.Class userManagerClass;
    static java.lang.Class stringClass;
    
    static {
	// A NoSuchMethodException from any lookup in this block, including the UserManager method
	// lookups after the flag is set, leaves useNewInvoke false.
	try {
	    java.lang.Class<?> $class;
	    if (remoteRefClass != null) $class = remoteRefClass;
	    else $class = remoteRefClass = loadClass("java.rmi.server.RemoteRef");
	    // The probe: this lookup succeeds only if RemoteRef offers the four-argument invoke, and
	    // its result is not kept.
	    $class.
		getMethod("invoke", new java.lang.Class<?>[] { remoteClass != null ? remoteClass : 
			  (remoteClass = loadClass("java.rmi.Remote")),
	        		  methodClass != null ? methodClass : (methodClass = loadClass("java.lang.reflect.Method")),  
						     		  objectArrayClass != null ? objectArrayClass : (objectArrayClass = loadClass("[Ljava.lang.Object;")), long.class });
	    useNewInvoke = true;

  	    // Parameter lists must match the interface exactly, here three Strings, or getMethod
  	    // throws and the stub falls back to the stream path.
  	    $method_addUser_0 = (userManagerClass != null ? userManagerClass : (userManagerClass = loadClass("COM.Lanrizo.Metaphrase.Server.UserManager"))).getMethod("addUser", new java.lang.Class<?>[] {(stringClass != null ? stringClass : (stringClass = loadClass("java.lang.String"))), (stringClass != null ? stringClass : (stringClass = loadClass("java.lang.String"))), stringClass != null ? stringClass : (stringClass = loadClass("java.lang.String"))
	});
  	    $method_deleteUser_1 = (userManagerClass != null ? userManagerClass : (userManagerClass = loadClass("COM.Lanrizo.Metaphrase.Server.UserManager"))).getMethod("deleteUser", new java.lang.Class<?>[] {(stringClass != null ? stringClass : (stringClass = loadClass("java.lang.String")))});
  	    $method_getUserInfo_2 = (userManagerClass != null ? userManagerClass : (userManagerClass = loadClass("COM.Lanrizo.Metaphrase.Server.UserManager"))).getMethod("getUserInfo", new java.lang.Class<?>[] {});
  	    $method_updateUser_3 = (userManagerClass != null ? userManagerClass : (userManagerClass = loadClass("COM.Lanrizo.Metaphrase.Server.UserManager"))).getMethod("updateUser", new java.lang.Class<?>[] {(stringClass != null ? stringClass : (stringClass = loadClass("java.lang.String"))), (stringClass != null ? stringClass : (stringClass = loadClass("java.lang.String"))), stringClass != null ? stringClass : (stringClass = loadClass("java.lang.String"))});
	} catch (java.lang.NoSuchMethodException e) {
	    useNewInvoke = false;
	}
    }
    
    // constructors
    public UserManagerImpl_Stub() {
	super();
    }
    
    /**
     * Binds the stub to the remote reference through which every call below is sent.
     */
    public UserManagerImpl_Stub(java.rmi.server.RemoteRef ref) {
	super(ref);
    }
    
    // methods from remote interfaces
    
    // implementation of addUser(String, String, String)
    public void addUser(java.lang.String $param_String_1, java.lang.String $param_String_2, java.lang.String $param_String_3)
	throws MetaphraseException, java.rmi.RemoteException
    {
	try {
	    if (useNewInvoke) {
		// The last argument is this method's fixed hash, which the server uses to pick the target
		// method; the result is ignored because addUser returns void.
		Object $result = ref.invoke(this, $method_addUser_0, new java.lang.Object[] {$param_String_1, $param_String_2, $param_String_3}, 8920696180232374688L);
		return;
	    } else {
		// Operation index 0 selects addUser in the operations array.
		java.rmi.server.RemoteCall call = ref.newCall((java.rmi.server.RemoteObject) this, operations, 0, interfaceHash);
		try {
		    java.io.ObjectOutput out = call.getOutputStream();
		    out.writeObject($param_String_1);
		    out.writeObject($param_String_2);
		    out.writeObject($param_String_3);
		    } catch (java.io.IOException e) {
			throw new java.rmi.MarshalException("error marshalling arguments", e);
		    }
		    // addUser reads no return value, so done follows invoke directly.
		    ref.invoke(call);
		    ref.done(call);
	    }
	} catch (java.lang.RuntimeException e) {
	    throw e;
	} catch (java.rmi.RemoteException e) {
	    throw e;
	} catch (COM.Lanrizo.Metaphrase.MetaphraseException e) {
	    throw e;
	} catch (java.lang.Exception e) {
	    throw new java.rmi.UnexpectedException("undeclared checked exception", e);
	}
    }
    
    /**
     * Resolves a class by name, turning ClassNotFoundException into NoClassDefFoundError so the
     * static block needs no handler for it.
     */
    static java.lang.Class loadClass(String s) {
	try {
	    return java.lang.Class.forName(s);
	} catch(ClassNotFoundException e) { 
	    throw new NoClassDefFoundError(e.getMessage());
	}
    }


    // implementation of deleteUser(String)
    public boolean deleteUser(java.lang.String $param_String_1)
	throws MetaphraseException, java.rmi.RemoteException
    {
	try {
	    if (useNewInvoke) {
		Object $result = ref.invoke(this, $method_deleteUser_1, new java.lang.Object[] {$param_String_1}, 7925506962344904051L);
		// The reflective path returns the primitive result boxed as a Boolean, which is unboxed
		// here.
		return ((java.lang.Boolean) $result).booleanValue();
	    } else {
		java.rmi.server.RemoteCall call = ref.newCall((java.rmi.server.RemoteObject) this, operations, 1, interfaceHash);
		try {
		    java.io.ObjectOutput out = call.getOutputStream();
		    out.writeObject($param_String_1);
		} catch (java.io.IOException e) {
		    throw new java.rmi.MarshalException("error marshalling arguments", e);
		}
		// The boolean result is read from the call's input stream only after invoke returns.
		ref.invoke(call);
		boolean $result;
		try {
		    java.io.ObjectInput in = call.getInputStream();
		    $result = in.readBoolean();
		} catch (java.io.IOException e) {
		    throw new java.rmi.UnmarshalException("error unmarshalling return", e);
		} finally {
		    // done runs in finally, so the call is released even when reading the result fails.
		    ref.done(call);
		}
		return $result;
	    }
	} catch (java.lang.RuntimeException e) {
	    throw e;
	} catch (java.rmi.RemoteException e) {
	    throw e;
	} catch (COM.Lanrizo.Metaphrase.MetaphraseException e) {
	    throw e;
	} catch (java.lang.Exception e) {
	    throw new java.rmi.UnexpectedException("undeclared checked exception", e);
	}
    }

 
    // implementation of getUserInfo()
    public java.lang.String[][] getUserInfo()
	throws MetaphraseException, java.rmi.RemoteException
    {
	try {
	    if (useNewInvoke) {
		// No parameters, so null is passed in place of an argument array.
		Object $result = ref.invoke(this, $method_getUserInfo_2, null, 2090491038542782989L);
         	return ( java.lang.String[][]) $result;
	    } else {
		java.rmi.server.RemoteCall call = ref.newCall((java.rmi.server.RemoteObject) this, operations, 2, interfaceHash);
		ref.invoke(call);
		java.lang.String[][] $result;
		try {
		    java.io.ObjectInput in = call.getInputStream();
		    // Reading the result can also fail on an unknown class, which is wrapped in
		    // UnmarshalException like an I/O failure.
		    $result = ( java.lang.String[][]) in.readObject();
		} catch (java.io.IOException e) {
		    throw new java.rmi.UnmarshalException("error unmarshalling return", e);
		} catch (java.lang.ClassNotFoundException e) {
		    throw new java.rmi.UnmarshalException("error unmarshalling return", e);
		} finally {
		    ref.done(call);
		}
		return $result;
	    }
	} catch (java.lang.RuntimeException e) {
	    throw e;
	} catch (java.rmi.RemoteException e) {
	    throw e;
	} catch (COM.Lanrizo.Metaphrase.MetaphraseException e) {
	    throw e;
	} catch (java.lang.Exception e) {
	    throw new java.rmi.UnexpectedException("undeclared checked exception", e);
	}
    }
	
    // implementation of updateUser(String, String, String)
    public boolean updateUser(java.lang.String $param_String_1, java.lang.String $param_String_2, java.lang.String $param_String_3)
	throws MetaphraseException, java.rmi.RemoteException
    {
   	try {
	    if (useNewInvoke) {
		Object $result = ref.invoke(this, $method_updateUser_3, new java.lang.Object[] {$param_String_1, $param_String_2, $param_String_3}, 6476443579607052063L);
		return ((java.lang.Boolean) $result).booleanValue();
	    } else {
		// Operation index 3 selects updateUser; the marshalling and result handling match
		// deleteUser apart from the two extra arguments.
		java.rmi.server.RemoteCall call = ref.newCall((java.rmi.server.RemoteObject) this, operations, 3, interfaceHash);
		try {
		    java.io.ObjectOutput out = call.getOutputStream();
		    out.writeObject($param_String_1);
		    out.writeObject($param_String_2);
		    out.writeObject($param_String_3);
		} catch (java.io.IOException e) {
		    throw new java.rmi.MarshalException("error marshalling arguments", e);
		}
		ref.invoke(call);
		boolean $result;
		try {
		    java.io.ObjectInput in = call.getInputStream();
		    $result = in.readBoolean();
		} catch (java.io.IOException e) {
		    throw new java.rmi.UnmarshalException("error unmarshalling return", e);
		} finally {
		    ref.done(call);
		}
		return $result;
	    }
	} catch (java.lang.RuntimeException e) {
	    throw e;
	} catch (java.rmi.RemoteException e) {
	    throw e;
	} catch (COM.Lanrizo.Metaphrase.MetaphraseException e) {
	    throw e;
	} catch (java.lang.Exception e) {
	    throw new java.rmi.UnexpectedException("undeclared checked exception", e);
	}
    }
}
