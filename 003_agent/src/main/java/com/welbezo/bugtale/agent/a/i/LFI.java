package com.welbezo.bugtale.agent.a.i;

import java.util.Map;

/**
 * The object handed to the LogFace pass (ConfigClassTransformer): the LogFace configurations by
 * method identifier (name + descriptor).
 */
public interface LFI {
    Map getMethodConfigs();
}
