/*
 * Instruments the Simple HTTP framework in two places: Dispatcher.dispatch gets probe and exit
 * hooks that read a request header, and ResponseEntity.commit gets an entry hook that writes a
 * response header. The two hook objects call back into this injector's inherited
 * ServerHeaderInjector emitters. emitRequestCheck and emitHeaderWrite supply the
 * framework-specific read and write.
 */
package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.org.objectweb.asm.Label;
import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.Opcodes;

import java.util.Map;

public final class DispatchCommitInjector extends ServerHeaderInjector implements CodeEmitter
{
	private final DispatchHookEmitter		dispatchHook = new DispatchHookEmitter(this);
	private final CommitHookEmitter			commitHook = new CommitHookEmitter(this);
	
	@Override
	protected final Map createMethods()
	{
		final Map targetMap = addMethods(null,
				"org/simpleframework/http/core/Dispatcher",
				new String[] { "dispatch()V" });
		return addMethods(	targetMap,
							"org/simpleframework/http/core/ResponseEntity",
							new String[] { "commit()V" });
	}

	@Override
	public final MethodContext process(final MethodContext context)
	{
		if ("dispatch".equals(context.getMethodName()))
		{
			context.probeEmitter = dispatchHook;
			context.withBodyVisitor(new MethodEntryExitVisitor(context));
			return context;
		}
		
		if ("commit".equals(context.getMethodName()))
		{
			context.entryEmitter = commitHook;
			context.withBodyVisitor(new MethodEntryVisitor(context));
			return context;
		}
		
		// Only the two methods listed in createMethods are handled; any other name is rejected
		// with an IllegalStateException.
		throw new IllegalStateException();
	}

	// Leaves request.getValue("X-Takipi-SN") on the stack, or jumps to end when there is no request.
	@Override
	public final int emitRequestCheck(final MethodVisitor visitor, final int maxStack, final Label end)
	{
		int ms = maxStack;
		
		// Reads the request field through local 0, so this sequence only fits an instance method
		// of Dispatcher, which dispatch is.
		visitor.visitVarInsn(Opcodes.ALOAD, 0);
		ms += 1;
		
		visitor.visitFieldInsn(Opcodes.GETFIELD,
				"org/simpleframework/http/core/Dispatcher",
				"request",
				"Lorg/simpleframework/http/Request;");
		ms += 1;
		
		// IFNULL consumes the first load, so the field is read a second time for the call below.
		visitor.visitJumpInsn(Opcodes.IFNULL, end);
		ms += 1;
		
		visitor.visitVarInsn(Opcodes.ALOAD, 0);
		ms += 1;
		visitor.visitFieldInsn(Opcodes.GETFIELD,
				"org/simpleframework/http/core/Dispatcher",
				"request",
				"Lorg/simpleframework/http/Request;");
		ms += 1;
		
		visitor.visitLdcInsn("X-Takipi-SN");
		ms += 1;
		
		visitor.visitMethodInsn(Opcodes.INVOKEINTERFACE,
				"org/simpleframework/http/Request",
				"getValue",
				"(Ljava/lang/String;)Ljava/lang/String;",
				true);
		ms += 1;
	
		return ms;
	}

	// Expects the SN value on the stack and passes it to addValue("X-Takipi-SN", value) on this.
	@Override
	public final int emitHeaderWrite(final MethodVisitor visitor,
							   final int maxStack)
	{
		int ms = maxStack;
		
		// Stack trace: [value] becomes [value, this], then [this, value], then [this, value,
		// name], then [this, name, value], which is the order addValue takes.
		visitor.visitVarInsn(Opcodes.ALOAD, 0);
		ms +=1;
		
		visitor.visitInsn(Opcodes.SWAP);
		ms +=1;
		
		visitor.visitLdcInsn("X-Takipi-SN");
		ms +=1;
		
		visitor.visitInsn(Opcodes.SWAP);
		ms +=1;
		
		// The owner is ResponseEntity, so this sequence is only valid inside commit, where local 0
		// is that entity.
		visitor.visitMethodInsn(Opcodes.INVOKEVIRTUAL,
				"org/simpleframework/http/core/ResponseEntity",
				"addValue",
				"(Ljava/lang/String;Ljava/lang/String;)V",
				false);
		ms +=1;
		
		return ms;
	}
	
}
