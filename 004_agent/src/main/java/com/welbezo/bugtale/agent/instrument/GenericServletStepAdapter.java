package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;

/**
 * Log emitter that delegates to the servlet check of GenericServletInstrumenter.
 */

public final class GenericServletStepAdapter implements LogCallEmitter
  {
  private GenericServletInstrumenter instrumenter;

  protected GenericServletStepAdapter(GenericServletInstrumenter genericServlet)
    {
    this.instrumenter = genericServlet;
    }
  
  @Override
  public final int emitPlain(int slotCounter, MethodVisitor mv)
    {
    slotCounter = instrumenter.emitServletCheck(mv, slotCounter);
    return slotCounter;
    }

  }
