package com.welbezo.bugtale.agent.instrument;

public abstract class MdcTransformBase extends MethodProvider {
  @Override
  public final MethodContext wrapMethod(MethodContext context) {
    MethodContext context1 = context;
    LogEmitter emitter;
    if ((emitter = createVisitor(context.classAnalyzer)) == null) {
      return null;
    }
    context.emitter = emitter;
    context.entryVisitor = new EntryGuardVisitor(context1.visitorFor(9));
    return context;
  }

  protected abstract LogEmitter createVisitor(ClassAnalyzer classAnalyzer);
}
