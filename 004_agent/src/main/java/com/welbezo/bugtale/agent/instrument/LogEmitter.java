/*
 * Contract for the pieces that write bytecode into a patched method. emitLevel must leave an int
 * level on the stack, and emitCall leaves the values for the report call. Both take the running
 * instruction counter and return it advanced, and callers chain it into the next emit. Every other
 * hook throws UnsupportedOperationException unless an emitter overrides it.
 */
package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.org.objectweb.asm.Label;
import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;

public interface LogEmitter {

  int emitLevel(MethodVisitor m, int slot);
    
  int emitCall(MethodVisitor m, int slot);

  // The hooks below are only provided by the method-level emitters.
  default int emitAtLabel(MethodVisitor m, int slot, Label label) {
    throw new UnsupportedOperationException();
  }

  default int emitEntry(MethodVisitor m, int slot) {
    throw new UnsupportedOperationException();
  }

  default int emitSite(int slot, MethodVisitor m, String name, String desc) {
    throw new UnsupportedOperationException();
  }

  default int emitFlag(int slot, MethodVisitor m, boolean isTrue) {
    throw new UnsupportedOperationException();
  }

  default int emitAt(int slot, MethodVisitor m) {
    throw new UnsupportedOperationException();
  }

  default void registerSite(int id, String name, boolean flag) {
    throw new UnsupportedOperationException();
  }

  default int slotCount(MethodContext ctx) {
    throw new UnsupportedOperationException();
  }

  default int emitBeforeLabel(MethodVisitor m, int slot, Label label) {
    throw new UnsupportedOperationException();
  }

  default int emitExit(MethodVisitor m, int slot) {
    throw new UnsupportedOperationException();
  }

  default int emitReturn(MethodVisitor m, int slot) {
    throw new UnsupportedOperationException();
  }

  default int emitThrow(MethodVisitor m, int slot) {
    throw new UnsupportedOperationException();
  }
}
