package host;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.io.OutputStream;

/** Runs a class in a child JVM under the native host's stand-in, as the README starts it. */
public final class HostRun {

	/** Gives the child the input, checks that it exits 0 and returns what it printed. */
	public static String run(String agentArgs, String classPath, String mainClass, String input) throws Exception {
		return run("", agentArgs, classPath, mainClass, input);
	}

	/** As run, with bootPath appended to the boot class path (where ASM's frame computation in the agent finds a library's types). */
	public static String run(String bootPath, String agentArgs, String classPath, String mainClass, String input) throws Exception {
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		Process p = new ProcessBuilder(java, "-Xbootclasspath/a:" + bootPath, "--patch-module", "java.base=target/host-patch",
				"-javaagent:target/bugtale-java-1.0-SNAPSHOT-host.jar=" + agentArgs, "-cp", classPath, mainClass)
				.redirectErrorStream(true).start();
		try (OutputStream in = p.getOutputStream()) {
			in.write(input.getBytes());
		}
		String out = new String(p.getInputStream().readAllBytes());
		assertEquals(0, p.waitFor(), out);
		return out;
	}
}
