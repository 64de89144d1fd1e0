import COM.Lanrizo.Metaphrase.Atom;

import java.util.Vector;

/** Lists of names and of toString()s, for comparing results as text. */
class BrowseTestNames {
	static String list(Object[] items) {
		Vector v = new Vector();
		for (int i = 0; i < items.length; i++) v.addElement(items[i].toString());
		return v.toString();
	}

	static String names(Atom[] atoms) {
		Vector v = new Vector();
		for (int i = 0; i < atoms.length; i++) v.addElement(atoms[i].name());
		return v.toString();
	}
}
