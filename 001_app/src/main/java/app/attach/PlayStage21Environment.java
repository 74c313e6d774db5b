/*
 * Attaches the JVM options to a staged Play 2.1 application by editing its start script. The block
 * appends getJvmOptions to the classpath variable. It goes just before the line that execs java
 * with -cp $classpath and play.core.server.NettyServer. Identity rests on the stage directory and
 * the start script. The hash uses the directory only, which stays consistent with equals.
 */
package app.attach;

import java.io.File;

public final class PlayStage21Environment extends Environment {

  private final File stageDir;
  private final File startScript;

  public PlayStage21Environment(File stageDir, File startScript) {
    this.stageDir = stageDir;
    this.startScript = startScript;
  }

  @Override
  protected boolean insertBlock(ScriptEditor editor) {
    String log;

    if (SystemUtils.isWindows()) {
      log = "";
      Log.warn("Play stage 2.1 environment not supported on Windows");
    } else {
      // $classpath is expanded unquoted in the exec line. The words appended after the space are
      // therefore split into separate java arguments that follow the classpath value and come
      // before the main class.
      log = "classpath=\"$classpath " + getJvmOptions() + "\"";
    }

    // The block must come before the exec line, because exec replaces the shell and nothing after
    // it runs. On Windows the block text is empty.
    return editor.insertBefore("^\\s*exec java \\$\\* -cp \\$classpath play\\.core\\.server\\.NettyServer", buildBlock(editor, log));
  }

  @Override
  protected boolean doAttach() {
    return attachToFile(startScript);
  }

  @Override
  protected boolean doDetach() {
    return detachFromFile(startScript);
  }

  @Override
  public boolean equals(Object o) {
    if (o == null) {
      return false;
    } else if (!(o instanceof PlayStage21Environment)) {
      return false;
    } else {
      PlayStage21Environment other = (PlayStage21Environment) o;
      return stageDir.equals(other.stageDir) &&
        startScript.equals(other.startScript);
    }
  }

  @Override
  public int hashCode() {
    return stageDir.hashCode();
  }

  @Override
  public String toString() {
    StringBuilder builder = new StringBuilder();
    builder.append("Play2.1 StageEnvironment (");

    builder.append(stageDir.getAbsolutePath());
    builder.append("/");
    // Only the start script's file name is appended, as in "Play2.1 StageEnvironment
    // (/srv/app/stage/start)".
    builder.append(startScript.getName());
    builder.append(")");

    return builder.toString();
  }

  @Override
  public int getFoundCode() {
    return 475;
  }

  @Override
  public int getAttachCode() {
    return 476;
  }

  @Override
  public int getDetachCode() {
    return 477;
  }

  @Override
  public int getAttachFailedCode() {
    return 478;
  }

  @Override
  public int getDetachFailedCode() {
    return 479;
  }

  @Override
  public String getPath() {
    return stageDir.getAbsolutePath();
  }

}
