package norvora.util.client.persistence;

import java.io.File;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Implementation of the {@link PropertyReader} interface for reading property
 * files from a Derby database. The database should have already been populated
 * using an instance of {@link DerbyDBPropertyWriter}.
 * 
 */
public class DerbyDBPropertyReader implements PropertyReader {

  /**
   * Every query selects all columns and the loop below reads them by position, so the column order
   * in the table definitions must stay as the reader expects.
   */
  private static final String NAME_QUERY = "SELECT * FROM "
      + DerbyDBPropertyWriter.NAMES_TABLE;

  private static final String LOCALE_QUERY = "SELECT * FROM "
      + DerbyDBPropertyWriter.LOCALE_TABLE;

  private static final String PAGE_QUERY = "SELECT * FROM "
      + DerbyDBPropertyWriter.PAGE_TABLE;

  private static final String PROPERTIES_QUERY = "SELECT * FROM "
      + DerbyDBPropertyWriter.VALUES_TABLE;

  /**
   * All of the page properties loaded from the database.
   */
  private Map<String, Properties> pageProperties;

  /**
   * If this reader is reading from an embedded database the property_resource
   * string contains the path to where the embedded database is located.
   */
  private String propertyResource;

  /**
   * Creates a new instance of a {@link DerbyDBPropertyReader}.
   * 
   * @param aPropertyResource
   *          is the location of the embedded database whose content needs to be
   *          parsed.
   * @throws Exception
   *           if the reader could not parse the content of the embedded
   *           database.
   */
  public DerbyDBPropertyReader(final String aPropertyResource) throws Exception {
    // This must be set before init runs, because init ends by calling shutdown, which reads it.
    propertyResource = aPropertyResource;
    init(getConnection(aPropertyResource));
  }

  /**
   * Creates an instance of a {@link PropertyReader} that uses a database
   * located in the given directory.
   * 
   * @param propertyDir
   *          is the directory where the Derby database resides.
   * @throws Exception
   *           if a error occurs while reading the database.
   */
  public DerbyDBPropertyReader(final File propertyDir) throws Exception {

    init(DerbyUtils.getConnection(propertyDir, null));
  }

  private void init(final Connection conn) throws SQLException {

    conn.setAutoCommit(false);
    pageProperties = new HashMap<String, Properties>();

    Statement st = conn.createStatement();
    // The statement, the connection and the database are released even when a read fails.
    try {
      ResultSet locales = st.executeQuery(LOCALE_QUERY);
      Map<Integer, String> idToLocaleMap = convertResultSetToMap(locales);
      locales.close();

      ResultSet names = st.executeQuery(NAME_QUERY);
      Map<Integer, String> idToNameMap = convertResultSetToMap(names);
      names.close();

      ResultSet pages = st.executeQuery(PAGE_QUERY);
      Map<Integer, String> idToPageMap = convertResultSetToMap(pages);
      pages.close();

      ResultSet values = st.executeQuery(PROPERTIES_QUERY);
      while (values.next()) {
        // Columns 1 to 3 hold the page, locale and name keys and column 4 the value; an unknown key
        // gives a null, which becomes the text "null" in the key or a null name.
        String pageID = idToPageMap.get(values.getInt(1));
        String localeCode = idToLocaleMap.get(values.getInt(2));
        String name = idToNameMap.get(values.getInt(3));
        String value = values.getString(4);
        // Properties are grouped by page ID and locale, so one page in two locales gives two
        // separate Properties objects.
        String key = createKey(pageID, localeCode);
        Properties props = pageProperties.get(key);
        if (props == null) {
          props = new Properties();
          pageProperties.put(key, props);
        }
        props.setProperty(name, value);
      }
      values.close();
    } finally {
      st.close();
      // Nothing is written here, so rolling back only ends the read transaction before the
      // connection is closed.
      conn.rollback();
      conn.close();

      // Only the classpath database is shut down; the directory constructor leaves
      // propertyResource null, so that database stays booted.
      shutdown();
    }
  }

  /**
   * (non-Javadoc)
   * 
   * @see norvora.util.client.persistence.PropertyReader#readProperties(java.lang.String,
   *      java.lang.String)
   */
  public Properties readProperties(final String pageID,
      final String locale) {

    // Returns null when no values were stored for this page and locale pair.
    return pageProperties.get(createKey(pageID, locale));
  }

  /**
   * (non-Javadoc)
   * 
   * @see norvora.util.client.persistence.PropertyReader#close()
   */
  public void close() {

  }

  /**
   * Utility method that creates a HashMap key by concatenating the pageID and
   * localeCode values.
   */
  private String createKey(final String pageID, final String localeCode) {

    // For example page "Person_home" and locale "en_US" give the key "Person_home.en_US"; a null
    // locale gives "Person_home.null".
    return pageID + "." + localeCode;
  }

  /**
   * Utility method that populates a map of key --> string. In this case the
   * keys are the result set's first column and the string is from the
   * resultset's seconds column.
   */
  private Map<Integer, String> convertResultSetToMap(final ResultSet resultSet)
      throws SQLException {

    Map<Integer, String> map = new HashMap<Integer, String>();

    while (resultSet.next()) {

      // A repeated key in column 1 keeps only the last string read.
      map.put(resultSet.getInt(1), resultSet.getString(2));
    }

    return map;
  }

  /**
   * Gets the connection for the embedded database.
   * 
   * @param aPropertyResource
   *          is the location of the connection resource.
   * @return a connection to the embedded database.
   * @throws Exception
   *           if a connection could not be established.
   */
  private Connection getConnection(final String aPropertyResource)
      throws Exception {

    return DerbyUtils.getConnection(aPropertyResource);
  }

  /**
   * Shutsdown the opened database.
   */
  private void shutdown() {

    // Directory-based readers have no resource path to shut down.
    if (propertyResource != null) {
      DerbyUtils.shutdown(propertyResource);
    }
  }

}
