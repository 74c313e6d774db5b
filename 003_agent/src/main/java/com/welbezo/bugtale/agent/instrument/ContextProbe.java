/*
 * Base for transforms that emit code setting the AmonWebappName runtime field on the current
 * thread while a method runs and clearing it afterwards. process installs the subclass's emitter
 * and wraps the method body with an entry-exit visitor. emitExtract and emitCleanup are the
 * protected building blocks for that, with emitBody supplying the value to store.
 */
package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.Opcodes;

public abstract class ContextProbe extends TransformProvider
{
	private final CodeEmitter					hook;
	
	protected ContextProbe()
	{
		// Because this call runs in the constructor, subclass field initializers have not yet run
		// when createMethodHook executes.
		this.hook = createMethodHook();
	}

	protected abstract CodeEmitter createMethodHook();
	
	@Override
	public final MethodContext process(final MethodContext context)
	{
		context.probeEmitter = hook;
		context.withBodyVisitor(new MethodEntryExitVisitor(context.withSlot(18)));

		return context;
	}
		
	protected final int emitExtract(	final MethodVisitor visitor,
									  	final int maxStack)
	{
		int ms = maxStack;

		if (computeFrames)
		{
			ms = InsnHelper.emitPrintln(visitor, ms, "AMN: Going to extract.");
		}
				
		// The thread is pushed before emitBody so that, once the body leaves its value on top, the
		// put finds the thread below it as its target.
		ms += InsnHelper.emitCurrentThread(visitor);
		
		ms = emitBody(visitor, ms);
		
		ms += InsnHelper.emitPutField(visitor, RuntimeField.AmonWebappName);
		
		if (computeFrames)
		{
			ms += InsnHelper.emitCurrentThread(visitor);
			
			ms += InsnHelper.emitGetField(visitor, RuntimeField.AmonWebappName);
			
			ms = InsnHelper.appendObjectToPrint(visitor, ms, "AMN: Servlet context found - ");
			
			visitor.visitInsn(Opcodes.POP);
			ms += 1;
		}
		
		return ms;
	}
	
	protected abstract int emitBody(	final MethodVisitor visitor,
									  	final int maxStack);
	
	protected final int emitCleanup(	final MethodVisitor visitor,
										final int maxStack)
	{
		int ms = maxStack;
		
		ms += InsnHelper.emitCurrentThread(visitor);
		
		// Storing null ends the context, so code that runs on this thread after the method no
		// longer reads the name.
		visitor.visitInsn(Opcodes.ACONST_NULL);
		ms += 1;
		
		ms += InsnHelper.emitPutField(visitor, RuntimeField.AmonWebappName);
		
		if (computeFrames)
		{
			ms = InsnHelper.emitPrintln(visitor, ms, "AMN: Ended context of webapp.");
		}
		
		return ms;
	}
}
