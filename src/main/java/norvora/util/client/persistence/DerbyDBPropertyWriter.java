package norvora.util.client.persistence;

import norvora.util.client.message.OnlineHelpInterimMetadata;
import norvora.util.common.util.SequentialBackgroundTaskExecutor;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.Callable;

/**
 * <p>
 * Implementation of the {@link PropertyWriter} interface for persisting Java
 * property files in a Derby relational database. Contains logic for serializing
 * Properties to a Derby database using JDBC. This class opens up an ASYNCHRONOUS
 * connection that the client code uses to store property files. Calls to the
 * {@link #writeProperties(Properties, String, Locale)} write operation are
 * queued up for later write execution. Calls to {@link #flush()} tell this
 * writer that it should begin persisting the properties. This occurs on a
 * background thread. In other words, there is
 * no guarantee that all of the property files have been written to the Derby db
 * once the {@link #flush()} method returns.
 * </p><p>
 * It is not until {@link #close()} is called that this instance will guarantee
 * that all properties using a call to {@link #writeProperties(Properties,
 * String, Locale)} will be persisted. Calling the close() method also freed up
 * system resources.
 * </p><p>
 * The {@link #writeProperties(Properties, String, Locale)} and {@link #flush()}
 * method are thread-safe.
 * </p>
 * 
 */
public class DerbyDBPropertyWriter implements PropertyWriter {

  /**
   * Name of derby db table for storing page IDs.
   */
  public static final String PAGE_TABLE = "APP.PROPS_PAGEIDS";

  /**
   * Name of derby db table for storing locale codes.
   */
  public static final String LOCALE_TABLE = "APP.PROPS_LOCALES";

  /**
   * Name of derby db table for storing property names.
   */
  public static final String NAMES_TABLE = "APP.PROPS_NAMES";

  /**
   * Name of derby db table for storing property values.
   */
  public static final String VALUES_TABLE = "APP.PROPS_VALUES";

  /**
   * Resource location for Derby DDL script used for initializing database
   * tables.
   */
  private static final String DB_INIT_SCRIPT = "norvora/util/client/persistence/PropertiesDBInit.sql";

  /**
   * Approximate number of unique page IDs.
   */
  private static final int NUM_PAGES = 5000;

  /**
   * Approximate number of unique property names.
   */
  private static final int NUM_NAMES = 7500;

  /**
   * Number of page properties instances to queue up before persisting.
   */
  private static final int PAGES_PER_FLUSH = 150;

  /**
   * Definition of the maximum property name column length.
   */
  private static final int MAX_PROP_NAME_LEN = 100;

  /**
   * Used to create unique numeric keys for each locale written to the DB.
   */
  private final Map<String, Integer> allLocaleKeys = new HashMap<String, Integer>();

  /**
   * Used to create unique numeric keys for each page ID written to the DB.
   */
  private final Map<String, Integer> allPageKeys = new HashMap<String, Integer>(
      NUM_PAGES);

  /**
   * Used to create unique numeric keys for each property name written to the
   * DB.
   */
  private final Map<String, Integer> allNameKeys = new HashMap<String, Integer>(
      NUM_NAMES);

  /**
   * The current list of queued up properties.
   */
  private List<PageProperties> currentPageProperties;

  /**
   * The connection to the the Derby DB files.
   */
  private Connection connection;

  /**
   * Used to execute INSERT statements for the PROPS_PAGEIDS table.
   */
  private PreparedStatement pageInsertStmt;

  /**
   * Used to execute SELECT statements for the PROPS_PAGEIDS table.
   */
  private PreparedStatement pagesReadStmt;

  /**
   * Used to execute INSERT statements for the PROPS_LOCALES table.
   */
  private PreparedStatement localeInsertStmt;

  /**
   * Used to execute SELECT statements for the PROPS_LOCALES table.
   */
  private PreparedStatement localesReadStmt;

  /**
   * Used to execute INSERT statements for the PROPS_NAMES table.
   */
  private PreparedStatement nameInsertStmt;

  /**
   * Used to execute SELECT statements for the PROPS_NAMES table.
   */
  private PreparedStatement namesReadStmt;

  /**
   * Used to execute DELETE statements for the PROPS_VALUES table.
   */
  private PreparedStatement pageRecordsDeleteStmt;

  /**
   * Used to execute INSERT statements for the PROPS_VALUES table.
   */
  private PreparedStatement propertiesInsertStmt;

