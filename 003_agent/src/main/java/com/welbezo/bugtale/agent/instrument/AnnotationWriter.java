package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.org.objectweb.asm.AnnotationVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.Opcodes;
import com.welbezo.bugtale.agent.org.objectweb.asm.Type;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;

final class AnnotationWriter extends AnnotationVisitor {

  private final DataOutputStream stream;

  public AnnotationWriter(DataOutputStream stream) {
    super(Opcodes.ASM7);
    this.stream = stream;
  }

  @Override
  public final void visit(final String name, final Object value) {
    try {
      if (name != null) {
        this.stream.writeUTF(name);
      }
      if (value != null) {
        this.stream.writeUTF(value.getClass().getName());
      } else {
        return;
      }
      if ((value instanceof Byte) || (value instanceof Boolean) || (value instanceof Character) || (value instanceof Short) || (value instanceof Integer) || (value instanceof Long) || (value instanceof Float) || (value instanceof Double) || (value instanceof String)) {
        this.stream.writeUTF(value.toString());
      } else if (value instanceof byte[]) {
        byte[] array = (byte[]) value;
        this.stream.writeUTF(Arrays.toString(array));
      } else if (value instanceof boolean[]) {
        boolean[] array = (boolean[]) value;
        this.stream.writeUTF(Arrays.toString(array));
      } else if (value instanceof char[]) {
        char[] array = (char[]) value;
        this.stream.writeUTF(Arrays.toString(array));
      } else if (value instanceof short[]) {
        short[] array = (short[]) value;
        this.stream.writeUTF(Arrays.toString(array));
      } else if (value instanceof int[]) {
        int[] array = (int[]) value;
        this.stream.writeUTF(Arrays.toString(array));
      } else if (value instanceof long[]) {
        long[] array = (long[]) value;
        this.stream.writeUTF(Arrays.toString(array));
      } else if (value instanceof float[]) {
        float[] array = (float[]) value;
        this.stream.writeUTF(Arrays.toString(array));
      } else if (value instanceof double[]) {
        double[] array = (double[]) value;
        this.stream.writeUTF(Arrays.toString(array));
      } else if (value instanceof Type) {
        Type type = (Type) value;
        this.stream.writeUTF(type.getDescriptor());
      }
    } catch (IOException io) {
      throw new IllegalStateException(io);
    }
  }

  @Override
  public final void visitEnum(final String name, final String descriptor, final String value) {
    try {
      if (name != null) {
        this.stream.writeUTF(name);
      }
      if (descriptor != null) {
        this.stream.writeUTF(descriptor);
      }
      if (value != null) {
        this.stream.writeUTF(value);
      }
    } catch (IOException io) {
      throw new IllegalStateException(io);
    }
  }

  @Override
  public final AnnotationVisitor visitAnnotation(final String name, final String descriptor) {
    try {
      if (name != null) {
        this.stream.writeUTF(name);
      }
      if (descriptor != null) {
        this.stream.writeUTF(descriptor);
      }
      return new AnnotationWriter(this.stream);
    } catch (IOException io) {
      throw new IllegalStateException(io);
    }
  }

  @Override
  public final AnnotationVisitor visitArray(final String name) {
    try {
      if (name != null) {
        this.stream.writeUTF(name);
      }
      return new AnnotationWriter(this.stream);
    } catch (IOException io) {
      throw new IllegalStateException(io);
    }
  }
}
