package COM.Lanrizo.Metaphrase.Editor;

/**
 * Exception thrown when an element conflicts with
 * an existing one.
 *
 * @see RMIServElemConflictException#existingElement
 */
public class RMIServElemConflictException extends MetaphraseEditorException
{
  private final String[] existingElement;

  public RMIServElemConflictException(String[] existingElement)
  {
    super(message(existingElement));
    // The array is kept as passed, not copied, so later changes by the caller show through
    // existingElement().
    this.existingElement = existingElement;
  }

  /**
   * The fields of the conflicting element.
   */
  public String[] existingElement()
  {
    return existingElement;
  }

  private static String message(String[] elem)
  {
    // Fields are joined by tabs: {"STY","T1"} gives "STY\tT1". The array needs at least one
    // element.
    StringBuffer message = new StringBuffer(elem[0]);
    for (int i = 1; i < elem.length; i++)
    {
      message.append('\t');
      message.append(elem[i]);
    }
    return message.toString();
  }
}
