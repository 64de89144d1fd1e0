/*
 * Reader that joins the readers from an enumeration, reading each to its end, closing it and
 * moving to the next; a null enumeration acts as empty.
 */
package COM.Lanrizo;

import java.io.IOException;
import java.io.Reader;
import java.util.Enumeration;
import java.util.Vector;

/* .Description("Returns one after another")
 *
**/
public class SequenceReader extends Reader {
	private Enumeration e;
	private Reader r;

  public SequenceReader(Reader r1, Reader r2) {
		Vector v = new Vector();
		v.addElement(r1);
		v.addElement(r2);
		e = v.elements();
	}
  
  public SequenceReader(Enumeration readers) {
		e = readers;
		if (e==null) e = (new Vector()).elements();
	}
  
  public void close() throws IOException {
    if (r != null) {
      r.close();
    }
    while (e.hasMoreElements()) { ((Reader) e.nextElement()).close(); }
  }
  public int read(char buf[], int offset, int len) throws IOException {
  	if (r == null) {
  		if (e.hasMoreElements())
  			r = (Reader)e.nextElement();
  		else return -1;
  	}
  	
  	int recv = r.read(buf, offset, len);
		// A count of zero is returned as is; only -1 ends the current reader, after which the call
		// recurses into the next one.
		if (recv >= 0) return recv;
		r.close();
		r = null;
		return read(buf, offset, len);
	}
}
