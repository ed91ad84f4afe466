package norvora.util.client.persistence;

import java.io.File;

/**
 * Factory for creating instances of {@link DerbyDBPropertyReader} instances
 * that are used for parsing embedded databases.
 * 
 */
public class DerbyDBPropertyReaderFactory implements PropertyReaderFactory {

  /**
   * (non-Javadoc)
   * 
   * @see norvora.util.client.persistence.PropertyReaderFactory#createPropertyReader(java.io.File)
   */
  public PropertyReader createPropertyReader(final File propertyDir)
      throws Exception {

    // The directory form opens the database in the "db" sub folder of propertyDir, with no init
    // script.
    return new DerbyDBPropertyReader(propertyDir);
  }

  /**
   * (non-Javadoc)
   * 
   * @see norvora.util.client.persistence.PropertyReaderFactory#createPropertyReader(java.lang.String)
   */
  public PropertyReader createPropertyReader(final String propertyResource)
      throws Exception {

    /*
     * The propertyResource string contains the path to where the embedded
     * database is located.
     */
    return new DerbyDBPropertyReader(propertyResource);
  }

}
