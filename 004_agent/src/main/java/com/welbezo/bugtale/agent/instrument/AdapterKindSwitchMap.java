/*
 * Maps each kind code, less one, to the case number that the switch in
 * ClassInstrumenter.instrumentClass uses to pick a transformer.
 */
package com.welbezo.bugtale.agent.instrument;

final class AdapterKindSwitchMap {
   /**
    * Has one entry per kind, eight in all, and any entry not set below stays 0, which matches no
    * case, so code 8 yields no transformer.
    */
   static final int[] ordinalMap = new int[AdapterKind.copyKinds().length];

   static {
      // Each entry is set in its own try, so a NoSuchFieldError for one constant leaves only that
      // entry at 0.
      try {
         ordinalMap[AdapterKind.KIND_1 - 1] = 1;
      } catch (NoSuchFieldError ignored) {
      }

      try {
         // Case numbers do not follow the codes: KIND_5 gets case 2 and KIND_2 case 3.
         ordinalMap[AdapterKind.KIND_5 - 1] = 2;
      } catch (NoSuchFieldError ignored) {
      }

      try {
         ordinalMap[AdapterKind.KIND_2 - 1] = 3;
      } catch (NoSuchFieldError ignored) {
      }

      try {
         ordinalMap[AdapterKind.KIND_3 - 1] = 4;
      } catch (NoSuchFieldError ignored) {
      }

      try {
         ordinalMap[AdapterKind.KIND_4 - 1] = 5;
      } catch (NoSuchFieldError ignored) {
      }

      try {
         ordinalMap[AdapterKind.KIND_6 - 1] = 6;
      } catch (NoSuchFieldError ignored) {
      }

      try {
         ordinalMap[AdapterKind.KIND_7 - 1] = 7;
      } catch (NoSuchFieldError ignored) {
      }

   }
}
