package norvora.util.client.persistence;

import java.io.File;

/**
 * Factory for creating instances of {@link DerbyDBPropertyWriter}s.
 *
 *
 */
public class DerbyDBPropertyWriterFactory implements PropertyWriterFactory {

  /**
   * (non-Javadoc)
   * 
   * @see norvora.util.client.persistence.PropertyWriterFactory#createPropertyWriter(java.io.File)
   */
  public PropertyWriter createPropertyWriter(final File propertyDir)
      throws Exception {
  
    // No work is done on the calling thread; the database is opened on the writer's background
    // thread.
    return new DerbyDBPropertyWriter(propertyDir);
  }

}
