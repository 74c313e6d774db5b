package host;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/** The sample application run under the native host's stand-in, as the README starts it. */
class HostStandInTest {

	@Test
	void testerOptionsReachTheAgent() throws Exception {
		String out = runTester("tt,BaseClass=target/classes/,SuperBaseClass=target/classes/,PackagePrefix=com/welbezo/bugtale/agent");
		// the hash and index are the agent's hit key for the throw site, set on the throwable before the hook
		assertTrue(out.matches("(?s).*\\[host\\] exception hook t: java.lang.NullPointerException hash -?[1-9][0-9]* index [0-9]+\n.*"), out);
		assertTrue(out.contains("[host] log hook: level 4: Logged"), out);
		assertTrue(out.contains("ERROR: agent could not be linked"), out);
		assertTrue(out.contains("Invalid input"), out);
	}

	// 004's a.tvm.TT and 003's tracing.ClassTransformer, through 002's locals pipeline
	@ParameterizedTest
	@ValueSource(strings = {"tvm a.tvm.TT.initialize", "ct tracing.ClassTransformer.init"})
	void testerInstrumentedByTheOtherTransformersReachesTheExceptionHook(String transformer) throws Exception {
		String out = runTester(transformer.split(" ")[0] + ",BaseName=target/classes/,ParentPath=com/welbezo/bugtale/agent");
		assertTrue(out.contains(transformer.split(" ")[1] + " done: true"), out);
		assertTrue(out.matches("(?s).*\\[host\\] exception hook t: java.lang.NullPointerException hash -?[1-9][0-9]* index [0-9]+\n.*"), out);
	}

	private static String runTester(String agentArgs) throws Exception {
		return HostRun.run(agentArgs, "target/classes", "com.melvelio.Tester", "1\n2\n3\n\nq\n");
	}
}
