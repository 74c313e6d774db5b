package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.context.RangeTable;
import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.Opcodes;

/**
 * Method instrumenter that simply increments an external invocation counter when it's entered. 
 */

final class MethodCounterVisitor extends MethodVisitor
  {
  private final RangeTable range;
  private final int counterIndex;
  
  private int slotCounter;
  
  public MethodCounterVisitor(MethodContext mtx, int counterIndex)
    {
    super(Opcodes.ASM7, mtx.getVisitor());
    
    this.counterIndex = counterIndex;
    
    String methodName = mtx.getMethodName();
    range = new RangeTable(methodName, mtx.getDescriptor());
    
    slotCounter = -1;
    mtx.getMethodSpans().add(range);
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
      
      range.addPair(rangeStart, slotCounter);
      }
    
    super.visitCode();
    }
  
  }
