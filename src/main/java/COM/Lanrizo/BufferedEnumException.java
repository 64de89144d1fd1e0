/*
 * Unchecked exception holding an optional cause in the public detail field, whose getMessage adds
 * the cause's message to its own.
 */
package COM.Lanrizo;

/**
 * An extension of RuntimeException that
 * includes a nested exception
 */
public class BufferedEnumException extends RuntimeException {
  
  public Throwable detail;

  public BufferedEnumException() {
    super();
  }

  public BufferedEnumException(String s) {
    super(s);
  }

  public BufferedEnumException(String s, Throwable detailException) {
    super(s);
    detail = detailException;
  }
  
  public String getMessage(){
  	String message = super.getMessage();
    // With no own message the cause's message is used alone; "read:" with cause "timeout" gives
    // "read:timeout", with no separator.
    if (detail != null) { message = message == null ? detail.getMessage() : message + detail.getMessage(); }
    return message;
  }

}
