/*
 * Launches the program in a separate JVM so that tests whose key press or failure ends the process
 * can check its exit code and output without ending the test JVM. Each test starts the child
 * through start, which merges stdout and stderr into one file in the per-test temporary directory.
 * The test then waits with a timeout and expects exit code 0.
 */
package me.quanotia.test.dittokonga;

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
class DittoKongaExitTest {
    @TempDir
    Path dir;

    /**
     * Uses the running JVM's own java binary so the child gets the same runtime, while the given
     * class path decides which resources the program finds.
     */
    Process start(String classPath) throws Exception {
        String java = System.getProperty("java.home") + "/bin/java";
        return new ProcessBuilder(java, "-cp", classPath, DittoKonga.class.getName())
                .redirectErrorStream(true).redirectOutput(dir.resolve("out").toFile()).start();
    }

    @Test
    void wOpensTheOriginalPageAndExits() throws Exception {
        Process program = start(System.getProperty("java.class.path"));
        Robot robot = new Robot();
        robot.mouseMove(300, 300);
        // Presses W every half second, up to 40 times (about 20 seconds), and stops once the child
        // has exited, since the window may not be up or focused at the first press.
        for (int i = 0; i < 40 && program.isAlive(); i++) {
            Thread.sleep(500);
            robot.keyPress(KeyEvent.VK_W);
            robot.keyRelease(KeyEvent.VK_W);
        }
        assertTrue(program.waitFor(10, TimeUnit.SECONDS));
        assertEquals(0, program.exitValue());
        String out = new String(Files.readAllBytes(dir.resolve("out")));
        // Passing out as the message prints the child's whole output if the expected line is
        // missing.
        assertTrue(out.contains("browser stand-in: opening http://www.konga-origin.example/nsfw/"), out);
    }

    @Test
    void unreadableSoundExitsBeforeTheWindow() throws Exception {
        // A file at this resource path shadows the real sound because start puts the temp
        // directory ahead of the normal class path.
        Path wav = dir.resolve("me/quanotia/test/dittokonga/konga-resources/konga.wav");
        Files.createDirectories(wav.getParent());
        Files.write(wav, "not a sound".getBytes());
        Process program = start(dir + File.pathSeparator + System.getProperty("java.class.path"));
        // Ending with 0 inside the timeout, with no key input at all, shows the program quits by
        // itself on the bad sound.
        assertTrue(program.waitFor(20, TimeUnit.SECONDS));
        assertEquals(0, program.exitValue());
    }
}