  /**
   * Flag that indicates that the DB has never been written to.
   */
  private boolean isNewDatabase;

  /**
   * The task executor that is used to asynchronously put the property files to
   * the DB.
   */
  private final SequentialBackgroundTaskExecutor executor = new SequentialBackgroundTaskExecutor();

  private File databaseDir;

  /**
   * Constructs instances of the Derby DB property writer.
   * 
   * @param databaseDir
   *          is the parent directory of where the derby DB will be created.
   * @throws Exception
   *           if a database could not be created for some reason.
   */
  public DerbyDBPropertyWriter(final File databaseDir) throws Exception {

    this.databaseDir = databaseDir;

    // The database is opened on the executor thread, so later flush tasks, which run in sequence
    // after it, see an initialised connection.
    executor.submit(new Callable<Boolean>() {

      public Boolean call() throws Exception {

        try {
          init(getDatabaseDir());
        } catch (Exception t) {
          t.printStackTrace();
          throw t;
        }
        return true;
      }
    });
  }

  /**
   * Initializes this instance by opening the Derby DB in the given directory,
   * preparing the statements used to access it and, for an existing database,
   * reading in the page IDs, locales and property names already stored.
   * 
   * @param theDatabaseDir
   *          the directory where the Derby DB resides.
   * @throws Exception
   *           if a database could not be created for some reason.
   */
  protected void init(final File theDatabaseDir) throws Exception {

    // This is checked before the connection is opened, because opening it with create=true makes
    // the folder exist.
    isNewDatabase = !DerbyUtils.databaseExists(theDatabaseDir);
    connection = DerbyUtils.getConnection(theDatabaseDir, DB_INIT_SCRIPT);

    // Batches are committed explicitly in writePropertyValues and updateRelationshipTables.
    connection.setAutoCommit(false);

    pagesReadStmt = connection.prepareStatement("SELECT * FROM "
        + PAGE_TABLE);
    pageInsertStmt = connection.prepareStatement("INSERT INTO "
        + PAGE_TABLE + " (PAGEID) VALUES (?)");
    localesReadStmt = connection.prepareStatement("SELECT * FROM "
        + LOCALE_TABLE);
    localeInsertStmt = connection.prepareStatement("INSERT INTO "
        + LOCALE_TABLE + " (LOCALE) VALUES (?)");
    namesReadStmt = connection.prepareStatement("SELECT * FROM "
        + NAMES_TABLE);
    nameInsertStmt = connection.prepareStatement("INSERT INTO "
        + NAMES_TABLE + " (NAME) VALUES (?)");
    propertiesInsertStmt = connection.prepareStatement("INSERT INTO "
        + VALUES_TABLE
        + " (PAGEKEY, LOCALEKEY, NAMEKEY, VALUE) VALUES (?, ?, ?, ?)");
    pageRecordsDeleteStmt = connection.prepareStatement("DELETE FROM "
        + VALUES_TABLE + " WHERE PAGEKEY=? AND LOCALEKEY=?");

    // An existing database already holds key rows, so they are loaded to avoid inserting
    // duplicates.
    if (!isNewDatabase) {
      readRelationshipTables();
    }

  }

  /**
   * Stores the given properties that belong to the given page ID using the
   * given locale. This operation is asynchronous, meaning that calls to this
   * method are queued up and added to the DB on another thread at a later stage
   * of the application. The only guarantee this class makes is that ALL
   * properties using this method will be written to the db when the close()
   * method returns.
   * 
   * @param properties
   *          the locale properties.
   * @param pageID
   *          identifies the page for which the properties belong.
   * @param locale
   *          the locale for which the properties belong.
   * @throws Exception
   *           if a problem occurs while serializing the properties.
   */
  public synchronized void writeProperties(final Properties properties,
      final String pageID, final Locale locale) throws Exception {

    if (properties != null) {
      if (currentPageProperties == null) {
        currentPageProperties = new ArrayList<PageProperties>(
            PAGES_PER_FLUSH);
      }
      // The locale's toString form is used, so Locale.ROOT gives an empty code.
      currentPageProperties.add(new PageProperties(properties, pageID,
          locale.toString()));
    }

  }

