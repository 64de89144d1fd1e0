package COM.Lanrizo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Replaces Latin-1 (ISO-8859-1) characters that translate to 7-bit ASCII
 * like by like.
 *
 */
public abstract class LatinMap {
  /**
   * Indexed by char minus 0xC0, so 64 entries cover 0xC0 to 0xFF, and 0 leaves a character
   * unchanged. Example: 0xE9 minus 0xC0 is 41, which maps to 'e'.
   */
  private static char[] map = {
    'A', 'A', 'A', 'A', 'A', 'A', 'E', 'C',
    'E', 'E', 'E', 'E', 'I', 'I', 'I', 'I',
    0, 'N', 'O', 'O', 'O', 'O', 'O', 0, 
    'O', 'U', 'U', 'U', 'U', 'Y',  0,  0, 
    'a', 'a', 'a', 'a', 'a', 'a', 'e', 'c',
    'e', 'e', 'e', 'e', 'i', 'i', 'i', 'i',
    0, 'n', 'o', 'o', 'o', 'o', 'o', 0, 
    'o', 'u', 'u', 'u', 'u', 'y',  0, 'y', 
  }; 

  //	can't instantiate
  private LatinMap() {}

  public static void main(String[] argv) {
    String s = null;
    boolean two = false;
    // Options are parsed only while arguments start with '-'. The first other argument stops
    // parsing and is ignored.
    for (int i=0; argv.length>i && argv[i].startsWith("-"); i++) {
      if (argv[i].equals("-h") || argv[i].equals("-?") || argv[i].equals("--help")) {
        System.out.println("Usage: java COM.Lanrizo.LatinMap [-2] [-s <string>]");
        System.out.println("\t-2\tTwo-column output (<input string>|<replaced string>)");
        System.out.println("\t-s <string>\tRead <string> instead of System.in");
        return;
      } else if (argv.length>i+1 && argv[i].equals("-s")) {
        i++;
        s = argv[i];
      } else if (argv[i].equals("-2")) {
        two = true;
      } else {
        System.err.println("Unrecognized option '"+argv[i]+"'");
      }
    }

    if (s != null) {
      // Two-column mode prints the input, a '|', then the result.
      if (two) { System.out.print(s+'|'); }
      System.out.println(replaceLatin1(s));

    } else {
      try {
        BufferedReader r = new BufferedReader(new InputStreamReader(System.in));
        String line;

        while ((line = r.readLine()) != null) {
          if (two) { System.out.print(line+'|'); }
          System.out.println(replaceLatin1(line));
        }

      } catch (IOException exc) {
        exc.printStackTrace();
      }
    } // else read from stdin
  }
  
  /**
   * Replaces those Latin-1 charaters in the 0XC0 - 0XFF range with ASCII equivalents.
   * @param s	the original string
   * @return	the changed string
   */
   public final static String replaceLatin1(String s)
   {
    // A null string throws NullPointerException.
    int len = s.length();
    
    for (int i=0; i < len; i++) {
     // Scans first, so a string needing no change is returned itself without copying.
     if ( (s.charAt(i) >= 0XC0)
     && (s.charAt(i) <= 0XFF)
     && (map[s.charAt(i) - 0XC0] != 0)) {
      //need to change one
      char[] chars = s.toCharArray();
      // Restarting at 0 gives the same result, since earlier characters had no mapping.
      replaceLatin1(chars, 0);
      return new String(chars);
     }
    }
    
    //no change
    return s;
   }
  
  /**
   * Replaces in place those Latin-1 charaters in the 0XC0 - 0XFF range with ASCII equivalents.
   * @param s	the char[] to change
   */
   public final static void replaceLatin1(char[] s)
   {
   	replaceLatin1(s, 0);
   }
  
  /**
   * Does the work for replaceLatin1
   * @param s	the char[] to change
   * @param start	the index to start replacing at
   */
   private final static void replaceLatin1(char[] s, int start)
   {
    for (int i=start; i < s.length; i++) {
     char ch;
     // Characters above 0xFF and unmapped ones are left as they are.
     if ( (s[i] >= 0XC0)
     && (s[i] <= 0XFF)
     && (((ch = map[s[i] - 0XC0]) != 0))) {
      //should change this
      s[i] = ch;
     }
    }
   }
}
