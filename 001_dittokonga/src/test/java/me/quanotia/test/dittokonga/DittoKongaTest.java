/*
 * Runs one instance of the program in this JVM, started once by main before all tests, and
 * inspects its private state through reflection while the program's own threads keep running. All
 * tests share that frame, so timing-dependent behaviour is checked by sampling fields in loops
 * with sleeps rather than by controlling a clock. Key presses go through Robot, so the window must
 * be able to take focus on a real display.
 */
package me.quanotia.test.dittokonga;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Frame;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Robot;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.sound.sampled.Clip;
import javax.sound.sampled.LineEvent;
import javax.swing.ImageIcon;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Starts the program once, as its main does, and watches its jobs. */
class DittoKongaTest {
    private static DittoKonga frame;

    @BeforeAll
    static void start() {
        DittoKonga.main(new String[0]);
        // Assumes the program's window is the first frame AWT knows of; a frame created earlier in
        // this JVM would break the cast.
        frame = (DittoKonga) Frame.getFrames()[0];
    }

    /**
     * Passing a Class reads a static field of that class; passing an object reads an instance
     * field declared on its exact class, so inherited fields are not found.
     */
    static Object field(Object owner, String name) throws Exception {
        Class<?> type = owner instanceof Class ? (Class<?>) owner : owner.getClass();
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    @Test
    void startShowsTheWindowAndLoopsTheSound() throws Exception {
        assertTrue(frame.isVisible());
        assertEquals("Konga!", frame.getTitle());
        assertTrue(((Clip) field(DittoKonga.class, "konga")).isRunning());
    }

    @Test
    void heroStepsThroughFramesAndTheIconFollows() throws Exception {
        Object hero = field(field(DittoKonga.class, "b"), "hero");
        Set<Object> frames = new HashSet<>();
        Set<Image> icons = new HashSet<>();
        // 30 samples 40 ms apart span about 1.2 seconds, long enough for the hero to pass through
        // frames 0 to 3, and four distinct icons must turn up along the way.
        for (int i = 0; i < 30; i++) {
            frames.add(field(hero, "frame"));
            icons.add(frame.getIconImage());
            Thread.sleep(40);
        }
        assertEquals(new HashSet<>(Arrays.asList(0, 1, 2, 3)), frames);
        assertEquals(4, icons.size());
        for (Image icon : icons) {
            // COMPLETE shows each icon image was fully loaded, not just referenced.
            assertEquals(MediaTracker.COMPLETE, new ImageIcon(icon).getImageLoadStatus());
        }
    }

    @Test
    void paradeKeepsAtMostFiveAndDropsThemOffScreen() throws Exception {
        List<?> dittos = (List<?>) field(DittoKonga.class, "dittos");
        DittoKonga.Board board = (DittoKonga.Board) field(DittoKonga.class, "b");
        BufferedImage image = new BufferedImage(frame.getWidth(), frame.getHeight(), BufferedImage.TYPE_INT_RGB);
        Set<Object> seen = new HashSet<>();
        Set<Object> colours = new HashSet<>();
        // 50 rounds of about 100 ms give the program roughly five seconds to add sprites, drop
        // them and change both background colours.
        for (int i = 0; i < 50; i++) {
            // toArray takes one snapshot, so the size check and the seen set both use the same
            // state of a list that other threads change.
            Object[] now = dittos.toArray();
            assertTrue(now.length <= 5);
            seen.addAll(Arrays.asList(now));
            colours.add(field(DittoKonga.class, "bgColor"));
            colours.add(field(DittoKonga.class, "bgColor2"));
            // Paints as the window does while the program's threads add and drop sprites.
            for (long end = System.currentTimeMillis() + 100; System.currentTimeMillis() < end;) {
                board.paint(image.getGraphics());
            }
        }
        // What remains are sprites seen earlier but no longer listed, that is, ones the program
        // dropped; at least three are required.
        seen.removeAll(Arrays.asList(dittos.toArray()));
        assertTrue(seen.size() > 2);
        for (Object gone : seen) {
            int x = (int) field(gone, "x");
            // A dropped sprite must lie past the right edge, or more than its own width past the
            // left edge, so it is fully off screen.
            assertTrue(x > frame.getWidth() || x < -(int) field(gone, "w"));
        }
        // More than 10 distinct values across both background fields shows the colours keep
        // changing over the run.
        assertTrue(colours.size() > 10);
    }

    @Test
    void f5ClearsTheSpritesAndRestartsTheSound() throws Exception {
        List<?> dittos = (List<?>) field(DittoKonga.class, "dittos");
        // Waits up to 20 seconds for at least three sprites, so that a drop to at most one after
        // F5 means something.
        for (int i = 0; i < 1000 && dittos.size() < 3; i++) {
            Thread.sleep(20);
        }
        List<Integer> sizesAfterKey = new CopyOnWriteArrayList<>();
        // Records the list size while F5 is dispatched; the check of at most one relies on the
        // program's handler having run first, and allows for a sprite added again right away.
        frame.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                sizesAfterKey.add(dittos.size());
            }
        });
        List<LineEvent.Type> events = new CopyOnWriteArrayList<>();
        ((Clip) field(DittoKonga.class, "konga")).addLineListener(e -> events.add(e.getType()));

        Robot robot = new Robot();
        robot.mouseMove(frame.getWidth() / 2, frame.getHeight() / 2);
        robot.keyPress(KeyEvent.VK_F5);
        robot.keyRelease(KeyEvent.VK_F5);
        // Waits up to about five seconds for the four line events of the restart.
        for (int i = 0; i < 50 && events.size() < 4; i++) {
            Thread.sleep(100);
        }
        // The listener stays on the same Clip object, so seeing stop, close, open and start in
        // that order shows F5 closes this clip and reopens it rather than replacing it.
        assertEquals(Arrays.asList(LineEvent.Type.STOP, LineEvent.Type.CLOSE, LineEvent.Type.OPEN, LineEvent.Type.START), events);
        assertTrue(sizesAfterKey.get(0) <= 1);
    }

    @Test
    void dittoRulesAndColourRange() throws Exception {
        for (int i = 0; i < 300; i++) {
            // frame.new builds an inner Ditto bound to this frame, whose width decides the start
            // position of left-moving sprites.
            DittoKonga.Ditto d = frame.new Ditto();
            int speed = (int) field(d, "speed");
            int w = (int) field(d, "w");
            float opacity = (float) field(d, "opacity");
            boolean toRight = (boolean) field(d, "toRight");
            int start = (int) field(d, "x");
            // Speed is a multiple of 50 from 50 to 300, width runs from 250 to 689 with height 30
            // less, and opacity stays below 0.9.
            assertTrue(speed >= 50 && speed <= 300 && speed % 50 == 0);
            assertTrue(w >= 250 && w < 690 && (int) field(d, "h") == w - 30);
            assertTrue(opacity >= 0 && opacity < 0.9f);
            // A right-moving sprite starts one width left of the window; a left-moving one starts
            // at the right edge.
            assertEquals(toRight ? -w : frame.getWidth(), start);
            // Each update sets frame to step modulo 4 and moves x by speed, e.g. start -300 and
            // speed 50 give x -150 and frame 3 after step 3.
            for (int step = 1; d.isVisible(); step++) {
                d.update();
                assertEquals(step % 4, field(d, "frame"));
                assertEquals(start + (toRight ? step : -step) * speed, field(d, "x"));
            }
            int end = (int) field(d, "x");
            assertTrue(end > frame.getWidth() || end < -w);

            Color c = DittoKonga.randomColor();
            // No channel may reach 255.
            assertTrue(Math.max(c.getRed(), Math.max(c.getGreen(), c.getBlue())) <= 254);
        }
    }
}
