/*
 * Emits the frame object for one method and maps each tracked local to a field of some FrameValue.
 * The constructor sets up one base value per primitive kind and for references, living directly in
 * the frame local; when a base value runs out of fields in a non-leaf frame, createValue adds an
 * extra value with its own local and makes it the default for that type. emitLocalsInit must come
 * after every slot is allocated and before emitFrameCreate, since it creates frameLocal and one
 * local per extra value. skipTracking swaps in an IF object, discards locals and skips all value
 * stores and field writes.
 */
package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.ClassVersion;
import com.welbezo.bugtale.agent.LoggerUtil;
import com.welbezo.bugtale.agent.config.TT;
import com.welbezo.bugtale.agent.org.objectweb.asm.Label;
import com.welbezo.bugtale.agent.org.objectweb.asm.Opcodes;

import java.util.ArrayList;
import java.util.Iterator;

public final class StandardFrame extends StackSlotState {
	
	/**
	 * Per-type lists indexed by local index and padded with nulls, holding at most one
	 * FrameSlotRef per index.
	 */
	private final ArrayList intSlots = new ArrayList();
	private final ArrayList floatSlots = new ArrayList();
	private final ArrayList longSlots = new ArrayList();
	private final ArrayList doubleSlots = new ArrayList();
	private final ArrayList objectSlots = new ArrayList();
	
	/**
	 * Extra FrameValues in creation order; each one's index is its position here.
	 */
	private final ArrayList values = new ArrayList();
	
	/**
	 * The value that new slots of each type draw fields from; each starts as the matching base
	 * value.
	 */
	private FrameValue defaultIntValue;
	private FrameValue defaultFloatValue;
	private FrameValue defaultLongValue;
	private FrameValue defaultDoubleValue;
	private FrameValue defaultObjectValue;
	private FrameValue intValue;
	private FrameValue objectValue;
	private FrameValue longValue;
	private FrameValue floatValue;
	private FrameValue doubleValue;
	
	private int frameLocal;
	private final boolean isLeaf;
	private final boolean skipTracking;
	private final boolean hitless;
	
	public StandardFrame(final int access, final String owner,
						 final String name, final String desc, final int startIdx,
						 final ClassVersion version, final int id, final boolean isLeaf,
						 final boolean skipFrameTracking, final boolean hitless) {
		super(access, owner, name, desc, startIdx, version, id);
		
		// Leaf frames take the lf* types with index -2, others the f* types with index -1; the
		// negative index marks a base value that LocalVariableEntry keeps as is.
		if(isLeaf) {
			intValue = new FrameValue(TT.tvmOperations.lfIntType(), -2, exitLabel);
			objectValue = new FrameValue(TT.tvmOperations.lfObjectType(), -2, exitLabel);
			longValue = new FrameValue(TT.tvmOperations.lfLongType(), -2, exitLabel);
			floatValue = new FrameValue(TT.tvmOperations.lfFloatType(), -2, exitLabel);
			doubleValue = new FrameValue(TT.tvmOperations.lfDoubleType(), -2, exitLabel);
		} else {
			intValue = new FrameValue(TT.tvmOperations.fIntType(), -1, exitLabel);
			objectValue = new FrameValue(TT.tvmOperations.fObjectType(), -1,
				exitLabel);
			longValue = new FrameValue(TT.tvmOperations.fLongType(), -1, exitLabel);
			floatValue = new FrameValue(TT.tvmOperations.fFloatType(), -1, exitLabel);
			doubleValue = new FrameValue(TT.tvmOperations.fDoubleType(), -1, exitLabel);
		}
		
		defaultIntValue = intValue;
		defaultObjectValue = objectValue;
		defaultLongValue = longValue;
		defaultFloatValue = floatValue;
		defaultDoubleValue = doubleValue;
		
		this.isLeaf = isLeaf;
		
		valid = !skipFrameTracking;
		
		this.skipTracking = skipFrameTracking;
		this.hitless = hitless;
	}
	
	@Override
	public final FrameSlotRef getIntState(final int localIdx) {
		return findOrCreateSlot(localIdx, intSlots, defaultIntValue, TT.tvmOperations.ilType(), 0);
	}
	
	@Override
	public final FrameSlotRef getFloatState(final int localIdx) {
		return findOrCreateSlot(localIdx, floatSlots, defaultFloatValue, TT.tvmOperations.flType(), 1);
	}
	
	@Override
	public final FrameSlotRef getLongState(final int localIdx) {
		return findOrCreateSlot(localIdx, longSlots, defaultLongValue, TT.tvmOperations.llType(), 2);
	}
	
	@Override
	public final FrameSlotRef getDoubleState(final int localIdx) {
		return findOrCreateSlot(localIdx, doubleSlots, defaultDoubleValue, TT.tvmOperations.dlType(), 3);
	}
	
	@Override
	public final FrameSlotRef getRefState(final int localIdx) {
		return findOrCreateSlot(localIdx, objectSlots, defaultObjectValue, TT.tvmOperations.olType(), 4);
	}
	
