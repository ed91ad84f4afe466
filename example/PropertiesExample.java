import norvora.util.client.message.OnlineHelpInterimMetadata;
import norvora.util.client.persistence.DerbyDBPropertyReaderFactory;
import norvora.util.client.persistence.DerbyDBPropertyWriterFactory;
import norvora.util.client.persistence.FilePropertyWriterFactory;
import norvora.util.client.persistence.PropertyReader;
import norvora.util.client.persistence.PropertyWriter;
import norvora.util.client.persistence.PropertyWriterFactory;

import java.io.File;
import java.util.Arrays;
import java.util.Locale;
import java.util.Properties;

/**
 * Writes two pages in two locales as property files and into a Derby
 * database below the folder given on the command line, then reads the
 * database back and prints what it holds.
 * 
 */
public class PropertiesExample {

  /**
   * The locales the pages are written in.
   */
  private static final Locale[] LOCALES = {Locale.ROOT, Locale.CANADA_FRENCH};

  /**
   * Runs the example.
   * 
   * @param args
   *          the folder to write to.
   * @throws Exception
   *           if a page could not be written or read.
   */
  public static void main(final String[] args) throws Exception {

    // With no argument this throws ArrayIndexOutOfBoundsException before anything is written.
    File dir = new File(args[0]);
    // Property files go into a "files" subfolder, while the Derby database is written below dir
    // itself, which is where the reader below looks.
    write(new FilePropertyWriterFactory(), new File(dir, "files"), true);
    write(new DerbyDBPropertyWriterFactory(), dir, false);

    PropertyReader reader = new DerbyDBPropertyReaderFactory()
        .createPropertyReader(dir);
    for (String page : new String[] {"Person_home", "Person_address"}) {
      for (Locale locale : LOCALES) {
        // Root pages are read under the empty locale code, and a page and locale never stored
        // prints as null.
        System.out.println(page + " [" + locale + "]: "
            + reader.readProperties(page, locale.toString()));
      }
    }
    reader.close();
  }

  /**
   * Writes both pages in both locales with a writer from the given factory,
   * adding help metadata for the "Person_home" page if asked to.
   */
  private static void write(final PropertyWriterFactory factory,
      final File dir, final boolean withHelp) throws Exception {

    PropertyWriter writer = factory.createPropertyWriter(dir);
    for (Locale locale : LOCALES) {
      // Locale.ROOT prints as an empty string, so root values get no suffix; fr_CA gives "Name
      // (fr_CA)".
      String suffix = locale.toString().isEmpty() ? "" : " (" + locale + ")";
      Properties home = new Properties();
      home.setProperty("Name.Label", "Name" + suffix);
      home.setProperty("Name.Help", "The person's full name" + suffix);
      home.setProperty("Help.PageDescription", "A person" + suffix);
      writer.writeProperties(home, "Person_home", locale);
      Properties address = new Properties();
      address.setProperty("Street.Label", "Street" + suffix);
      writer.writeProperties(address, "Person_address", locale);
    }
    // Help is written only for pages still queued, so this must come after writeProperties and
    // before the writer is flushed or closed.
    if (withHelp) {
      writer.addHelpMetadata("Person_home",
          new OnlineHelpInterimMetadata(Arrays.asList("Name")));
    }
    // Closing flushes the queued pages.
    writer.close();
  }

}
