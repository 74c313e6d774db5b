package com.welbezo.bugtale.agent.a.tvm;

import com.welbezo.bugtale.agent.config.TT;
import com.welbezo.bugtale.agent.config.TinyKeyManager;
import com.welbezo.bugtale.agent.config.tvm.HS;

import com.welbezo.bugtale.agent.core.XLLC;
import com.welbezo.bugtale.agent.a.h.XH;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.LogRecord;

/**
 * Logging hooks called from instrumented logger code. Each hook guards against
 * reentry through the thread's tlcc$ flag and lets the agent rewrite the message.
 */
public class XMH {

	public static final String H_METHOD_NAME = "h";
	public static final String H_METHOD_DESC = "(Ljava/lang/Thread;Ljava/lang/Throwable;)Z";
	public static final String H_LITE_METHOD_NAME = "hL";
	public static final String H_LITE_METHOD_DESC = "(Ljava/lang/Thread;Ljava/lang/Throwable;)Z";
	private static Map messageFields;

	static {
		messageFields = new HashMap<>();
		messageFields.put("org.apache.logging.log4j.message.SimpleMessage", new String[] {
			"message",
			"Ljava/lang/String;"
		});
		messageFields.put("org.apache.logging.log4j.message.FormattedMessage", new String[] {
			"messagePattern",
			"Ljava/lang/String;"
		});
		messageFields.put("org.apache.logging.log4j.message.MessageFormatMessage", new String[] {
			"messagePattern",
			"Ljava/lang/String;"
		});
		messageFields.put("org.apache.logging.log4j.message.ParameterizedMessage", new String[] {
			"messagePattern",
			"Ljava/lang/String;"
		});
		messageFields.put("org.apache.logging.log4j.message.StringFormattedMessage", new String[] {
			"messagePattern",
			"Ljava/lang/String;"
		});
		messageFields.put("org.apache.logging.log4j.message.ReusableSimpleMessage", new String[] {
			"charSequence",
			"Ljava/lang/CharSequence;"
		});
		messageFields.put("org.apache.logging.log4j.message.ObjectMessage", new String[] {
			"objectString",
			"Ljava/lang/String;"
		});
	}

	public static boolean h(Thread thread, Throwable throwable) {
		return HS.aH(thread, 1, 0L, throwable);
	}

	public static boolean hL(Thread thread, Throwable throwable) {
		return HS.aHL(thread, 1, 0L, throwable);
	}

	/**
	 * Handles java.util.logging records of level WARNING and above.
	 *
	 * @param logRecord
	 */
	public static void log(LogRecord logRecord) {
		final Thread thread = Thread.currentThread();
		if (thread.tlcc$ != 0 || logRecord.getLevel() == null || logRecord.getLevel().intValue() < Level.WARNING.intValue()) {
			return;
		}
		thread.tlcc$ = 1;
		String message = null;
		if (!shouldHandleThrowable(thread, logRecord.getThrown())) {
			message = TinyKeyManager.atl(logRecord.getMessage(), logRecord.getThrown());
		} else {
			message = XH.h(logRecord.getMessage(), XLLC.c(5, logRecord.getLevel().intValue()), logRecord.getThrown());
		}
		if (message != null) {
			logRecord.setMessage(message);
		}
		thread.tlcc$ = 0;
	}

	/**
	 * Returns the rewritten message when message is cur or max, else null.
	 *
	 * @param location
	 * @param message
	 * @param throwable
	 * @param message2
	 * @param cur
	 * @param max
	 * returns String
	 */
	public static String log(Object location, Object message, Throwable throwable, Object message2, Object cur, Object max) {
		String msg = null;
		final Thread thread = Thread.currentThread();
		if (thread.tlcc$ != 0 || (message != cur && message != max)) {
			return msg;
		}
		thread.tlcc$ = 1;
		if (!shouldHandleThrowable(thread, throwable)) {
			msg = TinyKeyManager.atl(message2, throwable);
		} else {
			int level = 4;
			if (message == max) {
				level = 3;
			}
			msg = XH.h(message2, XLLC.c(10, level), throwable);
		}
		thread.tlcc$ = 0;
		return msg;
	}

	/**
	 * Returns the rewritten message for levels of 4 and above, else null.
	 *
	 * @param level
	 * @param message
	 * @param throwable
	 * returns String
	 */
	public static String log(int level, Object message, Throwable throwable) {
		String msg = null;
		final Thread thread = Thread.currentThread();
		if (thread.tlcc$ != 0) {
			return msg;
		}
		if (level >= 4) {
			thread.tlcc$ = 1;
			if (!shouldHandleThrowable(thread, throwable)) {
				msg = TinyKeyManager.atl(message, throwable);
			} else {
				msg = XH.h(message, XLLC.c(1, level), throwable);
			}
			thread.tlcc$ = 0;
			return msg;
		}
		return msg;
	}

