/*
 * Weaves probes into calls to the Akka event stream's publish method and treats only warning and
 * error events as log calls. Each emit method writes a short bytecode fragment through ASM. The
 * fragment reads the published event from local 1. Each method returns the running instruction
 * count it was given, plus one for every instruction it emits; labels are not counted. emitBranch
 * is meant to come first, so the unchecked casts emitted by the other methods only ever see
 * warning or error events.
 */
package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.ASMUtil;
import com.welbezo.bugtale.agent.a.h.XH;
import com.welbezo.bugtale.agent.org.objectweb.asm.Label;
import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.Type;

import java.util.Map;

public final class AkkaLogProbe extends AbstractLogWeaver
  implements LogCallEmitter
{
  public AkkaLogProbe(int paramInt)
  {
    super(2);
  }

  @Override
  protected final Map buildMap()
  {
    // The key is the owner's internal class name and the value is the method name joined to its
    // descriptor, so only publish(Object, ActorRef) on that class is matched.
    return singletonMapOf("akka/event/EventStream", "publish(Ljava/lang/Object;Lakka/actor/ActorRef;)V");
  }

  @Override
  protected final LogCallEmitter createDelegate()
  {
      return new AkkaLogProbeAdapter(this);
  }

  @Override
  public final int emitBranch(MethodVisitor paramMethodVisitor, int paramInt, Label paramLabel)
  {
    // Falls through for a warning or an error and jumps to paramLabel for any other event. A
    // warning jumps over the error test straight to localLabel, and an event that is not an error
    // then takes IFEQ to paramLabel.
    Label localLabel = new Label();

    paramInt++; paramMethodVisitor.visitVarInsn(25, 1);

    paramInt++; paramMethodVisitor.visitTypeInsn(193, "akka/event/Logging$Warning");

    paramInt++; paramMethodVisitor.visitJumpInsn(154, localLabel);

    paramInt++; paramMethodVisitor.visitVarInsn(25, 1);

    paramInt++; paramMethodVisitor.visitTypeInsn(193, "akka/event/Logging$Error");

    paramInt++; paramMethodVisitor.visitJumpInsn(153, paramLabel);

    paramMethodVisitor.visitLabel(localLabel);

    return paramInt;
  }

  @Override
  public final int emitPriority(MethodVisitor paramMethodVisitor, int paramInt)
  {
    // Leaves the event's message object on the stack. It comes from Error.message() when the event
    // is an error and otherwise from Warning.message(). The otherwise branch casts without
    // testing, so it depends on emitBranch having filtered the event.
    Label localLabel1 = new Label();
    Label localLabel2 = new Label();

    paramInt++; paramMethodVisitor.visitVarInsn(25, 1);

    paramInt++; paramMethodVisitor.visitTypeInsn(193, "akka/event/Logging$Error");

    paramInt++; paramMethodVisitor.visitJumpInsn(153, localLabel1);

    paramInt++; paramMethodVisitor.visitVarInsn(25, 1);

    paramInt++; paramMethodVisitor.visitTypeInsn(192, "akka/event/Logging$Error");

    paramInt++; paramMethodVisitor.visitMethodInsn(182, "akka/event/Logging$Error",
            "message", "()Ljava/lang/Object;", false);

    paramInt++; paramMethodVisitor.visitJumpInsn(167, localLabel2);

    paramMethodVisitor.visitLabel(localLabel1);

    paramInt++; paramMethodVisitor.visitVarInsn(25, 1);

    paramInt++; paramMethodVisitor.visitTypeInsn(192, "akka/event/Logging$Warning");

    paramInt++; paramMethodVisitor.visitMethodInsn(182, "akka/event/Logging$Warning",
            "message", "()Ljava/lang/Object;", false);

    paramMethodVisitor.visitLabel(localLabel2);

    return paramInt;
  }

  @Override
  public final int emitThrowable(MethodVisitor paramMethodVisitor, int paramInt)
  {
    // Leaves the error's cause on the stack, or null for a warning, so both paths reach
    // localLabel2 with exactly one reference pushed.
    Label localLabel1 = new Label();
    Label localLabel2 = new Label();

    paramInt++; paramMethodVisitor.visitVarInsn(25, 1);

    paramInt++; paramMethodVisitor.visitTypeInsn(193, "akka/event/Logging$Error");

    paramInt++; paramMethodVisitor.visitJumpInsn(153, localLabel1);

    paramInt++; paramMethodVisitor.visitVarInsn(25, 1);

    paramInt++; paramMethodVisitor.visitTypeInsn(192, "akka/event/Logging$Error");

    paramInt++; paramMethodVisitor.visitMethodInsn(182, "akka/event/Logging$Error",
            "cause", "()Ljava/lang/Throwable;", false);

    paramInt++; paramMethodVisitor.visitJumpInsn(167, localLabel2);

    paramMethodVisitor.visitLabel(localLabel1);

    paramInt++; paramMethodVisitor.visitInsn(1);

    paramMethodVisitor.visitLabel(localLabel2);

    return paramInt;
  }

  @Override
  public final int emitMarker(MethodVisitor paramMethodVisitor, int paramInt)
  {
    // The static call takes four arguments, but only the event and two string constants are pushed
    // here, so a String must already be on the stack beneath them.
    paramInt++; paramMethodVisitor.visitVarInsn(25, 1);

    paramInt++; paramMethodVisitor.visitLdcInsn("message");

    paramInt++; paramMethodVisitor.visitLdcInsn("Ljava/lang/Object;");

    paramInt++; paramMethodVisitor.visitMethodInsn(184, Type.getInternalName(XH.class),
            "cpf",
            "(Ljava/lang/String;Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;)V", false);

    return paramInt;
  }

  @Override
  public final int emitLevelValue(MethodVisitor paramMethodVisitor, int paramInt)
  {
    // Pushes 1 for an error and 2 for anything else, so a warning event leaves 2 on the stack.
    Label localLabel1 = new Label();
    Label localLabel2 = new Label();

    paramInt++; paramMethodVisitor.visitVarInsn(25, 1);

    paramInt++; paramMethodVisitor.visitTypeInsn(193, "akka/event/Logging$Error");

    paramInt++; paramMethodVisitor.visitJumpInsn(153, localLabel1);

    paramInt++; ASMUtil.visitIntConst(paramMethodVisitor, 1);

    paramInt++; paramMethodVisitor.visitJumpInsn(167, localLabel2);

    paramMethodVisitor.visitLabel(localLabel1);

    paramInt++; ASMUtil.visitIntConst(paramMethodVisitor, 2);

    paramMethodVisitor.visitLabel(localLabel2);

    return paramInt;
  }
}
