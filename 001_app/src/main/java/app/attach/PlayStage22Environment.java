/*
 * Attaches the JVM options to a staged Play 2.2 or later application by editing its start script.
 * The block adds an agent library option and a smart-attach system property to the java_args bash
 * array. They go right after the line declaring that array, so the array already exists when they
 * are added. Identity rests on the stage directory and the start script, and the hash is taken
 * from the directory only, which agrees with equals.
 */
package app.attach;

import java.io.File;

public final class PlayStage22Environment extends Environment {

  private final File stageDir;
  private final File startScript;

  public PlayStage22Environment(File stageDir, File startScript) {
    this.stageDir = stageDir;
    this.startScript = startScript;
  }

  @Override
  protected boolean insertBlock(ScriptEditor editor) {
    String log;

    if (SystemUtils.isWindows()) {
      log = "";
      Log.warn("Play stage 2.2+ environment not supported on Windows");
    } else {
      StringBuilder builder = new StringBuilder();

      // The quoted "${java_args[@]}" re-expands each current element as one word, so existing
      // arguments stay intact and the new one is appended at the end.
      builder.append("java_args=( \"${java_args[@]}\" \"-agentlib:TakipiAgent\" )");
      builder.append(FileUtils.LINE_SEPARATOR);

      builder.append("java_args=( \"${java_args[@]}\" \"-Dtakipi.smart.attach=true\" )");

      log = builder.toString();
    }

    // Matches only a line holding "declare -a java_args", with optional surrounding spaces. On
    // Windows the block text is empty.
    return editor.insertAfter("^\\s*declare -a java_args\\s*$", buildBlock(editor, log));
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
    } else if (!(o instanceof PlayStage22Environment)) {
      return false;
    } else {
      PlayStage22Environment other = (PlayStage22Environment) o;
      // Both fields must be equal. Two start scripts in one stage directory are unequal but share
      // a hash, which is still consistent.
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
    builder.append("Play2.2 StageEnvironment (");

    builder.append(stageDir.getAbsolutePath());
    // Produces, for example, "Play2.2 StageEnvironment (/srv/app/stage/start)".
    builder.append("/");
    builder.append(startScript.getName());
    builder.append(")");

    return builder.toString();
  }

  @Override
  public int getFoundCode() {
    // Stage 2.2 uses codes 470 to 474, separate from stage 2.1's 475 to 479.
    return 470;
  }

  @Override
  public int getAttachCode() {
    return 471;
  }

  @Override
  public int getDetachCode() {
    return 472;
  }

  @Override
  public int getAttachFailedCode() {
    return 473;
  }

  @Override
  public int getDetachFailedCode() {
    return 474;
  }

  @Override
  public String getPath() {
    return stageDir.getAbsolutePath();
  }

}