	@Override
	public final boolean isHitless() {
		return hitless;
	}
	
	private FrameSlotRef findOrCreateSlot(final int localIdx, final ArrayList slots, FrameValue frameValue, final ValueType type, final int typeIdx) {
		// Pads so that slots.get(localIdx) is in range; for localIdx 4 on an empty list five nulls
		// are added.
		for (int i = slots.size(); i <= localIdx; ++i) {
			slots.add(null);
		}
		
		// no default value for this type yet, create one
		if (frameValue == null) {
			frameValue = createValue(type);
		}
		
		FrameSlotRef slot = (FrameSlotRef) slots.get(localIdx);
		if (slot == null) {
			final int fieldIdx = frameValue.nextFrameIndex();
			// out of fields, create capacity for another frame value of the current type
			if (fieldIdx == -1) {
				
				// if leaf, no capacity left, bail out
				if (isLeaf) {
					// A null return makes LocalsTable skip this local.
					return null;
				}
				
				// otherwise, create new capacity
				frameValue = createValue(type);
				slot = new FrameSlotRef(frameValue, localIdx,
									frameValue.nextFrameIndex());
			} else {
				slot = new FrameSlotRef(frameValue, localIdx, fieldIdx);
			}
			
			slots.set(localIdx, slot);
			
			//if the slot is actually new, increase the state entries counter by one:
			counts[typeIdx]++;
		}
		
		return slot;
	}
	
	private FrameValue createValue(final ValueType type) {
		// The new value's index is its list position, so the first extra value gets 0.
		final FrameValue newValue = new FrameValue(type, values.size());
		values.add(newValue);
		
		// The default is chosen by the first character of the type's descriptor; any other
		// character leaves every default unchanged.
		switch (type.getDesc().charAt(0)) {
			case 'I':
				defaultIntValue = newValue;
				break;
			case 'L':
				defaultObjectValue = newValue;
				break;
			case 'J':
				defaultLongValue = newValue;
				break;
			case 'F':
				defaultFloatValue = newValue;
				break;
			case 'D':
				defaultDoubleValue = newValue;
		}
		
		return newValue;
	}
	
	@Override
	public final int getSize() {
		// One for the frame local plus one per extra value, matching the locals added in
		// emitLocalsInit.
		return 1 + values.size();
	}
	
	@Override
	public final int getDefaultIndex() {
		// LocalsTable uses this as localsSize: with three extra values, value 0 maps to list index
		// 2 and value 2 to 0.
		return values.size();
	}
	
	@Override
	public final void emitFrameCreate(LocalsTrackingAdapter mv) {
		
		// create the frame object and keep it in the frame local
		if (skipTracking) {
			mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/welbezo/bugtale/agent/a/tvm/f/v2/IF", "nIF",
						   "()Lcom/welbezo/bugtale/agent/a/tvm/f/v2/IF;", false);
		} else if (!isLeaf) {
			// Non-leaf frames pass the id, timeout and strength value from the record built for
			// initialSize; hitless picks nFHF over nFF.
			final CacheEntry ctx = ProbeCodegen.buildRecord(initialSize, typeInfo);
			
			final String descriptor;
			if(hitless) {
				descriptor = "(IJI)Lcom/welbezo/bugtale/agent/a/tvm/f/v2/F2;";
				mv.visitLdcInsn(id);
				mv.visitLdcInsn(ctx.getTimeout());
				mv.visitLdcInsn(ctx.getStrengthValue());
				mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/welbezo/bugtale/agent/a/tvm/f/v2/F2", "nFHF", descriptor, false);
			} else {
				descriptor = "(IJI)Lcom/welbezo/bugtale/agent/a/tvm/f/v2/F2;";
				mv.visitLdcInsn(id);
				mv.visitLdcInsn(ctx.getTimeout());
				mv.visitLdcInsn(ctx.getStrengthValue());
				mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/welbezo/bugtale/agent/a/tvm/f/v2/F2", "nFF", descriptor, false);
			}
			
		} else {
			// Leaf frames pass only the id, with hitless picking tHLF over tLF.
			mv.visitLdcInsn(id);
			final String descriptor;
			if (hitless) {
				descriptor = "(I)Lcom/welbezo/bugtale/agent/a/tvm/f/v2/LF2;";
				mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/welbezo/bugtale/agent/a/tvm/f/v2/LF2", "tHLF", descriptor, false);
			} else {
				descriptor = "(I)Lcom/welbezo/bugtale/agent/a/tvm/f/v2/LF2;";
				mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/welbezo/bugtale/agent/a/tvm/f/v2/LF2", "tLF", descriptor, false);
			}
		}
		
		mv.visitLocalInsn(Opcodes.ASTORE, frameLocal);
		// exitLabel begins frameLocal's scope, as declared in emitLocalsInit.
		mv.visitLabel(exitLabel);
		
