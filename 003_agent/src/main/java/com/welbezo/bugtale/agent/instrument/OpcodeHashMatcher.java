package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.LoggerUtil;
import com.welbezo.bugtale.agent.methodhash.OpcodeHash;
import com.welbezo.bugtale.agent.methodhash.ParseResult;
import com.welbezo.bugtale.agent.methodhash.MethodHash;
import com.welbezo.bugtale.agent.org.objectweb.asm.Handle;
import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;

final class OpcodeHashMatcher extends MethodVisitor {
   private static final String[] EMPTY_STRINGS = new String[0];
   private static final long[] EMPTY_LONGS = new long[0];
   private final OpcodeHash targetHash;
   private final int expectedOccurrences;
   private final ParseResult result;
   private final OpcodeHash preInvokeHash;
   private final OpcodeHash postInvokeHash;
   private final MethodHash methodHash;
   private int insnCount;
   private int size;
   private int originalIndex;
   private boolean pending;
   private boolean targetDone;
   private boolean preDone;
   private int preMatched;
   private int postMatched;
   private int lastOpcode;

   public OpcodeHashMatcher(OpcodeHash targetHash, OpcodeHash preInvokeHash, int expectedOccurrences, OpcodeHash postInvokeHash, ParseResult result, MethodHash methodHash) {
      super(458752);
      this.targetHash = targetHash;
      this.preInvokeHash = preInvokeHash;
      this.postInvokeHash = postInvokeHash;
      this.expectedOccurrences = expectedOccurrences;
      this.result = result;
      this.methodHash = methodHash;
      this.insnCount = 0;
      this.size = 0;
      this.originalIndex = -1;
      this.pending = false;
      this.targetDone = targetHash == null || targetHash.numOccurrences() == 0;
      this.preDone = preInvokeHash == null || preInvokeHash.numOccurrences() == 0;
      this.preMatched = 0;
      this.postMatched = 0;
      this.lastOpcode = 0;
   }

   @Override
   public final void visitInsn(int opcode) {
      if (this.pending) {
         this.pending = false;
         this.matchInstruction(opcode, EMPTY_STRINGS, EMPTY_LONGS);
      }
   }

   @Override
   public final void visitIntInsn(int opcode, int operand) {
      if (this.pending) {
         this.pending = false;
         this.matchInstruction(opcode, EMPTY_STRINGS, new long[]{operand});
      }
   }

   @Override
   public final void visitInvokeDynamicInsn(String name, String desc, Handle bootstrap, Object... bootstrapArgs) {
      if (this.pending) {
         this.pending = false;
         this.checkInvocation(186, (String)null, (String)null, (String)null);
         this.matchInstruction(186, EMPTY_STRINGS, EMPTY_LONGS);
      }
   }

   @Override
   public final void visitLdcInsn(Object constant) {
      if (this.pending) {
         this.pending = false;
         if (constant instanceof Integer) {
            this.matchInstruction(18, EMPTY_STRINGS, new long[]{(long)((Integer)constant).intValue()});
         } else if (constant instanceof Float) {
            this.matchInstruction(18, EMPTY_STRINGS, new long[]{(long)Float.floatToRawIntBits(((Float)constant).floatValue())});
         } else if (constant instanceof Long) {
            this.matchInstruction(18, EMPTY_STRINGS, new long[]{((Long)constant).longValue()});
         } else if (constant instanceof Double) {
            this.matchInstruction(18, EMPTY_STRINGS, new long[]{Double.doubleToRawLongBits(((Double)constant).doubleValue())});
         } else if (constant instanceof String) {
            this.matchInstruction(18, new String[]{(String)constant}, EMPTY_LONGS);
         }

      }
   }

   @Override
   public final void visitTypeInsn(int opcode, String type) {
      if (this.pending) {
         this.pending = false;
         this.matchInstruction(opcode, new String[]{type}, EMPTY_LONGS);
      }
   }

   @Override
   public final void visitVarInsn(int opcode, int var) {
      if (this.pending) {
         this.pending = false;
         if (this.lastOpcode != opcode) {
            this.matchInstruction(this.lastOpcode, EMPTY_STRINGS, EMPTY_LONGS);
         } else {
            this.matchInstruction(opcode, EMPTY_STRINGS, new long[]{(long)var});
         }

      }
   }

