/*
 * Attaches the JVM options to a Play installation used through its play launcher, identified by
 * its home directory. Two scripts under the home, play and framework/build, are edited together.
 * Attach and detach report success only when both edits succeed. insertBlock recognises two ways a
 * script can launch sbt-launch.jar and inserts a line extending the matching options variable just
 * before that launch line.
 */
package app.attach;

import java.io.File;

public final class PlayRunEnvironment extends Environment {

  private final File playHome;
  private final File playDir;
  private final File frameworkBuildDir;

  public PlayRunEnvironment(File playHome) {
    this.playHome = playHome;
    // Both script files are derived from playHome through platformScriptName, which is why equals
    // and hashCode need only playHome.
    this.playDir = new File(playHome, SystemUtils.platformScriptName("play", false));
    this.frameworkBuildDir = new File(playHome, SystemUtils.platformScriptName("framework/build", false));
  }

  @Override
  protected boolean doDetach() {
    // Both calls run before their results are combined, so a failure on the first script does not
    // stop the second from being detached.
    boolean bin = detachFromFile(playDir);
    boolean build = detachFromFile(frameworkBuildDir);

    if (bin && build) {
      return true;
    } else {
      return false;
    }
  }

  @Override
  protected boolean insertBlock(ScriptEditor script) {
    // Unlike the other environments here, Windows returns false at once instead of inserting an
    // empty block.
    if (SystemUtils.isWindows()) {
      Log.warn("Play run environment not supported on Windows");
      return false;
    } else {
      String javaPattern;
      String javaReplacement;

      // The "$JAVA ... ${PLAY_OPTS}" form is tested first, so a script holding both launch lines
      // gets PLAY_OPTS extended. Each pattern is reused unchanged for the insertion, so the line
      // that was tested is the line the block goes before.
      if (script.contains("^.*\"\\$JAVA\".*\\$\\{PLAY_OPTS\\}.*\\s+-jar\\s+.*sbt/sbt-launch\\.jar\\s+.*$")) {
        javaPattern = "^.*\"\\$JAVA\".*\\$\\{PLAY_OPTS\\}.*\\s+-jar\\s+.*sbt/sbt-launch\\.jar\\s+.*$";
        javaReplacement = "PLAY_OPTS=\"$PLAY_OPTS " + getJvmOptions() + "\"";
      } else if (script.contains("^.*java.*\\$\\{JAVA_OPTS\\}.*\\s+-jar\\s+.*sbt/sbt-launch\\.jar\\s+.*$")) {
        javaPattern = "^.*java.*\\$\\{JAVA_OPTS\\}.*\\s+-jar\\s+.*sbt/sbt-launch\\.jar\\s+.*$";
        javaReplacement = "JAVA_OPTS=\"$JAVA_OPTS " + getJvmOptions() + "\"";
      } else {
        // A script with neither launch line is not edited, and the method returns false.
        return false;
      }

      return script.insertBefore(javaPattern, buildBlock(script, javaReplacement));
    }
  }

  @Override
  protected boolean doAttach() {
    // As in doDetach, both scripts are attempted. If play succeeds and framework/build fails, the
    // result is false.
    boolean bin = attachToFile(playDir);
    boolean build = attachToFile(frameworkBuildDir);

    if (bin && build) {
      return true;
    } else {
      return false;
    }
  }

  @Override
  public boolean equals(Object o) {
    if (o == null) {
      return false;
    } else if (!(o instanceof PlayRunEnvironment)) {
      return false;
    } else {
      PlayRunEnvironment other = (PlayRunEnvironment) o;
      return playHome.equals(other.playHome);
    }
  }

  @Override
  public int hashCode() {
    return playHome.hashCode();
  }

  @Override
  public String toString() {
    StringBuilder builder = new StringBuilder();
    builder.append("PlayRunEnvironment (");

    builder.append(playHome.getAbsolutePath());
    builder.append(")");

    return builder.toString();
  }

  @Override
  public int getFoundCode() {
    return 445;
  }

  @Override
  public int getAttachCode() {
    return 446;
  }

  @Override
  public int getDetachCode() {
    return 447;
  }

  @Override
  public int getAttachFailedCode() {
    return 448;
  }

  @Override
  public int getDetachFailedCode() {
    return 449;
  }

  @Override
  public String getPath() {
    return playHome.getAbsolutePath();
  }

}
