/*
 * Weaves probes into the Commons Logging SimpleLog.log(int, Object, Throwable) method, where local
 * 1 is the level, local 2 the message and local 3 the throwable. Each emit method loads or stores
 * one of those locals and adds one to the running instruction count for each instruction.
 */
package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.org.objectweb.asm.Label;
import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;

import java.util.Map;

public final class LogLevelProbe extends AbstractLogWeaver
  implements LogCallEmitter
{
  public LogLevelProbe(int paramInt) {
    super(1);
  }

  @Override
  protected final Map buildMap() {
    return singletonMapOf("org/apache/commons/logging/impl/SimpleLog",
            "log(ILjava/lang/Object;Ljava/lang/Throwable;)V");
  }

  @Override
  protected final LogCallEmitter createDelegate() {
    return new LogLevelProbeAdapter(this);
  }

  @Override
  public final int emitBranch(MethodVisitor paramMethodVisitor, int paramInt, Label paramLabel) {
      paramInt++;    paramMethodVisitor.visitVarInsn(21, 1);
      paramInt++;    paramMethodVisitor.visitFieldInsn(178, "org/apache/commons/logging/impl/SimpleLog", "LOG_LEVEL_WARN", "I");
      // IF_ICMPLT jumps to paramLabel when the level is below LOG_LEVEL_WARN, so only warn and
      // higher levels fall through.
      paramInt++;    paramMethodVisitor.visitJumpInsn(161, paramLabel);
    return paramInt;
  }

  @Override
  public final int emitPriority(MethodVisitor paramMethodVisitor, int paramInt) {
      paramInt++;    paramMethodVisitor.visitVarInsn(25, 2);
    return paramInt;
  }

  @Override
  public final int emitThrowable(MethodVisitor paramMethodVisitor, int paramInt) {
      paramInt++;    paramMethodVisitor.visitVarInsn(25, 3);
    return paramInt;
  }

  @Override
  public final int emitMarker(MethodVisitor paramMethodVisitor, int paramInt) {
      // Pops the reference on top of the stack into local 2, which replaces the message argument
      // for the rest of the method.
      paramInt++;    paramMethodVisitor.visitVarInsn(58, 2);
    return paramInt;
  }

  @Override
  public final int emitLevelValue(MethodVisitor paramMethodVisitor, int paramInt) {
      paramInt++;    paramMethodVisitor.visitVarInsn(21, 1);
    return paramInt;
  }
}
