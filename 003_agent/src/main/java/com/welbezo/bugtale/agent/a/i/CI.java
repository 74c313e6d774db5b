/*
 * Rewrites class bytecode with ASM. p turns a visitor-type constant into an adapter creator, runs
 * the created ClassTransformer against a ClassReader and ClassWriter pair, and returns the new
 * bytes with the collected module list in an IR. It returns null when nothing changed or an
 * exception was caught. The writer's flags depend on skipComputeFlags, the class file version and
 * whether frames are allowed. a maps each constant to its transformer. g builds a standalone class
 * for the context and request-invocation types and writes it under the configured working
 * directory. d scans a class for a mark with InstrumentFilterVisitor.
 */
package com.welbezo.bugtale.agent.a.i;

import com.welbezo.bugtale.agent.ClassVersion;
import com.welbezo.bugtale.agent.IOUtil;
import com.welbezo.bugtale.agent.LoggerUtil;
import com.welbezo.bugtale.agent.instrument.ClassTransformer;
import com.welbezo.bugtale.agent.instrument.ConfigClassTransformer;
import com.welbezo.bugtale.agent.instrument.CmiClassTransformer;
import com.welbezo.bugtale.agent.instrument.ContextClassTransformer;
import com.welbezo.bugtale.agent.instrument.ContextClassTransformer2;
import com.welbezo.bugtale.agent.instrument.ContextFieldInjector;
import com.welbezo.bugtale.agent.instrument.ApacheClientTransformer;
import com.welbezo.bugtale.agent.instrument.SendErrorTransformer;
import com.welbezo.bugtale.agent.instrument.HeaderTransformer;
import com.welbezo.bugtale.agent.instrument.InstrumentFilterVisitor;
import com.welbezo.bugtale.agent.instrument.KeyedClassTransformer;
import com.welbezo.bugtale.agent.instrument.ClassLoaderTransformer;
import com.welbezo.bugtale.agent.instrument.ParallaxClassTransform;
import com.welbezo.bugtale.agent.instrument.ReqInvTransform;
import com.welbezo.bugtale.agent.instrument.CounterFieldInjector;
import com.welbezo.bugtale.agent.instrument.RobinhoodClassTransformer;
import com.welbezo.bugtale.agent.instrument.ThreadLocalTransformer;
import com.welbezo.bugtale.agent.instrument.StubClassBuilder;
import com.welbezo.bugtale.agent.instrument.ClassRewriter;
import com.welbezo.bugtale.agent.instrument.ThrowableHashTransformer;
import com.welbezo.bugtale.agent.instrument.MethodReplacingTransformer;
import com.welbezo.bugtale.agent.instrument.StackTraceTransformer;
import com.welbezo.bugtale.agent.instrument.LogCallTransformer;
import com.welbezo.bugtale.agent.instrument.MultiLoggerTransformer;
import com.welbezo.bugtale.agent.org.objectweb.asm.ClassReader;
import com.welbezo.bugtale.agent.org.objectweb.asm.ClassWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

public class CI {

  /**
   * The values run from 2 to 21 with 3 missing. Each one is handled in a; a value not listed, such
   * as 1 or 3, makes a return null. Only CONTEXT_CLASS_VISITOR and REQ_INV_CLASS_VISITOR are also
   * handled by g.
   */
  public static final int XMEN_CLASS_VISITOR = 2;
  public static final int CYDER_CLIENT_CLASS_VISITOR = 4;
  public static final int CYDER_SERVER_CLASS_VISITOR = 5;
  public static final int CLASSLOADER_CLASS_VISITOR = 6;
  public static final int ROCKY_CLASS_VISITOR = 7;
  public static final int CONTEXT_CLASS_VISITOR = 8;
  public static final int TLPK_CLASS_VISITOR = 9;
  public static final int CEREBRO_CLASS_VISITOR = 10;
  public static final int REQ_INV_CLASS_VISITOR = 11;
  public static final int TWO_FACE_CLASS_VISITOR = 12;
  public static final int ROBINHOOD_CLASS_VISITOR = 13;
  public static final int ETL_CLASS_VISITOR = 14;
  public static final int CHRONOS_CLASS_VISITOR = 15;
  public static final int LOG_FACE_CLASS_VISITOR = 16;
  public static final int SALINGER_CLASS_VISITOR = 17;
  public static final int AMON_CLASS_VISITOR = 18;
  public static final int APPD_CLASS_VISITOR = 19;
  public static final int NATIVE_WRAPPER_VISITOR = 20;
  public static final int NATIVE_PARALLAX_VISITOR = 21;

