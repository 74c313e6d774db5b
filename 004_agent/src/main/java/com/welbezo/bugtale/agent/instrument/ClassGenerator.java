package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.a.tvm.TT;
import com.welbezo.bugtale.agent.IOUtil;
import com.welbezo.bugtale.agent.LoggerUtil;
import com.welbezo.bugtale.agent.a.tvm.TT;
import com.welbezo.bugtale.agent.org.objectweb.asm.ClassVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.ClassWriter;
import com.welbezo.bugtale.agent.org.objectweb.asm.FieldVisitor;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public abstract class ClassGenerator
{
    private static ConcurrentMap generatedClasses = new ConcurrentHashMap();
    private static Object classMarker = new Object();

    protected static final Integer ZERO = Integer.valueOf(0);

    public final boolean ensureGenerated(int variant)
    {
        String name = getClassPrefix() + variant;


        if (generatedClasses.containsKey(name))
            return true;

        return generateClass(name, variant);
    }

    private synchronized boolean generateClass(String name, int variant)
    {
        if (generatedClasses.containsKey(name))
            return true;

        boolean generated = false;
        try
        {
            String dir = TT.config.baseName;

            ClassWriter classWriter;
            (classWriter = new ClassWriter(0)).visit(49, 1, name, null, "java/lang/Object", null);

            addFields(classWriter, variant);


            classWriter.visitEnd();
            byte[] bytes = classWriter.toByteArray();

            FileOutputStream out = null;
            try
            {
                File open;
                (open = new File(dir + name + ".class")).getParentFile().mkdirs();
                (out = new FileOutputStream(open)).write(bytes);
                generated = true;
            }
            catch (Throwable t)
            {
                LoggerUtil.error("Failed to generate recording class: " + name, t);
            }
            finally
            {
                IOUtil.closeQuietly(out);
            }
            // The class is marked as handled even when writing it failed
            generatedClasses.put(name, classMarker);

            return generated;
        }
        catch (Throwable t)
        {
            try
            {
                LoggerUtil.error("Inst: Generating class \"" + name + "\" failed: " + t.getMessage());
            }
            catch (Throwable throwable) {}
            return false;
        }
    }


    protected void addFields(ClassVisitor cv, int owner) {
        for (int i = 0; i < getFieldCount(); i++)
        {
            FieldVisitor fv;
            (fv = cv.visitField(9, getFieldPrefix() + i, getFieldDescriptor(), null, ZERO)).visitEnd();
        }
    }


    protected abstract String getClassPrefix();


    protected abstract String getFieldPrefix();


    protected abstract String getFieldDescriptor();


    protected abstract int getFieldCount();
}
