/*
 * Method visitor that puts a ReqInvStats counter increment at the start of a method body. It
 * records the instruction indices the increment occupies in a RangeTable, which it adds to the
 * MethodContext's spans.
 */
package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.context.RangeTable;
import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;

final class StatsCounterVisitor extends MethodVisitor
{
  private final int counterId;
  private final RangeTable statRange;
  private int lastIndex;

  public StatsCounterVisitor(MethodContext paramMethodContext, int paramInt)
  {
    super(458752, paramMethodContext.getVisitor());

    counterId = paramInt;

    statRange = new RangeTable(paramMethodContext.getMethodName(), paramMethodContext.getDescriptor());

    // Starts at -1 so that the first inserted instruction gets index 0.
    lastIndex = -1;
    paramMethodContext.getMethodSpans().add(statRange);
  }

  // Bumps the ReqInvStats counter on method entry and records the range of the inserted instructions.
  public final void visitCode()
  {
    // Outside 1..1000 nothing is inserted, and the RangeTable stays registered with no pairs.
    if ((counterId <= 0) || (counterId > 1000)) {
      super.visitCode();
      return;
    }

    String str = "rSC" + counterId;

    // Trace: i becomes 0, and the four increments bring lastIndex to 4, so the pair added is (0,
    // 4).
    int i = ++lastIndex;
    lastIndex += 1;
    mv.visitFieldInsn(178, "com/welbezo/bugtale/agent/stats/ReqInvStats", str, "I");
    lastIndex += 1;
    mv.visitInsn(4);
    lastIndex += 1;
    mv.visitInsn(96);
    lastIndex += 1;
    mv.visitFieldInsn(179, "com/welbezo/bugtale/agent/stats/ReqInvStats", str, "I");

    statRange.addPair(i, lastIndex);

    // The increment instructions are written to mv before visitCode is forwarded.
    super.visitCode();
  }
}
