/*
 * Scans a class for the one method whose name and descriptor both equal the given pair. It lets
 * ExceptionLocalsCollector fill the shared sorted set from that method's body.
 */
package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.org.objectweb.asm.ClassVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;

import java.util.Set;
import java.util.TreeSet;

public final class MethodMatchVisitor extends ClassVisitor
{
  /**
   * Read after the class has been accepted; because it is a TreeSet, entries come out sorted and
   * duplicates collapse.
   */
  public Set matches;
  private final String methodName;
  private final String descriptor;
  private final boolean verbose;

  public MethodMatchVisitor(String paramString1, String paramString2, boolean paramBoolean)
  {
    // ASM7 API with no delegate, so nothing is forwarded to any writer.
    super(458752);

    methodName = paramString1;
    descriptor = paramString2;

    verbose = paramBoolean;

    matches = new TreeSet();
  }

  public final MethodVisitor visitMethod(int paramInt, String paramString1, String paramString2, String paramString3, String[] paramArrayOfString)
  {
    if ((paramString1.equals(methodName)) && (paramString2.equals(descriptor))) {
      return new ExceptionLocalsCollector(matches, verbose);
    }
    // Returning null makes ASM skip the body of every non-matching method, including overloads
    // with other descriptors.
    return null;
  }
}
