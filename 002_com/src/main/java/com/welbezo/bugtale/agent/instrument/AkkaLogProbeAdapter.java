/*
 * Adapts an AkkaLogProbe to LogCallEmitter. A signature match hands the probe to its own
 * weaveCallSite, and a flag request emits loadCallsCount. The signature strings and the flag are
 * not read.
 */
package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;

public final class AkkaLogProbeAdapter
  implements LogCallEmitter
{
  private AkkaLogProbe probe;

  protected AkkaLogProbeAdapter(AkkaLogProbe paramAkkaLogProbe)
  {
    this.probe = paramAkkaLogProbe;
  }

  @Override
  public final int emitForSignature(int paramInt, MethodVisitor paramMethodVisitor, String paramString1, String paramString2)
  {
    return this.probe.weaveCallSite(
            paramMethodVisitor, paramInt, this.probe);
  }

  @Override
  public final int emitForFlag(int paramInt, MethodVisitor paramMethodVisitor, boolean paramBoolean)
  {
    return AkkaLogProbe.loadCallsCount(paramMethodVisitor, paramInt);
  }
}
