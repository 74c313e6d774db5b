/*
 * Finds Play installations run through the play launcher on Unix-like systems. findDefaults merges
 * homes derived from play entries on the command search path with homes taken from running
 * processes that launch framework/sbt/sbt-launch.jar. It collects them in a HashSet, so equal
 * environments collapse to one. Every candidate, including a user-given directory in
 * createEnvironment, must contain play, framework/build and framework/sbt/sbt-launch.jar. On
 * Windows each lookup logs a warning and yields nothing.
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

public final class PlayRunLocator extends EnvironmentDetector {

  /**
   * Group 1 is the text between -jar and framework/sbt/sbt-launch.jar, matched lazily. For "java
   * -jar /opt/play/framework/sbt/sbt-launch.jar run" it is "/opt/play/", trailing slash included.
   * Whitespace must follow the jar name.
   */
  private static final Pattern sbtLaunchPattern = Pattern.compile("(?i)^.*\\s-jar\\s+(.*?)framework/sbt/sbt-launch\\.jar\\s.*$");

  @Override
  protected String getName() {
    return "play run";
  }

  @Override
  protected Collection findDefaults() {
    Collection found = new HashSet();

    Collection whichResult;

    if (SystemUtils.isWindows()) {
      Log.warn("Locating which play for windows not supported");
      whichResult = Collections.emptyList();
    } else {
      whichResult = findPlayWithWhich();
    }

    found.addAll(whichResult);

    Collection playRunProcesses;

    if (SystemUtils.isWindows()) {
      Log.warn("Locating play run process for windows not supported");
      playRunProcesses = Collections.emptyList();
    } else {
      playRunProcesses = findPlayRunProcesses();
    }

    found.addAll(playRunProcesses);

    return found;
  }

  @Override
  protected Environment createEnvironment(File directory) {
    if (SystemUtils.isWindows()) {
      Log.warn("Validating play run directory not supported in windows");
      return null;
    } else {
      return playRunEnvironmentAt(directory);
    }
  }

  private static Collection findPlayRunProcesses() {
    // The matcher keeps lines mentioning sbt-launch.jar. Lines where the regex finds no home are
    // logged and skipped.
    Collection processLines = SystemUtils.listProcesses(new PlayRunProcessMatcher());

    if (processLines.isEmpty()) {
      Log.debug("No play run process found");
      return Collections.emptyList();
    }

    Collection rtn = new ArrayList();

    Iterator iterator = processLines.iterator();

    while (iterator.hasNext()) {
      String line = (String) iterator.next();
      Log.debug("Found play run process - " + line);

      Matcher matcher = sbtLaunchPattern.matcher(line);
      boolean found = matcher.find();

      if (!found) {
        Log.debug("Didn't find bootstap.jar in the process");
        continue;
      }

      String playHomePath = matcher.group(1);

      // java.io.File drops the trailing separator left in the captured group, so "/opt/play/"
      // checks the same directory as "/opt/play".
      File playDirectory = new File(playHomePath);

      Environment environment = playRunEnvironmentAt(playDirectory);

      if (environment != null) {
        rtn.add(environment);
      }

    }

    return rtn;
  }

  private static Collection findPlayWithWhich() {
    Log.debug("Start looking for play with which");

    // Only results ending in /play are used. Anything else, such as a path ending in /play.sh, is
    // logged and ignored.
    Collection pathResults = SystemUtils.findCommandPaths("play");

    Collection rtn = new ArrayList();

    Iterator iterator = pathResults.iterator();

    while (iterator.hasNext()) {
      String path = (String) iterator.next();

      if (!path.endsWith("/play")) {
        Log.debug("Got non-matching which play result - " + path);
      } else {
        Log.debug("Got which play result - " + path);

        String playPath = null;
        try {
          // Canonicalising resolves a symlink such as /usr/local/bin/play to the real launcher, so
          // the directory taken next is the one holding that launcher. A failure is logged and the
          // entry is skipped.
          playPath = new File(path).getCanonicalPath();
        } catch (Exception e) {
          Log.warn("Failed getting canonical path for " + path);
        }

        if (playPath != null) {
          // Strips the file name, so "/opt/play-2.0/play" becomes "/opt/play-2.0".
          String playHome = playPath.substring(0, playPath.lastIndexOf("/"));

          Log.debug("Checking for play in canonical path - " + playHome);

          Environment environment = playRunEnvironmentAt(new File(playHome));

          if (environment != null) {
            rtn.add(environment);
          }
        }
      }
    }

    return rtn;
  }

  private static Environment playRunEnvironmentAt(File directory) {
    if (!SystemUtils.isExistingDirectory(directory)) {
      return null;
    }

    File play = new File(directory, "play");
    File build = new File(directory, "framework/build");
    File sbtLaunch = new File(directory, "framework/sbt/sbt-launch.jar");

    // All three must be regular files; if any one is missing, the directory is rejected.
    if (!SystemUtils.isRegularFile(play) ||
      !SystemUtils.isRegularFile(build) ||
      !SystemUtils.isRegularFile(sbtLaunch)) {
      return null;
    }

    Log.info("Found play run environmemt at " + directory.getAbsolutePath());

    return new PlayRunEnvironment(SystemUtils.canonicalOrSelf(directory));
  }
}
