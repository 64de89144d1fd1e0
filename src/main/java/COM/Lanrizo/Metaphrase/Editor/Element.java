package COM.Lanrizo.Metaphrase.Editor;

import java.util.Vector;

public abstract class Element {
  private Vector v;
  String invalidElement = "Invalid Element.";
  String success = "Success.";

  /**
   * Chop a string up into an array of substrings of equal size (except the last)
   * @param atom the string to chop
   * @param length the number of charaters in each substring
   * @param maxlen the maximum number of substrings in the returned array
   */
  public static String[] chopString(String atom, int length, int maxlen) throws MetaphraseEditorException
  {
    // Example: ("abcdefg", 3, 4) gives ["abc","def","g",""]. An empty atom gives one "" piece, and
    // more than maxlen pieces throws.
    Vector v = new Vector();
    int begin = 0, end = length;
    int len = atom.length();

    while (end<len) {
      v.addElement(atom.substring(begin,end));
      begin = end;
      end = end + length;
    }
    v.addElement(atom.substring(begin));
    if (v.size()>maxlen)
    {
      //substring is too long for the DB and ends up as more strings than allocated :-(, exception
      throw new MetaphraseEditorException("Field too long for table");
    }

    // The result always has exactly maxlen entries, and unused slots hold "" rather than null.
    String[] result = new String[maxlen];
    v.copyInto(result);
    for (int i = v.size(); i<maxlen; i++) result[i] = "";
    return result;
  }

}
