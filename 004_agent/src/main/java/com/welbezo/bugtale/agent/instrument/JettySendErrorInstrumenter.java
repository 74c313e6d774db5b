package com.welbezo.bugtale.agent.instrument;

import java.util.Map;

/**
 * Monitors org.eclipse.jetty.server.Response.
 */

public final class JettySendErrorInstrumenter extends SendErrorInstrumenter
  {

  @Override
  protected final Map buildMap()
    {
    return singletonMapOf("org/eclipse/jetty/server/Response", "sendError(ILjava/lang/String;)V");
    }
  
}
