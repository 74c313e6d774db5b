package com.welbezo.bugtale.agent.instrument;

final class NoOpTransform implements LogCallEmitter {

    @Override
    public final int bindSink(MethodContext methodData) {
        return -1;
    }
}
