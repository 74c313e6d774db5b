/*
 * Rewrites a class only when the inherited context is an NPI: it streams the class through a
 * ParallaxMethodCollector into the writer and returns true. Any other context returns false
 * without reading the class.
 */
package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.a.i.NPI;
import com.welbezo.bugtale.agent.org.objectweb.asm.ClassReader;
import com.welbezo.bugtale.agent.org.objectweb.asm.ClassWriter;

import java.util.List;

public final class ParallaxClassTransform extends AbstractClassTransformer
{
	public ParallaxClassTransform(ClassReader aReader, ClassWriter aWriter, List<String> aMethodList, Object aModTracker, boolean aCalculateFrames)
	{
		super(aReader, aWriter, aMethodList, aModTracker, aCalculateFrames);
	}

	@Override
	protected final boolean accepts()
	{
		if (!(this.context instanceof NPI))
		{
			return false;
		}

		NPI npi = (NPI) this.context;

		ParallaxMethodCollector parallaxClassVisitor = new ParallaxMethodCollector(this.writer, npi);

		this.reader.accept(parallaxClassVisitor, 0);

		return true;
	}
}
