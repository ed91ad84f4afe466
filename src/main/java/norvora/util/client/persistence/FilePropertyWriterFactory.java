package norvora.util.client.persistence;

import java.io.File;

/**
 * Factory for creating instances of {@link FilePropertyWriter}s.
 *
 *
 */
public class FilePropertyWriterFactory implements PropertyWriterFactory {

  /**
   * (non-Javadoc)
   * 
   * @see norvora.util.client.persistence.PropertyWriterFactory#createPropertyWriter(java.io.File)
   */
  public PropertyWriter createPropertyWriter(final File propertyDir)
      throws Exception {
  
    // The parent directory holds one folder per locale code.
    return new FilePropertyWriter(propertyDir);
  }

}
