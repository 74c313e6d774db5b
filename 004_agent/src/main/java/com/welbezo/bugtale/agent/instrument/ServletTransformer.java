package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.org.objectweb.asm.ClassReader;
import com.welbezo.bugtale.agent.org.objectweb.asm.ClassWriter;

import java.util.List;
import java.util.Map;

/**
 * Transformer that applies the servlet registration instrumentation.
 */

public final class ServletTransformer extends AbstractTransformer
  {
  private static final Map providers = buildProviderMap(new GenericServletInstrumenter());
  
  public ServletTransformer(ClassReader cr, ClassWriter cw, List instRecords, Object mainClassReader, boolean lambdaSup)
    {
    super(cr, cw, instRecords, mainClassReader, lambdaSup);
    }
  
  public ServletTransformer(ClassReader cr, ClassWriter cw, List instRecords, Object mainClassReader, boolean lamdaSup, int instBmodDebugBits, int minL)
    {
    super(cr, cw, null, null, lamdaSup, instBmodDebugBits, minL); 
    }
  
  //////////////////////////////////////////////////////////////////////////////////////////

  @Override
  protected final Map createProviderMap()
    {
    return providers;
    }
  
  @Override
  protected final boolean rewritesClass()
    {
    return false;
    }
  
  }
