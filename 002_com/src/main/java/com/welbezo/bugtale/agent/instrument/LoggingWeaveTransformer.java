package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.org.objectweb.asm.ClassReader;
import com.welbezo.bugtale.agent.org.objectweb.asm.ClassWriter;

import java.util.List;
import java.util.Map;

public final class LoggingWeaveTransformer extends AbstractMetricTransformer {

	private static final Map weavers = indexProviders(
			new LogLevelProbe(1),
			new AkkaLogProbe(2),
			new AmdocsLogPatcher(3),
			new JBossLogPatcher(4),
			new JulLogPatcher(5),
			new Log4jCorePatcher(6),
			new Log4jForcedLogWeaver(7),
			new LogbackCallAppendersWeaver(8),
			new Slf4jSimpleLogWeaver(9),
			new TinylogOutputWeaver(10),
			new ExtraLogWeaver(11));

	public LoggingWeaveTransformer(final ClassReader classReader, final ClassWriter classWriter, final List list, final Object obj, final boolean flag) {
		super(classReader, classWriter, list, obj, flag);
	}

	@Override
	protected final Map providers() {
		return weavers;
	}

	@Override
	protected final boolean needsTryCatchSort() {
		return true;
	}

}
