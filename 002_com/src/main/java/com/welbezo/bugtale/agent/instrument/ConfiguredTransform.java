package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.config.TT;

final class ConfiguredTransform implements LogCallEmitter {

    private int level;

    ConfiguredTransform(int level) {
        this.level = level;
    }

    @Override
    public final int bindSink(MethodContext methodData) {
        if (!TT.c.eM)
            return -1;

        return Instrumenter.computeProbeId(methodData.getFlags(), methodData.getClassName(), level);
    }

}
