package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.runtime.methods.MS;
import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.Opcodes;

/**
 * Method instrumenter that simply increments an external invocation counter when it's entered. 
 */

final class MethodCounterVisitor extends MethodVisitor
  {
  private final MS range;
  private final int counterIndex;
  
  private int slotCounter;
  
  public MethodCounterVisitor(MethodContext mtx, int counterIndex)
    {
    super(Opcodes.ASM7, mtx.targetVisitor);
    
    this.counterIndex = counterIndex;
    
    String methodName = mtx.methodName;
    range = new MS(methodName, mtx.descriptor);
    
    slotCounter = -1;
    mtx.methodRecords.add(range);
    }

  ////////////////////////////////////////////////////////////////////////////////////////
  
  @Override
  public final void visitCode()
    {
    if (counterIndex > 0 && counterIndex <= 1000)
      {
      String counterFieldName =  new StringBuilder().
        append("rSC").append(counterIndex).toString();
      slotCounter++;
      int rangeStart = slotCounter;
      
      slotCounter++;
      mv.visitFieldInsn(Opcodes.GETSTATIC, "com/welbezo/bugtale/agent/stats/ReqInvStats", counterFieldName, "I");
      slotCounter++;
      mv.visitInsn(Opcodes.ICONST_1);
      slotCounter++;
      mv.visitInsn(Opcodes.IADD);
      slotCounter++;
      mv.visitFieldInsn(Opcodes.PUTSTATIC, "com/welbezo/bugtale/agent/stats/ReqInvStats", counterFieldName, "I");
      
      range.addRange(rangeStart, slotCounter);
      }
    
    super.visitCode();
    }
  
  }
