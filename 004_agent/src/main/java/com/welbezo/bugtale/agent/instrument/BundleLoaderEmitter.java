/*
 * Entry hook for the bundle loader transform: emitPlain inserts the shared agent class guard and
 * returns the line counter as advanced by the guard.
 */
package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;

public final class BundleLoaderEmitter implements LogCallEmitter {

    private BundleLoaderTransform owner;

    protected BundleLoaderEmitter(final BundleLoaderTransform owner) {
        this.owner = owner;
    }

    @Override
    public final int emitPlain(int initialLine, MethodVisitor mv) {
        return BundleLoaderTransform.insertAgentClassGuard(mv, initialLine);
    }
}
