/*
 * Starts the duck program once in this JVM, then checks its window, pointer handling, background,
 * F5 handling and colour helper through reflection and synthetic events. Mouse events are
 * dispatched on the event thread with invokeAndWait, so the board's duck list is updated before
 * assertions read it. Key input goes through Robot, so the window must be able to take focus on a
 * real display.
 */
package me.quanotia.test.ducksarethebest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Frame;
import java.awt.MediaTracker;
import java.awt.Point;
import java.awt.Robot;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.LineEvent;
import javax.swing.ImageIcon;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Starts the program once, as its main does, and watches its jobs. */
class DucksAreTheBestTest {
	private static DucksAreTheBest				frame;
	private static DucksAreTheBest.DuckyBoard	board;

	@BeforeAll
	static void start() {
		DucksAreTheBest.main(new String[0]);
		frame = (DucksAreTheBest) Frame.getFrames()[0];
		// Assumes the board is the first child of the content pane.
		board = (DucksAreTheBest.DuckyBoard) frame.getContentPane().getComponent(0);
	}

	/**
	 * Reads only static fields, since get is called with null.
	 */
	static Object field(final String name) throws Exception {
		final Field field = DucksAreTheBest.class.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(null);
	}

	/** The frame count of the sound the run picked, read from its file. */
	static long pickedLength() throws Exception {
		// The file name is the entry of quacks at index pickedQuack; reading it again from the
		// same resource folder gives the frame count the loaded clip should have.
		final String file = ((String[]) field("quacks"))[(int) field("pickedQuack")];
		return AudioSystem.getAudioInputStream(DucksAreTheBest.class.getResource("ducky-resources/" + file)).getFrameLength();
	}

	@Test
	void startShowsAJokeTheIconTheHiddenPointerAndLoopsTheSound() throws Exception {
		assertTrue(frame.isVisible());
		assertTrue(Arrays.asList((String[]) field("titles")).contains(frame.getTitle()));
		assertEquals(MediaTracker.COMPLETE, new ImageIcon(frame.getIconImage()).getImageLoadStatus());
		assertEquals("Null", frame.getCursor().getName());
		final Clip quack = (Clip) field("quack");
		assertTrue(quack.isRunning());
		assertEquals(pickedLength(), quack.getFrameLength());
	}

	@Test
	void everyMoveAndDragStampsADuckAtThePointer() throws Exception {
		final int before = board.ducks.size();
		// Two moves and one drag at (0,0), (10,20) and (20,40) must each append their own point,
		// in order.
		final int[] ids = { MouseEvent.MOUSE_MOVED, MouseEvent.MOUSE_MOVED, MouseEvent.MOUSE_DRAGGED };
		for (int i = 0; i < ids.length; i++) {
			final MouseEvent e = new MouseEvent(board, ids[i], 0, 0, 10 * i, 20 * i, 0, false);
			SwingUtilities.invokeAndWait(() -> board.dispatchEvent(e));
		}
		// Only points added after before are compared, since earlier tests or real pointer moves
		// may have added others.
		assertEquals(Arrays.asList(new Point(0, 0), new Point(10, 20), new Point(20, 40)),
				board.ducks.subList(before, board.ducks.size()));
	}

	@Test
	void theBackgroundChanges() throws Exception {
		final Set<Object> colours = new HashSet<>();
		// 20 samples 100 ms apart, about two seconds, must show more than three colours.
		for (int i = 0; i < 20; i++) {
			colours.add(field("bgColor"));
			Thread.sleep(100);
		}
		assertTrue(colours.size() > 3);
	}

	@Test
	void f5ClearsTheDucksAndReplaysTheSameSound() throws Exception {
		final Clip quack = (Clip) field("quack");
		final int picked = (int) field("pickedQuack");
		final List<LineEvent.Type> events = new CopyOnWriteArrayList<>();
		quack.addLineListener(e -> events.add(e.getType()));

		// One move first makes sure there is at least one duck for F5 to clear.
		final MouseEvent move = new MouseEvent(board, MouseEvent.MOUSE_MOVED, 0, 0, 5, 5, 0, false);
		SwingUtilities.invokeAndWait(() -> board.dispatchEvent(move));
		final Robot robot = new Robot();
		robot.mouseMove(frame.getWidth() / 2, frame.getHeight() / 2);
		robot.keyPress(KeyEvent.VK_F5);
		robot.keyRelease(KeyEvent.VK_F5);
		for (int i = 0; i < 50 && events.size() < 4; i++) {
			Thread.sleep(100);
		}
		// Same order as a close and reopen of this very Clip object; an unchanged index and frame
		// count then show the same sound was loaded again rather than a new pick.
		assertEquals(Arrays.asList(LineEvent.Type.STOP, LineEvent.Type.CLOSE, LineEvent.Type.OPEN, LineEvent.Type.START), events);
		assertTrue(board.ducks.isEmpty());
		assertEquals(picked, field("pickedQuack"));
		assertEquals(pickedLength(), quack.getFrameLength());
	}

	@Test
	void colourChannelsStayBelow255() {
		for (int i = 0; i < 300; i++) {
			final Color c = DucksAreTheBest.randomColor();
			// No channel may reach 255.
			assertTrue(Math.max(c.getRed(), Math.max(c.getGreen(), c.getBlue())) <= 254);
		}
	}
}
