/*
 * Producer-side queue served over RMI: local threads append with addElement and finish with close
 * or rethrow, while each remote moreElements call blocks until elements, the end or an error
 * exist, then hands over everything queued so far as one chain.
 */
package COM.Lanrizo;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;

/**
 * RMI remote object.
 */

public class EnumerationBuffer
extends UnicastRemoteObject
implements Remote, RemoteEnumBuffer
{
	/**
	 * next heads the pending chain and last is its tail; both null means nothing queued, and last
	 * == NIL means closed.
	 */
	private ConsList next = null,
                   last = null;
	private ConsList NIL = ConsList.NIL;
	private Throwable throwable;
	private Object uid;
	
	//	for RMI, this throws RemoteException
	public EnumerationBuffer() throws RemoteException {
		super();
	}

	public synchronized void addElement(Object obj) {
		if (last == null) {
			//	start with a list of one element
			next = last = new Cons(obj);

		} else {
			//	append to existing list
			((Cons)last).rest = new Cons(obj);
			last = ((Cons)last).rest;
		}
		
		notify();
	}

	public synchronized void close() {
		if (last == null) {
			//	start with an empty list
			last = next = NIL;

		} else {
			((Cons)last).rest = NIL;
			last = NIL;
		}

		notify();
	}

	public synchronized boolean isClosed() {
		return (last == NIL);
	}
	
	public synchronized ConsList moreElements() throws RemoteException {
		// Wait for some elements
		while ((next == null) && (throwable == null)) {
			try {
				wait();
			} catch (InterruptedException e) {
				return NIL;
			}
		}
		
		if (next == null) { throw new RemoteException("", throwable); }
		
		ConsList rc = next;
        // Once closed, next stays NIL so later calls keep returning the end; otherwise the queue
        // empties and the next addElement starts a fresh chain.
        if (last == NIL) {
            next = last;
        }
        else {
            last = next = null;
        }
		return rc;
	}

    public synchronized void rethrow(Throwable obj) {
        System.out.println("rethrow called");
        if (throwable == null) { throwable = obj; }
        notify();
    }
}
