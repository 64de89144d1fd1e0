/*
 * Dispatcher for the single remote call moreElements() on a MultiplexConnection target, validating
 * the method or interface hash and serializing the returned chain to the caller.
 */
package COM.Lanrizo;

/**
 * RMI skeleton.
 */

public final class MultiplexConnection_Skel implements java.rmi.server.Skeleton {
  private static final java.rmi.server.Operation[] operations = {
    new java.rmi.server.Operation("COM.Lanrizo.ConsList moreElements()")
  };
  
  private static final long interfaceHash = -3059683623520618339L;
  
  public java.rmi.server.Operation[] getOperations() {
    return (java.rmi.server.Operation[]) operations.clone();
  }
  
  public void dispatch(java.rmi.Remote obj, java.rmi.server.RemoteCall theCall, int opnum, long hash)
    throws java.lang.Exception
  {
    // A negative opnum is resolved through the method hash; any other hash there is rejected as
    // UnmarshalException, a wrong interface hash as SkeletonMismatchException.
    if (opnum < 0) {
      if (hash == -4965509582909428831L) {
        opnum = 0;
      } else {
        throw new java.rmi.UnmarshalException("invalid method hash");
      }
    } else {
      if (hash != interfaceHash)
        throw new java.rmi.server.SkeletonMismatchException("interface hash mismatch");
    }
    
    MultiplexConnection server = (MultiplexConnection) obj;
    switch (opnum) {
    case 0: // moreElements()
      {
        // Releasing input first is allowed because the call takes no arguments.
        theCall.releaseInputStream();
        COM.Lanrizo.ConsList $result = server.moreElements();
        try {
          java.io.ObjectOutput out = theCall.getResultStream(true);
          out.writeObject($result);
        } catch (java.io.IOException e) {
          throw new java.rmi.MarshalException("error marshalling return", e);
        }
        break;
      }
      
    // Only operation 0 exists.
    default:
      throw new java.rmi.UnmarshalException("invalid method number");
    }
    
  }
}
