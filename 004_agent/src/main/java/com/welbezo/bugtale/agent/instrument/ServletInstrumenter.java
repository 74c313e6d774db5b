package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.a.h.RO;
import com.welbezo.bugtale.agent.org.objectweb.asm.Label;
import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.Opcodes;
import com.welbezo.bugtale.agent.org.objectweb.asm.Type;

import java.util.concurrent.ConcurrentMap;

/**
 * Instruments servlet initialization so that every new servlet is registered and its context handed to RO.
 */

public abstract class ServletInstrumenter extends MethodProvider
  {
  private final LogCallEmitter step;
  
  public ServletInstrumenter()
    {
    this.step = createStep();
    }
  
  /**
   * Implementers supply the log emitter used for instrumented methods.
   */
  
  protected abstract LogCallEmitter createStep();
  
  ///////////////////////////////////////////////////////////////////////////////////////

  @Override
  public final MethodContext createVisitor(MethodContext mctx)
    {
    mctx.withExitInstrumenter(step);
    
    int injectedLocalVars = 13;
    MethodContext bmodDbg = mctx.withSlot(injectedLocalVars);
    EntryGuardVisitor emv = new EntryGuardVisitor(bmodDbg);
    
    mctx.withBodyVisitor(emv);
    return mctx;
    }
  
  protected abstract int emitGetServletContext(MethodVisitor mv, int iSlot);
  
  protected abstract int emitGetServletName(MethodVisitor mv, int iSlot);
  
  protected final int emitServletCheck(MethodVisitor mv, int iSlot)
    {
    int modDbgBits = iSlot;

    if (computeFrames)
      {
      modDbgBits = InsnHelper.emitPrintln(mv, modDbgBits, "RO: Robinhood start instrumentation");
      }
    
    Label ignoreDetectionJumpLabel = new Label();
    Label endInstrumentationJumpLabel = new Label();
    
    modDbgBits += 1;
    mv.visitFieldInsn(Opcodes.GETSTATIC, Type.getInternalName(RO.class), "dnf", "Z");
    
    modDbgBits += 1;
    mv.visitJumpInsn(Opcodes.IFNE, ignoreDetectionJumpLabel);
    
    if (computeFrames)
      {
      modDbgBits = InsnHelper.emitPrintln(mv, modDbgBits, "RO: Deployment name not found until this moment");
      }
    
    modDbgBits += 1;
    mv.visitVarInsn(Opcodes.ALOAD, 1);
    
    modDbgBits += 1;
    mv.visitJumpInsn(Opcodes.IFNULL, ignoreDetectionJumpLabel); 
    
    if (computeFrames)
      {
      modDbgBits = InsnHelper.emitPrintln(mv, modDbgBits, "RO: Servlet context not null");
      }
    
    modDbgBits += 1;
    mv.visitFieldInsn(Opcodes.GETSTATIC, Type.getInternalName(RO.class), "sm", "Ljava/util/concurrent/ConcurrentMap;");
    
    modDbgBits = emitGetServletName(mv, modDbgBits); 
    
    modDbgBits += 1;
    mv.visitInsn(Opcodes.DUP_X1);
    
    // servlets.containsKey(ServletName)
    
    modDbgBits += 1;
    mv.visitMethodInsn(Opcodes.INVOKEINTERFACE, Type.getInternalName(ConcurrentMap.class), "containsKey", "(Ljava/lang/Object;)Z", true);
    
    modDbgBits += 1;
    mv.visitJumpInsn(Opcodes.IFNE, endInstrumentationJumpLabel);
    
    if (computeFrames)
      {
      modDbgBits = InsnHelper.emitPrintln(mv, modDbgBits, "RO: Servlets map doesn't contain this servlet");
      }
    
    // servlets.put(servletName, TRUE)
    
    modDbgBits += 1;
    mv.visitFieldInsn(Opcodes.GETSTATIC, Type.getInternalName(RO.class), "sm", "Ljava/util/concurrent/ConcurrentMap;");
    
    modDbgBits += 1;
    mv.visitInsn(Opcodes.SWAP);
    
    modDbgBits += 1;
    mv.visitFieldInsn(Opcodes.GETSTATIC, "java/lang/Boolean", "TRUE", "Ljava/lang/Boolean;");
    
    modDbgBits += 1;
    mv.visitMethodInsn(Opcodes.INVOKEINTERFACE, Type.getInternalName(ConcurrentMap.class), "put", "(Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;", true);
    
    modDbgBits += 1;
    mv.visitInsn(Opcodes.POP); // <-- servlets.put returns an object that we shouldn't worry about, just pop it
    
    if (computeFrames)
      {
      modDbgBits = InsnHelper.emitPrintln(mv, modDbgBits, "RO: New servlet added to servlets map");
      }
    
    // handle servlet context
    
    modDbgBits = emitGetServletContext(mv, modDbgBits);
    
    // Call Robinhood to handle it
    
    modDbgBits += 1;
    mv.visitMethodInsn(Opcodes.INVOKESTATIC, Type.getInternalName(RO.class), "h", "(Ljava/lang/Object;)V", false);
    
    if (computeFrames)
      {
      modDbgBits = InsnHelper.emitPrintln(mv, modDbgBits, "RO: Servlet context was being handled");
      }
    
    modDbgBits += 1;
    mv.visitJumpInsn(Opcodes.GOTO, ignoreDetectionJumpLabel);
    
    // Servlet exists: ignore handling
    
    mv.visitLabel(endInstrumentationJumpLabel);
    if (computeFrames)
      {
      modDbgBits = InsnHelper.emitPrintln(mv, modDbgBits, "RO: Serlvets map already contains this servlet");
      }
    
    modDbgBits += 1;
    mv.visitInsn(Opcodes.POP); // drops the duplicated servlet name
   
    mv.visitLabel(ignoreDetectionJumpLabel);
    if (computeFrames)
      {
      modDbgBits = InsnHelper.emitPrintln(mv, modDbgBits, "RO: Robinhood ended");
      }
    
    return modDbgBits;
    }
  
  }
