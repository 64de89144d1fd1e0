/*
 * Server-side dispatcher for moreElements(Object): it validates the method or interface hash,
 * deserializes the one argument, calls the target MultiplexBuffer and writes the returned chain as
 * the result.
 */
package COM.Lanrizo;

/**
 * RMI skeleton.
 */

public final class MultiplexBuffer_Skel implements java.rmi.server.Skeleton {
  private static final java.rmi.server.Operation[] operations = {
    new java.rmi.server.Operation("COM.Lanrizo.ConsList moreElements(java.lang.Object)")
  };
  
  private static final long interfaceHash = 5953534518280535711L;
  
  /**
   * Returns a copy so callers cannot alter the shared static operation table.
   */
  public java.rmi.server.Operation[] getOperations() {
    return (java.rmi.server.Operation[]) operations.clone();
  }
  
  public void dispatch(java.rmi.Remote obj, java.rmi.server.RemoteCall theCall, int opnum, long hash)
    throws java.lang.Exception
  {
    // A negative opnum selects the method by its hash, mapped here to operation 0; a non-negative
    // opnum requires the interface hash to match.
    if (opnum < 0) {
      if (hash == -7811586120079277245L) {
        opnum = 0;
      } else {
        throw new java.rmi.UnmarshalException("invalid method hash");
      }
    } else {
      if (hash != interfaceHash)
        throw new java.rmi.server.SkeletonMismatchException("interface hash mismatch");
    }
    
    MultiplexBuffer server = (MultiplexBuffer) obj;
    switch (opnum) {
    case 0: // moreElements(Object)
      {
        java.lang.Object $param_Object_1;
        try {
          java.io.ObjectInput in = theCall.getInputStream();
          // Stream or class-loading failures while reading the argument both become
          // UnmarshalException, and the finally releases the input stream in either case.
          $param_Object_1 = (java.lang.Object) in.readObject();
        } catch (java.io.IOException e) {
          throw new java.rmi.UnmarshalException("error unmarshalling arguments", e);
        } catch (java.lang.ClassNotFoundException e) {
          throw new java.rmi.UnmarshalException("error unmarshalling arguments", e);
        } finally {
          theCall.releaseInputStream();
        }
        COM.Lanrizo.ConsList $result = server.moreElements($param_Object_1);
        try {
          // true marks a normal return; write failures become MarshalException.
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
