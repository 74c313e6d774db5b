/*
 * Finds Jetty installs on Unix-like systems and turns them into environments. findDefaults
 * combines a Jetty 6 package layout under the filesystem root with Jetty 7/8/9 homes taken from
 * running processes whose command line names start.jar. createEnvironment checks a user-given
 * directory, preferring the 7/8/9 layout and falling back to the Jetty 6 layout beneath it. On
 * Windows each lookup logs a warning and finds nothing.
 */
package app.attach;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class JettyLocator extends EnvironmentDetector {

  /**
   * Captures the directory in front of /start.jar after -jar, ignoring letter case. For "java -jar
   * /opt/jetty/start.jar --daemon", group 1 is "/opt/jetty". Whitespace must follow start.jar, and
   * a slash must come before it.
   */
  private static final Pattern JETTY_START_JAR_PATTERN = Pattern.compile("(?i)^.*\\s-jar\\s+([^\\s]*)/start\\.jar\\s.*$");

  @Override
  protected String getName() {
    return "jetty";
  }

  @Override
  protected Collection findDefaults() {
    // A HashSet, so two processes started from the same Jetty home give equal environments and
    // only one is kept.
    Collection found = new HashSet();

    Jetty6Environment jetty6;

    if (SystemUtils.isWindows()) {
      Log.warn("Locating jetty 6 for windows not supported");
      jetty6 = null;
    } else {
      jetty6 = jetty6EnvironmentAt(new File("/"));
    }

    if (jetty6 != null) {
      found.add(jetty6);
    }

    Collection jettyProcesses;

    if (SystemUtils.isWindows()) {
      Log.warn("Locating jetty process for windows not supported");
      jettyProcesses = Collections.emptyList();
    } else {
      jettyProcesses = findJettyProcesses();
    }

    found.addAll(jettyProcesses);

    return found;
  }

  @Override
  protected Environment createEnvironment(File directory) {
    if (SystemUtils.isWindows()) {
      Log.warn("Validating jetty directory not supported in windows");
      return null;
    } else {
      Environment environment = jettyEnvironmentAt(directory);
      // A directory holding start.jar and bin/jetty.sh is taken as Jetty 7/8/9. Otherwise it is
      // checked for etc/init.d/jetty or etc/default/jetty beneath it.
      return (environment != null) ? environment : jetty6EnvironmentAt(directory);
    }
  }

  /*
   * jetty 6 as installed by a package: etc/init.d/jetty and/or etc/default/jetty under the root
   */
  private static Jetty6Environment jetty6EnvironmentAt(File root) {
    File initScript = new File(root, "etc/init.d/jetty");
    File defaultsFile = new File(root, "etc/default/jetty");

    // Either file alone is enough; there is no environment only when both are missing.
    if (!SystemUtils.isRegularFile(initScript) && !SystemUtils.isRegularFile(defaultsFile)) {
      return null;
    }

    // A file that is not a regular file is passed as null. For example, a root with only
    // etc/default/jetty gives an environment with a null init script.
    return new Jetty6Environment(SystemUtils.isRegularFile(initScript) ? initScript : null,
      SystemUtils.isRegularFile(defaultsFile) ? defaultsFile : null);
  }

  private static Collection findJettyProcesses() {
    // The matcher keeps every line containing start.jar in any letter case. The regex below must
    // then pull a directory out of each line.
    Collection processLines = SystemUtils.listProcesses(new JettyProcessMatcher());

    if (processLines.isEmpty()) {
      Log.debug("No jetty process found");
      return Collections.emptyList();
    }

    Collection rtn = new ArrayList();

    Iterator iterator = processLines.iterator();

    while (iterator.hasNext()) {
      String line = (String) iterator.next();
      Log.debug("Found jetty process - " + line);

      Matcher matcher = JETTY_START_JAR_PATTERN.matcher(line);
      boolean found = matcher.find();

      if (!found) {
        Log.debug("Didn't find start.jar in the process");
        continue;
      }

      // Group 1 is the directory. It is kept only if it passes the same layout check used for a
      // user-given directory.
      String tomcatHomePath = matcher.group(1);

      File jettyDirectory = new File(tomcatHomePath);

      Environment environment = jettyEnvironmentAt(jettyDirectory);

      if (environment != null) {
        rtn.add(environment);
      }

    }

    return rtn;
  }

  private static Environment jettyEnvironmentAt(File directory) {
    if (!SystemUtils.isExistingDirectory(directory)) {
      return null;
    }

    File startJar = new File(directory, "start.jar");
    File jettyScript = new File(directory, "bin/jetty.sh");

    // Both start.jar and bin/jetty.sh must be regular files; a directory with only one of them is
    // rejected.
    if (!SystemUtils.isRegularFile(startJar) || !SystemUtils.isRegularFile(jettyScript)) {
      return null;
    }

    Log.info("Found jetty (7/8/9) environmemt at " + directory.getAbsolutePath());

    return new Jetty789Environment(SystemUtils.canonicalOrSelf(directory));
  }
}
