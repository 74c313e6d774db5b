/*
 * Metric transformer for class loader classes, offering one provider for the Felix bundle class
 * loader and one for the JBoss Modules class loader.
 */
package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.org.objectweb.asm.ClassReader;
import com.welbezo.bugtale.agent.org.objectweb.asm.ClassWriter;

import java.util.List;
import java.util.Map;

public final class ClassLoaderTransform extends AbstractMetricTransformer {

	/**
	 * Built once at class initialization and returned by every providers() call.
	 */
	private static final Map transformersByClass = indexProviders(new FelixBundleTransform(),
			new JbossModuleTransform());

	public ClassLoaderTransform(ClassReader reader, ClassWriter writer, List targets, Object extra, boolean verbose) {
		super(reader, writer, targets, extra, verbose);
	}

	@Override
	final protected Map providers() {
		return transformersByClass;
	}

	@Override
	final protected boolean needsTryCatchSort() {
		return false;
	}

}
