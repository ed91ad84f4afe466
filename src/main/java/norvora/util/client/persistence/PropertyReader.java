package norvora.util.client.persistence;

import java.util.Properties;

/**
 * Interface for reading properties from file stores into
 * {@link java.util.Properties} objects.
 * 
 */
public interface PropertyReader {

  /**
   * Reads the properties stored for the given page ID and the given locale.
   * 
   * @param pageID
   *          the ID of the page the properties belong to.
   * @param locale
   *          the code for the locale of the properties.
   * @return the stored properties, or null if none are stored for the page ID
   *         and locale.
   */
  Properties readProperties(String pageID, String locale);

  /**
   * Closes the property reader and releases all related system resources.
   */
  void close();

}
