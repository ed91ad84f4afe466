package norvora.util.client.persistence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import norvora.util.client.message.OnlineHelpInterimMetadata;

import java.io.File;
import java.io.FileInputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.Locale;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Tests of the property writers and the Derby property reader, each made by
 * its factory.
 * 
 */
public class PropertyWriterTest {

  /**
   * Where each test writes.
   */
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Files: one file per page and locale, the root locale in a "root" folder
   * with no suffix.
   */
  @Test
  public void writesPropertyFilesPerLocale() throws Exception {

    File dir = tmp.newFolder();
    PropertyWriter writer = new FilePropertyWriterFactory()
        .createPropertyWriter(dir);
    writer.writeProperties(props("Name.Label", "Nom"), "Person_home",
        Locale.CANADA_FRENCH);
    writer.writeProperties(props("Name.Label", "Name"), "Person_home",
        Locale.ROOT);
    writer.close();

    // The root locale goes in a "root" folder and its file name has no locale suffix.
    String page = "/norvora/util/properties/page/";
    assertEquals(props("Name.Label", "Nom"),
        load(new File(dir, "fr_CA" + page + "Person_home_fr_CA.properties")));
    assertEquals(props("Name.Label", "Name"),
        load(new File(dir, "root" + page + "Person_home.properties")));
  }

  /**
   * Help files: written for a page still queued when its metadata comes,
   * holding only the help entries it has; none for a page already flushed.
   */
  @Test
  public void writesHelpFilesForQueuedPagesOnly() throws Exception {

    File dir = tmp.newFolder();
    PropertyWriter writer = new FilePropertyWriterFactory()
        .createPropertyWriter(dir);
    OnlineHelpInterimMetadata metadata = new OnlineHelpInterimMetadata(
        Arrays.asList("Name", "Age"));
    Properties page = props("Help.PageDescription", "A person",
        "Name.Help", "The full name", "Name.Label", "Name");
    // Flushing before the metadata arrives means "Flushed" gets no help file.
    writer.writeProperties(page, "Flushed", Locale.ENGLISH);
    writer.flush();
    writer.addHelpMetadata("Flushed", metadata);
    writer.writeProperties(page, "Queued", Locale.ENGLISH);
    // "Age" has no help entry and "Name.Label" is not a help key, so only the description and
    // "Name.Help" reach the help file.
    writer.addHelpMetadata("Queued", metadata);
    writer.close();

    String help = "en/norvora/util/properties/help/";
    assertEquals(props("Help.PageDescription", "A person",
        "Name.Help", "The full name"),
        load(new File(dir, help + "Queued_en.properties")));
    assertFalse(new File(dir, help + "Flushed_en.properties").exists());
  }

  /**
   * Derby: pages in several locales read back without their help entries, a
   * pair never written reads as null, and a later flush of a new database or a
   * second writer replaces only the page and locale it writes.
   */
  @Test
  public void storesAndRewritesPagesInDerby() throws Exception {

    File dir = tmp.newFolder();
    PropertyWriter writer = new DerbyDBPropertyWriterFactory()
        .createPropertyWriter(dir);
    // This first flush creates the database with a row for fr_CA that the next write of the same
    // page and locale must replace.
    writer.writeProperties(props("Old.Label", "Ancien"), "Person_home",
        Locale.CANADA_FRENCH);
    writer.flush();
    writer.writeProperties(props("Name.Label", "Nom", "Age.Label", "Âge",
        "Help.PageDescription", "Une personne", "Name.Help", "Le nom"),
        "Person_home", Locale.CANADA_FRENCH);
    writer.writeProperties(props("Name.Label", "Name"), "Person_home",
        Locale.ROOT);
    writer.close();

    PropertyReader reader = new DerbyDBPropertyReaderFactory()
        .createPropertyReader(dir);
    // "Old.Label" is gone, and the help entries written with this page are not stored.
    assertEquals(props("Name.Label", "Nom", "Age.Label", "Âge"),
        reader.readProperties("Person_home", "fr_CA"));
    // The root locale is read with the empty code.
    assertEquals(props("Name.Label", "Name"),
        reader.readProperties("Person_home", ""));
    assertNull(reader.readProperties("Person_home", "de"));
    reader.close();

    // A second writer on the same database replaces fr_CA but leaves the root page as it was.
    writer = new DerbyDBPropertyWriterFactory().createPropertyWriter(dir);
    writer.writeProperties(props("Name.Label", "Nom complet"), "Person_home",
        Locale.CANADA_FRENCH);
    writer.close();

    reader = new DerbyDBPropertyReaderFactory().createPropertyReader(dir);
    assertEquals(props("Name.Label", "Nom complet"),
        reader.readProperties("Person_home", "fr_CA"));
    assertEquals(props("Name.Label", "Name"),
        reader.readProperties("Person_home", ""));
  }

