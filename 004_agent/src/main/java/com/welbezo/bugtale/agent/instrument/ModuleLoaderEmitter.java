/*
 * Entry hook for the module loader transform: emitPlain inserts the shared agent class guard and
 * returns the line counter as advanced by the guard.
 */
package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;

public final class ModuleLoaderEmitter implements LogCallEmitter {

    private ModuleLoaderTransform owner;

    protected ModuleLoaderEmitter(final ModuleLoaderTransform owner) {
        this.owner = owner;
    }

    @Override
    public final int emitPlain(int initialLine, MethodVisitor mv) {
        return ModuleLoaderTransform.insertAgentClassGuard(mv, initialLine);
    }
}
