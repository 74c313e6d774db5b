/*
 * Selects process lines containing sbt-launch.jar regardless of letter case; null lines never
 * match and a non-String argument fails the cast.
 */
package app.attach;

public final class PlayRunProcessMatcher extends ProcessMatcher {

  protected PlayRunProcessMatcher() {
    super();
  }

  @Override
  public boolean matches(Object o) {
    String line = (String) o;

    if (line == null) {
      return false;
    }

    line = line.toLowerCase();

    return line.contains("sbt-launch.jar");
  }

}
