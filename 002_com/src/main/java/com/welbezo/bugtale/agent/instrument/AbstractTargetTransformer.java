/*
 * Turns a method context into an instrumenting one: when findTarget finds an emitter for the
 * context source, the body gets an EntryMethodVisitor carrying that emitter as exit instrumenter
 * and slot 9; otherwise it returns null.
 */
package com.welbezo.bugtale.agent.instrument;

public abstract class AbstractTargetTransformer extends MethodProvider {
  @Override
  public final MethodContext createVisitor(final MethodContext w) {
    final LogCallEmitter l;
    if ((l = findTarget(w.getContextSource())) == null) {
      return null;
    }
    return w.withBodyVisitor(new EntryMethodVisitor(w.withExitInstrumenter(l).withSlot(9)));
  }

  protected abstract LogCallEmitter findTarget(final LocalIndexMap range);
}