   @Override
   public final void visitMultiANewArrayInsn(String desc, int dims) {
      if (this.pending) {
         this.pending = false;
         this.matchInstruction(197, new String[]{desc}, new long[]{(long)dims});
      }
   }

   @Override
   public final void visitFieldInsn(int opcode, String owner, String name, String desc) {
      if (this.pending) {
         this.pending = false;
         this.matchInstruction(opcode, new String[]{owner, name, desc}, EMPTY_LONGS);
      }
   }

   @Override
   public final void visitMethodInsn(int opcode, String owner, String name, String desc, boolean isInterface) {
      if (this.pending) {
         this.pending = false;
         this.checkInvocation(opcode, owner, name, desc);
         this.matchInstruction(opcode, new String[]{owner, name, desc}, EMPTY_LONGS);
      }
   }

   private void checkInvocation(int opcode, String owner, String name, String desc) {
      if (!this.targetDone) {
         if (!this.preDone) {
            if (!matchesHash(opcode, this.preInvokeHash, owner, name, desc)) {
               return;
            }

            ++this.preMatched;
            if (this.preInvokeHash.numOccurrences() == this.preMatched) {
               this.preDone = true;
            }
         } else {
            if (!matchesHash(opcode, this.postInvokeHash, owner, name, desc)) {
               return;
            }

            if (this.postMatched != this.expectedOccurrences) {
               LoggerUtil.info("RLC (RT Parser): (between invocations) num occurrences is different: " + this.postMatched + ", while expected " + this.expectedOccurrences);
               this.originalIndex = -1;
            }

            this.targetDone = true;
         }
      }

   }

   private static boolean matchesHash(int opcode, OpcodeHash hash, String owner, String name, String desc) {
      if (hash != null && hash.opcode() == opcode) {
         String[] params = hash.stringParamsArray();
         return opcode == 186 || owner.equals(params[0]) && name.equals(params[1]) && desc.equals(params[2]);
      } else {
         return false;
      }
   }

   private void matchInstruction(int opcode, String[] strings, long[] values) {
      if (!this.targetDone && this.preDone) {
         if (opcode == this.targetHash.opcode()) {
            String[] expectedStrings = this.targetHash.stringParamsArray();
            long[] expectedValues = this.targetHash.primitiveParamsArray();
            if (strings.length == expectedStrings.length) {
               if (values.length == expectedValues.length) {
                  for(int i = 0; i < values.length; ++i) {
                     long value;
                     if ((value = values[i]) != expectedValues[i]) {
                        return;
                     }
                  }

                  String str;
                  for(int i = 0; i < strings.length; ++i) {
                     if (!(str = strings[i]).equals(expectedStrings[i])) {
                        return;
                     }
                  }

                  ++this.postMatched;
                  if (this.targetHash.numOccurrences() == this.postMatched) {
                     this.originalIndex = this.insnCount - 1;
                  }

               }
            }
         }
      }
   }

   @Override
   public final void visitCodeLength(int size) {
      this.size = size;
   }

   @Override
   public final void visitPreInsn(int opcode, int offset) {
      ++this.insnCount;
      this.lastOpcode = 0;
      if (this.targetHash != null) {
         this.pending = !this.targetDone && (this.targetHash.opcode() == opcode || this.targetHash.opcode() == 18 && (opcode == 19 || opcode == 20) || this.preInvokeHash != null && this.preInvokeHash.opcode() == opcode || this.postInvokeHash != null && this.postInvokeHash.opcode() == opcode);
         this.lastOpcode = opcode;
      }
   }

   @Override
   public final void visitEnd() {
      this.methodHash.hashValue = this.insnCount << 16 | this.size;
      if (this.targetHash != null) {
         if (this.targetDone && this.originalIndex == -1) {
            LoggerUtil.info("RLC (RT Parser): the instruction or the invocation instructions were not found");
         }

         if (this.postInvokeHash == null && this.postMatched != this.expectedOccurrences) {
            this.originalIndex = -1;
            LoggerUtil.info("RLC (RT Parser): num occurrences is different: " + this.postMatched + ", while expected " + this.expectedOccurrences);
         }

         this.result.originalInsnIndex = this.originalIndex;
      }
   }
}
