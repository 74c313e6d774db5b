package app.attach;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The three mended slips, each on a made-up server folder. */
class InstallerSlipsTest {

	@TempDir
	Path dir;

	Path write(String relative, String text) throws Exception {
		Path file = dir.resolve(relative);
		Files.createDirectories(file.getParent());
		return Files.write(file, text.getBytes());
	}

	static int count(String text, String part) {
		return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
	}

	@Test
	void playRunBlockIsMarkedSoReattachAndDetachWork() throws Exception {
		Path play = write("play", "#!/bin/sh\njava ${JAVA_OPTS} -jar $dir/framework/sbt/sbt-launch.jar \"$@\"\n");
		write("framework/build", "#!/bin/sh\n\"$JAVA\" -Xmx1g ${PLAY_OPTS} -jar $dir/sbt/sbt-launch.jar \"$@\"\n");
		write("framework/sbt/sbt-launch.jar", "");

		Collection found = new PlayRunLocator().detect(dir.toString());
		assertTrue(ServerInfo.attachAgents(found));
		assertTrue(ServerInfo.attachAgents(found));
		assertEquals(1, count(new String(Files.readAllBytes(play)), "-agentlib:"));

		assertTrue(ServerInfo.detachAgents(found));
		assertFalse(new String(Files.readAllBytes(play)).contains("-agentlib:"));
	}

	@Test
	void jetty6WithOnlyTheDefaultsFileAttaches() throws Exception {
		Path defaults = write("etc/default/jetty", "JAVA_OPTIONS=\"-Xmx256m\"\n");

		assertTrue(ServerInfo.attachAgents(new JettyLocator().detect(dir.toString())));
		assertTrue(new String(Files.readAllBytes(defaults)).contains("JAVA_OPTIONS=\"$JAVA_OPTIONS -agentlib:"));
	}

	@Test
	void playStageVersionIsReadFromPlaysOwnJar() throws Exception {
		write("conf/application.conf", "");
		write("lib/com.typesafe.play.play_2.10-2.2.1.jar", "");
		write("bin/app.bat", "");
		write("bin/app", "declare -a java_args\ndeclare -r app_mainclass=\"play.core.server.NettyServer\"\n"
				+ "declare -r app_classpath=\"$lib_dir/com.typesafe.play.play_2.10-2.2.1.jar:$lib_dir/commons-io-1.1.0.jar\"\n");
		assertEquals(1, new PlayStageLocator().detect(dir.toString()).size());

		write("lib/play.play_2.10-2.1.0.jar", "");
		write("start", "classpath=\"$scriptdir/lib/play.play_2.10-2.1.0.jar:$scriptdir/lib/myapp_2.10-1.0.0.jar\"\n"
				+ "exec java $* -cp $classpath play.core.server.NettyServer `dirname $0`\n");
		assertEquals(1, new PlayStage21Locator().detect(dir.toString()).size());
	}
}