  /**
   * Patches a class with the adapter for the given visitor type.
   * Frames are never computed for SALINGER_CLASS_VISITOR.
   *
   * @param originalBytes bytecode of the class
   * @param visitorType one of the *_VISITOR constants
   * @param callerClassLoader passed on to the adapter
   * @return the patched class, or null if it was not changed or patching failed
   */
  public static IR p(byte[] originalBytes, int visitorType, Object callerClassLoader, boolean finalFields, int constKey, boolean skipComputeFlags) {
    // Frames may be computed for every type except SALINGER_CLASS_VISITOR; the class version still
    // has to call for them.
    return p(
        originalBytes,
        new CIClosure(visitorType),
        callerClassLoader,
        finalFields, constKey,
        skipComputeFlags,
        visitorType != SALINGER_CLASS_VISITOR
    );
  }

  /**
   * Patches a class with the adapter made by the given creator.
   *
   * @param originalBytes bytecode of the class
   * @param adapterCreator creates the adapter that rewrites the class
   * @param callerClassLoader passed on to the adapter
   * @param skipComputeFlags if true, the writer computes neither maxs nor frames
   * @param autoFrames whether frames may be computed when the class version needs them
   * @return the patched class, or null if it was not changed or patching failed
   */
  public static IR p(byte[] originalBytes, CI$AdapterCreator adapterCreator,
      Object callerClassLoader, boolean finalFields, int constKey, boolean skipComputeFlags,
      boolean autoFrames) {
    // The catch covers version parsing, reading, adapter creation and transformation alike.
    try {
      ClassVersion classVersion = new ClassVersion(originalBytes);

      // With skipComputeFlags the flags stay 0, so the adapter's own max stack, locals and frames
      // are written unchanged.
      int flags = 0;

      if (!skipComputeFlags) {
        flags = ClassWriter.COMPUTE_MAXS;
        // COMPUTE_FRAMES is added only when the class version needs frames and autoFrames is true.
        // In ASM, frame computation also recomputes maxs and can load classes to find common
        // superclasses.
        if (classVersion.shouldGenerateFrames() && autoFrames) {
          flags = flags | ClassWriter.COMPUTE_FRAMES;
        }
      }

      ClassReader originalReader = new ClassReader(originalBytes);
      // The writer is not built from the reader, so nothing is copied straight from the original
      // constant pool. All output comes through the adapter.
      ClassWriter writer = new ClassWriter(flags);
      // Adds the offset key as a constant to the written class
      writer.newConst(constKey - 1393754112);
      // This list is handed to the creator and then placed in the IR, so anything the adapter adds
      // travels with the bytes.
      List moduleMap = new ArrayList<>();
      ClassTransformer adapter = adapterCreator.create(originalReader, writer, moduleMap, callerClassLoader, finalFields);
      // A null adapter, as a returns for an unknown type, is reported the same way as an unchanged
      // class.
      if (adapter == null) {
        return null;
      }

      // A false result discards the writer's output.
      if (!adapter.transform()) {
        return null;
      }

      IR ir = new IR(writer.toByteArray(), moduleMap);
      return ir;
    } catch (Exception e) {
      try {
        LoggerUtil.error("CI: Patching class failed: ", e);
      } catch (Exception ex) {
      }
      return null;
    }
  }

  /**
   * Writes the generated class for the given visitor type into the class dump directory, if one is set.
   */
  public static void g(int visitorType, ClassLoader callerClassLoader,
      String className, Object targetClass) {
    try {
      // The dump directory comes from static configuration; when it is null, nothing is written.
      String classDumpDirectory = com.welbezo.bugtale.agent.tracing.ClassTransformer.CONFIG.workingDir;
      StubClassBuilder visitor = null;

      // Only two types get a builder; any other type returns at the check below.
      switch (visitorType) {
          case CONTEXT_CLASS_VISITOR:
              visitor = new ContextFieldInjector(className, targetClass);
              break;
          case REQ_INV_CLASS_VISITOR:
              visitor = new CounterFieldInjector(className, targetClass);
              break;
      }

      // The builder has already been constructed when this check runs, even if the directory is
      // null.
      if (classDumpDirectory == null || visitor == null) {
          return;
      }

      byte[] transformedClassBytes = visitor.buildBytes();

      FileOutputStream fileWriter = null;

      try {
        // The path is joined by plain string concatenation, so the directory needs a trailing
        // separator. Slashes in className become subdirectories: "/tmp/dump/" with "a/b/C" gives
        // /tmp/dump/a/b/C.class.
        File classFile = new File(classDumpDirectory + className + ".class");
        classFile.getParentFile().mkdirs();
        fileWriter = new FileOutputStream(classFile);
        fileWriter.write(transformedClassBytes);
      } catch(Throwable e){
          System.err.println("Failed to generate instrumentation class: " + className);
          e.printStackTrace();
      }finally {
        IOUtil.closeQuietly(fileWriter);
      }
    } catch (Throwable e) {
      try {
        LoggerUtil.error("CI: Patching class failed: ", e);
      } catch (Throwable ex) {
      }
    }
  }

