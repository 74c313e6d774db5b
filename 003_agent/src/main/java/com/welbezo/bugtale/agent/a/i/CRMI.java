package com.welbezo.bugtale.agent.a.i;

import java.util.Map;

/**
 * The object handed to the method-key pass (KeyedClassTransformer): the Long key of each method
 * to mark, by method identifier (name + descriptor).
 */
public interface CRMI {
    Map getEntries();
}