	/**
	 * Returns the rewritten message for levels of 30 and above, else null.
	 *
	 * @param level
	 * @param message
	 * @param throwable
	 * returns String
	 */
	public static String log(int level, String message, Throwable throwable) {
		String msg = null;
		final Thread thread = Thread.currentThread();
		if (thread.tlcc$ != 0) {
			return msg;
		}
		if (level >= 30) {
			thread.tlcc$ = 1;
			if (!shouldHandleThrowable(thread, throwable)) {
				msg = TinyKeyManager.atl(message, throwable);
			} else {
				msg = XH.h(message, XLLC.c(9, level), throwable);
			}
			thread.tlcc$ = 0;
			return msg;
		}
		return msg;
	}

	/**
	 * Writes the rewritten message into the "message" field of loggerThis.
	 *
	 * @param loggerThis
	 * @param throwable
	 * @param message
	 * @param level
	 */
	public static void log(Object loggerThis, Throwable throwable, Object message, int level) {
		final Thread thread = Thread.currentThread();
		if (thread.tlcc$ != 0) {
			return;
		}
		thread.tlcc$ = 1;
		String msg = null;
		if (!shouldHandleThrowable(thread, throwable)) {
			msg = TinyKeyManager.atl(message, throwable);
		} else {
			int level1 = 2;
			msg = XH.h(message, XLLC.c(level1, level), throwable);
		}
		if (msg != null) {
			XH.cpf(msg, loggerThis, "message", "Ljava/lang/Object;");
		}
		thread.tlcc$ = 0;
	}

	/**
	 * Writes the rewritten message into the "formattedMessage" field of the logging event.
	 *
	 * @param loggingEvent
	 * @param fqcn
	 * @param throwable
	 * @param isEnabled
	 * @param level
	 * @param isFormattedMessageNull
	 */
	public static void log(Object loggingEvent, String fqcn, Throwable throwable, boolean isEnabled, int level, boolean isFormattedMessageNull) {
		final Thread thread = Thread.currentThread();
		if (thread.tlcc$ != 0) {
			return;
		}
		if (isEnabled) {
			thread.tlcc$ = 1;
			String msg = null;
			if (!shouldHandleThrowable(thread, throwable)) {
				msg = TinyKeyManager.atl(fqcn, throwable);
			} else {
				int level1 = 8;
				msg = XH.h(fqcn, XLLC.c(level1, level), throwable);
			}
			if (msg != null) {
				if (isFormattedMessageNull) {
					XH.cpf(msg, loggingEvent, "formattedMessage", "Ljava/lang/String;");
				}
			}
			thread.tlcc$ = 0;
		}
	}

	/**
	 * Writes the rewritten message into the "message" field of the given object.
	 *
	 * @param object
	 * @param level
	 * @param throwable
	 * @param message
	 */
	public static void log(Object object, int level, Throwable throwable, String message) {
		Thread thread = Thread.currentThread();
		if (thread.tlcc$ == 0) {
			thread.tlcc$ = 1;
			String msg = null;
			if (!shouldHandleThrowable(thread, throwable)) {
				msg = TinyKeyManager.atl(message, throwable);
			} else {
				msg = XH.h(message, XLLC.c(4, level), throwable);
			}
			if (msg != null) {
				XH.cpf(msg, object, "message", "Ljava/lang/String;");
			}
			thread.tlcc$ = 0;
		}
	}

	/**
	 * Returns the rewritten message.
	 *
	 * @param message
	 * @param throwable
	 * @param level
	 */
	public static String log(Object message, Throwable throwable, int level) {
		String msg = null;
		final Thread thread = Thread.currentThread();
		if (thread.tlcc$ != 0) {
			return msg;
		}
		thread.tlcc$ = 1;
		if (!shouldHandleThrowable(thread, throwable)) {
			msg = TinyKeyManager.atl(message, throwable);
		} else {
			int level1 = 7;
			msg = XH.h(message, XLLC.c(level1, level), throwable);
		}
		thread.tlcc$ = 0;
		return msg;
	}

	/**
	 * Writes the rewritten message into the field registered for the message class.
	 *
	 * @param loggerThis
	 * @param throwable
	 * @param level
	 * @param text
	 * @param messageClass
	 */
	public static void log(Object loggerThis, Throwable throwable, int level, String text, String messageClass) {
		final Thread thread = Thread.currentThread();
		if (thread.tlcc$ != 0) {
			return;
		}
		thread.tlcc$ = 1;
		Object message = loggerThis;
		if (loggerThis != null) {
			message = text;
		}
		String msg = null;
		if (!shouldHandleThrowable(thread, throwable)) {
			msg = TinyKeyManager.atl(message, throwable);
		} else {
			int level1 = 6;
			msg = XH.h(message, XLLC.c(level1, level), throwable);
		}
		String[] messageFieldInfo = (String[])messageFields.get(messageClass);
		if (messageFieldInfo != null) {
			XH.cpf(msg, loggerThis, messageFieldInfo[0], messageFieldInfo[1]);
		}
		thread.tlcc$ = 0;
	}

	private static boolean shouldHandleThrowable(Thread thread, Throwable throwable) {
		if (TT.c.lM) {
			return hL(thread, throwable);
		} else {
			return h(thread, throwable);
		}
	}
}
