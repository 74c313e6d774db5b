package com.welbezo.bugtale.agent.instrument;

import java.util.Map;

/**
 * Monitors org.apache.catalina.connector.Response.
 */

public final class TomcatSendErrorInstrumenter extends SendErrorInstrumenter
  {

  @Override
  protected final Map buildMap()
    {
    return singletonMapOf("org/apache/catalina/connector/Response", "sendError(ILjava/lang/String;)V");
    }
  
  }
