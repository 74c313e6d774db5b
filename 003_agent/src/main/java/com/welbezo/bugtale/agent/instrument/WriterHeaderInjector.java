/*
 * Instruments Undertow's HttpServletResponseImpl.getWriter with an entry hook that writes a
 * response header. Unlike the Simple framework injector, it emits no request check, and it
 * registers only one target method.
 */
package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.org.objectweb.asm.Label;
import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.Opcodes;

import java.util.Map;

public final class WriterHeaderInjector extends ServerHeaderInjector implements CodeEmitter
{
	private final WriterHeaderBranch	writerHook = new WriterHeaderBranch(this);
	
	@Override
	protected final Map createMethods()
	{
		return singletonMethods("io/undertow/servlet/spec/HttpServletResponseImpl", "getWriter()Ljava/io/PrintWriter;");
	}

	@Override
	public final MethodContext process(final MethodContext context)
	{
		if ("getWriter".equals(context.getMethodName()))
		{
			context.entryEmitter = writerHook;
			context.withBodyVisitor(new MethodEntryVisitor(context));
			return context;
		}
		
		// Any method other than getWriter is rejected, since createMethods registers nothing else.
		throw new IllegalStateException();
	}

	@Override
	public final int emitRequestCheck(final MethodVisitor visitor, final int maxStack, final Label branchLabel)
	{
		// Emits nothing and leaves the label unused, so a caller relying on this check gets no
		// jump from it.
		return maxStack;
	}

	// Expects the SN value on the stack and passes it to addHeader("X-Takipi-SN", value) on this.
	@Override
	public final int emitHeaderWrite(final MethodVisitor visitor, final int maxStack)
	{
		int ms = maxStack;
		
		visitor.visitVarInsn(Opcodes.ALOAD, 0);
		ms += 1;
		
		// SWAP, then the name, then SWAP, turns [value, this] into [this, name, value], the
		// argument order addHeader takes.
		visitor.visitInsn(Opcodes.SWAP);
		ms += 1;
		
		visitor.visitLdcInsn("X-Takipi-SN");
		ms += 1;
		
		visitor.visitInsn(Opcodes.SWAP);
		ms += 1;
		
		visitor.visitMethodInsn(	Opcodes.INVOKEVIRTUAL,
									"io/undertow/servlet/spec/HttpServletResponseImpl",
									"addHeader",
									"(Ljava/lang/String;Ljava/lang/String;)V",
									false);
		ms += 1;

		return ms;
	}

}
