package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.config.TT;

/**
 * <p>
 * Names, type and count of the static boolean probe fields in the generated holder classes.
 * </p>
 */
public final class ProbeFieldNames extends RecordingClassGenerator {

    @Override
    protected final String getNamePrefix() {
        return TT.c.pP + '/' + "f/AODI2$";
    }

    @Override
    protected final String getFieldName() {
        return "_$$_OO_Inst";
    }

    @Override
    protected final String getFieldDesc() {
        return "Z";
    }

    @Override
    protected final int getFieldCount() {
        return 1000;
    }

}
