/*
 * Scans one method's bytecode for typed catch handlers that store the caught exception into a
 * local and never read it back, and adds each such handler's position to a caller-supplied set.
 * During the visit it records instruction indices of labels, ASTORE and ALOAD instructions, and
 * the ranges of object-typed locals. Handlers are resolved only in visitEnd, after every label
 * position is known. useStartOffset chooses whether to report the handler's index or the value
 * recorded at its first instruction.
 */
package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.org.objectweb.asm.Label;
import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

public final class HandlerOffsetCollector extends MethodVisitor {
	/**
	 * Counts visitPreInsn calls starting from -1, so the first instruction has index 0 and a label
	 * takes the index of the instruction after it.
	 */
	private int offset = -1;
	private LabelInfo currentLabel = null;
	private final Set offsets;
	private final boolean useStartOffset;
	private final Set handlerLabels;
	private final Map labelInfos;
	private final Map localRanges;
	private final Map storeSlots;
	private final NavigableMap loadSlots;

	HandlerOffsetCollector(Set offsets, boolean useStartOffset) {
		super(589824);
		this.offsets = offsets;
		this.useStartOffset = useStartOffset;
		this.handlerLabels = new HashSet();
		this.labelInfos = new HashMap();
		this.localRanges = new HashMap();
		this.storeSlots = new HashMap();
		this.loadSlots = new TreeMap();
	}

	@Override
	public final void visitPreInsn(int opcode, int stackSize) {
		this.offset += 1;

		if (this.currentLabel != null) {
			// Only the first instruction after a label writes its stackSize argument into that
			// label's targetOffset.
			this.currentLabel.targetOffset = stackSize;
			this.currentLabel = null;
		}
	}

	@Override
	public final void visitLabel(Label label) {
		Integer labelOffset = Integer.valueOf(this.offset + 1);
		Integer labelId = Integer.valueOf(label.getUniqueId());
		this.currentLabel = new LabelInfo(labelOffset.intValue(), -1);
		this.labelInfos.put(labelId, this.currentLabel);
	}

	@Override
	public final void visitTryCatchBlock(Label start, Label end, Label handler, String type) {
		// A null type marks a catch-all handler such as a finally block, and such handlers are
		// never reported.
		if (type == null) {
			return;
		}

		Integer handlerLabel = Integer.valueOf(handler.getUniqueId());
		this.handlerLabels.add(handlerLabel);
	}

	@Override
	public final void visitVarInsn(int opcode, int varIndex) {
		switch (opcode) {
		case 25:
			this.loadSlots.put(Integer.valueOf(this.offset), Integer.valueOf(varIndex));
			break;
		case 58:
			this.storeSlots.put(Integer.valueOf(this.offset), Integer.valueOf(varIndex));
			break;
		}
	}

	@Override
	public final void visitLocalVariable(String name, String desc, String signature, Label start, Label end,
			int index) {
		// Only locals whose descriptor starts with L, that is object types but not arrays or
		// primitives, get ranges.
		if (desc.charAt(0) != 'L') {
			return;
		}

		Integer slot = Integer.valueOf(index);
		List ranges = (List) this.localRanges.get(slot);

		if (ranges == null) {
			ranges = new ArrayList();
			this.localRanges.put(slot, ranges);
		}

		LabelInfo startLabel = (LabelInfo) this.labelInfos.get(Integer.valueOf(start.getUniqueId()));
		LabelInfo endLabel = (LabelInfo) this.labelInfos.get(Integer.valueOf(end.getUniqueId()));

		LocalRange range = new LocalRange(startLabel.offset, endLabel.offset);

		ranges.add(range);
	}

	@Override
	public final void visitEnd() {
		collectOffsets();
	}

	private void collectOffsets() {
		for (Iterator localIterator = this.handlerLabels.iterator(); localIterator.hasNext();) {
			Integer handlerLabel = (Integer) localIterator.next();
			LabelInfo handlerInfo = (LabelInfo) this.labelInfos.get(handlerLabel);
			int handlerOffset = handlerInfo.offset;

			Integer stackSlot = (Integer) this.storeSlots.get(Integer.valueOf(handlerOffset));

			// Handlers whose first instruction is not an ASTORE, such as one that pops the
			// exception, are skipped.
			if (stackSlot == null) {
				continue;
			}

			List ranges = (List) this.localRanges.get(stackSlot);

			int offset = this.useStartOffset ? handlerInfo.offset : handlerInfo.targetOffset;

			// With no local variable entry for the slot there are no loads to check against, so
			// the handler is reported.
			if (ranges == null) {
				this.offsets.add(Integer.valueOf(offset));
			} else {
				LocalRange localRange = null;
				for (Iterator localIterator2 = ranges.iterator(); localIterator2.hasNext();) {
					LocalRange range = (LocalRange) localIterator2.next();

					// The matching entry must start at the instruction right after the store;
					// entries for the same slot that start elsewhere are not matched.
					if (range.start == handlerOffset + 1) {
						localRange = range;
						break;
					}

				}

				if (localRange == null) {
					this.offsets.add(Integer.valueOf(offset));
				} else {
					// subMap includes start and excludes end. With the store at 9 and a range of
					// 10 to 20, the handler is reported unless an ALOAD of the slot occurs at
					// indices 10 to 19.
					SortedMap subMap = this.loadSlots.subMap(Integer.valueOf(localRange.start),
							Integer.valueOf(localRange.end));

					if (!subMap.containsValue(stackSlot)) {
						this.offsets.add(Integer.valueOf(offset));
					}
				}
			}
		}
	}
}
