/*
 * Instruments a class only when its context is a CMI registry. The registry's map supplies both
 * the method filter, as its key set, and the configuration handed to InstrumentingClassVisitor.
 */
package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.runtime.registry.CMI;
import com.welbezo.bugtale.agent.org.objectweb.asm.ClassReader;
import com.welbezo.bugtale.agent.org.objectweb.asm.ClassWriter;

import java.util.Collection;
import java.util.List;
import java.util.Map;

public final class ConfiguredMapTransformer extends ClassTransformer {

	public ConfiguredMapTransformer(ClassReader reader, ClassWriter writer, List extensions, Object context,
			boolean debugMode) {
		super(reader, writer, extensions, context, debugMode);
	}

	@Override
	protected final Collection getMethodFilter() {
		Map data = this.resolveMap();
		return data == null ? null : data.keySet();
	}

	@Override
	protected final boolean transformClass() {
		Map config = this.resolveMap();
		// Without a map nothing is read or written and false is returned. Otherwise the whole
		// class is passed through the visitor into the writer.
		if (config == null) {
			return false;
		} else {
			InstrumentingClassVisitor visitor = new InstrumentingClassVisitor(this.writer, this.extensions, config,
					this.maxStacks, this.debugMode);
			this.reader.accept(visitor, 0);
			return true;
		}
	}

	/**
	 * Asks the registry again on each call rather than caching the result.
	 */
	private Map resolveMap() {
		if (!(this.context instanceof CMI)) {
			return null;
		} else {
			CMI registry = (CMI) this.context;
			return registry.gmtcm();
		}
	}
}
