/*
 * Integer codes for MessageTagger's two modes; 0, the int default, means neither mode applies.
 */
package com.welbezo.bugtale.agent.instrument;

final class Mode {
	
    public static final int
        STRING_MODE = 1,
        FIELD_MODE = 2;
    
    @SuppressWarnings("unused")
	private static final int[] MODES = new int[] {
    	STRING_MODE,
    	FIELD_MODE,
    };
}
