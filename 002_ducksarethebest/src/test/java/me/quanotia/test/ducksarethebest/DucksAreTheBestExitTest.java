/*
 * Runs the duck program in a child JVM so tests whose key press or failure ends the process can
 * check its exit code and merged output. start launches it with the current runtime and a chosen
 * class path, writing both output streams to a file in the per-test temporary directory.
 */
package me.quanotia.test.ducksarethebest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Robot;
import java.awt.event.KeyEvent;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Runs the program as a child process, for the jobs that end it. */
class DucksAreTheBestExitTest {
	@TempDir
	Path	dir;

	Process start(final String classPath) throws Exception {
		return new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", classPath, DucksAreTheBest.class.getName())
				.redirectErrorStream(true).redirectOutput(this.dir.resolve("out").toFile()).start();
	}

	@Test
	void wOpensTheDuckPageAndExits() throws Exception {
		final Process program = this.start(System.getProperty("java.class.path"));
		final Robot robot = new Robot();
		robot.mouseMove(300, 300);
		// Presses W every half second, up to 40 times, until the child exits, since the window may
		// not have focus at first.
		for (int i = 0; i < 40 && program.isAlive(); i++) {
			Thread.sleep(500);
			robot.keyPress(KeyEvent.VK_W);
			robot.keyRelease(KeyEvent.VK_W);
		}
		assertTrue(program.waitFor(10, TimeUnit.SECONDS));
		assertEquals(0, program.exitValue());
		final String out = new String(Files.readAllBytes(this.dir.resolve("out")));
		// The output is passed as the message so a missing line shows what the child printed.
		assertTrue(out.contains("browser stand-in: opening http://ducksarethebest.com/"), out);
	}

	@Test
	void unreadableSoundExitsBeforeTheWindow() throws Exception {
		// Writes invalid data under all five sound names, so whichever sound the program loads
		// fails.
		final Path sounds = Files.createDirectories(this.dir.resolve("me/quanotia/test/ducksarethebest/ducky-resources"));
		for (final String name : new String[] { "ducktales", "quack", "chic", "duck-run", "ducks-conver" }) {
			Files.write(sounds.resolve(name + ".wav"), "not a sound".getBytes());
		}
		// Putting the temp directory first on the class path makes these files shadow the real
		// sounds.
		final Process program = this.start(this.dir + File.pathSeparator + System.getProperty("java.class.path"));
		assertTrue(program.waitFor(20, TimeUnit.SECONDS));
		// Exit code 0 without any key input shows the program quits on its own when the sound
		// cannot be read.
		assertEquals(0, program.exitValue());
	}
}
