package com.welbezo.bugtale.agent.instrument;

import java.lang.reflect.Field;

public final class MessageAppender {
   private final Object target;
   private Field messageField;
   private String message;
   private int kind;

   private MessageAppender(Object target) {
      this.target = target;
      if (this.target != null) {
         this.init();
      }

   }

   private void init() {
      Field[] fields;
      int length;
      int i;
      if (this.target instanceof String) {
         this.kind = MessageSource.STRING_KIND;
         this.message = (String)this.target;
      } else {
         try {
            Class type = this.target.getClass();
            fields = type.getFields();
            length = fields.length;
            i = 0;

            while(i < length) {
               Field field = fields[i];
               String name;
               if (((name = field.getName()).equals("message") || name.equals("msg")) && field.getType().equals(String.class)) {
                  this.message = (String)field.get(this.target);
                  this.messageField = field;
                  this.kind = MessageSource.FIELD_KIND;
                  return;
               }

               ++i;
            }
         } catch (Throwable e) {
            ;
         }

      }
   }

   public final String getMessage() {
      return this.kind == MessageSource.STRING_KIND ? this.message : null;
   }

   public final MessageAppender appendMessage(String suffix) {
      if (this.message != null && suffix != null && !suffix.isEmpty()) {
         String updated = this.message + " [ " + suffix + " ]";
         if (this.kind == MessageSource.STRING_KIND) {
            this.message = updated;
         } else if (this.kind == MessageSource.FIELD_KIND) {
            try {
               this.messageField.set(this.target, updated);
            } catch (Throwable e) {
               ;
            }
         }

         return this;
      } else {
         return this;
      }
   }

   public static MessageAppender wrap(Object target) {
      return new MessageAppender(target);
   }
}
