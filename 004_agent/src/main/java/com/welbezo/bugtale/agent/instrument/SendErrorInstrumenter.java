package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.bridge.RH;
import com.welbezo.bugtale.agent.org.objectweb.asm.Label;
import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.Opcodes;
import com.welbezo.bugtale.agent.org.objectweb.asm.Type;

/**
 * Instruments sendError(int, String) of servlet container responses.
 * 
 * The class itself only declares the logging step for this purpose. 
 */

public abstract class SendErrorInstrumenter extends InstrumentationBase
  {
  
  @Override
  protected final LogCallEmitter createStep()
    {
    return new SendErrorStepAdapter(this);
    }
  
  /**
   * Reports status and message to RH when the status is 400 or above.
   */
  
  @Override
  protected final int emitSendErrorCheck(MethodVisitor mv, int instBmodDebugBits)
    {
    int modDbgBits = instBmodDebugBits;

    Label endJumpLabel = new Label();

    modDbgBits = emitLoadStatus(mv, modDbgBits);

    modDbgBits += 1;
    mv.visitIntInsn(Opcodes.SIPUSH, 400); // check if status is >= 400

    modDbgBits += 1;
    mv.visitJumpInsn(Opcodes.IF_ICMPLT, endJumpLabel);

    modDbgBits = emitLoadStatus(mv, modDbgBits);  // <--- push int status
    
    modDbgBits += 1;
    mv.visitVarInsn(Opcodes.ALOAD, 2);
    
    modDbgBits += 1;
    mv.visitMethodInsn(Opcodes.INVOKESTATIC, Type.getInternalName(RH.class), "h", "(ILjava/lang/String;)V", false);

    mv.visitLabel(endJumpLabel);

    return modDbgBits;
    }
  
  /**
   * Loads the status code, the first argument of sendError.
   */
  
  @Override
  protected final int emitLoadStatus(MethodVisitor mv, int instBmodDebugBits)
    {
    int mDBbits = instBmodDebugBits;
    
    mDBbits += 1;
    mv.visitVarInsn(Opcodes.ILOAD, 1);
    
    return mDBbits;
    }
  
  }
