/*
 * Base for generators that write small synthetic classes to disk as class files, one per index,
 * named getNamePrefix() plus the index. ensureRecordingClass checks the in-memory generatedClasses
 * map, then the target file, and only then writes a temporary file and renames it into place.
 * generateClassFile builds the bytes with ASM and calls the subclass hook addFields for the
 * members. The static maps are shared by every subclass, and GENERATION_LOCK is their common
 * marker value.
 */
package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.FileUtil;
import com.welbezo.bugtale.agent.IOUtil;
import com.welbezo.bugtale.agent.LoggerUtil;
import com.welbezo.bugtale.agent.config.TT;
import com.welbezo.bugtale.agent.org.objectweb.asm.ClassVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.ClassWriter;
import com.welbezo.bugtale.agent.org.objectweb.asm.FieldVisitor;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public abstract class RecordingClassGenerator
{
    /**
     * Holds the names of classes already written in this JVM; a name stays here even if its write
     * failed, so later calls return true for it.
     */
    public static ConcurrentMap generatedClasses;
    /**
     * Holds the names already reported as failed; put returning null limits each error message to
     * once per name.
     */
    private static ConcurrentMap failedClasses;
    public static ConcurrentMap recordingClasses;
    public static final Object GENERATION_LOCK;
    protected static final Integer ZERO;
    
    /**
     * Returns true when the class is known in memory, exists on disk or was just placed, and false
     * when generation or placement failed.
     */
    public final boolean ensureRecordingClass(final int clsIdx) {
        final String classFileName = this.getNamePrefix() + clsIdx;
        if (RecordingClassGenerator.generatedClasses.containsKey(classFileName)) {
            return true;
        }
        try {
            final File file = FileUtil.ensureExistingPathToClass(TT.c.sBC, classFileName);
            // A file already at the target path means an earlier run or another thread placed it.
            if (file.exists()) {
                return true;
            }
            // Write to a temporary file first, then move it into place
            final String tmpPath = TT.c.bC + classFileName + "_temp.class";
            if (!this.generateClassFile(TT.c.bC, classFileName, "_temp", clsIdx)) {
                if (RecordingClassGenerator.failedClasses.put(classFileName, RecordingClassGenerator.GENERATION_LOCK) == null) {
                    LoggerUtil.error(new StringBuilder().append("ERROR: Failed to generate recording class: ").append(classFileName).toString());
                }
                return false;
            }
            final File private_distfolder = new File(tmpPath);
            if (private_distfolder.renameTo(file)) {
                return true;
            }
            // When the rename fails, the temporary file is dropped, and the call still succeeds if
            // a concurrent writer placed the target first.
            private_distfolder.delete();
            if (file.exists()) {
                return true;
            }
            if (RecordingClassGenerator.failedClasses.put(classFileName, RecordingClassGenerator.GENERATION_LOCK) == null) {
                LoggerUtil.error(new StringBuilder().append("ERROR: Failed to generate recording class: ").append(classFileName).append(" (not writable)").toString());
            }
        }
        catch (Throwable t) {
            if (RecordingClassGenerator.failedClasses.put(classFileName, RecordingClassGenerator.GENERATION_LOCK) == null) {
                LoggerUtil.error(new StringBuilder().append("ERROR: Failed to generate recording class: ").append(classFileName).toString(), t);
            }
        }
        return false;
    }
    
    /**
     * Synchronized on the generator instance, so separate instances do not share this lock.
     * ClassWriter(0) computes neither frames nor maxs, so addFields must supply visitMaxs for any
     * method it emits.
     */
    protected final synchronized boolean generateClassFile(final String prefix, final String classFileName, final String suffix, final int fieldCount) {
        if (RecordingClassGenerator.generatedClasses.containsKey(classFileName)) {
            return true;
        }
        try {
            final ClassWriter classWriter = new ClassWriter(0);
            // Version 49 and access 1 declare a public class extending Object with the given
            // internal name.
            classWriter.visit(49, 1, classFileName, null, "java/lang/Object", null);
            this.addFields(classWriter, fieldCount);
            classWriter.visitEnd();
            final byte[] fileBytes = classWriter.toByteArray();
            FileOutputStream classFileStream = null;
            boolean success = true;
            try {
                classFileStream = FileUtil.openClassFileForWrite(prefix, classFileName + suffix);
                classFileStream.write(fileBytes);
            }
            catch (Throwable t) {
                success = false;
                LoggerUtil.error(new StringBuilder().append("Failed to generate recording class: ").append(classFileName).toString(), t);
            }
            finally {
                IOUtil.closeQuietly(classFileStream);
            }
            // The name is recorded after the stream closes, whether or not the write succeeded.
            RecordingClassGenerator.generatedClasses.put(classFileName, RecordingClassGenerator.GENERATION_LOCK);
            return success;
        }
        catch (Throwable t2) {
            try {
                LoggerUtil.error(new StringBuilder().append("Inst: Generating class \"").append(classFileName).append("\" failed: ").append(t2.getMessage()).toString());
            }
            catch (Throwable t3) {}
            return false;
        }
    }
    
    /**
     * By default it adds getFieldCount() public static fields named getFieldName() plus an index,
     * each with constant value 0, and ignores the index argument. Example: name c and count 3 give
     * c0, c1 and c2.
     */
    protected void addFields(final ClassVisitor classWriter, final int clsIdx) {
        for (int i = 0; i < this.getFieldCount(); ++i) {
            final FieldVisitor mv = classWriter.visitField(9, this.getFieldName() + i, this.getFieldDesc(), null, RecordingClassGenerator.ZERO);
            mv.visitEnd();
        }
    }
    
    protected abstract String getNamePrefix();
    
    protected abstract String getFieldName();
    
    protected abstract String getFieldDesc();
    
    protected abstract int getFieldCount();
    
    static {
        RecordingClassGenerator.generatedClasses = new ConcurrentHashMap();
        RecordingClassGenerator.failedClasses = new ConcurrentHashMap();
        RecordingClassGenerator.recordingClasses = new ConcurrentHashMap();
        GENERATION_LOCK = new Object();
        ZERO = 0;
    }
}
