package com.vmware.vr.vrops.util;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Encapsulates the version and build number of this plugin.
 */
public class PluginVersion {
  private static final String VERSION_PROPS = "plugin-version.properties";
  private static final String DEFAULT_VERSION = "8.3.1";
  private static final Integer DEFAULT_BUILD_NUMBER = 0;

  private static final String VERSION;
  private static final String BUILD_NUMBER;

  /* Static constructor */
  static {
    // First, define defaults
    Properties props = new Properties();
    // Defaults go in first, so a missing file or key still yields a version and a build number.
    props.setProperty("version", DEFAULT_VERSION);
    props.setProperty("buildNumber", DEFAULT_BUILD_NUMBER.toString());

    // Then load from version-props and overwrite defaults
    props = tryLoad(props);

    VERSION = props.getProperty("version");
    // A non-numeric value such as "abc" falls back to 0 rather than failing class initialization.
    BUILD_NUMBER = tryParseInt(props.getProperty("buildNumber"),
        DEFAULT_BUILD_NUMBER).toString();
  }


  /**
   * Returns this plugin's version.
   */
  public static String getVersion() {
    return VERSION;
  }

  /**
   * Returns this plugin's build.
   */
  public static String getBuildNumber() {
    return BUILD_NUMBER;
  }

  /**
   * Tries to load the properties defined in VERSION_PROPS and adds them as
   * children to defaults. If anything goes wrong, the defaults are returned.
   *
   * @param defaults A properties set with the defaults.
   */
  private static Properties tryLoad(Properties defaults) {
    // The loaded file is searched first, and the defaults table answers any key the file lacks.
    Properties props = new Properties(defaults);
    ClassLoader thisLoader = PluginVersion.class.getClassLoader();

    InputStream versionPropsStream = thisLoader.getResourceAsStream(VERSION_PROPS);
    // A missing resource is reported and handled like an empty file.
    if (versionPropsStream == null) {
      printError("Unable to load resource file", new FileNotFoundException(VERSION_PROPS));
      return props;
    }

    // try-with-resources closes the stream even when load throws, and the defaults stay in place.
    try (InputStream is = versionPropsStream) {
      props.load(is);
    } catch (IOException e) {
      printError("Unable to load resource file", e);
    }

    return props;
  }

  private static Integer tryParseInt(String value, int defaultValue) {
    try {
      return Integer.parseInt(value);
    } catch (NumberFormatException nfe) {
      String msg = String.format("Unable to parse '%s' as integer.", value);
      printError(msg, nfe);

      return defaultValue;
    }
  }

  private static void printError(String msg, Exception exc) {
    System.out.println(msg);
    exc.printStackTrace(System.out);
  }
}
