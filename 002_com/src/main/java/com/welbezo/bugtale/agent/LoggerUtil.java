/*
 * Static logging front end: each level method forwards to log with a number from 0 to 4, and
 * logToService sends level 3 with the service flag set. log turns each Throwable into its
 * stack-trace lines, joins all other messages with ", " into one final line, and hands every line
 * to the current sink. The name and descriptor constants describe these level methods, which take
 * one Object array and return void.
 */
package com.welbezo.bugtale.agent;


import com.welbezo.bugtale.agent.log.TakipiAgentLogger;
import com.welbezo.bugtale.agent.org.objectweb.asm.Type;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;

public class LoggerUtil {
	public static final String INTERNAL_NAME = Type.getInternalName(LoggerUtil.class);
	public static final String DEBUG_METHOD = "debug";
	public static final String INFO_METHOD = "info";
	public static final String WARNING_METHOD = "warn";
	public static final String ERROR_METHOD = "error";
	public static final String FATAL_METHOD = "fatal";
	public static final String LOGGER_METHODS_DESC = "([Ljava/lang/Object;)V";

	/**
	 * Volatile, so a sink installed by setLogger is seen by all threads.
	 */
	private static volatile TakipiAgentLogger logSink = new TakipiAgentLogger();

	public static void setLogger(TakipiAgentLogger logger) {
		logSink = logger;
	}

	// Levels: 0 debug, 1 info, 2 warning, 3 error, 4 fatal
	public static void debug(Object... messages) {
		log(0, false, messages);
	}

	public static void info(Object... messages) {
		log(1, false, messages);
	}

	public static void warn(Object... messages) {
		log(2, false, messages);
	}

	public static void error(Object... messages) {
		log(3, false, messages);
	}

	public static void fatal(Object... messages) {
		log(4, false, messages);
	}

	public static void logToService(Object... messages) {
		log(3, true, messages);
	}

	private static void log(int level, boolean logToService, Object[] messages) {
		try {
			ArrayList<String> formatted = new ArrayList<String>();
			StringBuilder text = null;

			for (Object m : messages) {
				if (m instanceof Throwable) {
					Throwable throwable = (Throwable) m;
					StringWriter sw = new StringWriter();
					throwable.printStackTrace(new PrintWriter(sw));
					String exceptionAsString = sw.toString();
					// Splits on both \n and \r\n, so each trace line becomes its own entry.
					String[] trace = exceptionAsString.split("\\r?\\n");
					for (String line : trace) {
						formatted.add(line);
					}
				} else {
					if (text == null) {
						text = new StringBuilder();
					} else {
						text.append(", ");
					}

					text.append(m);
				}
			}

			if (text != null) {
				// The joined text comes after all trace lines: warn("x", 5, e) sends the trace of
				// e first, then "x, 5".
				formatted.add(text.toString());
			}

			for (String message : formatted) {
				logSink.configure(level, message, logToService);
			}
		} catch (Exception x) {
			// Any failure, such as a null messages array, produces one error-level note. A second
			// failure is dropped, so logging never throws.
			try {
				logSink.configure(3,
						"LoggerUtil: Cannot write to log (ironic, isn't it?): " + x.getMessage(), logToService);
			} catch (Exception ignored) {
			}
		}
	}
}
