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
  default int emitHook(int count, MethodVisitor mv) {
    throw new UnsupportedOperationException();
  }
  default int instrument(int count, MethodVisitor mv) {
    throw new UnsupportedOperationException();
  }
  default int injectGuard(int count, MethodVisitor mv) {
    throw new UnsupportedOperationException();
  }
  default int emitDispatch(int count, MethodVisitor mv, String owner, String methodName) {
    throw new UnsupportedOperationException();
  }
  default int emitDispatchFlag(int count, MethodVisitor mv, boolean flag) {
    throw new UnsupportedOperationException();
  }
  default int instrumentEntry(int count, MethodVisitor mv, String name, String desc) {
    throw new UnsupportedOperationException();
  }
  default int instrumentEnd(int count, MethodVisitor mv, boolean exceptional) {
    throw new UnsupportedOperationException();
  }
  default int emitOnEnter(int count, MethodVisitor mv, String name, String desc) {
    throw new UnsupportedOperationException();
  }
  default int emitOnExit(int count, MethodVisitor mv, boolean skip) {
    throw new UnsupportedOperationException();
  }
  default int emitEntry(int count, MethodVisitor mv, boolean skipFrame) {
    throw new UnsupportedOperationException();
  }
  default int emitFor(int count, MethodVisitor mv, String name, String desc) {
    throw new UnsupportedOperationException();
  }
  default int injectKeyCheck(int count, MethodVisitor mv, boolean staticMethod) {
    throw new UnsupportedOperationException();
  }
  default int injectKeyUpdate(int count, MethodVisitor mv, String className, String methodName) {
    throw new UnsupportedOperationException();
  }
  default int resolveIndex(MethodContext context) {
    throw new UnsupportedOperationException();
  }
}
