package COM.Lanrizo.Metaphrase.Editor;

import COM.Lanrizo.Metaphrase.MetaphraseException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;

/**
 * Relationship elements of a concept, stored in the conrel table
 * together with their inverse relationships.
 */

public class RelElement extends Element
{
  private Connection readConn;
  private Connection writeConn ;
  private PreparedStatement pstmt1,pstmt2,pstmt3,pstmt4,pstmt40,pstmt20,pstmt5,pstmt6,pstmt7,pstmt8;
  PreparedStatement selectMeta;


  public RelElement( Connection readconnection
                   , Connection writeconnection
                   , PreparedStatement selectMeta
                   )
                   throws SQLException
  {
    this.readConn = readconnection;
    this.writeConn = writeconnection;
    //get the selectProperty stmt
    this.selectMeta = selectMeta;

    //get the statement to look up the preferred term in conatom
    pstmt1 = this.readConn.prepareStatement("SELECT name FROM conatom  WHERE cui = ? and rank = 0");
    //get the insert statement for the writable table conrel
    pstmt2 = this.writeConn.prepareStatement("INSERT INTO conrel(cui,reltag,cui2,status,name,types,rela,source) VALUES(?,?,?,?,?,?,?,?)");
    //get the type selection statement
    pstmt3 = this.readConn.prepareStatement("SELECT status,types FROM concept  WHERE cui = ?");
    //get the selecct(inverse) prepared statement
    pstmt4= this.readConn.prepareStatement("SELECT fieldout FROM inverse  WHERE fieldin = ? ");
    //get the insert statement for the writable table inverse
    pstmt40 = this.writeConn.prepareStatement("INSERT INTO inverse VALUES(?,?)");
    //prepared statement to find conflict/repeat rels.
    pstmt20 = this.readConn.prepareStatement("SELECT * FROM conrel  WHERE cui=? AND cui2=? AND source=?");
    //delete statement
    pstmt5 = this.writeConn.prepareStatement("DELETE FROM conrel  WHERE cui=? AND reltag = ? AND cui2=? AND source=? ");
    //prepared update statemens for updateInvRelationshipStrings()
    pstmt6 = this.writeConn.prepareStatement("UPDATE conrel SET status=? WHERE cui2 = ?");
    // These update the status, name and types copies held in rows whose cui2 is the given concept.
    pstmt7 = this.writeConn.prepareStatement("UPDATE conrel SET name=? WHERE cui2 = ?");
    pstmt8 = this.writeConn.prepareStatement("UPDATE conrel SET types=? WHERE cui2 = ?");

  }

  //check for duplicate entry
  private void assertNoConflict(String existingCui, String source, String cui)
  throws MetaphraseException, SQLException
  {
      // check for duplicate entry
    pstmt20.setString(1, existingCui);
    // The conflict key is cui, cui2 and source only, so a second relationship between the same
    // pair from the same source is refused whatever its tag or rela.
    pstmt20.setString(2, cui);
    pstmt20.setString(3, source);
    ResultSet rs = pstmt20.executeQuery();
    if (rs.next())
    {
      String[] existingElement = new String[4];
      // The tag is trimmed, as the tag comparisons elsewhere in this class also trim.
      existingElement[0] = rs.getString("relTag").trim();
      existingElement[1] = cui;
      existingElement[2] = rs.getString("rela");
      existingElement[3] = source;
      rs.close();
      throw new RMIServElemConflictException(existingElement);
    }
    else
    {
      rs.close();
    }
  }

  /**
   * Delete Rel element param type:element array of string
   * element[0]=element[reltag]
   * element[1]=element[cui]
   */
  public void delElementInConcept(String cui1, String[] relElem)
      throws SQLException, MetaphraseException
  {
    String inverseField = "";//add to pstmt4

    String tag = relElem[0];
    String cui2 = relElem[1];
    String rela = relElem[2];
    if (rela == null)
    {
      rela="";
    }
    String source = relElem[3];

    //delete the relationship statement
    pstmt5.setString(1, cui1);
    pstmt5.setString(2, tag);
    pstmt5.setString(3, cui2);
    pstmt5.setString(4, source);
    // Exactly one row must be removed. The error is raised after the DELETE has already run.
    int deleted = pstmt5.executeUpdate();
    if(deleted != 1)
    {
      //the field could not be found
      throw new MetaphraseEditorException("Relationship \"" + cui1+'\t'+tag+'\t'+cui2+'\t'+rela+'\t'+source + "\" not found");
    }

    // The inverse rela is looked up only for the error message below. The inverse delete does not
    // match on rela.
    if(!rela.equals(""))
    {
      // Get the inverse field for Delete
      pstmt4.setString(1, rela);
      ResultSet rs = pstmt4.executeQuery();
      if (rs.next())
      {
        inverseField = rs.getString("fieldout");
      }
      rs.close();
    }

    //set up the inverse relationship Delete();
    //depending on tag: if RN,RB,AQ,QB,CHD,PAR, then reverse the entry else keep tag;
    if(tag.trim().equals("RN"))
    {
      tag = "RB";
    }else if(tag.trim().equals("RB"))
    {
      tag = "RN";
    }else if(tag.trim().equals("AQ"))
    {
      tag = "QB";
    }else if(tag.trim().equals("QB"))
    {
      tag = "AQ";
    }else if(tag.trim().equals("CHD"))
    {
      tag = "PAR";
    }else if(tag.trim().equals("PAR"))
    {
      tag = "CHD";
    }

    // Directional tags were swapped above using the trimmed value. Any other tag is used exactly
    // as given, untrimmed.
    pstmt5.setString(1, cui2);
    pstmt5.setString(2, tag);
    pstmt5.setString(3, cui1);
    pstmt5.setString(4, source);
    // This also requires exactly one row. If it fails, the forward row is already deleted.
    deleted = pstmt5.executeUpdate();
    if(deleted != 1)
    {
      //the field could not be found
      throw new MetaphraseEditorException("Inverse Relationship \""+cui2+'\t'+tag+'\t'+cui1+'\t'+inverseField+'\t'+source+ "\" not found");
    }

  }

