/*
 * Checks whether a class, loaded by name, declares exactly the given list of FieldInfo entries
 * across itself and all its superclasses. matches turns the slash form of the name into a dotted
 * one and asks collectFields to describe every declared field with its Unsafe offset. It then
 * sorts both lists and walks them together in offset order. Static fields all carry offset 0, so
 * among them the sort falls back to name and then descriptor.
 */
package com.welbezo.bugtale.agent.fields;

import com.welbezo.bugtale.agent.UnsafeUtil;
import com.welbezo.bugtale.agent.org.objectweb.asm.Type;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import sun.misc.Unsafe;

public class FieldMatcher {

    /**
     * Sorts the caller's list in place. Returns false when the class cannot be found or the counts
     * differ; otherwise every pair must be equal, field for field.
     */
    public static boolean matches(String name, List fields) {

        List clsFields = collectFields(name.replace('/','.'));
        if (clsFields == null || clsFields.size() != fields.size())
            return false;

        Collections.sort(clsFields);
        Collections.sort(fields);

        int
                fieldIdx = 0,
                clsFieldIdx = 0;

        // walk both sorted lists in offset order
        while (fieldIdx < fields.size() && clsFieldIdx < clsFields.size()) {

            FieldInfo
                    field = (FieldInfo)fields.get(fieldIdx),
                    clsField = (FieldInfo)clsFields.get(clsFieldIdx);

            boolean
                    equals = 0 == field.order(clsField) && field.equals(clsField),
                    advFieldIdx = 0 >= field.order(clsField),
                    advClsFieldIdx = 0 <= field.order(clsField);

            // When field's offset is at or past clsField's but the two differ, no later entry can
            // match clsField. For example, offsets 12 vs 12 with different names fail here, and so
            // do offsets 16 vs 12.
            if (advClsFieldIdx && !equals)
                return false;

            if (advFieldIdx)
                fieldIdx++;

            if (advClsFieldIdx)
                clsFieldIdx++;
        }

        // If field fell behind (say offset 8 against 12), only fieldIdx advanced, so with equal
        // sizes clsFieldIdx can never reach the end.
        if (clsFieldIdx != clsFields.size())
            return false;

        return true;
    }

    private static List collectFields(String cls) {

        List fields = new ArrayList();
        try {

            // Class.forName initializes the class and resolves it through this class's own loader.
            Class c = Class.forName(cls);
            List cs = new ArrayList();
            Unsafe unsafe = UnsafeUtil.get();

            do {
                cs.add(c);
            } while (null != (c = c.getSuperclass()));

            // superclasses first
            for (int i = cs.size() - 1; i >= 0; i--) {
                Class superC = (Class)cs.get(i);
                Field[] clsFields = superC.getDeclaredFields();
                for (Field f : clsFields) {
                    long fieldAddress = 0;
                    // objectFieldOffset applies only to instance fields, so statics keep offset 0.
                    if (!Modifier.isStatic(f.getModifiers()))
                        fieldAddress = unsafe.objectFieldOffset(f);
                    fields.add(new FieldInfo(f.getName(), Type.getDescriptor(f.getType()), Modifier.isStatic(f.getModifiers()), fieldAddress));
                }
            }

        } catch (ClassNotFoundException e) {
            return null;
        }
        return fields;
    }
}
