package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.a.tvm.TT;

final class EnabledFrameResolver implements LogCallEmitter {
    private int mask;

    EnabledFrameResolver(int flags) {
        this.mask = flags;
    }

    @Override
    public final int bindSink(MethodContext ctx) {
        if (!TT.config.enableMetrics) {
            return -1;
        } else {
            return InstrumentEngine.computeIndex(ctx.getFlags(), ctx.getClassName(), this.mask);
        }
    }
}
