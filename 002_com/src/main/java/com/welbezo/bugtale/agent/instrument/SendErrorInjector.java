/*
 * Targets Jetty's Response.sendError(int, String), so the inherited check for status 400 and above
 * runs there.
 */
package com.welbezo.bugtale.agent.instrument;

import java.util.Map;

public final class SendErrorInjector
  extends AbstractCheckInjector
{
  @Override
  protected final Map buildMap()
  {
    return singletonMapOf("org/eclipse/jetty/server/Response", "sendError(ILjava/lang/String;)V");
  }
}
