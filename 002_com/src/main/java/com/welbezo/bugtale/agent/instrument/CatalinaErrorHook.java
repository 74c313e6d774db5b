/*
 * Maps the catalina connector Response class to its sendError(int, String) method as the only
 * target for the inherited injector.
 */
package com.welbezo.bugtale.agent.instrument;

import java.util.Map;

public final class CatalinaErrorHook extends AbstractCheckInjector
{
    @Override
    protected final Map buildMap() {
        return singletonMapOf("org/apache/catalina/connector/Response", "sendError(ILjava/lang/String;)V");
    }
}
