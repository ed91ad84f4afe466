package norvora.omega3.onlinehelp;

import norvora.util.client.message.OnlineHelpInterimMetadata;

import java.util.Properties;

/**
 * Utility class for applying online help metadata to page properties.
 * 
 */
public final class OnlineHelpMetadataHelper {

  /**
   * Private constructor to prevent any instances of this class from being
   * created.
   */
  private OnlineHelpMetadataHelper() {

  }

  /**
   * Copies the page description and the help of each field named by the
   * metadata from the page properties into the help properties. Keys the page
   * does not have are skipped.
   * 
   * @param metadata
   *          the online help metadata of the page.
   * @param properties
   *          the page properties.
   * @param helpProps
   *          the help properties of the page.
   */
  public static void applyHelpMetadata(final OnlineHelpInterimMetadata metadata,
      final Properties properties, final Properties helpProps) {

    // The page description is copied even when the metadata names no fields.
    copy("Help.PageDescription", properties, helpProps);
    for (String fieldID : metadata.getFieldIDs()) {
      // Field "Name" gives key "Name.Help"; a null field list throws NullPointerException here.
      copy(fieldID + ".Help", properties, helpProps);
    }
  }

  /**
   * Copies the given key from one properties object to another, if present.
   */
  private static void copy(final String key, final Properties from,
      final Properties to) {

    String value = from.getProperty(key);
    // Properties rejects null values, so absent keys are skipped rather than set.
    if (value != null) {
      to.setProperty(key, value);
    }
  }

}
