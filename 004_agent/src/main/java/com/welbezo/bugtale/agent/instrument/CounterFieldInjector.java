package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.org.objectweb.asm.ClassVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.Opcodes;

/**
 * Adds a synthetic static singleton field, its static initializer and a getter body to a generated class,
 * optionally counting invocations in ReqInvStats.
 */

public final class CounterFieldInjector extends StubClassBuilder
  {
  private final String typeDescriptor;
  private final int counterIndex;

  /**
   * classInternalName is the internal (slash-separated) name of the generated class.
   */

  public CounterFieldInjector(String classInternalName, Object counterIndex)
    {
    super(classInternalName);
    typeDescriptor = new StringBuilder().append("L").append(classInternalName).append(";").toString();
    
    if (counterIndex == null)
      {
      this.counterIndex = 0;
      }
    else
      {
      this.counterIndex = (Integer) counterIndex;
      }
    }

  ////////////////////////////////////////////////////////////////////////////////////////////////
  
  @Override 
  protected final void addLeadingMembers(ClassVisitor target)
    {
    target.visitField(
      Opcodes.ACC_PRIVATE + Opcodes.ACC_STATIC + Opcodes.ACC_SYNTHETIC, 
      "dI", typeDescriptor, null, null);
    }
  
  @Override 
  protected final void addTrailingMembers(ClassVisitor target)
    {
    MethodVisitor mv = target.visitMethod(
        Opcodes.ACC_PUBLIC + Opcodes.ACC_STATIC + Opcodes.ACC_SYNTHETIC, "<clinit>", "()V", null, null);
    mv.visitCode();
    
    mv.visitTypeInsn(Opcodes.NEW, name);
    mv.visitInsn(Opcodes.DUP); 
    mv.visitMethodInsn(Opcodes.INVOKESPECIAL, name, "<init>", "()V", false);  
    mv.visitFieldInsn(Opcodes.PUTSTATIC, name, "dI", typeDescriptor);
    mv.visitInsn(Opcodes.RETURN); 
    
    mv.visitMaxs(2, 0);
    mv.visitEnd();
    }
  
  @Override 
  protected final void emitInstance(MethodVisitor mv)
    {
    mv.visitFieldInsn(Opcodes.GETSTATIC, name, "dI", typeDescriptor);
    mv.visitInsn(Opcodes.ARETURN);
    }
  
  @Override 
  protected final void emitPreInit(MethodVisitor mv)
    {
    if (counterIndex <= 0 || counterIndex > 1000)
      {
      return;
      }
    
    String counterFieldName =  
      new StringBuilder().append("rSC").append(counterIndex).toString();
    mv.visitFieldInsn(Opcodes.GETSTATIC, "com/welbezo/bugtale/agent/stats/ReqInvStats", counterFieldName, "I");
    mv.visitInsn(Opcodes.ICONST_1);
    mv.visitInsn(Opcodes.IADD);
    mv.visitFieldInsn(Opcodes.PUTSTATIC, "com/welbezo/bugtale/agent/stats/ReqInvStats", counterFieldName, "I");
    }

  @Override 
  protected final void emitPostInit(MethodVisitor mv)
    {
    mv.visitMaxs(2, 0);
    }  
  
  }
