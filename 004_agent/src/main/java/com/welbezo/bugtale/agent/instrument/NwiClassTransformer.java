/*
 * Accepts a class only when the inherited context is an NWI. It then passes the reader through a
 * TrampolineClassVisitor that writes into the writer, and reports acceptance. Any other context is
 * declined without reading the class.
 */
package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.a.i.NWI;
import com.welbezo.bugtale.agent.org.objectweb.asm.ClassReader;
import com.welbezo.bugtale.agent.org.objectweb.asm.ClassWriter;

import java.util.List;

public final class NwiClassTransformer extends AbstractClassTransformer {

    public NwiClassTransformer(ClassReader cr, ClassWriter cw, List logs, Object desc, boolean debug) {
        super(cr, cw, logs, desc, debug);
    }

    @Override
    protected final boolean accepts() {
        if (!(context instanceof NWI)) {
            return false;
        }

        NWI instrumentedClass = (NWI)context;
        TrampolineClassVisitor trampoline = new TrampolineClassVisitor(writer, instrumentedClass);
        reader.accept(trampoline, 0);
        return true;
    }

}
