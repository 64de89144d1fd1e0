package COM.Lanrizo.Metaphrase.Editor;

import COM.Lanrizo.Metaphrase.MetaphraseException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Semantic types are kept on the concept row as "[A|B|C]", with "[]" for none, and copied into
 * conrel rows that point at the concept.
 */
public class StyElement extends Element {
private Connection readConn;
private Connection writeConn;
private PreparedStatement pstmt2,pstmt4;
private PreparedStatement pstmt5;
private String cui;
private String tui;
private String types;
private RelElement relElement;

  public StyElement(Connection readconnection,
                    Connection writeconnection,
                    RelElement relElement
                   )
                   throws SQLException
{

        this.readConn=readconnection;
        this.writeConn=writeconnection;
        //an instance of RelElement to reach the Rel methods needed
        this.relElement=relElement;
        //get the select statement for CONREL TABLE
        pstmt2=this.readConn.prepareStatement("SELECT * FROM conrel WHERE cui = ? ");
        //get the writable table concept
        pstmt4=this.writeConn.prepareStatement("UPDATE concept SET types =?  WHERE cui =? ");
        //get the select statement getting the current types
        pstmt5 = this.readConn.prepareStatement("SELECT status, types  FROM concept  WHERE cui = ? ");

}

  /**
   * Find and return a types string equavalent to the key
   * typesString with the Sty code newTui added
   * to it as the first item in the "[A|B|C]" format.
   */
  private String addTui(String typesString, String newTui)
  throws MetaphraseException
  {
    //insert the newTui value after the opening '[' character
    if(typesString == null || typesString.equals("[]"))
    {
      // A null or empty list becomes a one-item list: "[]" plus "C" gives "[C]".
      typesString = "[" + newTui + "]";
    }else
    {
      //look for repeated values
      if(typesString.indexOf(newTui) >= 0)
      {
        // This is a substring test, so a code that appears inside an existing code also counts as
        // present.
        throw new RMIServElemConflictException(new String[]{"STY", newTui});
      }
      // The new code goes first: "[A|B]" plus "C" gives "[C|A|B]".
      typesString = "["+newTui+'|'+typesString.substring(1);
    }
    return typesString;
  }

  /**
  * Deletes a Semantic Type from the Concept
  */
  public void delElementInConcept(String cui, String[] element)
  throws SQLException, MetaphraseException
  {
    tui = element[1];
    String status = "";

    // Get Concept status and types
    pstmt5.setString(1, cui);
    ResultSet rs = pstmt5.executeQuery(); //get status and types
    if( rs.next() )
    {
      status = rs.getString("status");
      types = rs.getString("types");
      rs.close();
    }else
    {
      throw new MetaphraseEditorException("Error: Concept doesn't exist!");
    }

       //UMLS or reviewed concepts must keep at least one type, exception
       if(types.length() <= 6
          && ( status.equals("UMLS")
          || status.equals("reviewed")))
       {
          //disallow the remove, exception
          throw new MetaphraseEditorException("Error: Remove disallowed.");
       }

       // The guard above refuses removal only when types is at most 6 characters, e.g. "[ABCD]". A
       // longer list passes even if the removal leaves "[]".
       String typesNew = extractTui(types,tui);
       //check for the same string, both are = non null signifies that no
       //removal of the tui was found, therefore the tui doesn't exist
       if(typesNew.equals(types))
       {
           //throw the exception
           throw new MetaphraseEditorException("Error: Given Semantic Type (" + tui
                        + ") is not in Concept");

       }else
       {
         //update types in concept
         pstmt4.setString(1, typesNew);
         pstmt4.setString(2, cui);
         pstmt4.executeUpdate();

         //update invstatus, invname, invtypes in the conrel table (relElement)
         relElement.updateInvRelationshipStrings(cui, null, null, typesNew);

       }

}


