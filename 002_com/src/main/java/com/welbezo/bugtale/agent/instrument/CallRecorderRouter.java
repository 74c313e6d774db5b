package com.welbezo.bugtale.agent.instrument;

import java.lang.reflect.InvocationTargetException;

public final class CallRecorderRouter {

	private CallSiteRecorder kind6Recorder = null;
	private CallSiteRecorder kind7Recorder = null;
	private CallSiteRecorder kind8Recorder = null;

	public static CallRecorderRouter create() {
		return new CallRecorderRouter();
	}

	private CallRecorderRouter() {
	}
	
	public final int recordCall(Thread thread, int slot, LocalSlots locals, CallSiteTable table, EmitState probe) throws ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchFieldException, NoSuchMethodException, InvocationTargetException {

		final CallSiteRecorder recorder;

		if (((recorder = pickRecorder(ProbeCodegen.slotByte(thread, slot))) == null)) {
			return ResultCodes.NO_RECORDER;
		}
		
		probe.reset();
		ProbeCodegen.restoreLocal(thread, 0, locals, slot, probe);
		ProbeCodegen.restoreLocal(thread, 1, locals, slot, probe);
		ProbeCodegen.restoreLocal(thread, 2, locals, slot, probe);
		ProbeCodegen.restoreLocal(thread, 3, locals, slot, probe);
		ProbeCodegen.restoreLocal(thread, 4, locals, slot, probe);
		ProbeCodegen.restoreLocal(thread, 5, locals, slot, probe);
		ProbeCodegen.restoreLocal(thread, 6, locals, slot, probe);
		ProbeCodegen.restoreLocal(thread, 7, locals, slot, probe);
		ProbeCodegen.restoreLocal(thread, 8, locals, slot, probe);
		ProbeCodegen.restoreLocal(thread, 9, locals, slot, probe);
		ProbeCodegen.restoreLocal(thread, 10, locals, slot, probe);
		ProbeCodegen.restoreLocal(thread, 11, locals, slot, probe);

		if (probe.hasFailed()) {
			return ResultCodes.RESTORE_FAILED;
		}
		
		return recorder.recordSite(slot, locals, table);
	}

	private CallSiteRecorder pickRecorder(int bucket) {

		switch (bucket) {
		
		case 1:
			return null;
			
		case 2:
			return null;
			
		case 3:
			return null;
			
		case 4:
			return null;
			
		case 5:
			return null;
			
		case 6:
			return getKind6Recorder();
			
		case 7:
			return getKind7Recorder();
			
		case 8:
			return getKind8Recorder();
			
		case 9:
			return null;
		
		case 10:
			return null;
			
		case 11:
			return null;
		
		default:
			return null;
		}
	}

	private CallSiteRecorder getKind6Recorder() {
		return kind6Recorder == null ? (kind6Recorder = Log4j2EventBridge.create()) : kind6Recorder;
	}

	private CallSiteRecorder getKind7Recorder() {
		return kind7Recorder == null ? (kind7Recorder = Log4jEventBridge.create()) : kind7Recorder;
	}

	private CallSiteRecorder getKind8Recorder() {
		return kind8Recorder == null ? (kind8Recorder = LogbackEventBridge.create()) : kind8Recorder;
	}
	
}
