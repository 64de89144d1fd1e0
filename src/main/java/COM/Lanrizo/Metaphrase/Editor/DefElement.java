package COM.Lanrizo.Metaphrase.Editor;

import COM.Lanrizo.Metaphrase.MetaphraseException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.StringTokenizer;

/**
 * Definitions live in condef as "source@text", keyed by cui and defnum, and split into rows of at
 * most segSize characters numbered by segment.
 */
public class DefElement extends Element {
  private Connection readConn ;
  private Connection writeConn ;

  private PreparedStatement pstmt1,pstmt2;
  private PreparedStatement pstmt30,pstmt35;
  private PreparedStatement pstmt7,pstmt8;
  PreparedStatement selectMeta;

  private String cui;
  private String source;
  private String definition;

  /**
   * Maximum characters per condef segment row. The duplicate check in setElementInConcept compares
   * only segment 0, so only this many leading characters are compared.
   */
  private int segSize = 2000;

  //constructor
  public DefElement( Connection readConn
                   , Connection writeConn
                   , PreparedStatement selectMeta
                   )
                    throws SQLException
  {
      this.readConn = readConn ;
      this.writeConn = writeConn ;
      //get the selectMeta stmt
      this.selectMeta = selectMeta;
      //get the insert statement from the writable table condef
      pstmt1 = this.writeConn.prepareStatement("INSERT INTO condef  values(?,?,?,?)");
      //get the select max(defnum) table condef
      pstmt2 = this.writeConn.prepareStatement("SELECT defnum FROM condef WHERE cui=? ORDER BY defnum DESC");
      //get the delete statement
      pstmt7 = this.writeConn.prepareStatement("DELETE condef  WHERE cui =?  AND defnum=? ");
      //get the update defnum statement
      pstmt8 = this.writeConn.prepareStatement("UPDATE condef  SET defnum=defnum-1 WHERE cui =?  AND defnum>?");
      //get the select statement to check duplicates
      pstmt30 = this.readConn.prepareStatement("SELECT defnum FROM condef WHERE cui=? AND def=? AND segment=0");
      //get the select statement to find the def to delete
      pstmt35 = this.readConn.prepareStatement("SELECT * FROM condef WHERE cui=? AND defnum=? ORDER BY segment");

  }

  /**
   * deleting a (existing) predefined element from the concept condef table
   * form: source @ definition text
   */
  public void delElementInConcept(String cui, String[] element)
  throws SQLException, MetaphraseEditorException
  {
    //check the "source" first, then the "text MINUS whitespace")
    String source = element[1];
    //element[2] is the definition text, trimmed below
    String definition = element[2];
    //search condef for a match of element[1]+'@'+element[2]
    String sourceAndText = source + '@' + definition.trim();

    // Defnums are scanned upward from 0 and the first defnum with no rows ends the search as "not
    // found". This relies on defnums staying contiguous, which the decrement after a delete keeps.
    int defnum = 0;//start with the first defnum for this concept
    while (true)
    {
      pstmt35.setString(1, cui);
      pstmt35.setInt(2, defnum);

      ResultSet rs = pstmt35.executeQuery();
      if (!rs.next())
      {
        throw new MetaphraseEditorException("Error: definition \""
            + sourceAndText + "\" not found in " + cui);
      }
      //read through the current defnum entry...
      StringBuffer searchAgainst = new StringBuffer(rs.getString("def"));
      //check if the entry for this cui/defnum is more than one line and append the results
      while (rs.next())
      {
        // Rows arrive in segment order, so appending them rebuilds the full "source@text" before
        // it is compared.
        searchAgainst.append(rs.getString("def"));
      }
      //check for a match before incrementing the defnum (MUST handle segmentation)
      if(sourceAndText.equals(searchAgainst.toString().trim()))
      {
        //delete the entry for the matched cui/defnum/segment
        pstmt7.setString(1, cui);
        pstmt7.setInt(2, defnum);
        // No segment is given, so this removes every segment row of the matched definition.
        pstmt7.executeUpdate();
        //decrement the defnums > match
        pstmt8.setString(1, cui);
        pstmt8.setInt(2, defnum);
        // Shifting higher defnums down closes the gap: deleting 1 of 0,1,2 leaves 0,1. Without it
        // the scan above would stop at the gap, and max+1 numbering could reuse a number.
        pstmt8.executeUpdate();

        //all done!
        return;
      }

      //no match, increment the defnum
      defnum++;

    }//end while looking for a match

  }

