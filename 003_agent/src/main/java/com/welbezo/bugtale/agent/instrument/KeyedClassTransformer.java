/*
 * Rewrites every class through KeyInjectingClassVisitor, using the entries of a CRMI context as
 * the per-method keys.
 */
package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.a.i.CRMI;
import com.welbezo.bugtale.agent.org.objectweb.asm.ClassReader;
import com.welbezo.bugtale.agent.org.objectweb.asm.ClassWriter;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public final class KeyedClassTransformer extends ClassTransformer {

	public KeyedClassTransformer(ClassReader reader, ClassWriter writer, List extensions, Object context,
			boolean debugMode) {
		super(reader, writer, extensions, context, debugMode);
	}

	@Override
	protected final Collection getMethodFilter() {
		Map dataMap = this.resolveMap();
		return dataMap.keySet();
	}

	@Override
	protected final boolean transformClass() {
		Map data = this.resolveMap();
		// The arguments fill the visitor's pending, keys and indices in that order, so maxStacks
		// serves as the slot index map.
		KeyInjectingClassVisitor visitor = new KeyInjectingClassVisitor(this.writer, this.extensions, data,
				this.maxStacks);
		this.reader.accept(visitor, 0);
		// Returns true even when the map is empty, in which case the class is rewritten with no
		// method wrapped.
		return true;
	}

	private Map resolveMap() {
		// A context that is not a CRMI yields an empty map, so the method filter is empty rather
		// than null.
		return this.context == null || !(this.context instanceof CRMI) ? Collections.emptyMap()
				: ((CRMI) this.context).getEntries();
	}
}
