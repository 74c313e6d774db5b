package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.org.objectweb.asm.ClassVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.Opcodes;

import java.util.List;
import java.util.Map;

/**
 * Instruments classes that contain methods whose invocations are counted.
 */

final class MethodCounterClassVisitor extends ClassVisitor
  {
  private final Map counterIndexByMethod;
  private final List methodRecords;
  
  private String className;
  
  public MethodCounterClassVisitor(ClassVisitor cv, List methodRecords, Map counterIndexByMethod)
    {
    super(Opcodes.ASM7, cv);
    this.counterIndexByMethod = counterIndexByMethod;
    this.methodRecords = methodRecords;
    }
  
  ////////////////////////////////////////////////////////////////////////////////////////////

  @Override
  public final void visit(int version, int access, String name, String signature, String superName, String[] interfaces) 
    {
    super.visit(version, access, name, signature, superName, interfaces);
    
    className = name;
    }
  
  @Override
  public final MethodVisitor visitMethod(int access, String name, String desc, String sig, String[] exceptions)
    {
    MethodVisitor mv = super.visitMethod(access, name, desc, sig, exceptions);
    if (mv == null)
      {
      return null;
      }
    
    Integer counterIndex = (Integer) counterIndexByMethod.get(new StringBuilder().append(name).append(desc).toString()); 
    if (counterIndex == null)
      {
      return mv;  
      }
    
    MethodContext mctx = new MethodContext(mv, methodRecords, className, name, desc, null, null);
    MethodCounterVisitor mcv = new MethodCounterVisitor(mctx, counterIndex);
    mctx.withBodyVisitor(mcv);
    return mctx.getBodyVisitor();
    }
  
  }
