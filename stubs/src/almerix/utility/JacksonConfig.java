// Stand-in for the JacksonConfig class of the maker's separate utility library, which no registry
// serves: only the readConfig method that streamfinder calls, reading JSON with Jackson.
package almerix.utility;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;

/** Reads configuration objects from files. */
public class JacksonConfig {

  /**
   * Reads the file into a new object of the given type.
   * @param mapper The mapper to read with, or null for a plain ObjectMapper.
   * @throws UncheckedIOException If the file cannot be read or does not fit the type.
   */
  public static <T> T readConfig(String filename, ObjectMapper mapper, Class<T> type, JacksonConfigFormat format) {
    ObjectMapper reader = mapper != null ? mapper : new ObjectMapper();
    try {
      return reader.readValue(new File(filename), type);
    } catch (IOException e) {
      throw new UncheckedIOException("Cannot read configuration " + filename, e);
    }
  }
}
