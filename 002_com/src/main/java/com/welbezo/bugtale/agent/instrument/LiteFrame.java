/*
 * Emits a lightweight frame for one method that holds only an int returned by one of the LTF push
 * methods and the int array from LTF.getIntStack, each in its own added local. Its per-type
 * FrameValues all share exitLabel and are handed out through newSlot without reuse. emitLocalsInit
 * must run before emitFrameCreate, since it assigns the two local slots that the create, pop, load
 * and field-read code use; until then both are still 0.
 */
package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.ClassVersion;
import com.welbezo.bugtale.agent.LoggerUtil;
import com.welbezo.bugtale.agent.config.TT;
import com.welbezo.bugtale.agent.frames.v2.LTF;
import com.welbezo.bugtale.agent.org.objectweb.asm.Label;
import com.welbezo.bugtale.agent.org.objectweb.asm.Opcodes;

public final class LiteFrame extends StackSlotState {
	
	/**
	 * Marks the start of the int array local's scope and is placed right after exitLabel in
	 * emitFrameCreate.
	 */
	private final Label endLabel = new Label();
	private int localSlot;
	private int arrayLocal;
	
	private final CacheEntry ctx;
	private FrameValue intValue;
	private FrameValue objectValue;
	private FrameValue longValue;
	private FrameValue floatValue;
	private FrameValue doubleValue;
	
	public LiteFrame(final int access, final String owner,
					 final String name, final String desc, final int startIdx,
					 final ClassVersion version, final int id) {
		super(access, owner, name, desc, startIdx, version, id);
		
		this.ctx = ProbeCodegen.buildRecord(id, this.typeInfo);
		intValue = new FrameValue(LTF.INT_TYPE, -1, exitLabel);
		objectValue = new FrameValue(LTF.OBJECT_TYPE, -1,
			exitLabel);
		longValue = new FrameValue(LTF.LONG_TYPE, -1, exitLabel);
		floatValue = new FrameValue(LTF.FLOAT_TYPE, -1, exitLabel);
		doubleValue = new FrameValue(LTF.DOUBLE_TYPE, -1, exitLabel);
	}
	
	@Override
	public final int getSize() {
		// Two, the same number of locals that emitLocalsInit adds.
		return 2;
	}
	
	@Override
	public final void emitFrameCreate(LocalsTrackingAdapter mv) {
		// push the timeout and update the context through the method chosen by strength value
		mv.visitLdcInsn(ctx.getTimeout());
		// The strength value picks the LTF method name, which must take the long timeout pushed
		// above, as the (J)V descriptor states.
		final String writerName = LTF.getCtxUpdateMethodName(ctx.getStrengthValue());
		mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/welbezo/bugtale/agent/frames/v2/LTF", writerName, "(J)V", false);
		
		String tName;
		
		// simpleStackPush and dSR together select one of four LTF push methods; each takes the
		// frame id and returns an int that is kept in localSlot.
		if (TT.c.simpleStackPush) {
			if(TT.c.dSR) {
				tName = "pushSlot";
			} else {
				tName = "pushSlotGrowing";
			}
		} else {
			if(TT.c.dSR) {
				tName = "pushSlotAllocating";
			} else {
				tName = "pushSlotAllocatingGrowing";
			}
		}
		
		mv.visitLdcInsn(id);
		
		mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/welbezo/bugtale/agent/frames/v2/LTF", tName,
						   "(I)I", false);
		mv.visitLocalInsn(Opcodes.ISTORE, localSlot);
		
		mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/welbezo/bugtale/agent/frames/v2/LTF", "getIntStack",
						   "()[I", false);
		mv.visitLocalInsn(Opcodes.ASTORE, arrayLocal);
		
		// exitLabel begins the scope of localSlot and endLabel that of arrayLocal, so both labels
		// must follow the two stores.
		mv.visitLabel(exitLabel);
		mv.visitLabel(endLabel);
		
		if (!TT.c.skipGeneratedInstrumentation) {
			final String sn = InstrumentationUtil.implClassName(id);
			
			// With an implementation class, the static $dm method for this id's slot is called;
			// otherwise the owner is put into recordingClasses with GENERATION_LOCK and an error
			// is logged when put returns null.
			if(sn != null) {
				mv.visitMethodInsn(Opcodes.INVOKESTATIC, sn,
					"$dm" + InstrumentationUtil.slotOf(id), "()V", false);
			} else {
				final Object synSlot = RecordingClassGenerator.recordingClasses.put(typeInfo.getOwner(),
					RecordingClassGenerator.GENERATION_LOCK);
				if (synSlot == null) {
					LoggerUtil.error("ERROR: Failed to generate instrumentation class for " + typeInfo.getOwner() + ";" +
						typeInfo.getName() + typeInfo.getDesc() + " (frameId = " + id + ")");
				}
			}
		}
	}
	
	@Override
	public final void emitFramePop(LocalsTrackingAdapter mv) {
		mv.visitLocalInsn(Opcodes.ILOAD, localSlot);
		final String tName = LTF.getPopMethodName(ctx.getStrengthValue());
		
		mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/welbezo/bugtale/agent/frames/v2/LTF", tName, "(I)V", false);
	}
	
	@Override
	public final void emitFrameLoad(LocalsTrackingAdapter mv) {
		mv.visitLocalInsn(Opcodes.ILOAD, localSlot);
	}
	
	@Override
	public final boolean emitFieldRead(LocalsTrackingAdapter mv, final int slotIdx) {
		// Emits array[localSlot] = slotIdx on the array from getIntStack, and always reports that
		// code was emitted.
		mv.visitLocalInsn(Opcodes.ALOAD, arrayLocal);
		mv.visitLocalInsn(Opcodes.ILOAD, localSlot);
		mv.visitLdcInsn(slotIdx);
		mv.visitInsn(Opcodes.IASTORE);
		return true;
	}
	
	@Override
	public final void emitLocalsInit(LocalsTrackingAdapter mv, final Label frameEnd) {
		mv.markLabel(exitLabel);
		mv.markLabel(endLabel);
		mv.markLabel(frameEnd);
		
		// Both locals are scoped up to frameEnd; localSlot starts at exitLabel and arrayLocal at
		// endLabel.
		localSlot = mv.addLocal("$$_OO_sP", "I", null, exitLabel, frameEnd);
		arrayLocal = mv.addLocal("$$_OO_s", "[I", null, endLabel, frameEnd);
	}
	
	@Override
	public final void emitSlotStore(LocalsTrackingAdapter mv) {
		//noop
	}
	
	@Override
	public final void invalidate() {
		valid = false;
	}
	
	@Override
	public final boolean isValid() {
		return valid;
	}
	
	@Override
	public final MethodFrameDescriptor getTypeInfo() {
		return typeInfo;
	}
	
	@Override
	protected final String typeName() {
		return "LiteFrame";
	}
	
	@Override
	public final FrameSlotRef getIntState(final int localIdx) {
		return newSlot(localIdx, intValue, 0);
	}
	
	@Override
	public final FrameSlotRef getFloatState(final int localIdx) {
		return newSlot(localIdx, floatValue, 1);
	}
	
	@Override
	public final FrameSlotRef getLongState(final int localIdx) {
		return newSlot(localIdx, longValue, 2);
	}
	
	@Override
	public final FrameSlotRef getDoubleState(final int localIdx) {
		return newSlot(localIdx, doubleValue, 3);
	}
	
	@Override
	public final FrameSlotRef getRefState(final int localIdx) {
		return newSlot(localIdx, objectValue, 4);
	}
	
	/**
	 * The count for typeIdx rises on every call, with no check for an index already seen; once the
	 * value's size is spent, nextFrameIndex returns -1 and that becomes the field index.
	 */
	private FrameSlotRef newSlot(final int localIdx, final FrameValue frameValue, final int typeIdx) {
		// increase the state entries counter by one to keep track of the # locals in our scope
		counts[typeIdx] = counts[typeIdx] + 1;
		return new FrameSlotRef(frameValue, localIdx, frameValue.nextFrameIndex());
	}
	
	@Override
	public final int getStackOffset(final int lCount) {
		// Positions below the argument count stay put and later ones shift by two; with two
		// arguments, 1 stays 1 and 3 becomes 5.
		if (lCount < typeInfo.argumentTypes.size()) {
			return lCount;
		}
		return lCount + 2;
	}
}
