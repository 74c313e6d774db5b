/*
 * Lets a subclass add int, reference and array locals to a method, each live between two
 * registered labels, while keeping instructions and stack map frames consistent. Slots for added
 * locals start at maxLocals; visitCode assigns them and reuses a slot once the local holding it
 * has ended. Every original local at or above maxLocals shifts up by the number of added slots. At
 * each label the frame types of the added slots are updated, and visitFrame inserts them after the
 * argument locals, emitting a full frame when those types changed or the original frame kind
 * cannot carry them. Calls must come in order: addLabel, then addLocal, then visitCode.
 */
package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.LoggerUtil;
import com.welbezo.bugtale.agent.org.objectweb.asm.Label;
import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.Opcodes;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public class LocalVariableAdapter extends MethodVisitor {
   /**
    * Placed at the very start of the code by visitCode.
    */
   private final Label endLabel = new Label();
   /**
    * Kept in the order of the addLabel calls; visitCode allocates slots by walking labels in this
    * order.
    */
   private final ArrayList labels = new ArrayList();
   /**
    * Maps a label unique id to the refs of the locals that start or end there; the presence of a
    * key is what marks the label as registered.
    */
   private final HashMap labelLocalRefs = new HashMap();
   /**
    * Maps a signed ref to the type it set since the last frame; a non-empty map forces the next
    * frame to be full.
    */
   private final HashMap changedLocals = new HashMap();
   private final ArrayList localVars = new ArrayList();
   /**
    * Number of argument types in the descriptor; frames keep this many leading locals ahead of the
    * added block.
    */
   private int argCount;
   public final int maxLocals;
   /**
    * Locals of the frame being built, with the added block at the argument boundary; created at
    * the first visitFrame.
    */
   private Object[] frameLocals;
   /**
    * Current frame type of each added slot, TOP while no added local is live in it.
    */
   private Object[] addedTypes;
   /**
    * Running count of original locals implied by the frames seen so far.
    */
   private int localCount;
   private boolean locked;
   /**
    * Length of the used prefix of frameLocals.
    */
   private int initializedCount;
   /**
    * One past the highest added slot that is not TOP, or 0 when every added slot is TOP.
    */
   private int lastLiveLocal;
   /**
    * Index in frameLocals just past the added block.
    */
   private int addedEnd;
   private final MethodInfo frameDescriptor;
   private final boolean debugLog;
   protected boolean isConstructor;
   protected boolean superInitCalled;
   private String ownerName;
   private String superOwnerName;

   public LocalVariableAdapter(MethodVisitor mv, int access, String ownerName, String name, String desc, String superOwnerName, boolean debugLog) {
      super(458752, mv);
      this.frameDescriptor = new MethodInfo(access, name, ownerName, desc);
      this.argCount = this.frameDescriptor.argTypes.size();
      this.maxLocals = this.frameDescriptor.maxLocals;
      this.debugLog = debugLog;
      this.locked = false;
      this.addedTypes = new Object[0];
      this.localCount = this.argCount;
      this.frameLocals = null;
      this.initializedCount = 0;
      this.lastLiveLocal = 0;
      this.isConstructor = name.equals("<init>");
      this.ownerName = ownerName;
      this.superOwnerName = superOwnerName;
      this.superInitCalled = false;
   }

   /**
    * Registers a label for addLocal and for slot allocation; a label must be added before any
    * local uses it.
    */
   public final void addLabel(Label label) {
      this.labels.add(label);
      ArrayList refs = (ArrayList)this.labelLocalRefs.get(label.getUniqueId());
      if (refs == null) {
         this.labelLocalRefs.put(label.getUniqueId(), new ArrayList());
      }

   }

   /**
    * Returns the local's list index, for use with emitLocalVar. Only descriptors starting with B,
    * C, I, L, S, Z or [ are accepted, so long, double and float locals throw; a call after
    * visitCode or with an unregistered label also throws.
    */
   public final int addLocal(String name, String desc, String signature, Label start, Label end) {
      if (this.locked) {
         throw new IllegalStateException("AddLocals is locked! visitCode already happened. Failed to add: " + name + " (" + desc + ")");
      } else if (!this.labelLocalRefs.containsKey(start.getUniqueId())) {
         throw new IllegalArgumentException("Start label (" + start.getUniqueId() + ") wasn't added before being used. Failed to add: " + name + " (" + desc + ")");
      } else if (!this.labelLocalRefs.containsKey(end.getUniqueId())) {
         throw new IllegalArgumentException("End label (" + end.getUniqueId() + ") wasn't added before being used. Failed to add: " + name + " (" + desc + ")");
      } else {
         switch(desc.charAt(0)) {
         case 'B':
         case 'C':
         case 'I':
         case 'L':
         case 'S':
         case 'Z':
         case '[':
            int size = this.localVars.size();
            this.localVars.add(new LocalVariableInfo(name, desc, (String)null, start, end));
            // positive refs open a local at a label, negative refs close it
            ((ArrayList)this.labelLocalRefs.get(start.getUniqueId())).add(Integer.valueOf(size + 1));
            ((ArrayList)this.labelLocalRefs.get(end.getUniqueId())).add(Integer.valueOf(-(size + 1)));
            return size;
         default:
            throw new IllegalArgumentException("AddLocals only supports ints and objects. Failed to add: " + name + " (" + desc + ")");
         }
      }
   }

   @Override
   public void visitCode() {
      this.locked = true;
      // stack of free slots above the method's own locals
      int[] freeSlots = new int[this.localVars.size()];

      int top;
      for(top = 0; top < freeSlots.length; ++top) {
         // With 3 locals and maxLocals 5 the stack is [7, 6, 5] and top ends at 3, so the stack
         // starts full and the first pop yields 5.
         freeSlots[top] = this.maxLocals + (freeSlots.length - 1 - top);
      }

      int addedCount = 0;

      for (Label label : (ArrayList<Label>)this.labels) {
         ArrayList refs = (ArrayList)this.labelLocalRefs.get(label.getUniqueId());
         Integer[] sorted = (Integer[])refs.toArray(new Integer[refs.size()]);
         // Ascending order puts closing refs before opening ones, so a local that ends at a label
         // frees its slot for one that starts there; the sorted order is written back so
         // visitLabel uses it too.
         Arrays.sort(sorted);
         refs.clear();
         refs.addAll(Arrays.asList(sorted));

         for (Integer ref : sorted) {
            int value = ref.intValue();
            if (value < 0) {
               LocalVariableInfo info = (LocalVariableInfo)this.localVars.get(-value - 1);
               freeSlots[top++] = info.index;
            } else {
               LocalVariableInfo info = (LocalVariableInfo)this.localVars.get(value - 1);
               --top;
               info.index = freeSlots[top];
               // addedCount is the highest added slot used minus maxLocals plus one. With
               // maxLocals 5, local A over L1..L2 and local B over L2..L3 both get slot 5, so
               // addedCount is 1.
               addedCount = Math.max(addedCount, info.index - this.maxLocals + 1);
            }
         }
      }

      this.addedTypes = new Object[addedCount];
      Arrays.fill(this.addedTypes, Opcodes.TOP);
      super.visitCode();
      super.visitLabel(this.endLabel);
   }

   @Override
   public void visitLabel(Label label) {
      super.visitLabel(label);
      ArrayList refs = (ArrayList)this.labelLocalRefs.get(label.getUniqueId());
      if (refs != null) {
         for (Integer ref : (ArrayList<Integer>)refs) {
            int value = ref.intValue();
            int listIndex = Math.abs(value) - 1;
            LocalVariableInfo info = (LocalVariableInfo)this.localVars.get(listIndex);
            int slot = info.index - this.maxLocals;
            Object newType;
            Object trackedType;
            // Closing sets TOP and tracks the type being removed. Opening sets the local's frame
            // type: the internal name for L descriptors, the descriptor itself for arrays, and
            // INTEGER for all others.
            if (value < 0) {
               newType = Opcodes.TOP;
               trackedType = this.addedTypes[slot];
            } else {
               switch(info.typeDesc.charAt(0)) {
               case 'L':
                  newType = info.typeDesc.substring(1, info.typeDesc.length() - 1);
                  break;
               case '[':
                  newType = info.typeDesc;
                  break;
               default:
                  newType = Opcodes.INTEGER;
               }

               trackedType = newType;
            }

            this.addedTypes[slot] = newType;
            // an opposite change of the same type cancels out
            Object previous = this.changedLocals.remove(Integer.valueOf(-value));
            // So a local opened and closed with no frame in between leaves changedLocals empty and
            // forces no rewrite.
            if (previous == null || !previous.equals(trackedType)) {
               this.changedLocals.put(value, trackedType);
            }
         }

      }
   }

   @Override
   public void visitFrame(int type, int newNLocals, Object[] newLocals, int newNStack, Object[] newStack) {
      if (this.debugLog) {
         LoggerUtil.info("LC: Frame: type: " + type + " num locals: " + newNLocals + ", initialized: " + this.initializedCount + ", locals: " + Arrays.toString(newLocals));
      }

      // At the first frame, frameLocals is filled from the descriptor's types, passing whether the
      // constructor chain has run, and the added types are placed right after that prefix.
      if (this.frameLocals == null) {
         this.frameLocals = new Object[newLocals.length + this.addedTypes.length];
         int filled = this.frameDescriptor.fillLocalTypes(this.frameLocals, !this.isConstructor || this.superInitCalled);
         Arrays.fill(this.frameLocals, filled, this.frameLocals.length, Opcodes.TOP);
         System.arraycopy(this.addedTypes, 0, this.frameLocals, filled, this.addedTypes.length);
         this.addedEnd = filled + this.addedTypes.length;
         this.initializedCount = filled + this.addedTypes.length;
      } else if (this.frameLocals.length < newLocals.length + this.frameLocals.length) {
         Object[] grown = new Object[newLocals.length + this.addedTypes.length];
         Arrays.fill(grown, Opcodes.TOP);
         System.arraycopy(this.frameLocals, 0, grown, 0, this.frameLocals.length);
         this.frameLocals = grown;
      }

      boolean rewrite = false;
      if (!this.changedLocals.isEmpty()) {
         rewrite = true;
         this.lastLiveLocal = 0;

         // With addedTypes [INTEGER, TOP, TOP], lastLiveLocal becomes 1.
         for(int i = this.addedTypes.length - 1; i >= 0; --i) {
            if (this.addedTypes[i] != Opcodes.TOP) {
               this.lastLiveLocal = i + 1;
               break;
            }
         }

         this.changedLocals.clear();
      }

      int outNLocals = newNLocals;
      Object[] outLocals = newLocals;
      int outType = type;
      // Full frames get the added block inserted after argCount. Append and chop frames that reach
      // into the argument locals are rewritten as full frames.
      switch(type) {
      case Opcodes.F_FULL:
         this.localCount = newNLocals;
         outNLocals = newNLocals + this.addedTypes.length;
         // With fewer locals than arguments, the output still holds argCount locals plus the added
         // block, and TOP follows them.
         if (this.localCount < this.argCount) {
            outNLocals = this.argCount + this.addedTypes.length;
            Arrays.fill(this.frameLocals, outNLocals, this.frameLocals.length, Opcodes.TOP);
         } else {
            System.arraycopy(newLocals, 0, this.frameLocals, 0, this.argCount);
         }

         System.arraycopy(newLocals, this.argCount, this.frameLocals, this.argCount + this.addedTypes.length, newLocals.length - this.argCount);
         outLocals = this.frameLocals;
         this.initializedCount = (newNLocals < this.argCount ? this.argCount : newNLocals) + this.addedTypes.length;
         rewrite = true;
         break;
      case Opcodes.F_APPEND:
         this.localCount += newNLocals;
         if (this.localCount <= this.argCount) {
            rewrite = true;
            this.initializedCount = this.addedEnd;
            break;
         }

         int beyondArgs = this.localCount - this.argCount;
         // Every appended local lies past the arguments, so the frame stays an append and the new
         // locals are recorded after the used prefix.
         if (beyondArgs >= newNLocals) {
            System.arraycopy(newLocals, 0, this.frameLocals, this.initializedCount, newNLocals);
         } else {
            // Only the part beyond the arguments is appended, copied to the front of the caller's
            // array; trailing TOP added slots force a full frame instead.
            outNLocals = beyondArgs;
            if (this.lastLiveLocal < this.addedTypes.length) {
               rewrite = true;
            } else {
               System.arraycopy(newLocals, newNLocals - beyondArgs, this.frameLocals, this.initializedCount, beyondArgs);
               System.arraycopy(newLocals, newNLocals - beyondArgs, outLocals, 0, beyondArgs);
            }
         }

         this.initializedCount += outNLocals;
         break;
      case Opcodes.F_CHOP:
         this.localCount -= newNLocals;
         if (this.localCount < this.argCount) {
            rewrite = true;
            this.initializedCount = this.addedEnd;
            break;
         }

         this.initializedCount -= newNLocals;
         Arrays.fill(this.frameLocals, this.initializedCount, this.initializedCount + newNLocals, Opcodes.TOP);
         // Back at the end of the added block with trailing TOP slots, a full frame is needed to
         // drop them.
         if (this.initializedCount == this.addedEnd && this.lastLiveLocal < this.addedTypes.length) {
            rewrite = true;
         }
         break;
      default:
         break;
      }

      // emit a full frame that includes the added locals
      if (rewrite) {
         System.arraycopy(this.addedTypes, 0, this.frameLocals, this.argCount, this.addedTypes.length);
         outNLocals = this.initializedCount;
         // With no original locals past the block, trailing TOP added slots are trimmed: argCount
         // 2 and lastLiveLocal 1 give 3 locals.
         if (this.initializedCount == this.addedEnd && this.lastLiveLocal < this.addedTypes.length) {
            outNLocals = this.argCount + this.lastLiveLocal;
         }

         outType = Opcodes.F_FULL;
         outLocals = this.frameLocals;
      }

      if (this.debugLog) {
         LoggerUtil.info("LC: --> Frame: type: " + outType + " num locals: " + outNLocals + ", initialized: " + this.initializedCount + ", locals: " + Arrays.toString(outLocals));
      }

      super.visitFrame(outType, outNLocals, outLocals, newNStack, newStack);
   }

   @Override
   public final void visitVarInsn(int opcode, int var) {
      int remapped = this.remapLocal(var);
      if (!this.skipVarInsn(opcode, remapped, var)) {
         super.visitVarInsn(opcode, remapped);
      }

   }

   /**
    * Subclass hook: returning true drops the instruction. It receives both the shifted slot and
    * the original one.
    */
   protected boolean skipVarInsn(int opcode, int remapped, int original) {
      return false;
   }

   /**
    * Writes the slot as given, without shifting, for code that the subclass inserts.
    */
   protected final void emitVarInsn(int opcode, int var) {
      super.visitVarInsn(opcode, var);
   }

   /**
    * Valid only after visitCode has assigned the slot; localIndex is the value that addLocal
    * returned.
    */
   public final void emitLocalVar(int opcode, int localIndex) {
      super.visitVarInsn(opcode, ((LocalVariableInfo)this.localVars.get(localIndex)).index);
   }

   @Override
   public final void visitIincInsn(int var, int increment) {
      int remapped = this.remapLocal(var);
      if (!this.skipIinc(remapped, increment, var)) {
         super.visitIincInsn(remapped, increment);
      }

   }

   protected boolean skipIinc(int remapped, int increment, int original) {
      return false;
   }

   protected final void emitIinc(int var, int increment) {
      super.visitIincInsn(var, increment);
   }

   /**
    * Drops every debug local-variable entry, so none pass on.
    */
   @Override
   public final void visitLocalVariable(String name, String desc, String signature, Label start, Label end, int index) {
   }

   @Override
   public void visitMaxs(int maxStack, int numLocals) {
      // Adds room for the added slots.
      super.visitMaxs(maxStack, numLocals + this.addedTypes.length);
   }

   @Override
   public void visitMethodInsn(int opcode, String owner, String name, String desc, boolean isInterface) {
      super.visitMethodInsn(opcode, owner, name, desc, isInterface);
      // The call is forwarded first, so code that the hook emits follows the chained constructor
      // call. The hook fires at most once per constructor, for an <init> call on this class or on
      // its superclass.
      if (this.isConstructor && !this.superInitCalled && opcode == Opcodes.INVOKESPECIAL && name.equals("<init>")
            && (owner.equals(this.ownerName) || owner.equals(this.superOwnerName))) {
         this.superInitCalled = true;
         this.onConstructorChained();
      }

   }

   public void onConstructorChained() {
   }

   // shifts original locals past the added ones
   private int remapLocal(int var) {
      // With maxLocals 3 and two added slots, slot 4 becomes 6 and slot 1 stays 1.
      if (var >= this.maxLocals) {
         return var + this.addedTypes.length;
      }

      return var;
   }
}
