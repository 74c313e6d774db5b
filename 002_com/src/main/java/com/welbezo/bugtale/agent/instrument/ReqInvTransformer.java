package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.org.objectweb.asm.ClassReader;
import com.welbezo.bugtale.agent.org.objectweb.asm.ClassWriter;
import com.welbezo.bugtale.agent.reqinv.RII;

import java.util.List;
import java.util.Map;

public final class ReqInvTransformer extends InstrumentationTask {

    public ReqInvTransformer(ClassReader reader, ClassWriter writer, List list, Object extra, boolean verbose) {
        super(reader, writer, list, extra, verbose);
    }

    @Override
    protected final boolean isEnabled() {
        RII reqInv;
        Map map = (reqInv = (RII) extra).grtim();
        StatsClassVisitor statsVisitor = new StatsClassVisitor(writer, methodSpans, map);
        reader.accept(statsVisitor, 0);
        return true;
    }
}
