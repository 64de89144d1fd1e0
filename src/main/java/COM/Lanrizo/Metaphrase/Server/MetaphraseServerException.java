/*
 * Server-side MetaphraseException, with or without a message; MatchBufferImpl uses it to wrap
 * failures.
 */
package COM.Lanrizo.Metaphrase.Server;

import COM.Lanrizo.Metaphrase.MetaphraseException;

public class MetaphraseServerException extends MetaphraseException {
   public MetaphraseServerException() {
      super();
   }

   public MetaphraseServerException(String message)  {
      super(message);
   }

}
