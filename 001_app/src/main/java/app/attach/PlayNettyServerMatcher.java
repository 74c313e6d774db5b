/*
 * Selects process lines containing play.core.server.NettyServer in any letter case; null lines are
 * rejected and a non-String argument fails the cast.
 */
package app.attach;

public final class PlayNettyServerMatcher extends ProcessMatcher {

  protected PlayNettyServerMatcher() {
    super();
  }

  @Override
  public boolean matches(Object o) {
    String line = (String) o;

    if (line == null) {
      return false;
    }

    line = line.toLowerCase();

    return line.contains("play.core.server.nettyserver");
  }

}
