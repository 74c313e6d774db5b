/*
 * Finds staged Play 2.1 applications on Unix-like systems. findDefaults scans running processes
 * whose command line names play.core.server.NettyServer and pulls the stage directory out of the
 * java -cp classpath. A relative classpath is resolved through the process working directory.
 * createEnvironment runs the same check on a user-given directory. That check needs a start
 * script, a lib directory holding a play jar named as version 2.1, a start script that execs java
 * with $classpath and NettyServer, and a classpath assignment naming a 2.1 play jar.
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

public final class PlayStage21Locator extends EnvironmentDetector {

  /**
   * Group 1 is the numeric second field of the process line, used as the process id. Group 2 is
   * the directory in front of a /lib/play*.jar classpath entry. The line must also contain java,
   * -cp and play.core.server.NettyServer in that order.
   */
  private static final Pattern playProcessPattern = Pattern.compile("(?i)^\\s*\\w+\\s+(\\d+).*\\s*java.*\\s+-cp\\s+.*?[\\:\\s]([^\\s^\\:]+)/lib/play[^\\s^/^\\:]+\\.jar.*play\\.core\\.server\\.NettyServer.*$");
  /**
   * Anchored at both ends and applied to bare file names. "play.play_2.10-2.1.0.jar" gives 2, 1
   * and 0 from the last three dotted numbers.
   */
  private static final Pattern playJarVersionPattern = Pattern.compile("(?i)^play\\..*(\\d+)\\.(\\d+)\\.(\\d+)\\.jar$");
  /**
   * Unanchored and applied with find to a whole classpath line. In
   * "lib/play.play_2.10-2.1.0.jar:lib/x.jar" the lazy part grows until three dotted numbers end in
   * .jar, again giving 2, 1 and 0.
   */
  private static final Pattern playJarPattern = Pattern.compile("(?i)play\\.[^\\s:/\"]*?(\\d+)\\.(\\d+)\\.(\\d+)\\.jar");

  @Override
  protected String getName() {
    return "play 2.1 stage";
  }

  @Override
  protected Collection findDefaults() {
    Collection found = new HashSet();

    Collection playProcesses;

    if (SystemUtils.isWindows()) {
      Log.warn("Locating play 2.1 stage process for windows not supported");
      playProcesses = Collections.emptyList();
    } else {
      playProcesses = findPlayStageProcesses();
    }

    found.addAll(playProcesses);

    return found;
  }

  @Override
  protected Environment createEnvironment(File directory) {
    if (SystemUtils.isWindows()) {
      Log.warn("Validating play 2.1 stage directory not supported in windows");
      return null;
    } else {
      return playStageEnvironmentAt(directory);
    }
  }

  private static Collection findPlayStageProcesses() {
    Collection processLines = SystemUtils.listProcesses(new PlayNettyServerMatcher());

    if (processLines.isEmpty()) {
      Log.debug("No play stage process found");
      return Collections.emptyList();
    }

    Collection rtn = new ArrayList();

    Iterator iterator = processLines.iterator();

    while (iterator.hasNext()) {
      String line = (String) iterator.next();
      Log.debug("Found play stage process - " + line);

      Matcher matcher = playProcessPattern.matcher(line);
      boolean found = matcher.find();

      if (!found) {
        Log.debug("Didn't find proper markers in the process");
        continue;
      }

      // Group 2 is the stage directory, for example "/srv/app" from a classpath entry
      // "/srv/app/lib/play.play_2.10-2.1.0.jar".
      String playPath = matcher.group(2);

      File playDirectory;

      // A relative classpath is resolved against the process working directory
      if (playPath.equals(".") || playPath.startsWith("./")) {
        Integer pid = Integer.valueOf(matcher.group(1));
        playDirectory = SystemUtils.findProcessCwd(pid.intValue());
      } else {
        playDirectory = new File(playPath);
      }

      Environment environment = playStageEnvironmentAt(playDirectory);

      if (environment != null) {
        rtn.add(environment);
      }

    }

    return rtn;
  }

  /**
   * dashes set to true picks the anchored file-name pattern, and false picks the unanchored
   * classpath pattern. Only major and minor are compared, so 2.1.5 passes while 2.2.0 and 2.10.0
   * do not.
   */
  private static boolean matchesPlayJarVersion(String path, boolean dashes) {
    Pattern playRegex;

    if (dashes) {
      playRegex = playJarVersionPattern;
    } else {
      playRegex = playJarPattern;
    }

    Matcher matcher = playRegex.matcher(path);

    boolean matchRegex = matcher.find();

    if (!matchRegex) {
      return false;
    }

    int major = Integer.valueOf(matcher.group(1));
    int minor = Integer.valueOf(matcher.group(2));

    return (major == 2) && (minor == 1);
  }

  private static boolean hasPlayJar(File lib) {
    // A missing lib directory counts as having no Play jar.
    if (!SystemUtils.isExistingDirectory(lib)) {
      return false;
    }

    File[] listing = lib.listFiles();
    int length = listing.length;

    for (int i = 0; i < length; i++) {
      File file = listing[i];

      // Only regular files are tested, and a name must start with "play." to match the anchored
      // pattern.
      if (SystemUtils.isRegularFile(file)) {
        String name = file.getName();
        if (matchesPlayJarVersion(name, true)) {
          return true;
        }
      }
    }

    return false;
  }

  private static Environment playStageEnvironmentAt(File directory) {
    if (!SystemUtils.isExistingDirectory(directory)) {
      return null;
    }

    File lib = new File(directory, "lib");
    File startScript = new File(directory, "start");

    // The cheap file checks run before the start script is loaded and scanned.
    if (!SystemUtils.isRegularFile(startScript)) {
      return null;
    }

    if (!hasPlayJar(lib)) {
      return null;
    }

    // This check also stops here on Windows, before the script is read.
    if (!SystemUtils.isRegularFile(startScript) ||
      SystemUtils.isWindows()) {
      return null;
    }

    ScriptEditor scriptEditor = ServerInfo.loadConfigFile(startScript);

    if (scriptEditor == null) {
      return null;
    }

    // The exec line must be present because PlayStage21Environment inserts its block directly
    // before it.
    boolean execJava = scriptEditor.contains("exec java \\$\\* -cp \\$classpath play\\.core\\.server\\.NettyServer");

    if (!execJava) {
      return null;
    }

    // The version is checked a second time in the script's own classpath assignment. A script
    // without that line, or one naming no 2.1 play jar, rejects the directory.
    String classpath = scriptEditor.findMatch("^classpath=\".*\"$");

    if (classpath == null) {
      return null;
    }

    boolean versionOk = matchesPlayJarVersion(classpath, false);

    if (!versionOk) {
      return null;
    }

    Log.info("Found play2.1 stage environmemt at " + directory.getAbsolutePath());

    // Both paths go through canonicalOrSelf before they become the fields that equals compares.
    return new PlayStage21Environment(SystemUtils.canonicalOrSelf(directory),
      SystemUtils.canonicalOrSelf(startScript));
  }
}
