package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.org.objectweb.asm.Label;
import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;

import java.util.Map;

public final class HttpUrlConnectionInjector extends ClientHeaderInjector {
   private final HttpUrlConnectionHook getInputStreamHook = new HttpUrlConnectionHook(this);
   private final HttpUrlConnectionRequestHook writeRequestsHook = new HttpUrlConnectionRequestHook(this);

   @Override
   protected final Map createMethods() {
      return this.addMethods(null, "sun/net/www/protocol/http/HttpURLConnection", "getInputStream()Ljava/io/InputStream;", "writeRequests()V");
   }

   @Override
   public final MethodContext process(MethodContext context) {
      if ("getInputStream".equals(context.getMethodName())) {
         context.probeEmitter = this.getInputStreamHook;
         MethodEntryExitVisitor adapter = new MethodEntryExitVisitor(context);
         context.withBodyVisitor(adapter);
         return context;
      } else if ("writeRequests".equals(context.getMethodName())) {
         context.entryEmitter = this.writeRequestsHook;
         MethodEntryVisitor adapter = new MethodEntryVisitor(context);
         context.withBodyVisitor(adapter);
         return context;
      } else {
         throw new IllegalStateException();
      }
   }

   @Override
   protected final int emitPutHeaderBody(MethodVisitor visitor, int count, Label skipLabel) {
      int current = count;
      ++current;
      visitor.visitVarInsn(25, 0);
      ++current;
      visitor.visitFieldInsn(180, "sun/net/www/protocol/http/HttpURLConnection", "requests", "Lsun/net/www/MessageHeader;");
      ++current;
      visitor.visitJumpInsn(198, skipLabel);
      ++current;
      visitor.visitVarInsn(25, 0);
      ++current;
      visitor.visitFieldInsn(180, "sun/net/www/protocol/http/HttpURLConnection", "requests", "Lsun/net/www/MessageHeader;");
      ++current;
      visitor.visitLdcInsn("X-Takipi-SN");
      ++current;
      visitor.visitMethodInsn(184, "com/welbezo/bugtale/agent/a/h/KH", "gsuk", "()Ljava/lang/String;", false);
      ++current;
      visitor.visitMethodInsn(182, "sun/net/www/MessageHeader", "setIfNotSet", "(Ljava/lang/String;Ljava/lang/String;)V", false);
      return current;
   }

   @Override
   protected final int emitFindHeaderBody(MethodVisitor visitor, int count, Label skipLabel) {
      int current = count;
      ++current;
      visitor.visitVarInsn(25, 0);
      ++current;
      visitor.visitFieldInsn(180, "sun/net/www/protocol/http/HttpURLConnection", "responses", "Lsun/net/www/MessageHeader;");
      ++current;
      visitor.visitJumpInsn(198, skipLabel);
      ++current;
      visitor.visitVarInsn(25, 0);
      ++current;
      visitor.visitFieldInsn(180, "sun/net/www/protocol/http/HttpURLConnection", "responses", "Lsun/net/www/MessageHeader;");
      ++current;
      visitor.visitLdcInsn("X-Takipi-SN");
      ++current;
      visitor.visitMethodInsn(182, "sun/net/www/MessageHeader", "findValue", "(Ljava/lang/String;)Ljava/lang/String;", false);
      return current;
   }

   @Override
   protected final int emitRemoveHeaderBody(MethodVisitor visitor, int count) {
      int current = count;
      Label skipLabel = new Label();
      ++current;
      visitor.visitVarInsn(25, 0);
      ++current;
      visitor.visitFieldInsn(180, "sun/net/www/protocol/http/HttpURLConnection", "responses", "Lsun/net/www/MessageHeader;");
      ++current;
      visitor.visitJumpInsn(198, skipLabel);
      ++current;
      visitor.visitVarInsn(25, 0);
      ++current;
      visitor.visitFieldInsn(180, "sun/net/www/protocol/http/HttpURLConnection", "responses", "Lsun/net/www/MessageHeader;");
      ++current;
      visitor.visitLdcInsn("X-Takipi-SN");
      ++current;
      visitor.visitMethodInsn(182, "sun/net/www/MessageHeader", "remove", "(Ljava/lang/String;)V", false);
      visitor.visitLabel(skipLabel);
      return current;
   }
}