  /**
   * Scans the class with an InstrumentFilterVisitor for the given mark and returns its result.
   */
  public static boolean d(byte[] originalBytes, int tracerVisitorMark) {
    // The whole class is read with no parsing options, and the visitor's instrumented field is
    // read after the scan finishes.
    ClassReader reader = new ClassReader(originalBytes);
    InstrumentFilterVisitor visitor = new InstrumentFilterVisitor(tracerVisitorMark);
    reader.accept(visitor, 0);
    return visitor.instrumented;
  }

  /**
   * Creates the adapter for the given visitor type.
   * Returns null for an unknown type.
   */
  protected static ClassTransformer a(int visitorType, ClassReader originalReader,
      ClassWriter writer,
      List moduleMap, Object callerClassLoader, boolean finalFields) {
    // Each call creates a new transformer from the same five arguments, and the default case
    // returns null.
    switch (visitorType) {
    case CEREBRO_CLASS_VISITOR:
      return new MultiLoggerTransformer(originalReader, writer, moduleMap, callerClassLoader, finalFields);
    case REQ_INV_CLASS_VISITOR:
      return new ReqInvTransform(originalReader, writer, moduleMap, callerClassLoader, finalFields);
    case CONTEXT_CLASS_VISITOR:
      return new CmiClassTransformer(originalReader, writer, moduleMap, callerClassLoader, finalFields);
    case XMEN_CLASS_VISITOR:
      return new LogCallTransformer(originalReader, writer, moduleMap, callerClassLoader, finalFields);
    case CYDER_CLIENT_CLASS_VISITOR:
      return new ApacheClientTransformer(originalReader, writer, moduleMap, callerClassLoader, finalFields);
    case CYDER_SERVER_CLASS_VISITOR:
      return new SendErrorTransformer(originalReader, writer, moduleMap, callerClassLoader, finalFields);
    case TWO_FACE_CLASS_VISITOR:
      return new ClassRewriter(originalReader, writer, moduleMap, callerClassLoader, finalFields);
    case CHRONOS_CLASS_VISITOR:
      return new KeyedClassTransformer(originalReader, writer, moduleMap, callerClassLoader, finalFields);
    case ETL_CLASS_VISITOR:
      return new ThrowableHashTransformer(originalReader, writer, moduleMap, callerClassLoader, finalFields);
    case ROCKY_CLASS_VISITOR:
      return new ContextClassTransformer2(originalReader, writer, moduleMap, callerClassLoader, finalFields);
    case TLPK_CLASS_VISITOR:
      return new ThreadLocalTransformer(originalReader, writer, moduleMap, callerClassLoader, finalFields);
    case CLASSLOADER_CLASS_VISITOR:
      return new ClassLoaderTransformer(originalReader, writer, moduleMap, callerClassLoader, finalFields);
    case ROBINHOOD_CLASS_VISITOR:
      return new RobinhoodClassTransformer(originalReader, writer, moduleMap, callerClassLoader, finalFields);
    case LOG_FACE_CLASS_VISITOR:
      return new ConfigClassTransformer(originalReader, writer, moduleMap, callerClassLoader, finalFields);
    case SALINGER_CLASS_VISITOR:
      return new MethodReplacingTransformer(originalReader, writer, moduleMap, callerClassLoader, finalFields);
    case AMON_CLASS_VISITOR:
      return new ContextClassTransformer(originalReader, writer, moduleMap, callerClassLoader, finalFields);
    case APPD_CLASS_VISITOR:
      return new StackTraceTransformer(originalReader, writer, moduleMap, callerClassLoader, finalFields);
    case NATIVE_WRAPPER_VISITOR:
        return new HeaderTransformer(originalReader, writer, moduleMap, callerClassLoader, finalFields);
    case NATIVE_PARALLAX_VISITOR:
        return new ParallaxClassTransform(originalReader, writer, moduleMap, callerClassLoader, finalFields);
    default:
      return null;
    }
  }
}
