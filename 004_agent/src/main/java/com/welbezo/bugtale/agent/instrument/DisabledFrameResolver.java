/*
 * Returns -1 for every method context, meaning no frame id.
 */
package com.welbezo.bugtale.agent.instrument;

final class DisabledFrameResolver implements LogCallEmitter {
    @Override
    public final int bindSink(MethodContext ctx) {
        return -1;
    }
}
