/*
 * Attaches the JVM options to a Jetty 6 package install through its init script and its defaults
 * file, either of which may be null. doAttach and doDetach run attachToFile or detachFromFile on
 * each file that is present. insertBlock supplies the edit, a line that appends getJvmOptions to
 * JAVA_OPTIONS. Equality, hashing and toString all treat the pair of files as the identity, and
 * each of them allows null.
 */
package app.attach;

import java.io.File;

public final class Jetty6Environment extends Environment {

  private final File initScript;
  private final File defaultsFile;

  public Jetty6Environment(File initScript,
                           File defaultsFile) {
    this.initScript = initScript;
    this.defaultsFile = defaultsFile;
  }

  @Override
  protected boolean insertBlock(ScriptEditor editor) {
    String log;
    if (SystemUtils.isWindows()) {
      Log.warn("Jetty 6 environment not supported for windows");
      log = "";
    } else {
      log = "JAVA_OPTIONS=\"$JAVA_OPTIONS " + getJvmOptions() + "\"";
    }

    return editor.insertAfter("^.*JAVA_OPTIONS\\=.*$", buildBlock(editor, log));
  }

  @Override
  protected boolean doAttach() {
    boolean ok = true;

    if (initScript != null) {
      ok = attachToFile(initScript);
    }

    // Both files are always processed, even if the first one failed
    if (defaultsFile != null) {
      // The call must stay before "&& ok". Written the other way round, a false ok would
      // short-circuit and the defaults file would never be touched. For example, if the init
      // script fails and the defaults file succeeds, ok stays false.
      ok = attachToFile(defaultsFile) && ok;
    }

    return ok;
  }

  @Override
  protected boolean doDetach() {
    boolean ok = true;

    if (initScript != null) {
      ok = detachFromFile(initScript);
    }

    if (defaultsFile != null) {
      // Same ordering as in doAttach, so the defaults file is detached even when the init script
      // failed. The result is true only if every present file succeeded, and it is true when both
      // files are null.
      ok = detachFromFile(defaultsFile) && ok;
    }

    return ok;
  }

  @Override
  public boolean equals(Object o) {
    if (o == null) {
      return false;
    } else if (!(o instanceof Jetty6Environment)) {
      return false;
    } else {
      Jetty6Environment other = (Jetty6Environment) o;
      // Null fields compare through equalsNullSafe, so two environments with the same init script
      // and no defaults file are equal.
      return ServerInfo.equalsNullSafe(initScript, other.initScript) &&
        ServerInfo.equalsNullSafe(defaultsFile, other.defaultsFile);
    }
  }

  @Override
  public int hashCode() {
    int left = initScript != null ? initScript.hashCode() : 0;
    int right = defaultsFile != null ? defaultsFile.hashCode() : 0;
    // A missing file contributes 0. Equal pairs of files therefore always produce the same XOR.
    return left ^ right;
  }

  @Override
  public String toString() {
    StringBuilder builder = new StringBuilder();
    // Produces "Jetty6Environment (/a : /b)" when both files are set, only one path when just one
    // is set, and "Jetty6Environment ()" when neither is.
    builder.append("Jetty6Environment (");

    if (initScript != null) {
      builder.append(initScript.getAbsolutePath());
      if (defaultsFile != null) {
        builder.append(" : ");
        builder.append(defaultsFile.getAbsolutePath());
      }
    } else if (defaultsFile != null) {
      builder.append(defaultsFile.getAbsolutePath());
    }

    builder.append(")");

    return builder.toString();
  }

  @Override
  public int getFoundCode() {
    // Jetty 6 uses codes 450 to 454, a range not shared with the other environment types here.
    return 450;
  }

  @Override
  public int getAttachCode() {
    return 451;
  }

  @Override
  public int getDetachCode() {
    return 452;
  }


  @Override
  public int getAttachFailedCode() {
    return 453;
  }

  @Override
  public int getDetachFailedCode() {
    return 454;
  }

  @Override
  public String getPath() {
    // Unlike the other environments here, no directory is reported and the result is null.
    return null;
  }
}
