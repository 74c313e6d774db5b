package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.org.objectweb.asm.Label;
import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;

/**
 * Bytecode emitter of the instrumentation passes: each emitter provides the members its pass
 * calls; each returns the instruction count (or stack size) it was given plus what it emitted.
 */
public interface CodeEmitter {
  default int emitEntry(MethodVisitor mv, int count) {
    throw new UnsupportedOperationException();
  }
  default int emitLevel(MethodVisitor mv, int count) {
    throw new UnsupportedOperationException();
  }
  default int emitSkipCheck(MethodVisitor mv, int count, Label label) {
    throw new UnsupportedOperationException();
  }
  default int emitWithMessage(MethodVisitor mv, int count) {
    throw new UnsupportedOperationException();
  }
  default int pushLevel(MethodVisitor mv, int count) {
    throw new UnsupportedOperationException();
  }
  default int pushMessage(MethodVisitor mv, int count) {
    throw new UnsupportedOperationException();
  }
  default int pushRecordArgs(MethodVisitor mv, int count) {
    throw new UnsupportedOperationException();
  }
  default int pushThrowable(MethodVisitor mv, int count) {
    throw new UnsupportedOperationException();
  }
  default int emitHeaderWrite(MethodVisitor mv, int count) {
    throw new UnsupportedOperationException();
  }
  default int emitRequestCheck(MethodVisitor mv, int count, Label label) {
    throw new UnsupportedOperationException();
  }
  default int emitEntry(int count, MethodVisitor mv) {
    throw new UnsupportedOperationException();
  }
  default int emitProbe(int count, MethodVisitor mv, String name, String desc) {
    throw new UnsupportedOperationException();
  }
  default int emitExit(int count, MethodVisitor mv, boolean exceptional) {
    throw new UnsupportedOperationException();
  }
  default int computeFrameSize(MethodContext context) {
    throw new UnsupportedOperationException();
  }
}
