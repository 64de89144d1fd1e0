package COM.Lanrizo.Metaphrase.Server;

import COM.Lanrizo.Metaphrase.MetaphraseException;
import COM.Lanrizo.RemoteEnumBuffer;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.Dictionary;
import java.util.Vector;

/**
  This class provides remote access to a non-rmi aware MetaphraseDB object.
 */

public interface RemoteMetaphraseDB extends Remote
{
  /**
    Cross reference hierarchy names for a given term.
    <P>
     Example:
    <PRE>
     col0     col1      col2 col3
     PN  Hispanic People [A] N2
     HX  Spanish People  [A] E5
     HX  Latin People    [A] E5
    <PRE>
    <P>
  
    @param  term  is the term to be cross referenced.
    @return the hierarchy name associated with the given term.
    @throws MetaphraseException if no term matches the given string.
  */
  public Object[][] cooccur(String term) throws RemoteException, MetaphraseException;

  /**
    Gets a vector of MetaphraseConcept objects associated with a given string.

    @param  term is the term to match against the database.
    @return a vector of MetaphraseConcept objects matching the given string.
    @throws MetaphraseException if no term matches the given string.
  */
  public Vector getConcepts(String term) throws RemoteException, MetaphraseException;

  /**
    performs a like search on a term.

    @param  term          is the term to match against the database.
    @param  maximumMatches is the maximum number of matches to allow (-1 for unlimited).
    @throws MetaphraseException if no term matches the given string.
    @return RemoteEnumBuffer
  */
  public RemoteEnumBuffer V1(String term, int maximumMatches) throws RemoteException,
                                                              MetaphraseException;

  /**
    performs a like search on a term.

    @param  term          is the term to match against the database.
    @param  searchSpec    the options limiting the search.
    @throws MetaphraseException if no term matches the given string.
    @return RemoteEnumBuffer
  */
  public RemoteEnumBuffer V1(String term, SearchSpec searchSpec) throws RemoteException,
                                                              MetaphraseException;
  /**
    Gets a tabular representation of the global term list.
    <P>
     Example:
    <PRE>
     col00 col01 col02                col03 col04 col05                col06 rql hid col09,col10,col11 col12       col15 col16       col17 col18 col19 col20 col21 col22 col23                      col24,col25,col26               col27,col28,col29               lab
      || ENG USA People N0 || ENG_USA|Y|||||   |1||People|(FPNCL)|People|Y|       ||||||1|Y|||A|||||Sc0|s|N|;FP:N;AMA:N|P|;A:0;P:1.1.1|A| |||Y|
     ||  ENG USA People Table L0 || ENG_USA|LT|||||   |1||People Table|Table People|Table[S];People|Y|   ||||||101|||||||||Sc1|s|N|;FP:A;AMA:N|P|;A:1;P:101.102|A| |||Y|
     ||  ENG USA People Table N0 || ENG_USA|Y|||||   |1||LaPe[Table[Ss;LatinPeopleTable|People Table|Table[S];People|Y|   [C;H:1,M:1,L:1]|||||101|||||||||Sc1|s|N|;FP:N;AMA:N|P|;A:1;P:101.102|A| |||Y|
     ||  ENG USA People Table Bdy || ENG_USA|BDY|||||   |1||ENG_USA|ENG_USA|Y|   |||||||||||||||||s|||;FP:N;AMA:N|S|;A:0;P:0.0|A|   
    </PRE>
    <P>
  
    @return results of search in the format: [# of rows][# of columns]
  */
  public String[][] V0() throws RemoteException, MetaphraseException;

  /**
    Gets tabular data for the given term.
  */
  public String[][] V2(String term) throws RemoteException, MetaphraseException;

  /**
    Gets tabular data for the given term and source abbreviation.
  */
  public String[][] V3(String term, String sab) throws RemoteException, MetaphraseException;

  /**
    Gets an array of String arrays. In the second dimesion of the array:
      Each column contains the following data (see NLM release notes for more details):
        col00 - col28    -> MRCONSO information except col02
        col29 - col31    -> MRDEF info
        col32 - col34    -> MRSTY info
        col35 - col37    -> linked hierarchy elements: PAR
        col38 - col40    -> linked hierarchy elements: RB
        col41 - col43    -> linked hierarchy elements: CHD
        col44 - col46    -> linked hierarchy elements: RN
        col47            -> concept pieces: TERM_TYPE (mapped from col02)
        col48            -> concept pieces: STATUS (mapped from col09)
        col49            -> concept pieces: HID (mapped from col10)
        col50 - col52    -> concept pieces: [SXC,SXD,SXN]
        col54            -> concept pieces: HT
        col55            -> concept pieces: SCTID
        col56            -> concept pieces: LAB
        col57            -> concept pieces: SYN (mapped from col09)

    @param  term  is the term to match against the database.
    @param  sab   is the source abbreviation to match against the database.
    @return the assembled tabular data.
    @throws MetaphraseException if no term matches the given string and sab.
  */
  public String[][] V4(String term, String sab) throws RemoteException,
                                                       MetaphraseException;
  /**
     Gets an array of String arrays. In the second dimesion of the array:
       Each column contains the following data (see NLM release notes for more details):
         col00 - col28    -> MRCONSO information except col02
         col29 - col31    -> MRDEF info
         col32 - col34    -> MRSTY info
         col35 - col37    -> linked hierarchy elements: PAR
         col38 - col40    -> linked hierarchy elements: RB
         col41 - col43    -> linked hierarchy elements: CHD
         col44 - col46    -> linked hierarchy elements: RN
         col47            -> concept pieces: TERM_TYPE (mapped from col02)
         col48            -> concept pieces: STATUS (mapped from col09)
         col49            -> concept pieces: HID (mapped from col10)
         col50 - col52    -> concept pieces: [SXC,SXD,SXN]
         col54            -> concept pieces: HT
         col55            -> concept pieces: SCTID
         col56            -> concept pieces: LAB
         col57            -> concept pieces: SYN (mapped from col09)

     @param  term  is the term to match against the database.
     @param  sab   is the source abbreviation to match against the database.
     @param  TTYs   is a String array of TTYs to match against the database.
     @return the assembled tabular data.
     @throws MetaphraseException if no term matches the given string and sab.
   */
   public String[][] V4(String term, String sab, String[] TTYs) throws RemoteException,
                                                                       MetaphraseException;
  /**
    Attempts to submit the term for processing by editors.
    @param  term  is the term to be submitted.
    @param  requestor   is the name of the user submiting the term.
    @param  comment     is the free text field.
    @throws MetaphraseException if the term contains invalid Characters like ",".
  */
  public String submitTerm(String term,
                           String requestor,
                           String comment,
                           String tui,
                           String[] tuis,
                           Dictionary fields)
          throws RemoteException, MetaphraseException, ClassCastException;
}
