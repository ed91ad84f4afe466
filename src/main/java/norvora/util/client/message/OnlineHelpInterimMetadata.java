package norvora.util.client.message;

import java.util.List;

/**
 * Online help metadata of a page: the IDs of the page's fields that have
 * online help.
 * 
 */
public class OnlineHelpInterimMetadata {

  /**
   * The IDs of the fields that have online help.
   */
  private final List<String> fieldIDs;

  /**
   * Constructor
   * 
   * @param fieldIDs
   *          The IDs of the fields that have online help.
   */
  public OnlineHelpInterimMetadata(final List<String> fieldIDs) {
    // The list is kept as given, so later changes to it by the caller show here.
    this.fieldIDs = fieldIDs;
  }

  /**
   * @return fieldIDs
   */
  public List<String> getFieldIDs() {
    return fieldIDs;
  }

}
