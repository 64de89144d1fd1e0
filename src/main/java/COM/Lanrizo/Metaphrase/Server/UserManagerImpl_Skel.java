/*
 * Dispatches incoming remote calls to a UserManagerImpl. dispatch resolves an operation number,
 * reads that operation's String arguments from the call in parameter order and invokes the
 * matching method. It then writes any result to the result stream. Exceptions thrown by the
 * invoked method are not caught here and leave dispatch unchanged.
 */
package COM.Lanrizo.Metaphrase.Server;

public final class UserManagerImpl_Skel
	implements java.rmi.server.Skeleton
{
	/**
	 * Array position is the operation number that dispatch switches on.
	 */
	private static final java.rmi.server.Operation[] operations = {
		new java.rmi.server.Operation("void addUser(java.lang.String, java.lang.String, java.lang.String)"),
		new java.rmi.server.Operation("boolean deleteUser(java.lang.String)"),
		new java.rmi.server.Operation("java.lang.String getUserInfo()[][]"),
		new java.rmi.server.Operation("boolean updateUser(java.lang.String, java.lang.String, java.lang.String)")
	};
	
	/**
	 * Checked only when the caller supplies a non-negative operation number.
	 */
	private static final long interfaceHash = -8601119822873546523L;
	
	/**
	 * Returns a copy of the array, so callers cannot reorder the shared one.
	 */
	public java.rmi.server.Operation[] getOperations() {
		return (java.rmi.server.Operation[]) operations.clone();
	}
	
	public void dispatch(java.rmi.Remote obj, java.rmi.server.RemoteCall call, int opnum, long hash)
		throws java.lang.Exception
	{
		// A negative operation number means the method is chosen by hash; an unknown hash raises
		// UnmarshalException.
		if (opnum < 0) {
			if (hash == 8920696180232374688L) {
				opnum = 0;
			} else if (hash == 7925506962344904051L) {
				opnum = 1;
			} else if (hash == 2090491038542782989L) {
				opnum = 2;
			} else if (hash == 6476443579607052063L) {
				opnum = 3;
			} else {
				throw new java.rmi.UnmarshalException("invalid method hash");
			}
		} else {
			if (hash != interfaceHash)
				throw new java.rmi.server.SkeletonMismatchException("interface hash mismatch");
		}
		
		// obj must be a UserManagerImpl, or the cast throws ClassCastException.
		UserManagerImpl server = (UserManagerImpl) obj;
		switch (opnum) {
		case 0: // addUser(String, String, String)
		{
			java.lang.String $param_String_1;
			java.lang.String $param_String_2;
			java.lang.String $param_String_3;
			try {
				// Arguments are read in the order the method declares them.
				java.io.ObjectInput in = call.getInputStream();
				$param_String_1 = (java.lang.String) in.readObject();
				$param_String_2 = (java.lang.String) in.readObject();
				$param_String_3 = (java.lang.String) in.readObject();
			} catch (java.io.IOException e) {
				throw new java.rmi.UnmarshalException("error unmarshalling arguments", e);
			} catch (java.lang.ClassNotFoundException e) {
				throw new java.rmi.UnmarshalException("error unmarshalling arguments", e);
			} finally {
				// The input stream is released in finally, so it is freed even when unmarshalling
				// fails and before the server method runs.
				call.releaseInputStream();
			}
			server.addUser($param_String_1, $param_String_2, $param_String_3);
			try {
				// addUser returns nothing, but the result stream is still opened with true to
				// report a normal return.
				call.getResultStream(true);
			} catch (java.io.IOException e) {
				throw new java.rmi.MarshalException("error marshalling return", e);
			}
			break;
		}
		
		case 1: // deleteUser(String)
		{
			java.lang.String $param_String_1;
			try {
				java.io.ObjectInput in = call.getInputStream();
				$param_String_1 = (java.lang.String) in.readObject();
			} catch (java.io.IOException e) {
				throw new java.rmi.UnmarshalException("error unmarshalling arguments", e);
			} catch (java.lang.ClassNotFoundException e) {
				throw new java.rmi.UnmarshalException("error unmarshalling arguments", e);
			} finally {
				call.releaseInputStream();
			}
			boolean $result = server.deleteUser($param_String_1);
			try {
				java.io.ObjectOutput out = call.getResultStream(true);
				out.writeBoolean($result);
			} catch (java.io.IOException e) {
				throw new java.rmi.MarshalException("error marshalling return", e);
			}
			break;
		}
		
		case 2: // getUserInfo()
		{
			// getUserInfo takes no arguments, so the input is released at once.
			call.releaseInputStream();
			java.lang.String[][] $result = server.getUserInfo();
			try {
				java.io.ObjectOutput out = call.getResultStream(true);
				// The String[][] is written as one serialized object.
				out.writeObject($result);
			} catch (java.io.IOException e) {
				throw new java.rmi.MarshalException("error marshalling return", e);
			}
			break;
		}
		
		case 3: // updateUser(String, String, String)
		{
			java.lang.String $param_String_1;
			java.lang.String $param_String_2;
			java.lang.String $param_String_3;
			try {
				java.io.ObjectInput in = call.getInputStream();
				$param_String_1 = (java.lang.String) in.readObject();
				$param_String_2 = (java.lang.String) in.readObject();
				$param_String_3 = (java.lang.String) in.readObject();
			} catch (java.io.IOException e) {
				throw new java.rmi.UnmarshalException("error unmarshalling arguments", e);
			} catch (java.lang.ClassNotFoundException e) {
				throw new java.rmi.UnmarshalException("error unmarshalling arguments", e);
			} finally {
				call.releaseInputStream();
			}
			boolean $result = server.updateUser($param_String_1, $param_String_2, $param_String_3);
			try {
				java.io.ObjectOutput out = call.getResultStream(true);
				out.writeBoolean($result);
			} catch (java.io.IOException e) {
				throw new java.rmi.MarshalException("error marshalling return", e);
			}
			break;
		}
		
		// Operation numbers outside 0 to 3 are rejected.
		default:
			throw new java.rmi.UnmarshalException("invalid method number");
		}
	}
}
