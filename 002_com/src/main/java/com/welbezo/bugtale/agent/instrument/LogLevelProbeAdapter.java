/*
 * Adapts a LogLevelProbe to LogCallEmitter. A signature match passes the probe to its own
 * weaveCallSite, and a flag request emits loadCallsCount. The strings and the flag given are not
 * used.
 */
package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;

public final class LogLevelProbeAdapter
  implements LogCallEmitter
{
  private LogLevelProbe probe;

  protected LogLevelProbeAdapter(LogLevelProbe probe)
  {
    this.probe = probe;
  }

  @Override
  public final int emitForSignature(int paramInt, MethodVisitor paramMethodVisitor, String paramString1, String paramString2)
  {
    return this.probe.weaveCallSite(
            paramMethodVisitor, paramInt, this.probe); }

    @Override
    public final int emitForFlag(int paramInt, MethodVisitor paramMethodVisitor, boolean paramBoolean) {
        return LogLevelProbe.loadCallsCount(paramMethodVisitor, paramInt);
    }
}
