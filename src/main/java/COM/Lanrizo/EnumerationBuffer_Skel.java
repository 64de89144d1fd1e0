/*
 * Server-side dispatcher for the single remote call moreElements(): it checks that the call names
 * that method, invokes it on the target EnumerationBuffer and serializes the returned chain back
 * to the caller.
 */
package COM.Lanrizo;

/**
 * RMI skeleton.
 */

public final class EnumerationBuffer_Skel implements java.rmi.server.Skeleton {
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
    // A negative opnum means the method is named by its own hash, of which only one is accepted;
    // otherwise the interface hash must match.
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
    
    EnumerationBuffer server = (EnumerationBuffer) obj;
    switch (opnum) {
    case 0: // moreElements()
      {
        // No arguments are read, so the input stream is released before the possibly blocking
        // call.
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
      
    default:
      throw new java.rmi.UnmarshalException("invalid method number");
    }
    
  }
}
