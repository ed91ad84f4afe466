package norvora.util.client.persistence;

/**
 * Exception that is thrown when a locale property key is too long for the DB column.
 * 
 */
public class KeyTooLongException extends Exception {

  /**
   * Serial UID.
   */
  private static final long serialVersionUID = 1L;

  /**
   * The length of the string representing the property key.
   */
  private final int keyStrLen;

  /**
   * The maximum allowed propery name length.
   */
  private final int maxPropNameLen;

  /**
   * The property key that is too long.
   */
  private final String nameStr;

  /**
   * Constructor
   * 
   * @param keyStrLen
   *          The length of the string representing the property key.
   * @param maxPropNameLen
   *          The maximum allowed propery name length.
   * @param nameStr
   *          The property key that is too long.
   */
  public KeyTooLongException(int keyStrLen, int maxPropNameLen, String nameStr) {

    // The stored name is the full untruncated name, and keyStrLen is its length.
    this.keyStrLen = keyStrLen;
    this.maxPropNameLen = maxPropNameLen;
    this.nameStr = nameStr;
  }

  /**
   * @return keyStrLen
   */
  public int getKeyStrLen() {
    return keyStrLen;
  }

  /**
   * @return maxPropNameLen
   */
  public int getMaxPropNameLen() {
    return maxPropNameLen;
  }

  /**
   * @return nameStr
   */
  public String getNameStr() {
    return nameStr;
  }

}
