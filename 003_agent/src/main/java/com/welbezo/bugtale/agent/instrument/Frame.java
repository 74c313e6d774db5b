/*
 * Frame maps, for one method, each JVM local slot of a given kind (int, float, long, double,
 * object) to a numbered field of a LocalVarRange holder. Callers ask getIntRef and its siblings
 * for a slot. findOrCreateRef then caches one FrameSlotRef per slot and type, taking field
 * positions from that type's current top range. When a top range is full, a non-leaf frame appends
 * a fresh range to allValues and makes it the new top, while a leaf frame returns null. Leaf
 * frames start with five fixed ranges; non-leaf frames start with int and object ranges only and
 * create long, float and double ranges on first use. typeCounts tallies the refs handed out, for
 * toString.
 */
package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.ClassVersion;
import com.welbezo.bugtale.agent.a.tvm.f.v2.DL;
import com.welbezo.bugtale.agent.a.tvm.f.v2.FL;
import com.welbezo.bugtale.agent.a.tvm.f.v2.IL;
import com.welbezo.bugtale.agent.tracing.tvm.frame.v2.LF;
import com.welbezo.bugtale.agent.a.tvm.f.v2.LL;
import com.welbezo.bugtale.agent.a.tvm.f.v2.OL;
import com.welbezo.bugtale.agent.org.objectweb.asm.Label;

import java.util.ArrayList;

public final class Frame {

  public final FrameBuilder builder;

  final ClassVersion classVersion;

  private final String name;

  private final String descriptor;

  public final MethodSignature methodSignature;

  public final int id;

  private final ArrayList intLocals;

  private final ArrayList objectLocals;

  private final ArrayList longLocals;

  private final ArrayList floatLocals;

  private final ArrayList doubleLocals;

  public final ArrayList allValues;

  public final Label label;

  private LocalVarRange intTop;

  private LocalVarRange objectTop;

  private LocalVarRange longTop;

  private LocalVarRange floatTop;

  private LocalVarRange doubleTop;

  public final int blockIndex;

  public final boolean isLeaf;

  /**
   * Starts true only when the frame was built with hasLocals false; it stays public and mutable
   * afterwards.
   */
  public boolean canEdit;

  public final boolean hasLocals;

  public final boolean hasStack;

  public Frame(int access, String owner, String name, String descriptor, int id, ClassVersion cv, int blockIndex, boolean isLeaf, boolean hasLocals, boolean hasStack)
  {
    this.name = name;
    this.descriptor = descriptor;
    this.methodSignature = new MethodSignature(access, name, owner, descriptor);

    this.id = id;

    this.intLocals = new ArrayList();
    this.floatLocals = new ArrayList();
    this.longLocals = new ArrayList();
    this.doubleLocals = new ArrayList();
    this.objectLocals = new ArrayList();

    this.allValues = new ArrayList();
    this.builder = new FrameBuilder(this);
    this.label = new Label();

    // Leaf ranges use list index -2 and LF types, non-leaf ranges -1 and F types; none of these is
    // added to allValues, so their index never matches an allValues position.
    if (isLeaf) {
      this.intInitial = new LocalVarRange(LF.INT_TYPE, -2, this.label);
      this.objectInitial = new LocalVarRange(LF.OBJECT_TYPE, -2, this.label);
      this.longInitial = new LocalVarRange(LF.LONG_TYPE, -2, this.label);
      this.floatInitial = new LocalVarRange(LF.FLOAT_TYPE, -2, this.label);
      this.doubleInitial = new LocalVarRange(LF.DOUBLE_TYPE, -2, this.label);
    }
    else {
      // The long, float and double initial ranges stay null on this path, so their tops are null
      // and the first request of those types goes through createValue.
      this.intInitial = new LocalVarRange(com.welbezo.bugtale.agent.tracing.tvm.frame.v2.F.INT_TYPE, -1, this.label);
      this.objectInitial = new LocalVarRange(com.welbezo.bugtale.agent.tracing.tvm.frame.v2.F.OBJECT_TYPE, -1, this.label);
    }

    this.intTop = this.intInitial;
    this.objectTop = this.objectInitial;
    this.longTop = this.longInitial;
    this.floatTop = this.floatInitial;
    this.doubleTop = this.doubleInitial;

    // One counter per type, indexed 0 int, 1 float, 2 long, 3 double, 4 object, matching the
    // typeIndex arguments passed below.
    this.typeCounts = new int[5];

    this.classVersion = cv;
    this.blockIndex = blockIndex;
    this.isLeaf = isLeaf;
    this.canEdit = (!(hasLocals));
    this.hasLocals = hasLocals;
    this.hasStack = hasStack;
  }

