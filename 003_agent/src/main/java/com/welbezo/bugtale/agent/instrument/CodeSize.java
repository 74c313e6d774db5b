/*
 * Pairs a local-variable count with an operand-stack depth for one generated method's visitMaxs
 * call.
 */
package com.welbezo.bugtale.agent.instrument;

final class CodeSize
{
  final int locals;
  final int stack;

  CodeSize(int paramInt1, int paramInt2)
  {
    locals = paramInt1;
    stack = paramInt2;
  }
}
