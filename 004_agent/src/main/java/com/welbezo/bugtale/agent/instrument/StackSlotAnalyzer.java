/*
 * Finds typed catch handlers that store the caught exception into a local that is never loaded
 * within that variable's scope, and adds each one's position to resultOffsets at visitEnd. While
 * visiting, it numbers instructions, maps labels to offsets, and records ASTORE and ALOAD slots by
 * offset and the scopes of object-typed locals. It relies on visitPreInsn before each instruction
 * and on local-variable entries coming after their labels.
 */
package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.org.objectweb.asm.Label;
import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.Opcodes;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Set;
import java.util.TreeMap;

public final class StackSlotAnalyzer extends MethodVisitor {
  private final Set resultOffsets;
  private final boolean useLabelOffset;
  private final Set tryHandlerLabels;
  private final Map labelInfos;
  private final Map localRangesByIndex;
  private final Map storeSlots;
  private final NavigableMap loadSlots;
  private int offset;
  private LabelInfo currentLabel;

  StackSlotAnalyzer(Set resultOffsets, boolean useLabelOffset) {
    super(Opcodes.ASM7);
    // Starts at -1 so the first visitPreInsn numbers the first instruction 0.
    this.offset = -1;
    this.currentLabel = null;
    this.resultOffsets = resultOffsets;
    this.useLabelOffset = useLabelOffset;
    this.tryHandlerLabels = new HashSet();
    this.labelInfos = new HashMap();
    this.localRangesByIndex = new HashMap();
    this.storeSlots = new HashMap();
    this.loadSlots = new TreeMap();
  }

  @Override
  public final void visitPreInsn(int opcode, int line) {
    offset++;
    if (currentLabel != null) {
      currentLabel.targetOffset = line;
      currentLabel = null;
    }
  }

  @Override
  public final void visitLabel(Label l) {
    // A label sits before the next instruction, so with offset 4 it maps to 5.
    Integer labelOffset = offset + 1;
    Integer uniqueId = l.getUniqueId();
    currentLabel = new LabelInfo(labelOffset, -1);
    labelInfos.put(uniqueId, currentLabel);
  }

  @Override
  public final void visitTryCatchBlock(Label start, Label end, Label handler, String type) {
    // A null type is a finally handler, which is not analysed.
    if (type == null) {
      return;
    }
    tryHandlerLabels.add(handler.getUniqueId());
  }

  @Override
  public final void visitVarInsn(int opcode, int varIndex) {
    switch (opcode) {
      case '\u0019' -> loadSlots.put(offset, varIndex);
      case ':' -> storeSlots.put(offset, varIndex);
    }
  }

  @Override
  public final void visitLocalVariable(
      String name, String desc, String signature, Label start, Label end, int index) {
    // Only class-typed locals, whose descriptor starts with L, are kept; primitives and arrays are
    // skipped.
    if (desc.charAt(0) != 'L') {
      return;
    }
    Integer varIndex = index;
    List rangeList;
    if ((rangeList = (List) localRangesByIndex.get(varIndex)) == null) {
      rangeList = new ArrayList();
      localRangesByIndex.put(varIndex, rangeList);
    }
    LabelInfo startInfo = (LabelInfo) labelInfos.get(start.getUniqueId());
    LabelInfo endInfo = (LabelInfo) labelInfos.get(end.getUniqueId());
    rangeList.add(new LiveRange(startInfo.offset, endInfo.offset));
  }

  @Override
  public final void visitEnd() {
    StackSlotAnalyzer self = this;
    Iterator itor = tryHandlerLabels.iterator();
    while (itor.hasNext()) {
      Integer labelId;
      Integer storedSlot;
      List rangeList;
      LiveRange matched;
      LabelInfo labelInfo = (LabelInfo) self.labelInfos.get((labelId = (Integer) itor.next()));
      int labelOffset = labelInfo.offset;
      // Only handlers whose first instruction is an ASTORE qualify; that slot holds the caught
      // exception.
      if ((storedSlot = (Integer) self.storeSlots.get(labelOffset)) == null) {
        continue;
      }
      rangeList = (List) self.localRangesByIndex.get(storedSlot);
      // Uses the label's offset when useLabelOffset is set, otherwise the value visitPreInsn
      // copied from its second argument at the first instruction after the label.
      int value = self.useLabelOffset ? labelInfo.offset : labelInfo.targetOffset;
      // A slot with no recorded scope counts as never read.
      if (rangeList == null) {
        self.resultOffsets.add(value);
        continue;
      }
      matched = null;
      for (LiveRange liveRange : (List<LiveRange>) rangeList) {
        LiveRange r;
        // The variable's scope must begin just after the store, at labelOffset + 1.
        if ((r = liveRange).start == labelOffset + 1) {
          matched = r;
          break;
        }
      }
      if (matched == null) {
        self.resultOffsets.add(value);
        continue;
      }
      // Example: a handler at 10 stores to slot 3 with scope 11 to 20; if no ALOAD 3 occurs at
      // offsets 11 through 19, the handler is reported.
      if (!self.loadSlots.subMap(matched.start, matched.end).containsValue(storedSlot)) {
        self.resultOffsets.add(value);
      }
    }
  }
}
