/*
 * Attaches the JVM options to a Jetty 7, 8 or 9 install identified by its home directory, editing
 * only the jetty launch script under bin. The block it supplies adds an agent library option and a
 * smart-attach system property as elements of the JAVA_OPTIONS shell array. They go in just before
 * the RUN_ARGS line that expands that array. Identity, hashing, toString and getPath all rest on
 * the home directory alone.
 */
package app.attach;

import java.io.File;

public final class Jetty789Environment extends Environment {

  private final File jettyHome;
  private final File jettyBinary;

  public Jetty789Environment(File jettyHome) {
    this.jettyHome = jettyHome;
    // The script file name comes from shellScriptName, so its exact spelling depends on that
    // helper.
    this.jettyBinary = new File(jettyHome, SystemUtils.shellScriptName("bin/jetty"));
  }

  @Override
  protected boolean insertBlock(ScriptEditor editor) {
    String log;

    if (SystemUtils.isWindows()) {
      Log.warn("Jetty environment (7/8/9) not supported on Windows");
      log = "";
    } else {
      StringBuilder builder = new StringBuilder();

      builder.append("JAVA_OPTIONS+=(\"-agentlib:TakipiAgent\")");
      builder.append(FileUtils.LINE_SEPARATOR);

      builder.append("JAVA_OPTIONS+=(\"-Dtakipi.smart.attach=true\")");

      log = builder.toString();
    }

    // Inserting before the RUN_ARGS=(${JAVA_OPTIONS[@]} ...) line means both += appends land in
    // the array before it is copied into RUN_ARGS. On Windows the block text is empty.
    return editor.insertBefore("^\\s*RUN_ARGS\\=\\(\\$\\{JAVA_OPTIONS\\[\\@\\]\\}\\s+.*$", buildBlock(editor, log));
  }

  @Override
  protected boolean doAttach() {
    return attachToFile(jettyBinary);
  }

  @Override
  protected boolean doDetach() {
    return detachFromFile(jettyBinary);
  }

  @Override
  public boolean equals(Object o) {
    if (o == null) {
      return false;
    } else if (!(o instanceof Jetty789Environment)) {
      return false;
    } else {
      Jetty789Environment other = (Jetty789Environment) o;
      // jettyBinary is derived from jettyHome, so comparing the homes is enough.
      return jettyHome.equals(other.jettyHome);
    }
  }

  @Override
  public int hashCode() {
    return jettyHome.hashCode();
  }

  @Override
  public String toString() {
    StringBuilder builder = new StringBuilder();
    builder.append("JettyEnvironment(7/8/9) (");

    builder.append(jettyHome.getAbsolutePath());
    builder.append(")");

    return builder.toString();
  }

  @Override
  public int getFoundCode() {
    return 455;
  }

  @Override
  public int getAttachCode() {
    return 456;
  }

  @Override
  public int getDetachCode() {
    return 457;
  }

  @Override
  public int getAttachFailedCode() {
    return 458;
  }

  @Override
  public int getDetachFailedCode() {
    return 459;
  }

  @Override
  public String getPath() {
    return jettyHome.getAbsolutePath();
  }

}