  /**
   * Derby: a property name longer than the name column fails the close, and
   * the failed flush leaves no reference rows for a later flush to insert.
   */
  @Test
  public void rejectsNameTooLong() throws Exception {

    // 101 characters, one more than the name column holds.
    String name = new String(new char[101]).replace('\0', 'n');
    File dir = tmp.newFolder();
    PropertyWriter writer = new DerbyDBPropertyWriterFactory()
        .createPropertyWriter(dir);
    writer.writeProperties(props(name, "value"), "Person_home",
        Locale.ENGLISH);
    // The too-long name does not fail at this flush; the test expects the failure only from
    // close().
    writer.flush();
    writer.writeProperties(props("Name.Label", "Name"), "Person_home",
        Locale.ENGLISH);
    try {
      writer.close();
      fail("close() should throw KeyTooLongException");
    } catch (KeyTooLongException e) {
      assertEquals(101, e.getKeyStrLen());
      assertEquals(100, e.getMaxPropNameLen());
      assertEquals(name, e.getNameStr());
    }
    ResultSet rows = DerbyUtils.getConnection(dir, null).createStatement()
        .executeQuery("SELECT COUNT(*) FROM " + DerbyDBPropertyWriter.PAGE_TABLE);
    rows.next();
    // Exactly one page row: the failed flush left no reference rows for the later flush to insert.
    assertEquals(1, rows.getInt(1));
  }

  /**
   * Derby: a database on the classpath is read by its dotted resource name.
   */
  @Test
  public void readsDatabaseFromClasspath() throws Exception {

    File dir = tmp.newFolder();
    PropertyWriter writer = new DerbyDBPropertyWriterFactory()
        .createPropertyWriter(dir);
    writer.writeProperties(props("Name.Label", "Name"), "Person_home",
        Locale.ENGLISH);
    writer.close();

    File classpath = tmp.newFolder();
    // The Derby writer keeps its database in a "db" folder below the given directory.
    Path from = new File(dir, "db").toPath();
    // The folder path a/b/props is what the dotted resource name "a.b.props" refers to.
    Path to = new File(classpath, "a/b/props").toPath();
    // Files.walk yields each directory before its contents, so every parent exists before anything
    // inside it is copied.
    for (Path path : (Iterable<Path>) Files.walk(from)::iterator) {
      Files.createDirectories(to.resolve(from.relativize(path)).getParent());
      Files.copy(path, to.resolve(from.relativize(path)));
    }

    Thread thread = Thread.currentThread();
    ClassLoader loader = thread.getContextClassLoader();
    // The copy is visible only through this loader; the old one is restored in finally so later
    // tests are not affected.
    thread.setContextClassLoader(new URLClassLoader(
        new URL[] {classpath.toURI().toURL()}, loader));
    try {
      PropertyReader reader = new DerbyDBPropertyReaderFactory()
          .createPropertyReader("a.b.props");
      assertEquals(props("Name.Label", "Name"),
          reader.readProperties("Person_home", "en"));
    } finally {
      thread.setContextClassLoader(loader);
    }
  }

  /**
   * Makes properties from alternating names and values.
   */
  private static Properties props(final String... namesAndValues) {

    Properties properties = new Properties();
    // An odd number of arguments throws ArrayIndexOutOfBoundsException on the last name.
    for (int i = 0; i < namesAndValues.length; i += 2) {
      properties.setProperty(namesAndValues[i], namesAndValues[i + 1]);
    }
    return properties;
  }

  /**
   * Loads a properties file.
   */
  private static Properties load(final File file) throws Exception {

    Properties properties = new Properties();
    FileInputStream in = new FileInputStream(file);
    properties.load(in);
    in.close();
    return properties;
  }

}
