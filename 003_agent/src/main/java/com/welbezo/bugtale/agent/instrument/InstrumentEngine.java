/*
 * Rewrites class bytes through a chain of ASM transformer passes chosen by the bits of ui, each
 * pass reading the bytes the previous pass wrote, and gives back the input bytes if a pass cannot
 * be built, reports failure or throws. It also supplies CodeEmitter instances: one shared default
 * and a new LevelFilter for each requested level.
 */
package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.ClassVersion;
import com.welbezo.bugtale.agent.LoggerUtil;
import com.welbezo.bugtale.agent.config.AODI;
import com.welbezo.bugtale.agent.org.objectweb.asm.ClassReader;
import com.welbezo.bugtale.agent.org.objectweb.asm.ClassWriter;

/**
 * Core engine: applies all enabled instrumentation transformers to class bytes.
 */
public final class InstrumentEngine {
  /**
   * Shared instance handed out by getDefault, while forLevel builds a new LevelFilter on every
   * call.
   */
  private static CodeEmitter defaultLevel = new DefaultLevel();

  public static CodeEmitter getDefault() {
    return defaultLevel;
  }

  public static CodeEmitter forLevel(int ui) {
    return new LevelFilter(ui);
  }

  private static int[] levels = {2, 7, 9, 10, 13, 18, 19};

  /**
   * Each set bit of ui, starting at the lowest, selects one transformer pass.
   * On any failure the original class bytes are returned.
   */
  public static byte[] instrument(byte[] classfileBuffer, boolean isInterface, int access,
      String name, int ui, ClassVersion version) {
    // No bit set means no pass, so the bytes are returned without being parsed.
    if (ui == 0) {
      return classfileBuffer;
    }

    byte[] current = classfileBuffer;
    try {
    // Bit i selects level InstrumentLevels.valueAt(i), which is i + 1; e.g. ui = 5 (binary 101)
    // runs LEVEL_1 and then LEVEL_3. The loop runs levels.length (7) times, so bits above bit 6
    // select nothing.
    for (int i = 0, ix = ui; i < levels.length; i++) {
      if ((ix & 0x01) != 0) {
        // One version check drives both settings: the writer recomputes frames when they are
        // generated, and otherwise the transformer is given SKIP_FRAMES.
        int shouldUseStrict = (!version.shouldGenerateFrames()) ? ClassReader.SKIP_FRAMES : 0;

        ClassReader cr = new ClassReader(current);

        int options = version.shouldGenerateFrames() ? ClassWriter.COMPUTE_FRAMES : 0;
        ClassWriter cw = new ClassWriter(ClassWriter.COMPUTE_MAXS | options);

        ClassTransformer at = null;
        int level = InstrumentLevels.valueAt(i);
        switch (level) {
          case InstrumentLevels.LEVEL_1:
            at = new LogCallTransformer(cr, cw, null, null, isInterface, access,
                shouldUseStrict);
            break;
          case InstrumentLevels.LEVEL_5:
            at = new ContextClassTransformer2(cr, cw, null, null, isInterface, access,
                shouldUseStrict);
            break;
          case InstrumentLevels.LEVEL_2:
            at = new ThreadLocalTransformer(cr, cw, null, null, isInterface, access,
                shouldUseStrict);
            break;
          case InstrumentLevels.LEVEL_3:
            at = new MultiLoggerTransformer(cr, cw, null, null, isInterface, access,
                shouldUseStrict);
            break;
          case InstrumentLevels.LEVEL_4:
            at = new RobinhoodClassTransformer(cr, cw, null, null, isInterface, access,
                shouldUseStrict);
            break;
          case InstrumentLevels.LEVEL_6:
            at = new ContextClassTransformer(cr, cw, null, null, isInterface, access,
                shouldUseStrict);
            break;
          case InstrumentLevels.LEVEL_7:
            at = new StackTraceTransformer(cr, cw, null, null, isInterface, access,
                shouldUseStrict);
            break;
        }

        if (null == at) {
          LoggerUtil.warn("AODI: failed to get InstrumentationAdapter: " + name + ", " + i);
          return classfileBuffer;
        }
        if (!at.transform()) {
          LoggerUtil.warn("AODI: failed to Instrument: " + name + ", " + i);
          return classfileBuffer;
        }

        current = cw.toByteArray();
      }
      // Shifting brings the bit for the next i into the lowest position.
      ix = ix >> 1;
    }
    } catch (Throwable t) {
      LoggerUtil.warn("AODI: failed to Instrument: " + name + ", " + t);
      return classfileBuffer;
    }
    return current;
  }

  /**
   * The index is read by InstrumentUtil.emitGuard as class * 1000 + level; the class part is
   * passed to isEnabled, whose result is discarded here.
   */
  public static int computeIndex(int access, String name, int level) {
    int ai = AODI.gII(access, name, level);
    InstrumentUtil.isEnabled(ai / 1000);
    return ai;
  }
}