		if (!skipTracking) {
			
			if (!isLeaf && !TT.c.skipGeneratedInstrumentation) {
				final String sn = InstrumentationUtil.implClassName(id);
				
				// The static $m method for this id's slot receives the new frame object.
				if(sn != null) {
					mv.visitLocalInsn(Opcodes.ALOAD, frameLocal);
					mv.visitMethodInsn(Opcodes.INVOKESTATIC, sn,
									   "$m" + InstrumentationUtil.slotOf(id),
									   "(Lcom/welbezo/bugtale/agent/a/tvm/f/v2/F2;)V", false);
				} else {
					// Without an implementation class, the owner is put into recordingClasses with
					// GENERATION_LOCK and an error is logged when put returns null.
					final Object synSlot = RecordingClassGenerator.recordingClasses.put(typeInfo.getOwner(),
						RecordingClassGenerator.GENERATION_LOCK);
					
					if (synSlot == null) {
						LoggerUtil.error("ERROR: Failed to generate instrumentation class for " + typeInfo.getOwner() + ";" +
							typeInfo.getName() + typeInfo.getDesc() + " (frameId = " + id + ")");
					}
				}
			}
			
			// Each extra value is fetched through the frame and stored in its own local, its label
			// then opening that local's scope.
			final Iterator it = values.iterator();
			while(it.hasNext()) {
				final FrameValue var = (FrameValue) it.next();
				var.emitStore(mv, frameLocal);
			}
		}
		
	}
	
	@Override
	public final void emitFramePop(LocalsTrackingAdapter mv) {
		mv.visitLocalInsn(Opcodes.ALOAD, frameLocal);
		final String descriptor = "()V";
		mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "com/welbezo/bugtale/agent/a/tvm/f/v2/AF", "p", descriptor, false);
	}
	
	@Override
	public final void emitFrameLoad(LocalsTrackingAdapter mv) {
		mv.visitLocalInsn(Opcodes.ALOAD, frameLocal);
	}
	
	@Override
	public final boolean emitFieldRead(LocalsTrackingAdapter mv, final int fieldIdx) {
		// Skipped and leaf frames emit nothing and report false.
		if (skipTracking || isLeaf) {
			return false;
		}
		
		mv.visitLocalInsn(Opcodes.ALOAD, frameLocal);
		mv.visitLdcInsn(fieldIdx);
		mv.visitFieldInsn(Opcodes.PUTFIELD, "com/welbezo/bugtale/agent/a/tvm/f/v2/F2", "iI", "I");
		return true;
	}
	
	@Override
	public final void emitLocalsInit(LocalsTrackingAdapter mv, final Label frameEnd) {
		mv.markLabel(exitLabel);
		
		Iterator it = values.iterator();
		
		while(it.hasNext()) {
			mv.markLabel(((FrameValue) it.next()).getLabel());
		}
		mv.markLabel(frameEnd);
		
		// The frame local is typed LF2 for leaf frames and F2 otherwise, and is named $$_OO_f0.
		if (isLeaf) {
			frameLocal = mv.addLocal("$$_OO_f" + 0,
				'L' + "com/welbezo/bugtale/agent/a/tvm/f/v2/LF2" + ";", null,
				exitLabel, frameEnd);
		} else {
			frameLocal = mv.addLocal("$$_OO_f" + 0,
				'L' + "com/welbezo/bugtale/agent/a/tvm/f/v2/F2" + ";", null,
				exitLabel, frameEnd);
		}
		
		// Base values live in the frame object itself, so their field writes go through
		// frameLocal.
		intValue.setLocalSlot(frameLocal);
		objectValue.setLocalSlot(frameLocal);
		longValue.setLocalSlot(frameLocal);
		floatValue.setLocalSlot(frameLocal);
		doubleValue.setLocalSlot(frameLocal);
		
		// Extra values get locals $$_OO_l1, $$_OO_l2 and so on in list order, typed by their
		// ValueType name and scoped from their own labels; values created after this call get none
		// and keep localSlot -1.
		int i = 1;
		it = values.iterator();
		while(it.hasNext()) {
			final FrameValue var = (FrameValue) it.next();
			final String type = var.getType().getName();
			final Label initLabel = var.getLabel();
			
			var.setLocalSlot(mv.addLocal(
				"$$_OO_l" + (i++),
				'L' + type + ";", null, initLabel, frameEnd));
		}
	}
	
	@Override
	public final void emitSlotStore(LocalsTrackingAdapter mv) {
		// Looks up the reference slot at local index 0 under the key toSlotType gives every
		// reference, and does nothing if that local has no slot.
		final FrameSlotRef slot = stateTracker.getSlot(0, "Ljava/lang/Object;");
		if (slot == null) {
			return;
		}
		
		slot.emitStore(mv);
	}
	
	@Override
	public final boolean discardsLocals() {
		// Skipped frames discard locals, so LocalsTable.addLocal records no entries for them.
		if (super.discardsLocals() || skipTracking) {
			return true;
		}
		
		return false;
	}
	
	@Override
	protected final String typeName() {
		if (isLeaf) {
			return "LeafFrame";
		}
		
		return "Frame";
	}
}
