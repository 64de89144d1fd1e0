/*
 * Gives editor errors their own MetaphraseException subtype; both constructors just pass through
 * to the superclass.
 */
package COM.Lanrizo.Metaphrase.Editor;

import COM.Lanrizo.Metaphrase.MetaphraseException;

public class MetaphraseEditorException extends MetaphraseException {

   public MetaphraseEditorException(){
       super();
   }
   public MetaphraseEditorException(String s){
       super(s);
   }

}