  /**
   * Extracts a TUI from a vertical bar-seperated list enclosed
   * in square brackets.
   */
  private String extractTui(String tuiList, String tui) {
    // Tokens are compared exactly, unlike addTui's substring test. Removing B from "[A|B|C]"
    // collects "|A|C" and returns "[A|C]". Removing the only item returns "[]".
    StringBuffer extractedTuis = new StringBuffer(tuiList.length());
    StringTokenizer tokens = new StringTokenizer(tuiList,"[|]");
    while (tokens.hasMoreTokens()) {
      String t = tokens.nextToken();
      if (!t.equals(tui)) {
        extractedTuis.append("|").append(t);
      }
    }
    if (extractedTuis.length()==0) {
      return "[]";
    }
    // This replaces the leading '|' with '['.
    extractedTuis.setCharAt(0,'[');
    extractedTuis.append(']');
    return extractedTuis.toString();
  }


  public void setElementInConcept(String cui, String[] element)
  throws SQLException, MetaphraseException
{
    tui = element[1];

    // Get Concept types for the given CUI, if none found, exception
    pstmt5.setString(1, cui);
    ResultSet rs = pstmt5.executeQuery();
    if( rs.next() )//concept exists
    {
      types = rs.getString("types");
      rs.close();
    }else
    {
      //the CUI does not exist in the CONCEPT table
      throw new MetaphraseEditorException("Error: Concept doesn't exist!");
    }

    //--------------------------------------------------------
    //otherwise add the new tui to the types string
    String typestr = addTui(types,tui);
    //update concept table with new types string
    pstmt4.setString(1, typestr);
    pstmt4.setString(2, cui);
    pstmt4.executeUpdate();

        //update invstatus, invname, invtypes in the conrel table (relElement)
        relElement.updateInvRelationshipStrings(cui, null, null, typestr);


}

  /**
   * Adds the semantic types given as element[1] of each array in
   * elements that the concept doesn't have yet. Elements whose type is
   * already present are removed from the vector.
   * Returns the resulting types string.
   */
  public String setElementsInConcept(String cui, Vector elements)
  throws SQLException, MetaphraseException
  {
     // New types are prepended in vector order: "[A]" plus B, C gives "[B|C|A]". A type named
     // twice in the vector is added once.
     String types;
     //select statement from concept the give cui's current type
     pstmt5.setString(1, cui);
     ResultSet rs = pstmt5.executeQuery();
     if (rs.next()) {
       types = rs.getString("types");
       rs.close();
     } else {
       throw new MetaphraseEditorException("Error: Concept doesn't exist!");
     }

        StringBuffer strBuffer = new StringBuffer();
        strBuffer.append('[');

        //for each Element
        for (int i = 0; i < elements.size(); ) {
            String[] entry = (String[])elements.elementAt(i);
            //get the second element in the array
            String typeKey = entry[1];

            //check for typeKey's existence in current types string, if not found
            //add the new type to it
            if (types.indexOf(typeKey) < 0 && strBuffer.indexOf(typeKey) < 0) {
              // Each new type is followed by '|', giving "[B|C|". If the old types are 2
              // characters or fewer, the last '|' becomes ']'. Otherwise the old list without its
              // '[' is appended.
              strBuffer.append(typeKey).append('|');
              i++;
            } else {
              //remove the element from the vector
              elements.removeElementAt(i);
            }
        }

        //check for elements left, if none, return the unchanged types string
        if(elements.isEmpty()) {
          // Nothing was added, so no update is made and the stored string is returned as is.
          return types;
        }

                //first check for zero length (or '[]' == 2 in length) (Just in-case)
                if(types.length() <= 2) {
                        //convert the last '|' to a ']' char
                        strBuffer.setCharAt(strBuffer.length() - 1, ']');
                }else {
                        //now append the current types string but skip "["
                        strBuffer.append(types.substring(1));
                }

                //get the new typestring from the string buffer
                String typestr = strBuffer.toString();

                //update concept table
                pstmt4.setString(1, typestr);
                pstmt4.setString(2, cui);
                pstmt4.executeUpdate();

        //update invstatus, invname, invtypes in the conrel table (relElement)
        relElement.updateInvRelationshipStrings(cui, null, null, typestr);

        //return the typestr
        return typestr;

  }

}
