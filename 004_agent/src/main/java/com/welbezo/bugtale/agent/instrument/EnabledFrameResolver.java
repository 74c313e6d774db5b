/*
 * Binds a method context to a frame id from ClassInstrumenter.getFrameId, using the flags given at
 * construction, or returns -1 while TransformSettings.c.eM is false.
 */
package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.exceptiontrack.TransformSettings;

final class EnabledFrameResolver implements LogEmitter {
    private int mask;

    EnabledFrameResolver(int flags) {
        this.mask = flags;
    }

    @Override
    public final int bindContext(MethodContext ctx) {
        if (!TransformSettings.c.eM) {
            return -1;
        } else {
            return ClassInstrumenter.getFrameId(ctx.classId, ctx.className, this.mask);
        }
    }
}
