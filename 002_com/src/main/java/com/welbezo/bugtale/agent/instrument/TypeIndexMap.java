package com.welbezo.bugtale.agent.instrument;

final class TypeIndexMap {

    static final int[] indexMap;

    static {
        indexMap = new int[IndexConstants.getValues().length];

        try {
            indexMap[IndexConstants.FIRST - 1] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            indexMap[IndexConstants.SECOND - 1] = 2;
        } catch (NoSuchFieldError e) {
        }
    }

}
