/*
 * Hands out codes from per-tag sequences stored in the codetemp table: newCode returns the tag's
 * current code and stores its successor. increment works like an odometer over trailing digits and
 * carries into letters when the digits roll over.
 */
package COM.Lanrizo.Metaphrase.Editor;

import COM.Lanrizo.Metaphrase.MetaphraseException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Class encapsulating the temporary Codes table from Metaphrase.
 */
public class CodeFactory
{

    private Connection readConn;
    private PreparedStatement selectCodeStmt;
    private PreparedStatement updateCodeStmt;

    private static final int taglen = 10;

	public CodeFactory(Connection readConnection, Connection writeConnection)
        throws SQLException
    {
        selectCodeStmt = readConnection.prepareStatement("SELECT code FROM codetemp "+
														 "WHERE tag = ?");
		updateCodeStmt = writeConnection.prepareStatement("UPDATE codetemp "+
         " SET code =? WHERE tag = ?");
    }

    /**
     * Trailing '9's become '0' and carry left. Then either a digit is bumped, or a letter before
     * the digits is bumped, with 'Z' or 'z' turning into '0' and carrying further. Examples: "A19"
     * gives "A20", "999" gives "1000", "AZ9" gives "B00". A carry that runs off the left end
     * through letters, or that stops at a character that is neither digit nor letter, returns "".
     */
    public String increment(String code)
    {
        char[] tmp = code.toCharArray();
        int i = tmp.length;
        /* roll trailing '9' digits over to '0' */
        while(--i >= 0)
        {
            if(tmp[i] != '9')
            {
                break;
            }
            tmp[i] = '0';
        }
        if(i < 0)
        {
            return "1" + new String(tmp);
        }
        if(Character.isDigit(tmp[i]))
        {
            ++tmp[i];
            return new String(tmp);
        }
        // tmp[i] is the letter right before the digits
        for( ; i >= 0 && (tmp[i] == 'Z' || tmp[i] == 'z'); --i)
        {
            tmp[i] = '0';
        }
        if(i < 0)
        {
            return "";
        }
        char c = tmp[i];
        if((c >= 'A' && c < 'Z') || (c >= 'a' && c < 'z'))
        {
            ++tmp[i];
            return new String(tmp);
        }
        return "";
    }

    /**
	 * Fetches a new code based on the tag and updates the database.
	 */
    public String newCode(String tag)
		throws SQLException, MetaphraseException
	{
        selectCodeStmt.setString(1,tag);
        ResultSet rs = selectCodeStmt.executeQuery();
        String code;
        // A missing row, or a null or blank code, fails. An exhausted sequence is stored as "" by
        // increment, so the next call for that tag fails here too.
        if(!rs.next() || (code = rs.getString("code")) == null ||
           (code = code.trim()).equals(""))
		{
            throw new MetaphraseEditorException("Error: No code sequence defined for \""+
												tag+"\"");
		}
        rs.close();
		// The code read is returned, not its successor, so the stored value is the next code to
		// hand out.
		updateCodeStmt.setString(1,increment(code));
		updateCodeStmt.setString(2,tag);
		updateCodeStmt.executeUpdate();
		return code;
    }

}
