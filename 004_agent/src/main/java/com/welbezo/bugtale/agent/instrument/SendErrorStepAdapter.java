package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;

/**
 * Log emitter that delegates to the status check of SendErrorInstrumenter. 
 */

public final class SendErrorStepAdapter implements LogCallEmitter
  {
  private SendErrorInstrumenter instrumenter;

  protected SendErrorStepAdapter(SendErrorInstrumenter instrumenter)
    {
    this.instrumenter = instrumenter;
    }

  @Override
  public final int emitPlain(int slotCounter, MethodVisitor mv)
    {
    slotCounter = instrumenter.emitSendErrorCheck(mv, slotCounter);
    return slotCounter;
    }

  }
