package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.org.objectweb.asm.Label;

public final class LocalVariable {

    public final String type;
    public int index;

    public LocalVariable(String name, String type, String signature, Label startLabel, Label endLabel) {
        this.type = type;
        this.index = -1;
    }

}
