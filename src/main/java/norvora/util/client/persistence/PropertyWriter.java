package norvora.util.client.persistence;

import norvora.util.client.message.OnlineHelpInterimMetadata;

import java.util.Locale;
import java.util.Properties;

/**
 * Interface for writing properties from a {@link java.util.Properties} object
 * to file stores.
 * 
 */
public interface PropertyWriter {

  /**
   * Writes out the given properties for the given page ID and the given locale
   * to the property file store. Implementations of this class can either make
   * the storing of the property objects asynchronous or synchronous. This
   * decision will be made based on the actual mechanism being used to store the
   * information, like a flat file, database or NFS drive.
   * 
   * @param properties
   *          the property objects.
   * @param pageID
   *          the ID of the page the properties belong to.
   * @param locale
   *          the code for the locale of the properties.
   * @throws Exception
   *           if the properties could not be stored for any reason.
   */
  void writeProperties(Properties properties, String pageID, Locale locale)
      throws Exception;

  /**
   * Flushes all pending property objects that need to be persisted to a file
   * store. This method is useful if the {@link #writeProperties(Properties,
   * String, Locale)} method calls are asynchronous. This method is thread-safe.
   * 
   * @throws Exception
   *           if the pending properties could not be stored for any reason.
   */
  void flush() throws Exception;

  /**
   * Closes the property writer and releases all related system resources.
   * 
   * @throws Exception if the related system streams could not be closed.
   */
  void close() throws Exception;
  
  /**
   * Applies online help metadata to the pending properties of the given page.
   * 
   * @param pageId
   *          the ID of the page the metadata belongs to.
   * @param metadata
   *          the online help metadata.
   */
  public void addHelpMetadata(String pageId, OnlineHelpInterimMetadata metadata);
  
}
