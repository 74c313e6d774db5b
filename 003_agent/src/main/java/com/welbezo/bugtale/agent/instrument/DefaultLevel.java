package com.welbezo.bugtale.agent.instrument;

// The level emitter of a method that no instrumentation level selected: it has no index.
final class DefaultLevel implements CodeEmitter {

    @Override
    public final int computeFrameSize(MethodContext context) {
        return -1;
    }
}