  public final FrameSlotRef getIntRef(int index) {
    return findOrCreateRef(index, this.intLocals, this.intTop, IL.TYPE, 0);
  }

  public final FrameSlotRef getFloatRef(int index)
  {
    return findOrCreateRef(index, this.floatLocals, this.floatTop, FL.TYPE, 1);
  }

  public final FrameSlotRef getLongRef(int index)
  {
    return findOrCreateRef(index, this.longLocals, this.longTop, LL.TYPE, 2);
  }

  public final FrameSlotRef getDoubleRef(int index)
  {
    return findOrCreateRef(index, this.doubleLocals, this.doubleTop, DL.TYPE, 3);
  }

  public final FrameSlotRef getObjectRef(int index)
  {
    return findOrCreateRef(index, this.objectLocals, this.objectTop, OL.TYPE, 4);
  }

  /**
   * Repeated calls with the same slot index return the same cached ref, so a slot is given a field
   * only once per type. Example: getIntRef(3) on an empty intLocals pads it to four nulls, takes
   * the next field of intTop, stores the ref at position 3 and raises typeCounts[0] to 1.
   */
  private FrameSlotRef findOrCreateRef(int index, ArrayList list, LocalVarRange top, LocalVarDescriptor type, int typeIndex)
  {
    int size = list.size();

    // Pads with nulls so that get and set at index are in range; a list that is already long
    // enough is left as it is.
    for (int i = size; i <= index; i++) {
      list.add(null);
    }

    LocalVarRange lv = top;

    // The top is null only for long, float and double on a non-leaf frame before their first use.
    if (lv == null) {
      lv = createValue(type);
    }

    FrameSlotRef ref = (FrameSlotRef)list.get(index);

    if (ref == null) {
      int fi = lv.nextIndex();
      // -1 means the current range has no free field. A leaf frame cannot grow, so its callers
      // must handle a null ref; any other frame opens a new range, which becomes the new top.
      if (fi == -1) {
        if (this.isLeaf) {
          return null;
        }
        lv = createValue(type);
        fi = lv.nextIndex();
      }

      ref = new FrameSlotRef(lv, index, fi);
      list.set(index, ref);

      this.typeCounts[typeIndex] += 1;
    }

    return ref;
  }

  /**
   * The new range's list index is its position in allValues, and the descriptor's first character
   * picks which top it replaces; any other first character leaves all tops unchanged.
   */
  private LocalVarRange createValue(LocalVarDescriptor type) {
    LocalVarRange lv = new LocalVarRange(type, this.allValues.size());
    this.allValues.add(lv);

    switch (type.descriptorText.charAt(0)) {
    case 'I':
      this.intTop = lv;
      break;
    case 'F':
      this.floatTop = lv;
      break;
    case 'J':
      this.longTop = lv;
      break;
    case 'D':
      this.doubleTop = lv;
      break;
    case 'L':
      this.objectTop = lv;
    }

    return lv;
  }

  /**
   * The key joins name and descriptor with "##", so "run" and "()V" give "run##()V"; the visitors'
   * try-catch keys join them with no separator.
   */
  public final String getKey()
  {
    return keyOf(this.name, this.descriptor);
  }

  public static String keyOf(String name, String descriptor)
  {
    return name + "##" + descriptor;
  }

  private int[] typeCounts;

  public LocalVarRange intInitial;

  public LocalVarRange objectInitial;

  public LocalVarRange longInitial;

  public LocalVarRange floatInitial;

  public LocalVarRange doubleInitial;

  public int lastIndex;

  public final String toString()
  {
    // Labels follow the typeCounts order, so "L" here counts longs and "O" counts objects.
    return ((this.isLeaf) ? "LeafFrame" : "Frame") + " contents: [I: " + this.typeCounts[0] + "] [F: " + this.typeCounts[1] + "] [L: " + this.typeCounts[2] + "] [D: " + this.typeCounts[3] + "] [O: " + this.typeCounts[4] + "]";
  }
}
