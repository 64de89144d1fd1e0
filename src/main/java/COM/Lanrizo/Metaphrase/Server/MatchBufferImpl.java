/*
 * Collects match rows into an EnumerationBuffer for a consumer. Each add expands a cui/lui into
 * codes for the chosen source through the database and builds a row with matchArray. It then keeps
 * the row only if it passes the TUI filter, and charges it against a limit. The code-to-score
 * table drops a repeat whose score is strictly lower than one seen before. When the limit reaches
 * zero the buffer is closed and add returns -1.
 */
package COM.Lanrizo.Metaphrase.Server;

import COM.Lanrizo.EnumerationBuffer;
import COM.Lanrizo.Metaphrase.MetaphraseException;

import java.rmi.RemoteException;
import java.util.BitSet;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.Vector;

public class MatchBufferImpl extends EnumerationBuffer implements MatchBuffer {
	private RemoteAuthorityDBImpl metaphraseDB;
	private int limit;
	private String source;
	private int grpLimit;
	/**
	 * Maps each code to the latest score accepted for it; a later lower score is skipped but still
	 * counted.
	 */
	private Dictionary scores = new Hashtable();
	private String[] tuis;
	/**
	 * Parallel to tuis: a TUI matches only where its flag is true, so flags needs at least as many
	 * entries.
	 */
	private boolean[] flags;
	
   public MatchBufferImpl(RemoteAuthorityDBImpl metaphraseDB,
   		int limit, String source, int grpLimit, String[] tuis, boolean[] flags) throws RemoteException {
      this.metaphraseDB = metaphraseDB;
      this.limit        = limit;
      this.source       = source;
      this.grpLimit     = grpLimit;
      this.flags = flags;
      this.tuis = tuis;
   }   

   public int add(String cui, String lui, BitSet bs, Float fl) throws MetaphraseException {
		String codes[];
		// With no source, the cui itself is the only code.
		if (source != null) {
			codes = metaphraseDB.sourceMatchCodes(cui, lui, source);
		} else {
			codes = new String[]{cui};
		}
		int count = 0;
		for (int ix = 0; ix < codes.length; ++ix) {
			String code = codes[ix];
			Float oldScore = (Float) scores.get(code);
			// Strictly greater, so an equal score (0.8 after 0.8) builds and adds the row again.
			if (oldScore != null && oldScore.floatValue() > fl.floatValue()) {
				++count;
			} else {
				scores.put(code, fl);
				try {
					Object[] matchArray = metaphraseDB.matchArray(cui, lui, bs, fl, source, code);
					if (checkTUI(matchArray)) {
						super.addElement(matchArray);
						++count;
						--limit;
					}
				}
				catch(Exception ex) { ex.printStackTrace(); throw new MetaphraseServerException(ex.toString()); }
				// Checked after each accepted code: with limit 2, the second buffered row brings
				// it to 0, closes the buffer and returns -1.
				if (limit <= 0) {
					close();	// limit reached 
					return -1;
				} // end if
			}
		}
		return count;
	}

   public int add(String[][] keyPairs, BitSet bs, Float fl) throws MetaphraseException {
		String cui = keyPairs[0][0];
		String lui = keyPairs[0][1];
		// A single pair with no source takes the simpler path and is buffered as one row.
		if (keyPairs.length == 1 && source == null) {
			return add(cui, lui, bs, fl);
		}
		Vector jobs = new Vector();
		Vector v = new Vector();
		int count = 0;
		try {
			// grpLimit is checked only between key pairs, so the rows of one pair's codes can take
			// v past it.
			for (int ix = 0; ix < keyPairs.length && v.size() < grpLimit; ++ix) {
				jobs.removeAllElements();
				String cui0 = keyPairs[ix][0];
				String lui0 = keyPairs[ix][1];
			
				if (source != null) {
					String codes[] = metaphraseDB.sourceMatchCodes(cui0, lui0, source);
					for (int jx = 0; jx < codes.length; ++jx) {
						jobs.addElement(new String[] { cui0, lui0, codes[jx] });
					}
				} else {
					jobs.addElement(new String[] { cui0, lui0, cui0 });
				}
				for (int jx = 0; jx < jobs.size(); ++jx) {
					String[] job = (String[]) jobs.elementAt(jx);
					String code = job[2];
					Float oldScore = (Float) scores.get(code);
					if (oldScore != null && oldScore.floatValue() > fl.floatValue()) {
						// Stepping jx back keeps the index on the element that shifted into this
						// slot.
						jobs.removeElementAt(jx--);
						++count;
					} else {
						scores.put(code, fl);
						Object[] result = 
							metaphraseDB.matchArray(job[0], job[1], bs, fl, source, job[2]);
						if (checkTUI(result)) {
							v.addElement(result);
							++count;
							--limit;
						}
					}
				}
			}
			// One row is buffered as an Object[], several as one Object[][] element. Either way
			// count and limit are charged once more on top of the per-row charges above.
			if (v.isEmpty()) {
				// No rows means count 0, even if skipped codes were counted.
				count = 0;
			} else if (v.size() == 1) {
				super.addElement(v.elementAt(0));
				++count;
				--limit;
			} else {
				Object[][] matches = new Object[v.size()][];
				v.copyInto(matches);
				super.addElement(matches);
				++count;
				--limit;
			}
		}
		catch(Exception ex) { ex.printStackTrace(); throw new MetaphraseServerException(ex.toString()); }
		// Checked once after the whole group, unlike the single-pair add, which checks per code.
		if (limit <= 0) {
			close();	// limit reached 
			return -1;
		} // end if
      return count;
   }
   
   private boolean checkTUI(Object[] matchArray) {
   	if (tuis == null) return true;
   	for (int ix = 0; ix < tuis.length; ++ix) {
   		// A substring test on element 4 of the row, so the TUI "T04" matches "T047".
   		if ( ((String)matchArray[4]).indexOf(tuis[ix]) >= 0 && flags[ix]) {
   			return true;
   		}
   	}
   	return false;
   }


   /**
    * Errors from closing are printed and not thrown, so add can call this and still return -1.
    */
   public void close() {
		try { super.close(); }
		catch(Exception ex) {ex.printStackTrace();}
	}
	
	/**
	 * Prints the error before passing it to the EnumerationBuffer.
	 */
	public void rethrow(Throwable error) {
		error.printStackTrace();
		super.rethrow(error);
	}

}