  /**
   * setting (adding/updating) a predefined element to the concept condef table
   * form: source @ definition text
   */
  public void setElementInConcept(String cui, String[] element)
  throws SQLException, MetaphraseException
  {
    //check the "source" first, then the "text MINUS whitespace")


    String source = element[1];
    //trim off the whitespace of element[2]
    //element[2] is NOT the whitespace character trimmed definition text
    element[2]= element[2].trim();
    // The trim is written back into the caller's array, so a conflict exception reports the
    // trimmed text.
    String definition = element[2];
    // The source sits before two '~' separators in the metadata pattern, looked up with type
    // "SRC".
    String con1 = "%"+source+"~%~%";
    selectMeta.setString(1,"SRC");
    selectMeta.setString(2,con1);
    ResultSet rs = selectMeta.executeQuery();
    // A source is accepted only if the metadata lookup finds a row and it is at most 10 characters
    // long. Both failures give the same message.
    if (rs.next())
    {
      //if the length of element[1] is too long(10 char max.), exception
      if(source.length()>10)
      {
        //the source was too long to be valid, exception
        rs.close();
        throw new MetaphraseEditorException("Error: Invalid source.");
      }
    }else
    {
      //no sab value for the input source, exception
      rs.close();
      throw new MetaphraseEditorException("Error: Invalid source.");
    }
    rs.close();

    //insure that a definition string is given
    if(source == null || definition == null)
    {
      //throw the exception
      throw new MetaphraseEditorException("Error: Invalid Definition.");
    }

    //check for a '@' character in the value of element[2]
    //'@' separates the source from the text in condef.def
    if(definition.indexOf('@') >= 0)
    {
      //a '@' exception, invalid character for definition text.
      throw new MetaphraseEditorException("'@' character not allowed in definition text");
    }

    //remove any carriage rturn/new lines and replace with "<br>"
    if (definition.indexOf('\r') >= 0 || definition.indexOf('\n') >= 0)
    {
      //now set the appropriate character
      StringTokenizer aString = null;
      // StringTokenizer drops empty tokens, so a run of line breaks becomes one "<br>":
      // "a\r\n\r\nb" gives "a<br>b". The trim above removes leading and trailing breaks, so there
      // is always a first token.
      aString = new StringTokenizer(definition, "\r\n" );
      //get the first token to initialize the strBuff, delim unimportant
      StringBuffer strBuf = new StringBuffer(aString.nextToken());
      while (aString.hasMoreTokens())
      {
        strBuf.append("<br>");
        strBuf.append(aString.nextToken());
      }
      //set the the validtext string to the string buffer of the non nuls
      definition = strBuf.toString();
    }

    //the definition is ready now to prepend the source to it with an '@' char
    //where the _first_ element[1] = source and the _second_ element[2] = definition text
    String sourceAndText = source + '@' + definition.replace('\t', ' ');

    //check for duplicate entries into the condef table... check for the cui and def values (def entry only in segment 0)
    pstmt30.setString(1, cui);
    // Tabs were turned into spaces just above. Only segment 0 is matched, so two definitions with
    // the same first segSize characters count as duplicates.
    if (sourceAndText.length() > segSize)
    {
      pstmt30.setString(2, sourceAndText.substring(0,segSize));
    }else
    {
      pstmt30.setString(2, sourceAndText);
    }
    rs = pstmt30.executeQuery();
    if (rs.next())
    {
      //the repeat exception
      throw new RMIServElemConflictException(element);

    }

    //determine the defnum value: Obtain the max(defnum) for the cui, else 0 by default, for concepts not in the table
    int defnum=0;//default defnum (for a new cui)
    pstmt2.setString(1, cui);
    rs = pstmt2.executeQuery();
    if (rs.next())
    {
      // Rows come highest first, so the new defnum is max+1. Existing 0,1,2 gives 3.
      defnum = rs.getInt(1) + 1;//next defnum for this concept
    }else
    {
      //no cui in the table, start with 0
      defnum=0;
    }
    rs.close();


    //the segment 'seq' || segnum value
    int segnum = 0;
    //finally, insert the values
    pstmt1.setString(1, cui);
    pstmt1.setInt(2, defnum);
    // cui and defnum stay bound across executes. 4500 characters give segments 0 and 1 of 2000 and
    // segment 2 of 500, and exactly 2000 gives only segment 0.
    while (sourceAndText.length() > segSize)
    {
      pstmt1.setInt(3, segnum++);
      //set the def value
      pstmt1.setString(4, sourceAndText.substring(0,segSize));
      pstmt1.executeUpdate();
      //the next segment of the text string
      sourceAndText = sourceAndText.substring(segSize);
    }
    pstmt1.setInt(3, segnum);
    //set the def value
    pstmt1.setString(4, sourceAndText);

    //execute the insert
    pstmt1.executeUpdate();

  }

}
