package com.welbezo.bugtale.agent.instrument;

final class InvocationArg {
   final int index;
   final long value;

   InvocationArg(int index, long value) {
      this.index = index;
      this.value = value;
   }
}
