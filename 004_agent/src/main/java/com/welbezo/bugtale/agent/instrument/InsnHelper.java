package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.JavaUtil;
import com.welbezo.bugtale.agent.org.objectweb.asm.Label;
import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.Type;

import java.lang.ref.SoftReference;

public abstract class InsnHelper
        implements LogEmitter
{
    private LogDelegate delegate;

    protected InsnHelper(LogDelegate delegate)
    {
        this.delegate = delegate;
    }


    @Override
    public final int emitSite(int count, MethodVisitor mV, String fqmn, String refClassName)
    {
        return this.delegate.emitPrimary(mV, count);
    }


    @Override
    public final int emitFlag(int count, MethodVisitor mV, boolean flag)
    {
        return this.delegate.emitSecondary(mV, count);
    }


    public static boolean hasTag(Thread t)
    {
        if (t.crpi$ != null)
        {
            return true;
        }
        return false;
    }


    public static void restoreSlot(Thread t, int crplIndex, LocalSlotTable frame, int slot, EnabledFlag flag)
    {
        frame.slots[crplIndex] = null;


        if (t.crb$ == null)
        {
            return;
        }


        Object[] crbA;
        if ((crbA = t.crb$[crplIndex]) == null)
        {
            return;
        }


        Object val;
        if ((val = crbA[slot]) == null)
        {
            return;
        }

        SoftReference softRef;
        Object referent;
        if ((referent = (softRef = (SoftReference) val).get()) == null)
        {
            // The referent was already collected
            flag.enabled = true;
        }
        frame.slots[crplIndex] = referent;
    }


    public static void storeSlotRef(Thread t, Object obj, int crpiIndex, int slot, int numSlots)
    {
        if (obj != null && t.crb$[crpiIndex] == null)
        {

            t.crb$[crpiIndex] = new Object[numSlots];
        }


        if (t.crb$[crpiIndex] != null)
        {

            t.crb$[crpiIndex][slot] = (obj != null) ? new SoftReference(obj) : null;
        }
    }


    // The emit methods add the number of emitted instructions to the given count and return it
    public static int emitFieldDecrement(MethodVisitor mv, int s, RuntimeField parallaxField)
    {
        s += emitCurrentThread(mv);

        s++;
        mv.visitInsn(89);

        s += emitGetField(mv, parallaxField);

        s++;
        mv.visitInsn(4);

        s++;
        mv.visitInsn(100);

        s += emitPutField(mv, parallaxField);

        return s;
    }


    public static int emitFieldIncrement(MethodVisitor mv, int s, RuntimeField parallaxField)
    {
        s += emitCurrentThread(mv);

        s++;
        mv.visitInsn(89);

        s += emitGetField(mv, parallaxField);

        s++;
        mv.visitInsn(4);

        s++;
        mv.visitInsn(96);

        s += emitPutField(mv, parallaxField);

        return s;
    }


    public static int emitCompareBranch(MethodVisitor mv, int s, Label label, RuntimeField parallaxField)
    {
        return emitCompareBranch(mv, s, label, parallaxField, 4);
    }


    public static int emitCompareBranch(MethodVisitor mv, int s, Label label, RuntimeField parallaxField, int integer)
    {
        s += emitCurrentThread(mv);

        s += emitGetField(mv, parallaxField);

        s++;
        mv.visitInsn(integer);

        s++;
        mv.visitJumpInsn(160, label);

        return s;
    }


    public static int emitPrintln(MethodVisitor mv, int s, String str)
    {
        s++;
        mv.visitFieldInsn(178, "java/lang/System", "out", "Ljava/io/PrintStream;");

        s++;
        mv.visitLdcInsn(str);

        s++;
        mv.visitMethodInsn(182, "java/io/PrintStream", "println", "(Ljava/lang/String;)V", false);

        return s;
    }


    // Prints the value on top of the stack after a prefix and leaves the value in place
    public static int appendToPrint(MethodVisitor mv, int s, String prefix, String descriptor)
    {
        s++;
        mv.visitInsn(89);

        s++;
        mv.visitTypeInsn(187, "java/lang/StringBuilder");

        s++;
        mv.visitInsn(89);

        s++;
        mv.visitLdcInsn(prefix);

        s++;
        mv.visitMethodInsn(183, "java/lang/StringBuilder", "<init>", "(Ljava/lang/String;)V", false);

        s++;
        mv.visitInsn(95);

        s++;
        mv.visitMethodInsn(182, "java/lang/StringBuilder", "append", descriptor, false);


        s++;
        mv.visitMethodInsn(182, "java/lang/StringBuilder", "toString", "()Ljava/lang/String;", false);


        s++;
        mv.visitFieldInsn(178, "java/lang/System", "out", "Ljava/io/PrintStream;");

        s++;
        mv.visitInsn(95);

        s++;
        mv.visitMethodInsn(182, "java/io/PrintStream", "println", "(Ljava/lang/String;)V", false);

        return s;
    }


    public static int appendObjectToPrint(MethodVisitor mv, int s, String prefix)
    {
        return appendToPrint(mv, s, prefix, "(Ljava/lang/Object;)Ljava/lang/StringBuilder;");
    }


    public static int appendIntToPrint(MethodVisitor mv, int s, String prefix)
    {
        return appendToPrint(mv, s, prefix, "(I)Ljava/lang/StringBuilder;");
    }


    // Prints the long on top of the stack after a prefix and leaves the value in place
    public static int appendLongToPrint(MethodVisitor mv, int s, String prefix)
    {
        s++;
        mv.visitInsn(92);

        s++;
        mv.visitTypeInsn(187, "java/lang/StringBuilder");

        s++;
        mv.visitInsn(89);

        s++;
        mv.visitLdcInsn(prefix);

        s++;
        mv.visitMethodInsn(183, "java/lang/StringBuilder", "<init>", "(Ljava/lang/String;)V", false);

        s++;
        mv.visitInsn(91);

        s++;
        mv.visitInsn(87);

        s++;
        mv.visitMethodInsn(182, "java/lang/StringBuilder", "append", "(J)Ljava/lang/StringBuilder;", false);


        s++;
        mv.visitMethodInsn(182, "java/lang/StringBuilder", "toString", "()Ljava/lang/String;", false);


        s++;
        mv.visitFieldInsn(178, "java/lang/System", "out", "Ljava/io/PrintStream;");

        s++;
        mv.visitInsn(95);

        s++;
        mv.visitMethodInsn(182, "java/io/PrintStream", "println", "(Ljava/lang/String;)V", false);

        return s;
    }


    public static int emitCurrentThread(MethodVisitor mv)
    {
        mv.visitMethodInsn(184, Type.getInternalName(Thread.class), "currentThread", "()Ljava/lang/Thread;", false);

        return 1;
    }


    public static int emitGetField(MethodVisitor mv, RuntimeField parallaxField)
    {
        mv.visitFieldInsn(180, Type.getInternalName(Thread.class), parallaxField.fieldName, parallaxField.descriptor);

        return 1;
    }


    public static int emitPutField(MethodVisitor mv, RuntimeField parallaxField)
    {
        mv.visitFieldInsn(181, Type.getInternalName(Thread.class), parallaxField.fieldName, parallaxField.descriptor);

        return 1;
    }


    public static int emitNanoTime(MethodVisitor mv)
    {
        mv.visitMethodInsn(184, Type.getInternalName(System.class), "nanoTime", "()J", false);

        return 1;
    }


    public static int emitLong(MethodVisitor mv, long constant)
    {
        if (constant == 0L)
        {
            mv.visitInsn(9);
        }
        else
        {
            mv.visitLdcInsn(constant);
        }


        return 1;
    }


    public static int emitCurrentTimeMillis(MethodVisitor mv)
    {
        mv.visitMethodInsn(184, Type.getInternalName(System.class), "currentTimeMillis", "()J", false);

        return 1;
    }


    public static RuntimeField selectField(RuntimeField parallaxField, boolean isSerialMode)
    {
        if (!isSerialMode)
        {
            return parallaxField;
        }
        switch (parallaxField)
        {
            case ParallaxDepthCounter:
                return RuntimeField.WeakParallaxDepthCounter;
            case ParallaxThreshold:
                return RuntimeField.WeakParallaxThreshold;
            case ParallaxStartTime:
                return RuntimeField.WeakParallaxStartTime;
            case ParallaxId:
                return RuntimeField.WeakParallaxId;
        }

        return parallaxField;
    }


    public static int emitIdZeroBranch(MethodVisitor mv, Label label, boolean isSerialMode)
    {
        int s = 0;

        s += emitCurrentThread(mv);

        s += emitGetField(mv, selectField(RuntimeField.ParallaxId, isSerialMode));

        s++;
        mv.visitInsn(9);

        s++;
        mv.visitInsn(148);

        mv.visitJumpInsn(158, label);

        s++;

        return s;
    }


    public static int emitThresholdBranch(MethodVisitor mv, Label label, boolean isSerialMode)
    {
        int s = 0;

        s += emitCurrentTimeMillis(mv);

        s += emitCurrentThread(mv);

        s += emitGetField(mv, selectField(RuntimeField.ParallaxStartTime, isSerialMode));

        s++;
        mv.visitInsn(101);

        s++;
        mv.visitInsn(92);

        s += emitCurrentThread(mv);

        s += emitGetField(mv, selectField(RuntimeField.ParallaxThreshold, isSerialMode));

        s++;
        mv.visitInsn(148);

        mv.visitJumpInsn(155, label);

        s++;

        return s;
    }


    public static int emitResetId(MethodVisitor mv, boolean isSerialMode)
    {
        int s = 0;

        s += emitCurrentThread(mv);

        s++;
        mv.visitInsn(9);

        s += emitPutField(mv, selectField(RuntimeField.ParallaxId, isSerialMode));

        return s;
    }


    public static String buildClassSpec(Class clazz, String path)
    {
        String classSpec = JavaUtil.toInternalClassName(clazz.getName());
        String labelPath;
        if (!(labelPath = normalizePath(path)).isEmpty())
        {
            classSpec = classSpec + ";" + labelPath;
        }
        return classSpec;
    }


    public static String joinSpec(String className, String methodName, String methodDesc)
    {
        return className + '#' + methodName + '#' + methodDesc;
    }


    public static String normalizePath(String path)
    {
        if (path == null || path.isEmpty())
        {
            return "";
        }


        path = path.replace('\\', '/');

        path = path.replace("*", "");
        path = path.replace("?", "");


        while (path.contains("//"))
        {
            path = path.replace("//", "/");
        }


        if (path.endsWith("/"))
        {
            path = path.substring(0, path.length() - 1);
        }


        if (path.startsWith("/"))
        {
            path = path.substring(1);
        }

        return path;
    }
}
