/*
 * Holds an added local's descriptor and its slot, which stays -1 until
 * LocalVariableAdapter.visitCode assigns one.
 */
package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.org.objectweb.asm.Label;

public final class LocalVariableInfo {
   public final String typeDesc;
   public int index;

   public LocalVariableInfo(String name, String desc, String signature, Label start, Label end) {
      this.typeDesc = desc;
      this.index = -1;
   }
}
