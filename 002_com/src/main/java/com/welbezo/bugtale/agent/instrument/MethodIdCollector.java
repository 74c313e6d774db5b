/*
 * Scans one class with ASM and returns a map keyed by method name plus descriptor, such as
 * "sendError(ILjava/lang/String;)V". Callers either list the keys they want, each starting at -1,
 * or pass the single entry "calcAllMethods<>" to add every eligible method. Each selected method's
 * visitor is wrapped in a MaxStackRecorder, which receives the key and this same map.
 */
package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.org.objectweb.asm.ClassReader;
import com.welbezo.bugtale.agent.org.objectweb.asm.ClassVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public final class MethodIdCollector extends ClassVisitor {
    private final Map selectedMethods = new HashMap();
    private final boolean collectAll;

    public static Map collect(ClassReader reader, Collection collection) {
        MethodIdCollector collector;
        if (isCollectAllRequest(collection)) {
            collector = new MethodIdCollector(true);
        } else {
            collector = new MethodIdCollector(collection);
        }
        reader.accept(collector, 0);
        // The map is returned without copying, so whatever MaxStackRecorder puts into it during
        // accept is visible to the caller.
        return collector.selectedMethods;
    }

    private MethodIdCollector(boolean collectAll) {
        super(589824, null);
        this.collectAll = collectAll;
    }


    private MethodIdCollector(Collection collection) {
        this(false);
        for (String name : (Collection<String>)collection) {

            this.selectedMethods.put(name, -1);
        }
    }

    @Override
    public final MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
        MethodVisitor visitor = super.visitMethod(access, name, desc, signature, exceptions);
        String key = name + desc;
        // Set for methods that are not private, bridge, native, abstract or synthetic
        int eligible = (access & 0x1542) == 0 ? 1 : 0;
        if (this.collectAll && eligible != 0) {
            selectedMethods.put(key, -1);
        } else if (!selectedMethods.containsKey(key)) {
            return visitor;
        }

        return new MaxStackRecorder(visitor, key, this.selectedMethods);
    }

    private static boolean isCollectAllRequest(Collection collection) {
        // An empty collection is not a collect-all request; the map then starts empty and no
        // method is selected.
        if (collection.size() == 1 && firstElementEquals(collection, "calcAllMethods<>")) {
            return true;
        }else{
            return false;
        }
    }

    private static boolean firstElementEquals(Collection collection, String name) {
        return ((String)collection.iterator().next()).equals(name);
    }
}