  //---------------------------------------------------------
  /**
   * Add new entry in inverse table
   */
  public void newRela(String rela,String inverseRela)
  throws MetaphraseException, SQLException
  {
    //select statement
     pstmt4.setString(1, rela);
     ResultSet rs = pstmt4.executeQuery();
     if (rs.next())
     {
       //catch the exception "value already exists in the table"
       throw new MetaphraseEditorException("Relation \"" + rela + "\" already defined");
     }
     //now do the same for the inverse value, inverseRela
     pstmt4.setString(1, inverseRela);
     rs = pstmt4.executeQuery();
    if (rs.next())
    {
      //catch the exception "value already exists in the table"
      throw new MetaphraseEditorException("Relation \"" + inverseRela + "\" already defined");
    }

    //now insert the records,
     pstmt40.setString(1, rela);
     pstmt40.setString(2, inverseRela);
     pstmt40.executeUpdate();
     // A self-inverse rela gets a single inverse row. Otherwise both directions are stored:
     // ("x","y") adds (x,y) and (y,x).
     if (rela.equals(inverseRela)) return;
     else
     {
      //insert the inverse relationship
      pstmt40.setString(1, inverseRela);
      pstmt40.setString(2, rela);
      pstmt40.executeUpdate();
     }
  }

  /**
   * status1, name1 and types1 describe cui1 and go into the inverse row. The forward row carries
   * cui2's preferred name, status and types, read here.
   */
  private final void setElementInConcept(
      final String cui1,
      final String status1,
      final String name1,
      final String types1,
      final String[] relElem)
      throws MetaphraseException, SQLException
  {
    //first insure that this element is not REL to self, if so, exception
    if (cui1.equals(relElem[1]))
      throw new MetaphraseEditorException("Invalid element. REL to self!");

    //ensure that there is only 1 relationship from CUI1 to CUI2 allowed
    //Relationship cannot exist if same cui1, same cui2 an same source already exists
    //throwing a "NO MORE THAN ONE GIVEN RELATIONSHIP FROM CUI1 TO CUI2" exception
    assertNoConflict(cui1, relElem[3], relElem[1]);

    String tag = relElem[0];
    String cui2 = relElem[1];
    if (relElem[2] == null)
    {
      relElem[2] = "";
    }
    String rela = relElem[2];
    String source = relElem[3];

    // First find the preferred term and status and type of the cui2 in the concept table
    pstmt1.setString(1, cui2);
    ResultSet rs = pstmt1.executeQuery();
    String name2;
    if (rs.next()) name2 = rs.getString("name");
    else {
      throw new MetaphraseEditorException("No preferred atom for "+cui2);
    }
    rs.close();
    pstmt3.setString(1, cui2);
    rs = pstmt3.executeQuery();
    String status2;
    String types2;
    if (rs.next()) {
      status2= rs.getString("status");
      types2 = rs.getString("types");
      rs.close();
    } else {
      throw new MetaphraseEditorException("Error: Concept doesn't exist!");
    }
    //just in-case types2 is null, we do not want to insert null as types !
    if(types2 == null)
    {
       // "[]" is the empty types string, so no null is written.
       types2 = "[]";
    }

    //set up the inverse relationship Insert();
    //Now check to see if the given rela field was non null and valid, then set the
    //inverseField value for the inverse REL column rela
    String inverseField;
    // The literal string "null" is treated like a missing rela.
    if( (rela != null) && !(rela.equals("")) && !(rela.equals("null")))
    {
      //check the "rela" value against the valid values allowed
      pstmt4.setString(1, rela);
      rs = pstmt4.executeQuery();
      if (rs.next())
      {
        inverseField = rs.getString("fieldout");
      }
      else
      {
        throw new MetaphraseEditorException("No inverse found for "+rela);
      }
    }
    else
    {
      inverseField = "";//reset to empty value
    }
    // depending on tag: RN,RB,AQ,QB,CHD,PAR are reversed, RL,RO,SIB,RQ,SY are kept, anything else is invalid
    // RN/RB, AQ/QB and CHD/PAR swap. RL, RO, SIB, RQ and SY keep their tag, and anything else is
    // rejected.
    String tag2 = tag.trim();
    if(tag2.equals("RN"))
    {
      tag2 = "RB";
    }else if(tag2.equals("RB"))
    {
      tag2 = "RN";
    }else if(tag2.equals("AQ"))
    {
      tag2 = "QB";
    }else if(tag2.equals("QB"))
    {
      tag2 = "AQ";
    }else if(tag2.equals("CHD"))
    {
      tag2 = "PAR";
    }else if(tag2.equals("PAR"))
    {
      tag2 = "CHD";
    }
    else if(tag2.equals("RL") ||
            tag2.equals("RO") ||
            tag2.equals("SIB") ||
            tag2.equals("RQ") ||
            tag2.equals("SY"))
    {
      //insert the same tag as the inverse tag, note the insert of "inverseField"
      // tag2 keeps the trimmed original tag for these symmetric tags.
    }
    else
    {
      throw new MetaphraseEditorException("Invalid rel \"" + tag + '"');
    }

    //perform the INSERT[RELATIONSHIP]
    pstmt2.setString(1, cui1);
    pstmt2.setString(2, tag);
    pstmt2.setString(3, cui2);
    pstmt2.setString(4, status2);
    pstmt2.setString(5, name2);
    pstmt2.setString(6, types2);
    pstmt2.setString(7, rela);
    pstmt2.setString(8, source);
    // Written only after the rela and tag checks above, so a refused relationship leaves no row.
    pstmt2.executeUpdate();

    //just in-case types1 is null, we do not want to insert null as types !
    String types = (types1 != null ? types1 : "[]");

    //perform the INSERT[INVERSE RELATIONSHIP]
    pstmt2.setString(1, cui2);
    pstmt2.setString(2, tag2);
    pstmt2.setString(3, cui1);
    pstmt2.setString(4, status1);
    pstmt2.setString(5, name1);
    pstmt2.setString(6, types); //types is input to function
    pstmt2.setString(7, inverseField);
    pstmt2.setString(8, source);
    pstmt2.executeUpdate();


  }

