package norvora.util.client.persistence;

import norvora.omega3.onlinehelp.OnlineHelpMetadataHelper;
import norvora.util.client.message.OnlineHelpInterimMetadata;
import norvora.util.common.util.SequentialBackgroundTaskExecutor;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.concurrent.Callable;

/**
 * <p>
 * Implementation of the {@link PropertyWriter} interface for persisting Java
 * property files as ".properties" files below a given directory, one folder
 * per locale. Calls to the
 * {@link #writeProperties(Properties, String, Locale)} write operation are
 * queued up for later write execution. Calls to {@link #flush()} tell this
 * writer that it should begin persisting the properties. This occurs on a
 * background thread. In other words, there is
 * no guarantee that all of the property files have been written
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
public class FilePropertyWriter implements PropertyWriter {

  /**
   * Number of page properties instances to queue up before persisting.
   */
  private static final int PAGES_PER_FLUSH = 150;

  /**
   * The current list of queued up properties.
   */
  private List<PageProperties> currentPageProperties;

  /**
   * The task executor that is used to asynchronously write the property files.
   */
  private final SequentialBackgroundTaskExecutor executor = new SequentialBackgroundTaskExecutor();

  private File databaseDir;

  /**
   * Constructs instances of the file property writer.
   * 
   * @param databaseDir
   *          is the parent directory of where the property files will be
   *          written.
   * @throws Exception
   *           if the writer could not be created for some reason.
   */
  public FilePropertyWriter(final File databaseDir) throws Exception {

    this.databaseDir = databaseDir;

    // The init hook runs on the executor thread ahead of any flush task.
    executor.submit(new Callable<Boolean>() {

      public Boolean call() throws Exception {
        
        try {
          init(getDatabaseDir());
        }
        catch (Exception t) {
          t.printStackTrace();
          throw t;
        }
        
        return true;
      }
    });
  }

  /**
   * Initialization hook run on the background executor; does nothing by
   * default.
   * 
   * @param theDatabaseDir
   *          the directory where the property files are written.
   * @throws Exception
   *           if initialization fails.
   */
  protected void init(final File theDatabaseDir) throws Exception {

  }

  /**
   * Stores the given properties that belong to the given page ID using the
   * given locale. This operation is asynchronous, meaning that calls to this
   * method are queued up and written on another thread at a later stage
   * of the application. The only guarantee this class makes is that ALL
   * properties using this method will be written when the close()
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
  @Override
  public synchronized void writeProperties(final Properties properties,
      final String pageID, final Locale locale) throws Exception {

    if (properties != null) {
      if (currentPageProperties == null) {
        currentPageProperties = new ArrayList<PageProperties>(
            PAGES_PER_FLUSH);
      }
      currentPageProperties.add(new PageProperties(properties, pageID,
          locale.toString()));
    }

  }

  /**
   * Flushes the current list of properties that need to be written. The
   * queued properties are handed to the background executor; if none are
   * queued nothing is done.
   */
  @Override
  public synchronized void flush() throws Exception {

    // Take the queued properties - only write if there are some
    // properties to persist.
    final List<PageProperties> oldPageProperties = currentPageProperties;

    // All calls to writeProperties will use the new list.
    currentPageProperties = null;

    // Only flush if writeProperties has been called at least once.
    if (oldPageProperties != null) {
      executor.submit(new Callable<Boolean>() {

        @Override
        public Boolean call() throws Exception {

          writePropertyValues(oldPageProperties);
          return true;
        }
      });
    }

  }

  /**
   * Waits for pending writes to finish and releases the writer's resources.
   */
  @Override
  public void close() throws Exception {

    flush();
    executor.shutdown();

    // This call has no Derby database to shut down, and any error from it is ignored.
    DerbyUtils.shutdown(getDatabaseDir());
  }

  /**
   * Writes the Page properties values to property files, one page and locale
   * at a time.
   * 
   * @param pagePropertiesList
   *          a list of pageProperties
   */
  protected void writePropertyValues(final List<PageProperties> pagePropertiesList) throws Exception  {

    // Write out the property values one page ID at a time.
    for (PageProperties pageProperties : pagePropertiesList) {

      String fileSuffix = "_";
      String localeFolderName = pageProperties.getLocaleCode();
      // The root locale gives an empty code, and its files go under a "root" folder with no locale
      // suffix.
      if ("".equals(pageProperties.getLocaleCode())) {
        fileSuffix = "";
        localeFolderName = "root";
      }

      // Now lets locate the norvora/util/properties/page folder and file
      // relative
      // to this directory.
      String dirName = localeFolderName + File.separator + "norvora"
          + File.separator + "util" + File.separator + "properties"
          + File.separator + "page";
      File localeDir = new File(getDatabaseDir(), dirName);
      localeDir.mkdirs();

      // Finally we create the file and store the properties.
      String fileName = pageProperties.pageID + fileSuffix
          + pageProperties.getLocaleCode() + ".properties";
      FileOutputStream fos = new FileOutputStream(new File(localeDir,
          fileName));
      // The stream is closed even when store fails; a failure here stops the rest of the batch.
      try {
        pageProperties.getProperties().store(fos, null);
      } finally {
        fos.close();
      }
      
      // Help files are written only for pages that received help metadata before they were
      // flushed.
      if (pageProperties.helpProps.size() > 0) {
        // Generate the corresponding online help file.
        
        // Now lets locate the norvora/util/properties/help folder and file
        // relative
        // to this directory.
        String dirNameH = localeFolderName + File.separator + "norvora"
            + File.separator + "util" + File.separator + "properties"
            + File.separator + "help";
        File localeDirH = new File(getDatabaseDir(), dirNameH);
        localeDirH.mkdirs();
        
        // Finally we create the file and store the properties.
        File helpFile = new File (localeDirH, fileName); 
        FileOutputStream fosH = new FileOutputStream(helpFile);
        try {
          pageProperties.helpProps.store(fosH, null);
        } finally {
          fosH.close();
        }
      }
      
    }

    // Clear the current record list.
    pagePropertiesList.clear();

  }

  /**
   * Gets the directory where the property files are written.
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
    
    private final Properties helpProps;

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
      
      helpProps = new Properties();

      // Page IDs over 100 characters are cut, so two long IDs with the same first 100 characters
      // write the same file.
      this.pageID = (pageID.length() <= 100) ? pageID : pageID
          .substring(0, 100);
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
   * Returns the queued page properties for the given page ID, for all locales.
   */
  private synchronized List<PageProperties> getPageProperties(String pageId) {
    List<PageProperties> resultList;
    if (currentPageProperties == null) {
      resultList = new ArrayList<PageProperties>(0);
    }
    else {
      resultList = new ArrayList<PageProperties>(currentPageProperties.size());
      Iterator<PageProperties> iterator = currentPageProperties.iterator();
      while (iterator.hasNext()) {
        PageProperties p = iterator.next();
        if (p.pageID.equals(pageId)) {
          resultList.add(p);
        }
      }
    }
    return resultList;
  }
  
  @Override
  public synchronized void addHelpMetadata(String pageId,
      OnlineHelpInterimMetadata metadata) {
    // Only entries still queued are changed, so metadata for a page that was already flushed is
    // never written.
    List<PageProperties> pagePropsList = getPageProperties(pageId);
    for (PageProperties pagePropsCurrentLocale : pagePropsList) {
      OnlineHelpMetadataHelper.applyHelpMetadata(metadata, pagePropsCurrentLocale.properties, pagePropsCurrentLocale.helpProps);
    }    
  }

}
