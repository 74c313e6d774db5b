/*
 * Turns a subclass's LogCallEmitter into a MethodContext: without an emitter, null is returned and
 * the method is left alone; otherwise the emitter becomes the exit instrumenter and an
 * EntryGuardVisitor built with slot 9 becomes the body visitor.
 */
package com.welbezo.bugtale.agent.instrument;

public abstract class MdcTransformBase extends MethodProvider {
  @Override
  public final MethodContext createVisitor(MethodContext context) {
    MethodContext context1 = context;
    LogCallEmitter emitter;
    if ((emitter = createVisitor(context.getContextSource())) == null) {
      return null;
    }
    context.withExitInstrumenter(emitter);
    context.withBodyVisitor(new EntryGuardVisitor(context1.withSlot(9)));
    return context;
  }

  protected abstract LogCallEmitter createVisitor(LocalIndexMap classAnalyzer);
}
