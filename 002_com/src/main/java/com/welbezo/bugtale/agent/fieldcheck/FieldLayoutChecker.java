/*
 * Checks whether a list of field records matches the layout the running JVM gives a class.
 * collectFields loads the class, walks its superclass chain and builds a FieldInfo for each
 * declared field, using the offset Unsafe reports. matchesLayout then sorts both lists by offset
 * and walks them together, requiring every collected field to meet an equal record.
 */
package com.welbezo.bugtale.agent.fieldcheck;

import com.welbezo.bugtale.agent.UnsafeUtil;
import com.welbezo.bugtale.agent.org.objectweb.asm.Type;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import sun.misc.Unsafe;

public class FieldLayoutChecker {
	/**
	 * className may use slashes or dots. The caller's list is sorted in place, and two empty lists
	 * match.
	 */
	public static boolean matchesLayout(String className, List fields) {
		String sanitizedName = className.replace('/', '.');

		List classFields = collectFields(sanitizedName);

		if (classFields == null) {
			return false;
		}

		if (classFields.size() != fields.size()) {
			return false;
		}

		Collections.sort(classFields);
		Collections.sort(fields);

		int nI = 0; // index into fields
		int oI = 0; // index into classFields

		boolean mismatch = false;

		// walk both lists in offset order; every class field needs an equal entry in fields

		while ((nI < fields.size()) && (oI < classFields.size())) {
			FieldInfo ni = (FieldInfo) fields.get(nI);
			FieldInfo oi = (FieldInfo) classFields.get(oI);

			// A negative diff skips a record from fields without any check. Zero or above demands
			// equality with the current class field, so a class field with no record at its offset
			// ends the walk with false.
			int diff = ni.order(oi);

			boolean match = (diff == 0) && ni.equals(oi);

			boolean advanceNewField = diff <= 0;
			boolean advanceOldField = diff >= 0;

			if ((advanceOldField) && (!match)) {
				mismatch = true;

				break;
			}

			if (advanceNewField) {
				nI++;
			}

			if (advanceOldField) {
				oI++;
			}
		}

		if ((mismatch) || (oI != classFields.size())) {
			return false;
		}

		return true;
	}

	private static List collectFields(String className) {
		List result = new ArrayList();

		try {
			Class c = Class.forName(className);

			List lineage = new ArrayList();
			Unsafe unsafe = UnsafeUtil.get();

			do {
				lineage.add(c);

				c = c.getSuperclass();
			} while (c != null);

			// Iterates from the root class down, so superclass fields come first; static fields
			// keep offset 0 and so sort together by name.
			for (int i = lineage.size() - 1; i >= 0; i--) {
				Class<?> cls = (Class) lineage.get(i);
				Field[] fields = cls.getDeclaredFields();

				for (Field field : fields) {
					long offset = 0L;

					boolean isStatic = Modifier.isStatic(field.getModifiers());

					if (!isStatic) {
						offset = unsafe.objectFieldOffset(field);
					}

					result.add(new FieldInfo(field.getName(),
							Type.getDescriptor(field.getType()),
							Modifier.isStatic(field.getModifiers()), offset));
				}
			}

			return result;
		} catch (ClassNotFoundException e) {
		}

		return null;
	}
}
