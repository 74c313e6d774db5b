/*
 * Passes a class through to the next visitor and instruments only the methods listed in the
 * counter map. Each method's name and descriptor are concatenated, e.g. "run()V", and looked up.
 * On a hit, the downstream visitor is wrapped in a MethodContext whose body visitor is a
 * StatsCounterVisitor carrying that counter id.
 */
package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.org.objectweb.asm.ClassVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;

import java.util.List;
import java.util.Map;

final class MethodStatsInjector extends ClassVisitor
{
  private final Map counterIds;
  private final List statList;
  private String className;

  public MethodStatsInjector(ClassVisitor paramClassVisitor, List paramList, Map paramMap)
  {
    super(458752, paramClassVisitor);

    counterIds = paramMap;
    statList = paramList;
  }

  public final void visit(int paramInt1, int paramInt2, String paramString1, String paramString2, String paramString3, String[] paramArrayOfString)
  {
    super.visit(paramInt1, paramInt2, paramString1, paramString2, paramString3, paramArrayOfString);
    // Saved for each instrumented method's MethodContext; ASM calls visit before any visitMethod.
    className = paramString1;
  }

  public final MethodVisitor visitMethod(int paramInt, String paramString1, String paramString2, String paramString3, String[] paramArrayOfString)
  {
    MethodVisitor localMethodVisitor = super.visitMethod(paramInt, paramString1, paramString2, paramString3, paramArrayOfString);

    // The downstream visitor dropped the method, so there is nothing to instrument.
    if (localMethodVisitor == null) {
      return null;
    }
    Integer localInteger = (Integer)counterIds.get(paramString1 + paramString2);

    if (localInteger == null) {
      // Methods absent from the map are copied unchanged.
      return localMethodVisitor;
    }
    // statList and the saved class name go into the context, while the counter id goes only to
    // StatsCounterVisitor.
    MethodContext localMethodContext = new MethodContext(localMethodVisitor, statList, className, paramString1, paramString2, null, null);

    StatsCounterVisitor localStatsCounterVisitor = new StatsCounterVisitor(localMethodContext, localInteger);
    localMethodContext.withBodyVisitor(localStatsCounterVisitor);
    return localMethodContext.getBodyVisitor();
  }
}
