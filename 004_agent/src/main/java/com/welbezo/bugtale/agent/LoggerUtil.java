/*
 * Static logging front end that flattens varargs into text lines and passes each one to a
 * replaceable emitter, with levels 0 to 4 for debug through fatal and a flag for delivery to the
 * service. The name constants and descriptor give these methods in the form bytecode uses to
 * reference them.
 */
package com.welbezo.bugtale.agent;

import com.welbezo.bugtale.agent.instrument.LogEmitter;
import com.welbezo.bugtale.agent.log.TakipiAgentLogger;
import com.welbezo.bugtale.agent.org.objectweb.asm.Type;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

public class LoggerUtil
{
	public static final String INTERNAL_NAME = Type.getInternalName(LoggerUtil.class);

	public static final String DEBUG_METHOD = "debug";
	public static final String INFO_METHOD = "info";
	public static final String WARNING_METHOD = "warn";
	public static final String ERROR_METHOD = "error";
	public static final String FATAL_METHOD = "fatal";

	public static final String LOGGER_METHODS_DESC = "([Ljava/lang/Object;)V";

	/**
	 * Volatile, so a logger installed by setLogger is seen by threads that are already logging.
	 */
	private static volatile LogEmitter logger = new TakipiAgentLogger();

	public static void setLogger(LogEmitter newLogger)
	{
		logger = newLogger;
	}

	public static void debug(Object... args)
	{
		log(0, false, args);
	}

	public static void info(Object... args)
	{
		log(1, false, args);
	}

	public static void warn(Object... args)
	{
		log(2, false, args);
	}

	public static void error(Object... args)
	{
		log(3, false, args);
	}

	public static void fatal(Object... args)
	{
		log(4, false, args);
	}

	public static void logToService(Object... args)
	{
		// Service-bound messages go out at level 3, the same as error.
		log(3, true, args);
	}

	private static void log(int level, boolean sendToService, Object[] args)
	{
		try
		{
			List<String> lines = new ArrayList<String>();

			StringBuilder currentSb = null;

			// Each Throwable adds its stack trace as separate lines at once. All other args, null
			// included, are joined with ", " into one line added after those. E.g. ("a", ex, "b")
			// records ex's trace lines, then "a, b"; empty args record nothing.
			for (Object arg : args)
			{
				if ((arg instanceof Throwable))
				{
					Throwable t = (Throwable)arg;

					StringWriter sw = new StringWriter();
					t.printStackTrace(new PrintWriter(sw));
					String inputString = sw.toString();

					for (String string : inputString.split("\\r?\\n"))
					{
						lines.add(string);
					}
				}
				else
				{
					if (currentSb == null)
					{
						currentSb = new StringBuilder();
					}
					else
					{
						currentSb.append(", ");
					}

					currentSb.append(arg);
				}
			}

			if (currentSb != null)
			{
				lines.add(currentSb.toString());
			}

			for (String line : lines)
			{
				logger.recordSite(level, line, sendToService);
			}
		}
		catch (Exception e)
		{
			// A failure while building or recording lines is reported once at level 3, and an
			// exception from that report is dropped, so logging does not throw an Exception.
			try
			{
				logger.recordSite(3, "LoggerUtil: Cannot write to log (ironic, isn't it?): " + e.getMessage(), sendToService);
			}
			catch (Exception exc)
			{

			}
		}
	}

}
