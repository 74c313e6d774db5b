/*
 * Fills this index map by passing the class through an MdcFieldScanner, with reader flags 0.
 */
package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.org.objectweb.asm.ClassReader;

public final class ClassScanner extends LocalIndexMap {
  @Override
  public final void scan(final ClassReader r) {
    r.accept(new MdcFieldScanner(this), 0);
  }
}
