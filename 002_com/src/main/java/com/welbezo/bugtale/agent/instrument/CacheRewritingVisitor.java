/*
 * Rewrites those methods of a class that have a CacheEntry configured, keyed by name plus
 * descriptor. Methods without a configuration pass to the next visitor unchanged. Configured ones
 * get a MethodContext whose entry instrumenter is a ContextInstrumentation and whose body visitor
 * is a TryCatchMethodVisitor.
 */
package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.core.CCU;
import com.welbezo.bugtale.agent.core.bridge.DH;
import com.welbezo.bugtale.agent.org.objectweb.asm.ClassVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;

import java.util.List;
import java.util.Map;

public final class CacheRewritingVisitor extends ClassVisitor {
	private final List targets;
	private final Map methodConfigs;
	private final Map cacheMaps;
	private String className;
	private final boolean weakFlag;

	public CacheRewritingVisitor(ClassVisitor cv, List targets, Map methodMap, Map cacheMaps, boolean weakFlag) {
		super(589824, cv);

		this.targets = targets;
		methodConfigs = methodMap;
		this.cacheMaps = cacheMaps;
		this.weakFlag = weakFlag;

		className = null;
	}

	@Override
	public final void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
		super.visit(version, access, name, signature, superName, interfaces);

		// Recorded here because ASM calls visit before any visitMethod, and the method contexts
		// need the class name.
		className = name;
	}

	@Override
	public final MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
		MethodVisitor base = super.visitMethod(access, name, desc, signature, exceptions);

		if (base == null) {
			return null;
		}

		// A key such as "run()V" has the same form that MethodSettings.addEntry stores.
		String key = name + desc;

		if (!methodConfigs.containsKey(key)) {
			return base;
		}

		CacheEntry cacheEntry = (CacheEntry) methodConfigs.get(key);

		MethodContext mv = new MethodContext(base, targets, className, name, desc, null, null);

		// Stays -1 if CCU.cC throws, and instrumentation goes ahead with that id.
		int metricId = -1;

		try {
			metricId = CCU.cC(DH.br, className, name, desc);
		} catch (Exception e) {
		}

		TryCatchMethodVisitor tryCatchMethodVisitor = new TryCatchMethodVisitor(
				mv.withEntryInstrumenter(new ContextInstrumentation(cacheMaps, metricId, cacheEntry, className, name, desc, weakFlag)));

		mv.withBodyVisitor(tryCatchMethodVisitor);

		return mv.getBodyVisitor();
	}
}