  /**
   * Flushes the current list of properties that need to be written to the
   * derby. The queued properties are handed to the background executor; if
   * none are queued nothing is done.
   */
  public synchronized void flush() throws Exception {

    // Add the properties to the database - only do this if there are some
    // properties to persist.
    final List<PageProperties> oldPageProperties = currentPageProperties;

    // All calls to writeProperties will use the new list.
    currentPageProperties = null;

    // Update the reference tables for the locales, properties names and the
    // page IDs within the DB.

    // Only flush if writeProperties has been called at least once.
    if (oldPageProperties != null) {
      executor.submit(new Callable<Boolean>() {

        public Boolean call() throws Exception {

          updateRelationshipTables(oldPageProperties);
          writePropertyValues(oldPageProperties);
          return true;
        }
      });
    }

  }

  /**
   * Closes the underlying database file.
   */
  public void close() throws Exception {

    // Queues whatever is pending; executor.shutdown is relied on to let queued tasks finish before
    // the database is shut down.
    flush();
    executor.shutdown();

    DerbyUtils.shutdown(getDatabaseDir());
  }

  /**
   * Persists the Page properties values to the DB, one page and locale at a
   * time.
   * 
   * @param pagePropertiesList
   *          a list of pageProperties
   */
  protected void writePropertyValues(final List<PageProperties> pagePropertiesList)
      throws SQLException {

    Set<String> pageLocalesToDelete = new HashSet<String>();

    // Write out the property values one page ID at a time.
    for (PageProperties pageProperties : pagePropertiesList) {

      Integer pageKey = allPageKeys.get(pageProperties.getPageID());
      Integer localeKey = allLocaleKeys.get(pageProperties.getLocaleCode());

      // Old rows for a page and locale are deleted once per batch, so two entries for the same
      // pair in one flush both keep their inserts.
      if (!isNewDatabase
          && !pageLocalesToDelete.contains(pageKey + "/" + localeKey)) {

        // Delete existing records in the DB for the given page and locale.
        pageRecordsDeleteStmt.setInt(1, pageKey.intValue());
        pageRecordsDeleteStmt.setInt(2, localeKey.intValue());
        // The delete batch runs before the insert batch below, so the new rows are not removed.
        pageRecordsDeleteStmt.addBatch();
        pageLocalesToDelete.add(pageKey + "/" + localeKey);
      }

      // Now lets insert out all the properties for the given page and locale.
      propertiesInsertStmt.setInt(1, pageKey.intValue());
      propertiesInsertStmt.setInt(2, localeKey.intValue());

      Set<Map.Entry<Object, Object>> propertyEntries = pageProperties.getProperties()
          .entrySet();

      for (Map.Entry<Object, Object> property : propertyEntries) {

        String name = (String) property.getKey();

        // Page descriptions and help properties are not stored in the
        // database.
        if (!name.equals("Help.PageDescription") && !name.endsWith(".Help")) {
          // Names are cut to 100 characters to match the name key lookup; updateRelationshipTables
          // has already thrown for any longer name.
          name = (name.length() <= MAX_PROP_NAME_LEN) ? name
              : name.substring(0, MAX_PROP_NAME_LEN);
          Integer nameKey = allNameKeys.get(name);
          String value = (String) property.getValue();

          // Values over 1000 characters are cut to their first 1000.
          value = (value.length() <= 1000) ? value : value.substring(0, 1000);

          propertiesInsertStmt.setInt(3, nameKey.intValue());
          propertiesInsertStmt.setString(4, value);

          propertiesInsertStmt.addBatch();
        }
      }
    }

    // Write the batched statements to the DB.
    pageRecordsDeleteStmt.executeBatch();
    pageRecordsDeleteStmt.clearBatch();

    propertiesInsertStmt.executeBatch();
    propertiesInsertStmt.clearBatch();

    connection.commit();
    // The database now holds values, so later flushes delete the old rows of the pairs they write.
    isNewDatabase = false;

    // Clear the current record list.
    pagePropertiesList.clear();

  }

