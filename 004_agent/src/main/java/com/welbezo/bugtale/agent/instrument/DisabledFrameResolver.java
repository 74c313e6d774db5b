package com.welbezo.bugtale.agent.instrument;

final class DisabledFrameResolver implements LogEmitter {
    @Override
    public final int bindContext(MethodContext ctx) {
        return -1;
    }
}
