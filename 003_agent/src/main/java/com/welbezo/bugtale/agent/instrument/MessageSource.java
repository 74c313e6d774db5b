package com.welbezo.bugtale.agent.instrument;

final class MessageSource {
   public static final int STRING_KIND = 1;
   public static final int FIELD_KIND = 2;
   private static final int[] ALL_KINDS = new int[]{STRING_KIND, FIELD_KIND};
}
