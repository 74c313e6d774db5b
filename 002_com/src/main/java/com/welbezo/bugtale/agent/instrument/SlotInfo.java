package com.welbezo.bugtale.agent.instrument;

public final class SlotInfo {
   public final int slot;
   public final long key;
   public final String label;
   public final int flags;

   private SlotInfo(int slot, long key, String label, int flags) {
      this.slot = slot;
      this.key = key;
      this.label = label;
      this.flags = flags;
   }

   public static SlotInfo of(int slot, long key, String label, int flags) {
      return new SlotInfo(slot, key, label, flags);
   }
}
