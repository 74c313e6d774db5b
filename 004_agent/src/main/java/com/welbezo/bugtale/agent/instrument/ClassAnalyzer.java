package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.org.objectweb.asm.ClassReader;

import java.util.HashMap;
import java.util.Map;

public abstract class ClassAnalyzer {

    public final Map results;

    public ClassAnalyzer() {
        this.results = new HashMap();
    }

    public abstract void analyze(ClassReader classReader);

    public final void putResult(String key, Integer result) {
        if(key == null || key.isEmpty()) return;

        this.results.put(key, result);
    }

}
