package norvora.util.client.persistence;

import java.io.File;

/**
 * Implementations of this interface are used for
 * creating each individual property writers.
 *
 * The factory pattern is utilised here to encapsulate the 
 * creation of multiple <code>PropertyWriter</code> 
 * implementations.
 */ 
public interface PropertyWriterFactory {
  
  /**
   * Factory method for creating <code>PropertyWriter</code>
   * implementations
   *
   * @param propertyDir
   *          Directory the properties are written to.
   *
   * @return PropertyWriter
   *           <code>PropertyWriter</code> implementation.
   *
   * @throws Exception
   *           Exception encountered during the creation of the
   *           <code>PropertyWriter</code> implementation.
   *
   */
  public PropertyWriter createPropertyWriter(File propertyDir)
    throws Exception;
}
