package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.Opcodes;

import java.util.Map;

/**
 * Instruments javax.servlet.GenericServlet.init(ServletConfig) so that servlets and their contexts get registered.
 */

public final class GenericServletInstrumenter extends ServletInstrumenter
  {

  @Override
  protected final LogCallEmitter createStep()
    {
    return new GenericServletStepAdapter(this);
    }
  
  @Override
  protected final int emitGetServletContext(MethodVisitor mv, int slotCounter)
    {
    slotCounter += 1; 
    mv.visitVarInsn(Opcodes.ALOAD, 1); // ServletConfig object instance
    
    slotCounter += 1;
    mv.visitMethodInsn(Opcodes.INVOKEINTERFACE, "javax/servlet/ServletConfig", "getServletContext", "()Ljavax/servlet/ServletContext;", true);

    return slotCounter;
    }

  @Override
  protected final int emitGetServletName(MethodVisitor mv, int slotCounter)
    {
    slotCounter += 1; 
    mv.visitVarInsn(Opcodes.ALOAD, 1); // servlet config is always the frist argument in init(ServletConfig)
    
    slotCounter += 1; 
    mv.visitMethodInsn(Opcodes.INVOKEINTERFACE, "javax/servlet/ServletConfig", "getServletName", "()Ljava/lang/String;", true);
    
    return slotCounter;
    }

  @Override
  protected final Map buildMap()
    {
    return singletonMapOf("javax/servlet/GenericServlet", "init(Ljavax/servlet/ServletConfig;)V");
    }
  
  }
