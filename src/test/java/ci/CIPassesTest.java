package ci;

import static org.junit.jupiter.api.Assertions.*;

import host.HostRun;
import org.junit.jupiter.api.Test;

class CIPassesTest {

    @Test
    void thePassesThatNeedNoContextRewriteTheirTargetsWhichLoadAndRun() throws Exception {
        String out = HostRun.run("tt,BaseClass=target/classes/,SuperBaseClass=target/classes/,PackagePrefix=com/welbezo/bugtale/agent,Visitors=17:19",
                "target/test-classes", App.class.getName(), "");
        assertTrue(out.contains("[host] visitor 17 on ci/CIPassesTest$App: changed"), out);
        assertTrue(out.contains("[host] visitor 19 on ci/CIPassesTest$App: changed"), out);
        assertTrue(out.contains("caught boom"), out);
        assertTrue(out.contains("[host] event ") && out.contains("for CIPassesTest$App.main(Line 2)"), out);
        assertTrue(out.contains("trace 2"), out);
    }

    public static class App {
        public StackTraceElement[] getStackTrace() {
            return new StackTraceElement[] {new StackTraceElement("com.singularity.ee.agent.appagent.services.snapshot.S", "s", "S.java", 1),
                    new StackTraceElement("ci.CIPassesTest$App", "main", "CIPassesTest.java", 2)};
        }

        public static void main(String[] args) {
            try {
                throw new IllegalStateException("boom");
            } catch (IllegalStateException e) {
                System.out.println("caught " + e.getMessage());
            }
            System.out.println("trace " + new App().getStackTrace().length);
        }
    }
}
