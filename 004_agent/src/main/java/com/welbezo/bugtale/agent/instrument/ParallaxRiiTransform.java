/*
 * Passes the map returned by the context's grtim, together with the inherited visitors, to a
 * MethodCounterClassVisitor that streams the class into the writer, and always returns true.
 */
package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.org.objectweb.asm.ClassReader;
import com.welbezo.bugtale.agent.org.objectweb.asm.ClassWriter;
import com.welbezo.bugtale.agent.reqinv.RII;

import java.util.List;
import java.util.Map;

public final class ParallaxRiiTransform extends AbstractClassTransformer
{
	public ParallaxRiiTransform(ClassReader aReader, ClassWriter aWriter, List<String> aMethodList, Object aModTracker, boolean aCalculateFrames)
	{
		super(aReader, aWriter, aMethodList, aModTracker, aCalculateFrames);
	}

	@Override
	protected final boolean accepts()
	{
		// The context must be an RII; any other type fails the cast with a ClassCastException.
		RII inventory = (RII) this.context;

		Map keyToMethodCountMap = inventory.grtim();

		MethodCounterClassVisitor parallaxRiiVisitor = new MethodCounterClassVisitor(this.writer, this.visitors, keyToMethodCountMap);

		this.reader.accept(parallaxRiiVisitor, 0);

		return true;
	}
}