  /**
   * Updates the various DB reference tables.
   * 
   * @throws KeyTooLongException
   *           if a property name is longer than the name column allows.
   */
  protected void updateRelationshipTables(final List<PageProperties> pagePropertiesList)
      throws SQLException, KeyTooLongException {

    // Copies are used so that sets can grow during the loop without changing the key maps until
    // the table is read back.
    Set<String> pageIDSet = new HashSet<String>(allPageKeys.keySet());
    Set<String> localeSet = new HashSet<String>(allLocaleKeys.keySet());
    Set<String> nameSet = new HashSet<String>(allNameKeys.keySet());
    boolean recordsInserted = false;

    for (PageProperties pageProperties : pagePropertiesList) {

      // Update the page IDs.
      if (!pageIDSet.contains(pageProperties.getPageID())) {

        pageInsertStmt.setString(1, pageProperties.getPageID());
        pageInsertStmt.addBatch();
        pageIDSet.add(pageProperties.getPageID());
        recordsInserted = true;
      }

      // Update the locales.
      if (!localeSet.contains(pageProperties.getLocaleCode())) {

        localeInsertStmt.setString(1, pageProperties.getLocaleCode());
        localeInsertStmt.addBatch();
        localeSet.add(pageProperties.getLocaleCode());
        recordsInserted = true;
      }

      // Update the names.
      for (Object name : pageProperties.getProperties().keySet()) {

        if (!nameSet.contains(name)) {

          String nameStr = (String) name;
          int nameStrLen = nameStr.length();

          // A name over the column length fails the whole flush before any reference rows are
          // committed, and its queued reference rows are dropped.
          if (nameStrLen > MAX_PROP_NAME_LEN) {

            pageInsertStmt.clearBatch();
            localeInsertStmt.clearBatch();
            nameInsertStmt.clearBatch();
            throw new KeyTooLongException(nameStrLen, MAX_PROP_NAME_LEN,
                nameStr);
          }

          nameInsertStmt.setString(1, nameStr);
          nameInsertStmt.addBatch();
          nameSet.add(nameStr);
          recordsInserted = true;
        }
      }
    }

    if (recordsInserted) {

      pageInsertStmt.executeBatch();
      pageInsertStmt.clearBatch();

      localeInsertStmt.executeBatch();
      localeInsertStmt.clearBatch();

      nameInsertStmt.executeBatch();
      nameInsertStmt.clearBatch();

      connection.commit();

      // The database creates the numeric keys, so the tables are read back to learn the keys of
      // the new rows.
      readRelationshipTables();
    }

  }

  /**
   * Populates the page data maps from the DB.
   */
  private void readRelationshipTables() throws SQLException {

    ResultSet pageKeys = pagesReadStmt.executeQuery();
    ResultSet localeKeys = localesReadStmt.executeQuery();
    ResultSet nameKeys = namesReadStmt.executeQuery();

    while (pageKeys.next()) {
      allPageKeys.put(pageKeys.getString(2), pageKeys.getInt(1));
    }

    while (localeKeys.next()) {
      allLocaleKeys.put(localeKeys.getString(2), localeKeys.getInt(1));
    }

    while (nameKeys.next()) {
      allNameKeys.put(nameKeys.getString(2), nameKeys.getInt(1));
    }
  }

  /**
   * Gets the directory where the DB resides.
   * 
   * @return the databaseDir
   */
  protected File getDatabaseDir() {
    return databaseDir;
  }

  /**
   * Store simple consntructs of page info.
   */
  private static class PageProperties {

    private final String pageID;

    private final String localeCode;

    private final Properties properties;

    /**
     * Constructor
     * 
     * @param properties
     *          - the page properties.
     * @param pageID
     *          - the page ID.
     * @param localeCode
     *          - the locale.
     */
    public PageProperties(final Properties properties, final String pageID,
        final String localeCode) {
      this.properties = properties;

      // Page IDs over 100 characters are cut, so two long IDs with the same first 100 characters
      // share one key.
      this.pageID = (pageID.length() <= MAX_PROP_NAME_LEN) ? pageID : pageID
          .substring(0, MAX_PROP_NAME_LEN);
      this.localeCode = (localeCode.length() <= 16) ? localeCode : localeCode
          .substring(0, 16);
    }

    /**
     * @return pageID field
     */
    public String getPageID() {
      return pageID;
    }

    /**
     * @return properties field
     */
    public Properties getProperties() {
      return properties;
    }

    /**
     * @return locale field
     */
    public String getLocaleCode() {
      return localeCode;
    }

  }

  /**
   * Help metadata is not supported by this writer; always throws a
   * {@link RuntimeException}.
   */
  public void addHelpMetadata(final String pageId,
      final OnlineHelpInterimMetadata metadata) {
    // Any call to this method fails.
    throw new RuntimeException(pageId + " - " + metadata);
  }

}
