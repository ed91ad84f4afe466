package norvora.util.client.persistence;

import java.io.File;

/**
 * Implementations of this interface are used for
 * creating each individual property readers.
 *
 * The factory pattern is utilised here to encapsulate the 
 * creation of multiple <code>PropertyReader</code> 
 * implementations.
 */ 
public interface PropertyReaderFactory {

  /**
   * Factory method for creating <code>PropertyReader</code>
   * implementations that read from a directory.
   *
   * @param propertyDir
   *          Directory the properties are read from.
   *
   * @return PropertyReader
   *           <code>PropertyReader</code> implementation.
   *
   * @throws Exception
   *           Exception encountered during the creation of the
   *           <code>PropertyReader</code> implementation.
   */
  public PropertyReader createPropertyReader(File propertyDir)
    throws Exception;

  /**
   * Factory method for creating <code>PropertyReader</code>
   * implementations that read from a classpath resource.
   *
   * @param propertyResource
   *          Classpath location the properties are read from.
   *
   * @return PropertyReader
   *           <code>PropertyReader</code> implementation.
   *
   * @throws Exception
   *           Exception encountered during the creation of the
   *           <code>PropertyReader</code> implementation.
   */
  public PropertyReader createPropertyReader(String propertyResource)
    throws Exception;
}
