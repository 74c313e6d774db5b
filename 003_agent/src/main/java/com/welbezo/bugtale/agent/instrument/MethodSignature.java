/*
 * Parses a JVM method descriptor once, at construction, into a list of argument TypeDescriptors
 * and a return TypeDescriptor; for instance methods the owner is added as the first argument. Sort
 * numbers follow TypeSort. The other methods translate each sort through SortTypeMap into slot
 * sizes, load opcodes or ASM frame types. The constructor fills argumentTypes in parseDescriptor
 * before computeLocalSize reads it.
 */
package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.Opcodes;

import java.util.ArrayList;
import java.util.ListIterator;

public final class MethodSignature {
  public final int access;

  public final String name;

  public final String owner;

  public final String descriptor;

  public final ArrayList argumentTypes;

  public final TypeDescriptor returnType;

  public final int maxLocals;

  public MethodSignature(int access, String name, String owner, String descriptor) {
    this.access = access;
    this.name = name;
    this.owner = owner;
    this.descriptor = descriptor;

    this.argumentTypes = new ArrayList();
    this.returnType = parseDescriptor();
    this.maxLocals = computeLocalSize();
  }

  private TypeDescriptor parseDescriptor() {
    int idx = 0;
    int method = 0;
    int temp = 0;

    String target = "";
    int sort = 1; 

    // 0x8 is ACC_STATIC; a non-static method starts with a pending "L<owner>;" argument of sort
    // 10, which is added when the first parameter or ')' is reached.
    if ((this.access & 0x8) == 0) {
      temp = 1;
      target = new StringBuilder("L").append(this.owner).append(";").toString();
      sort = 10; 
    }

    char[] chars = this.descriptor.toCharArray();
    int len = chars.length;
    // idx marks being inside an L...; class name, method marks being inside an array's '[' prefix,
    // and temp says target holds a type not yet added; '(' is skipped. Example: static "(IJ)V"
    // adds I (sort 6) when J starts and J (sort 8) at ')', then returns V with sort 1.
    for (int i = 0; i < len; i++) {
      char current = chars[i];
      if (current != '(') {
        if (idx != 0) {
          target = target + current;
          idx = current != ';' ? 1 : 0;
        } else if (method != 0) {
          target = target + current;
          method = current == '[' ? 1 : 0;
          idx = current == 'L' ? 1 : 0;
        } else {
          // The pending type is added with the sort still set for it, before the switch below
          // overwrites sort for the new character.
          if (temp != 0) {
            this.argumentTypes.add(new TypeDescriptor(target, null, sort));
          }
          target = new StringBuilder().append(current).toString();
          temp = 1;
          switch (current) {
          // ')' flushes the last argument and clears temp, so the return type is never added to
          // argumentTypes.
          case ')':
            target = "";
            temp = 0;
            break;
          case 'B':
            sort = 3; 
            break;
          case 'C':
            sort = 4; 
            break;
          case 'D':
            sort = 9; 
            break;
          // An unknown character is reported and not counted as an argument; it is discarded when
          // the next type starts.
          default:
            temp = 0;
            System.out.println(new StringBuilder("Error - unknown type: ").append(current).toString());
            break;
          case 'F':
            sort = 7; 
            break;
          case 'I':
            sort = 6; 
            break;
          case 'J':
            sort = 8; 
            break;
          case 'L':
            sort = 10; 
            idx = 1;
            break;
          case 'S':
            sort = 5; 
            break;
          case 'V':
            sort = 1; 
            break;
          case 'Z':
            sort = 2; 
            break;
          case '[':
            sort = 10; 
            method = 1;
          }
        }
      }
    }
    // After the loop, target holds the return type, e.g. "V" or "Ljava/lang/String;".
    return new TypeDescriptor(target, null, sort);
  }

  /**
   * Counts the local slots the arguments occupy; frame types 1 and 2 (long, double) take two.
   * Example: an instance "(D)V" gives 1 for the receiver plus 2, a total of 3.
   */
  private int computeLocalSize() {
    int result = 0;

    for (int i = 0; i < this.argumentTypes.size(); i++) {
      TypeDescriptor td = (TypeDescriptor)this.argumentTypes.get(i);
      switch (SortTypeMap.sortToFrameType[(td.sort - 1)]) {
      case 1:
      case 2:
        result++;
      }

      result++;
    }

    return result;
  }

  /**
   * Emits one load per argument in slot order (22 LLOAD, 24 DLOAD, 21 ILOAD, 23 FLOAD, 25 ALOAD)
   * and returns the next free slot, which equals computeLocalSize. Long and double advance the
   * index twice.
   */
  public final int loadArguments(MethodVisitor mv) {
    int index = 0;
    for (TypeDescriptor arg : (ArrayList<TypeDescriptor>) this.argumentTypes) {
      switch (SortTypeMap.sortToFrameType[(arg.sort - 1)]) {
      case 1:
        mv.visitVarInsn(22, index++);
        break;
      case 2:
        mv.visitVarInsn(24, index++);
        break;
      case 3:
      case 4:
      case 5:
      case 6:
      case 7:
        mv.visitVarInsn(21, index);
        break;
      case 8:
        mv.visitVarInsn(23, index);
        break;
      case 9:
        mv.visitVarInsn(25, index);
        break;
      // Frame type 10 (void) and an unset entry of 0 fall through to here and load a reference.
      default:
        mv.visitVarInsn(25, index);
      }
      index++;
    }

    return index;
  }

  /**
   * Fills one entry per argument, not per slot, with ASM frame types. References become the
   * internal name with 'L' and ';' stripped, and arrays keep their full descriptor. Returns the
   * number of entries written, so local_types must have room for that many.
   */
  public final int initLocalTypes(Object[] local_types, boolean isConstructor)
  {
    int i = 0;

    ListIterator iter = this.argumentTypes.listIterator();
    TypeDescriptor vt;
    while (iter.hasNext()) {
      vt = (TypeDescriptor)iter.next();
      switch (SortTypeMap.sortToFrameType[(vt.sort - 1)]) {
      case 1:
        local_types[i] = Opcodes.LONG;
        break;
      case 2:
        local_types[i] = Opcodes.DOUBLE;
        break;
      case 3:
      case 4:
      case 5:
      case 6:
      case 7:
        local_types[i] = Opcodes.INTEGER;
        break;
      case 8:
        local_types[i] = Opcodes.FLOAT;
        break;
      case 9:
        local_types[i] = (vt.descriptor.charAt(0) == '[' ? vt.descriptor : vt.descriptor.substring(1, vt.descriptor.length() - 1));
      }

      i++;
    }

    if (!(isConstructor)) {
      local_types[0] = Opcodes.UNINITIALIZED_THIS;
    }

    return i;
  }

  public final String toString() {
    return this.descriptor;
  }
}
