/*
 * Applies cache rewriting to one class when the task's extra object is a MethodSettings, using its
 * entries as the per-method configuration.
 */
package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.methodmap.MethodSettings;
import com.welbezo.bugtale.agent.org.objectweb.asm.ClassReader;
import com.welbezo.bugtale.agent.org.objectweb.asm.ClassWriter;

import java.util.Collection;
import java.util.List;
import java.util.Map;

public final class ClassCacheTransform extends InstrumentationTask {

	public ClassCacheTransform(ClassReader reader, ClassWriter writer, List targets, Object extra, boolean verbose) {
		super(reader, writer, targets, extra, verbose);
	}

	@Override
	final protected Collection getMethodKeys() {
		// Null when extra is not a MethodSettings; otherwise the configured name-plus-descriptor
		// keys.
		Map cast = lookupEntries();

		if (cast == null) {
			return null;
		}

		return cast.keySet();
	}

	private Map lookupEntries() {
		if (!(extra instanceof MethodSettings)) {
			return null;
		}

		Map cast = null;

		MethodSettings methodSettings = (MethodSettings) extra;
		cast = methodSettings.getEntries();
		return cast;
	}

	@Override
	final protected boolean isEnabled() {
		// Not a pure check: when entries exist, it drives the whole class from reader through a
		// CacheRewritingVisitor into writer, with the inherited methodSpans and indexMap and with
		// verbose as the visitor's last argument.
		Map cast = lookupEntries();

		if (cast == null) {
			return false;
		}

		CacheRewritingVisitor mv = new CacheRewritingVisitor(writer, methodSpans, cast, indexMap, verbose);

		reader.accept(mv, 0);

		return true;
	}
}
