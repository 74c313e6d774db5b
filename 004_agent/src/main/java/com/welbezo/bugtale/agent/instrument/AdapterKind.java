/*
 * Integer codes for the transformer kinds; ClassInstrumenter maps flag bit i to the code at
 * position i of the kinds array through kindAt.
 */
package com.welbezo.bugtale.agent.instrument;

public final class AdapterKind {
   public static final int KIND_1 = 1;
   public static final int KIND_2 = 2;
   public static final int KIND_3 = 3;
   public static final int KIND_4 = 4;
   public static final int KIND_5 = 5;
   public static final int KIND_6 = 6;
   public static final int KIND_7 = 7;
   private static int KIND_8 = 8;
   private static final int[] kinds = new int[]{1, 2, 3, 4, 5, 6, 7, 8};

   public static int[] copyKinds() {
      return (int[])kinds.clone();
   }

   public static int kindAt(int index) {
      // Copies the whole array on each call, and an index outside 0 to 7 throws
      // ArrayIndexOutOfBoundsException.
      return copyKinds()[index];
   }
}
