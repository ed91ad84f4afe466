package norvora.util.client.persistence;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.StringTokenizer;

/**
 * Utility class for managing connections to embedded Derby databases. The
 * embedded Derby driver is loaded using
 * Class.forName("org.apache.derby.jdbc.EmbeddedDriver").newInstance() before
 * a database is opened.
 * <p>The database structures for the embedded Derby database are set up
 * in a subdirectory (sub folder) of the given parent directory. The name of
 * this sub folder is defined by the {@link #DB_DIR}.
 * </p>
 * 
 */
public final class DerbyUtils {

  /**
   * The name of the subdirectory that contains the database.
   */
  private static final String DB_DIR = "db";

  /**
   * The Derby DB connection URL protocol.
   */
  private static final String DB_PROTOCOL = "jdbc:derby:";

  /**
   * Private constructor to prevent any instances of this class from being
   * created.
   */
  private DerbyUtils() {

  }

  /**
   * Checks to see if the database under the given directory exists.
   * 
   * @param directory
   *          is the directory to check for the existence of the database
   * @return true if the database exists. False otherwise.
   */
  public static boolean databaseExists(final File directory) {

    File dbDir = new File(directory, DB_DIR);

    return dbDir.exists();
  }

  /**
   * Creates a new connection to an embedded Derby DB located on the classpath.
   * 
   * @param propertyResource
   *          is the classpath location of the Derby database, with '.' used as
   *          the path separator.
   * @return the newly created DB connection.
   * @throws Exception
   *           if the connection could not be created for some reason.
   */
  public static synchronized Connection getConnection(final String propertyResource)
      throws Exception {

    // Loading the class registers the embedded driver with DriverManager before a URL is opened.
    Class.forName("org.apache.derby.jdbc.EmbeddedDriver").newInstance();

    try {
      return DriverManager.getConnection(getConnectionURL(propertyResource));
    } catch (SQLException e) {
      e.printStackTrace(System.err);
      // Print out nested messages.
      Exception e2 = e.getNextException();

      if (e2 != null) {
        e2.printStackTrace(System.err);
        // The nested exception is thrown in preference, as it usually carries the underlying
        // cause.
        throw e2;
      } else {
        throw e;
      }
    }
  }

  /**
   * Creates a new connection to an embedded Derby DB located in a sub directory
   * of this given directory.
   * 
   * @param directory
   *          is the parent directory of where the Derby database is located. A
   *          database is created in a sub directory of this directory using the
   *          name of {@link #DB_DIR}.
   * @param initScript
   *          is the location of the script (SQL file) used to initize the
   *          databases. If null, no structures are applied.
   * @return the newly created DB connection.
   * @throws Exception
   *           if the connection could not be created for some reason.
   */
  public static synchronized Connection getConnection(final File directory,
      final String initScript) throws Exception {

    Connection connection;
    File dbDir = new File(directory, DB_DIR);
    boolean createDatabase = false;

    if (!directory.exists()) {
      directory.mkdirs();
    }

    if (!dbDir.exists()) {
      // The create flag is only added for a missing folder, so existing databases are opened as
      // they are.
      createDatabase = true;
    }

    // Load the embedded database driver.
    Class.forName("org.apache.derby.jdbc.EmbeddedDriver").newInstance();

    // Locate the derby db.
    String connectionString = getConnectionURL(directory) + ";"
        + (createDatabase ? "create=true;" : "");

    // Relaxed durability and page size settings.
    connectionString = connectionString
        + "derby.system.durability=test;derby.storage.pageSize=4000";

    try {

      connection = DriverManager.getConnection(connectionString);
    } catch (SQLException e) {
      e.printStackTrace(System.err);
      // Print out nested messages.
      Exception e2 = e.getNextException();

      if (e2 != null) {
        e2.printStackTrace(System.err);
        throw e2;
      } else {
        throw e;
      }
    }

    // The script is applied only once, when the database is first created.
    if (createDatabase && (initScript != null)) {
      // Apply database structures from a DDL script file; a failed script closes the connection.
      try {
        applyDatabaseScript(connection, initScript);
      } catch (Exception e) {
        connection.close();
        throw e;
      }
    }

    return connection;
  }

  /**
   * Utility method for applying a given DDL script to the given database
   * connection. The script is simply a text file with a list of valid SQL
   * statements required to initialise a given database. Between each of the
   * statements is a standard SQL statement terminator.
   * 
   * @param connection
   *          the connection to the database.
   * @param initScript
   *          the location of the script on the classpath.
   * @throws SQLException
   *           if the database structures could not be applied.
   * @throws IOException
   *           if the script could not be read.
   */
  public static void applyDatabaseScript(final Connection connection,
      final String initScript) throws SQLException, IOException {

    Statement statement = connection.createStatement();
    InputStream in = connection.getClass().getClassLoader()
        .getResourceAsStream(initScript);
    StringBuffer buf = new StringBuffer();
    int c;

    while ((c = in.read()) > -1) {
      buf.append((char) c);
    }
    in.close();

    // The script is split on every ';', so a semicolon inside a string literal would break a
    // statement in two.
    StringTokenizer tokens = new StringTokenizer(buf.toString().trim(), ";");

    while (tokens.hasMoreTokens()) {
      String query = tokens.nextToken().trim();

      if (query.length() > 0) {
        statement.addBatch(query);
      }
    }

    statement.executeBatch();
    statement.close();
  }

  /**
   * Shuts down the Derby database located in the given directory. Errors
   * raised by the shutdown are ignored.
   */
  public static synchronized void shutdown(final File directory) {

    try {
      // Derby reports a successful shutdown by throwing an SQLException, so it is caught and
      // ignored.
      DriverManager.getConnection(getConnectionURL(directory)
          + ";shutdown=true");
    } catch (SQLException e) {

    }
  }

  /**
   * Shuts down the Derby database located at the given classpath resource.
   * Errors raised by the shutdown are ignored.
   */
  public static synchronized void shutdown(final String resourcePath) {

    try {
      DriverManager.getConnection(getConnectionURL(resourcePath)
          + ";shutdown=true");
    } catch (SQLException e) {

    }
  }

  /**
   * Shuts down the embedded Derby system. Errors raised by the shutdown are
   * ignored.
   */
  public static synchronized void shutdown() {

    try {
      DriverManager.getConnection("jdbc:derby:;shutdown=true");
    } catch (SQLException e) {

    }
  }

  /**
   * Creates a connection URL to an embedded Derby database.
   */
  private static String getConnectionURL(final File directory) {

    // Convert this to use forward slash.
    return DB_PROTOCOL
        + new File(directory, DB_DIR).getAbsolutePath()
            .replace('\\', '/');
  }

  /**
   * Creates a connection URL to an embedded Derby database located on the
   * classpath.
   */
  private static String getConnectionURL(final String resourcePath) {
    // For example "a.b.props" gives "jdbc:derby:classpath:a/b/props".
    return DB_PROTOCOL + "classpath:"
        + resourcePath.replace('.', '/');
  }
}
