/*
 * Extends the exception-hash injection used for throwable constructors. After the hash is stored,
 * the injected code records the object in RuntimeField.ThrowableObject and cuts any earlier tiny
 * link out of detailMessage. It then appends one space plus tinyLinkLength blanks and stores where
 * that blank run starts in RuntimeField.TinyLinkStartIndex. Every emitted instruction is added to
 * insnCount, so the recorded range covers the whole block.
 */
package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.a.e.ETL;
import com.welbezo.bugtale.agent.org.objectweb.asm.Label;
import com.welbezo.bugtale.agent.org.objectweb.asm.Type;

public final class TinyLinkMethodVisitor extends ExceptionHashMethodVisitor {

    private final String spaces;
    private final int tinyLinkLength;

    public TinyLinkMethodVisitor(MethodContext ctx, ETL exInfo) {
        super(ctx, exInfo);
        // The blank run is built once per visitor and reused as a constant in every injected
        // block.
        this.tinyLinkLength = this.exceptionInfo.getTinyLinkLength();
        StringBuilder builder = new StringBuilder(this.tinyLinkLength);

        for (int i = 0; i < this.tinyLinkLength; ++i) {
            builder.append(" ");
        }

        this.spaces = builder.toString();
    }

    // Removes an earlier tiny link from detailMessage, appends blank space for a new one
    // and stores its start index in the thread field.
    @Override
    protected final void insertHashCode() {
        super.insertHashCode();
        String spp = new StringBuilder(" ").append(this.spaces).toString();
        Label L0 = new Label();
        Label L1 = new Label();
        Label L2 = new Label();
        Label L3 = new Label();
        Label L4 = new Label();
        this.insnCount += InsnHelper.emitCurrentThread(this.mv);
        ++this.insnCount;
        // The stack now holds the value from emitCurrentThread and this. DUP2 lets the putfield
        // consume one copy and keep the other for the message work.
        this.mv.visitVarInsn(25, 0);
        ++this.insnCount;
        this.mv.visitInsn(92);
        this.insnCount += InsnHelper.emitPutField(this.mv, RuntimeField.ThrowableObject);
        ++this.insnCount;
        this.mv.visitFieldInsn(180, Type.getInternalName(Throwable.class), "detailMessage", "Ljava/lang/String;");
        ++this.insnCount;
        this.mv.visitInsn(89);
        ++this.insnCount;
        // IFNONNULL: a null message falls through. It is replaced by the blank run alone, the
        // start index is set to 0, and the constructor returns at once.
        this.mv.visitJumpInsn(199, L0);
        ++this.insnCount;
        this.mv.visitInsn(87);
        ++this.insnCount;
        this.mv.visitVarInsn(25, 0);
        ++this.insnCount;
        this.mv.visitLdcInsn(this.spaces);
        ++this.insnCount;
        this.mv.visitFieldInsn(181, Type.getInternalName(Throwable.class), "detailMessage", "Ljava/lang/String;");
        ++this.insnCount;
        this.mv.visitInsn(3);
        this.insnCount += InsnHelper.emitPutField(this.mv, RuntimeField.TinyLinkStartIndex);
        ++this.insnCount;
        this.mv.visitInsn(177);
        this.mv.visitLabel(L0);
        ++this.insnCount;
        this.mv.visitInsn(89);
        ++this.insnCount;
        this.mv.visitLdcInsn(this.exceptionInfo.getTinyLinkPrefix());
        ++this.insnCount;
        // Looks up the prefix. A negative index jumps to L1, which pops the message and the index
        // and leaves detailMessage untouched.
        this.mv.visitMethodInsn(182, Type.getInternalName(String.class), "indexOf", "(Ljava/lang/String;)I", false);
        ++this.insnCount;
        this.mv.visitInsn(89);
        ++this.insnCount;
        this.mv.visitJumpInsn(155, L1);
        ++this.insnCount;
        this.mv.visitInsn(92);
        ++this.insnCount;
        this.mv.visitLdcInsn(this.tinyLinkLength);
        ++this.insnCount;
        this.mv.visitInsn(96);
        ++this.insnCount;
        this.mv.visitInsn(95);
        ++this.insnCount;
        this.mv.visitMethodInsn(182, Type.getInternalName(String.class), "length", "()I", false);
        ++this.insnCount;
        // IF_ICMPGE compares idx + tinyLinkLength with the message length. A link that ends before
        // the message end is cut out of the middle; otherwise everything from the link on is
        // dropped.
        this.mv.visitJumpInsn(162, L2);
        ++this.insnCount;
        this.mv.visitInsn(92);
        ++this.insnCount;
        this.mv.visitInsn(3);
        ++this.insnCount;
        this.mv.visitInsn(95);
        ++this.insnCount;
        // Middle case: joins message[0, idx) with message[idx + tinyLinkLength, end). With length
        // 20, idx 5 and tinyLinkLength 8, characters 0–4 and 13–19 are kept.
        this.mv.visitMethodInsn(182, Type.getInternalName(String.class), "substring", "(II)Ljava/lang/String;", false);
        ++this.insnCount;
        this.mv.visitInsn(91);
        ++this.insnCount;
        this.mv.visitInsn(87);
        ++this.insnCount;
        this.mv.visitLdcInsn(this.tinyLinkLength);
        ++this.insnCount;
        this.mv.visitInsn(96);
        ++this.insnCount;
        this.mv.visitMethodInsn(182, Type.getInternalName(String.class), "substring", "(I)Ljava/lang/String;", false);
        ++this.insnCount;
        this.mv.visitMethodInsn(182, Type.getInternalName(String.class), "concat", "(Ljava/lang/String;)Ljava/lang/String;", false);
        ++this.insnCount;
        this.mv.visitJumpInsn(167, L3);
        this.mv.visitLabel(L2);
        ++this.insnCount;
        this.mv.visitInsn(3);
        ++this.insnCount;
        this.mv.visitInsn(95);
        ++this.insnCount;
        this.mv.visitInsn(4);
        ++this.insnCount;
        this.mv.visitInsn(100);
        ++this.insnCount;
        // End case: substring(0, idx - 1) also drops the one character before the prefix, so with
        // idx 5 only characters 0–3 remain.
        this.mv.visitMethodInsn(182, Type.getInternalName(String.class), "substring", "(II)Ljava/lang/String;", false);
        this.mv.visitLabel(L3);
        ++this.insnCount;
        this.mv.visitVarInsn(25, 0);
        ++this.insnCount;
        this.mv.visitInsn(95);
        ++this.insnCount;
        this.mv.visitFieldInsn(181, Type.getInternalName(Throwable.class), "detailMessage", "Ljava/lang/String;");
        ++this.insnCount;
        this.mv.visitJumpInsn(167, L4);
        this.mv.visitLabel(L1);
        ++this.insnCount;
        this.mv.visitInsn(88);
        this.mv.visitLabel(L4);
        ++this.insnCount;
        // Only the thread value is left on the stack. DUP_X1 places this beneath it so the start
        // index can be stored while this stays available for the final putfield.
        this.mv.visitVarInsn(25, 0);
        ++this.insnCount;
        this.mv.visitInsn(90);
        ++this.insnCount;
        this.mv.visitFieldInsn(180, Type.getInternalName(Throwable.class), "detailMessage", "Ljava/lang/String;");
        ++this.insnCount;
        this.mv.visitInsn(90);
        ++this.insnCount;
        this.mv.visitMethodInsn(182, Type.getInternalName(String.class), "length", "()I", false);
        ++this.insnCount;
        this.mv.visitInsn(4);
        ++this.insnCount;
        this.mv.visitInsn(96);
        // The start index is the current length plus one, which skips the leading space of spp. A
        // 4-character message becomes 4 + 1 + tinyLinkLength characters with start index 5.
        this.insnCount += InsnHelper.emitPutField(this.mv, RuntimeField.TinyLinkStartIndex);
        ++this.insnCount;
        this.mv.visitLdcInsn(spp);
        ++this.insnCount;
        this.mv.visitMethodInsn(182, Type.getInternalName(String.class), "concat", "(Ljava/lang/String;)Ljava/lang/String;", false);
        ++this.insnCount;
        this.mv.visitFieldInsn(181, Type.getInternalName(Throwable.class), "detailMessage", "Ljava/lang/String;");
    }
}
