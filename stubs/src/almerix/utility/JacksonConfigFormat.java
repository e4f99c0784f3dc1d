// Stand-in for the JacksonConfigFormat enum of the maker's separate utility library, which no
// registry serves: only the format that streamfinder uses.
package almerix.utility;

/** The file formats JacksonConfig reads. */
public enum JacksonConfigFormat {
  JSON
}
