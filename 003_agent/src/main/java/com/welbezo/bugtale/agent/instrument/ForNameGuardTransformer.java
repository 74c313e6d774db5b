/*
 * Applies the primary and secondary forName guard providers, skipping the validation step. Both
 * are merged once into a static map that every instance shares.
 */
package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.org.objectweb.asm.ClassReader;
import com.welbezo.bugtale.agent.org.objectweb.asm.ClassWriter;

import java.util.List;
import java.util.Map;

public final class ForNameGuardTransformer extends ProviderTransformer {
	private static final Map injectors;

	public ForNameGuardTransformer(ClassReader reader, ClassWriter writer, List extensions, Object context,
			boolean debugMode) {
		super(reader, writer, extensions, context, debugMode);
	}

	@Override
	protected final Map getProviders() {
		return injectors;
	}

	@Override
	protected final boolean needsValidation() {
		return false;
	}

	static {
		// Built at class initialization, and getProviders hands this same map to every
		// transformer.
		injectors = mergeProviders(new PrimaryForNameGuard(), new SecondaryForNameGuard());
	}
}
