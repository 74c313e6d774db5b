/*
 * Selects process lines whose lowercased text contains start.jar; a null line never matches and a
 * non-String argument fails the cast.
 */
package app.attach;

public final class JettyProcessMatcher extends ProcessMatcher {

  protected JettyProcessMatcher() {
    super();
  }

  @Override
  public boolean matches(Object o) {
    String line = (String) o;

    if (line == null) {
      return false;
    }

    line = line.toLowerCase();

    return line.contains("start.jar");
  }

}
