/*
 * Abstract per-method state keyed by name and descriptor. It holds a frame descriptor, a
 * LocalsTable bound to this object, an exit label and five counters that toString prints as I, F,
 * L, D and O. Subclasses supply the size, the frame create, pop and load emitters, the field read,
 * the locals init and the slot store. Until overridden, the typed getters return null, isHitless
 * returns false, and getStackOffset and getDefaultIndex return -1. The valid flag starts true and
 * invalidate sets it false.
 */
package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.ClassVersion;
import com.welbezo.bugtale.agent.org.objectweb.asm.Label;

public abstract class StackSlotState
{
  private String name;
  private String descriptor;
  protected final MethodFrameDescriptor typeInfo;
  protected final int id;
  protected final LocalsTable stateTracker;
  protected final Label exitLabel;
  private ClassVersion classVersion;
  protected final int initialSize;
  protected int[] counts;
  protected boolean valid;

  public StackSlotState(int access, String methodName, String name, String desc, int id,
      final ClassVersion classVersion2, final int initialSize2) {
    this.name = name;
    this.descriptor = desc;
    this.typeInfo = new MethodFrameDescriptor(access, name, methodName, desc);
    this.id = id;
    // LocalsTable receives this before classVersion and initialSize are assigned, so anything its
    // constructor reads from this object at that point may still be unset.
    this.stateTracker = new LocalsTable(this);
    this.exitLabel = new Label();
    // Exactly five counters, indices 0 to 4, matching the five labels toString prints.
    counts = new int[5];
    this.classVersion = classVersion2;
    this.initialSize = initialSize2;
    this.valid = true;
  }

  public final int getId() {
    return this.id;
  }

  public MethodFrameDescriptor getTypeInfo() {
    return this.typeInfo;
  }

  public FrameSlotRef getIntState(final int index) {
    return null;
  }

  public FrameSlotRef getFloatState(final int index) {
    return null;
  }

  public FrameSlotRef getRefState(final int index) {
    return null;
  }

  public FrameSlotRef getLongState(final int index) {
    return null;
  }

  public FrameSlotRef getDoubleState(final int index) {
    return null;
  }

  public boolean isHitless() {
    return false;
  }

  public int getStackOffset(final int diff) {
    return -1;
  }

  public abstract int getSize();

  public abstract void emitFrameCreate(final LocalsTrackingAdapter m);

  public abstract void emitFramePop(final LocalsTrackingAdapter m);

  public abstract void emitFrameLoad(final LocalsTrackingAdapter m);

  /**
   * The int index names the slot to read; the boolean result comes from the subclass.
   */
  public abstract boolean emitFieldRead(final LocalsTrackingAdapter m, int index);

  public final String getKey() {
    return keyOf(this.name, this.descriptor);
  }

  public final LocalsTable getTracker() {
    return this.stateTracker;
  }

  /**
   * For example, keyOf("run", "()V") gives "run##()V"; getKey applies it to the stored name and
   * descriptor.
   */
  public static String keyOf(final String base, final String signature) {
    return base + "##" + signature;
  }

  @Override
  public String toString() {
    return this.typeName() + " contents: [I: " + counts[0] +
        "] [F: " + counts[1] + "] [L: " + counts[2] +
        "] [D: " + counts[3] + "] [O: " + counts[4] + "]";
  }

  protected abstract String typeName();

  public abstract void emitLocalsInit(final LocalsTrackingAdapter m, final Label label);

  public void invalidate() {
    this.valid = false;
  }

  public boolean isValid() {
    return this.valid;
  }

  public abstract void emitSlotStore(final LocalsTrackingAdapter m);

  /**
   * Overridable, while getDiscardOffset below reads the class version directly and ignores any
   * override.
   */
  public boolean discardsLocals() {
    return this.classVersion.shouldDiscardLocals();
  }

  public int getDefaultIndex() {
    return -1;
  }

  public final int getDiscardOffset() {
    // Returns -1 when the class version discards locals and 0 otherwise.
    if (this.classVersion.shouldDiscardLocals())
      return -1;
    return 0;
  }
}
