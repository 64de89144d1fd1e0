package COM.Lanrizo.Metaphrase;

import COM.Lanrizo.BufferedEnumeration;
import COM.Lanrizo.RemoteEnumBuffer;

import java.rmi.RemoteException;
import java.util.BitSet;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Enumerates the MatchSets of a search, made from the rows of its RemoteEnumBuffer as they are
 * read: a row of 8 gives a Match, a row of 9 (with a source atom) a SourceMatch, and a group of
 * rows an AmbigMatch.
 */
class MatchEnumeration implements Enumeration {
    private final Enumeration rows;
    private final Metaphrase host;

    MatchEnumeration(RemoteEnumBuffer buffer, Metaphrase host) throws RemoteException {
        this.rows = new BufferedEnumeration(buffer);
        this.host = host;
    }

    public boolean hasMoreElements() {
        return rows.hasMoreElements();
    }

    public Object nextElement() {
        Object row = rows.nextElement();
        // An Object[][] is also an Object[], so the group is tested first.
        if (row instanceof Object[][]) {
            Object[][] group = (Object[][]) row;
            Vector matches = new Vector(group.length);
            for (int i = 0; i < group.length; i++)
                matches.addElement(match(group[i]));
            return new AmbigMatch((BitSet) group[0][5],
                                  Math.round(((Float) group[0][6]).floatValue() * 100f),
                                  matches);
        }
        return match((Object[]) row);
    }

    private Match match(Object[] row) {
        return row.length > 8 ? new SourceMatch(host, row) : new Match(host, row);
    }
}
