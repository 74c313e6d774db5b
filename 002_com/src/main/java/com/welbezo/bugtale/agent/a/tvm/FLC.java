package com.welbezo.bugtale.agent.a.tvm;

import com.welbezo.bugtale.agent.config.TT;

/**
 * Frame locals counts per value kind (frame and leaf frame). When the agent loads this class,
 * TT rewrites each method into a constant return of the configured count.
 */
public class FLC {
    public static int gFOL() { return TT.c.fOl; }
    public static int gFIL() { return TT.c.fIl; }
    public static int gFLL() { return TT.c.fLl; }
    public static int gFFL() { return TT.c.fFl; }
    public static int gFDL() { return TT.c.fDl; }
    public static int gLFOL() { return TT.c.lfOl; }
    public static int gLFIL() { return TT.c.lfIl; }
    public static int gLFLL() { return TT.c.lfLl; }
    public static int gLFFL() { return TT.c.lfFl; }
    public static int gLFDL() { return TT.c.lfDl; }
}