  public void setElementInConcept(String cui, String[] relElem)
      throws MetaphraseException, SQLException
  {
    //get status and types from the concept
    pstmt3.setString(1, cui);
    ResultSet rs = pstmt3.executeQuery();
    String status;
    String types;
    if( rs.next() ) {
      status = rs.getString("status");
      types = rs.getString("types");
      rs.close();
    } else {
      rs.close();
      throw new MetaphraseEditorException("Error: Concept doesn't exist!");
    }

    // get preferred atom to be put in the name field of conrel table
    pstmt1.setString(1, cui);
    rs = pstmt1.executeQuery();
    String name1;
    if (rs.next())
    {
      name1 = rs.getString("name");
      rs.close();
    }else
    {
      rs.close();
      throw new MetaphraseEditorException("Preferred Name not found for "+cui);
    }

    // Now verify that the source exists in the metadb
    String con1 = relElem[3]+"~%";
    selectMeta.setString(1,"SRC");
    selectMeta.setString(2,con1);
    rs = selectMeta.executeQuery();
    if (!rs.next())
    {
      //invalid source value exception
      rs.close();
      throw new MetaphraseEditorException("Error: Invalid source.");
    }
    //else source OK !
    rs.close();

    // The source is checked only on this single-element path. setElementsInConcept calls the
    // private method without that check.
    setElementInConcept(cui, status, name1, types, relElem);
  }

  public void setElementsInConcept(
      String cui,
      String name1,
      String types,
      Vector relElems,
      Vector thrown)
      throws MetaphraseException, SQLException
  {
    //get status
    pstmt3.setString(1, cui);
    ResultSet rs = pstmt3.executeQuery();
    String status;
    if( rs.next() ) {
      status = rs.getString("status");
      rs.close();
    } else {
      rs.close();
      throw new MetaphraseEditorException("Concept "+cui+" not found");
    }

    //for each element...
    for (int i = 0; i < relElems.size(); i++)
    {
      String[] re = (String[]) relElems.elementAt(i);
      //take tag, remote cui, rela and source; failed elements move to thrown
      String[] relElem = new String[] {re[0], re[1], re[5], re[6]};

      try {
        // Any exception moves the element to thrown. Stepping i back keeps the next element from
        // being skipped.
        setElementInConcept(cui, status, name1, types, relElem);
      } catch (Exception e) {
        relElems.removeElementAt(i);
        thrown.addElement(e);
        i--;
      }
    }
  }

  public void updateInvRelationshipStrings(
    String cui,
    String status,
    String name,
    String types
  ) throws MetaphraseException, SQLException {

    // A null argument leaves that column unchanged.
    if (status != null) {
      pstmt6.setString(1,status);
      pstmt6.setString(2,cui);
      pstmt6.executeUpdate();
    }

    if (name != null) {
      pstmt7.setString(1,name);
      pstmt7.setString(2,cui);
      pstmt7.executeUpdate();
    }

    if (types != null) {
      pstmt8.setString(1,types);
      pstmt8.setString(2,cui);
      pstmt8.executeUpdate();
    }
  }

}
