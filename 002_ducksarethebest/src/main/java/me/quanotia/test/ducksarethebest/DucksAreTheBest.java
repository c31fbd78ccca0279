/*
 * Opens a full-screen window that loops a randomly chosen sound, changes the background to a
 * random color every 400 ms, and stamps a duck image wherever the hidden cursor moves. The static
 * fields hold the titles, sound names, clip, chosen index and color, so main must fill them before
 * building the frame. Mouse moves add points to the board's list, and the board paints the
 * background first, then every point. F5 clears the points and restarts the sound; W opens a web
 * page and exits.
 */
package me.quanotia.test.ducksarethebest;

import java.awt.Color;
import java.awt.Desktop;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.UnsupportedAudioFileException;
import javax.swing.JFrame;
import javax.swing.JPanel;

public class DucksAreTheBest extends JFrame {

	private static String[]	titles;
	private static String[]	quacks;

	private static Clip		quack;
	private static int		pickedQuack;

	private static Color	bgColor;

	private static boolean	showKeys;

	public static void main(final String[] args) {
		DucksAreTheBest.quacks = new String[] { "ducktales.wav", "quack.wav", "chic.wav", "duck-run.wav", "ducks-conver.wav" };
		DucksAreTheBest.showKeys = true;
		// The index is chosen once per run, so F5 replays the same file.
		DucksAreTheBest.pickedQuack = new Random().nextInt(DucksAreTheBest.quacks.length);
		DucksAreTheBest.bgColor = Color.WHITE;
		DucksAreTheBest.titles = new String[] { "WHAT DO YOU CALL A THEIVING DUCK? A ROBBER DUCK",
				"DUCK JOKES ARE FOWL",
				"THEY SHOULD HAVE DUCKTORS INSTEAD OF VETS",
				"DUCKS QUACK ME UP" };

		new DucksAreTheBest();
	}

	public DucksAreTheBest() {
		setIconImage(Toolkit.getDefaultToolkit().getImage(getClass().getResource("ducky-resources/duckling.png")));
		setTitle(DucksAreTheBest.titles[new Random().nextInt(DucksAreTheBest.titles.length)]);

		setSize(Toolkit.getDefaultToolkit().getScreenSize().width, Toolkit.getDefaultToolkit().getScreenSize().height);
		setExtendedState(Frame.MAXIMIZED_BOTH);
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

		// The cursor's hotspot is at its top-left, so each duck is drawn with its corner at the
		// pointer.
		setCursor(Toolkit.getDefaultToolkit().createCustomCursor(
				Toolkit.getDefaultToolkit().getImage(getClass().getResource("ducky-resources/null-cursor.png")),
				new Point(0, 0), "Null"));

		// If no sound can be loaded, the program exits before the window is shown.
		if (!this.resetMusic()) {
			System.exit(0);
			return;
		}

		final DuckyBoard b = new DuckyBoard();

		b.addMouseMotionListener(new MouseMotionListener() {

			@Override
			public void mouseMoved(final MouseEvent e) {
				// Points are only removed by F5, so the list grows for the whole session.
				b.ducks.add(e.getPoint());
				repaint();
			}

			@Override
			public void mouseDragged(final MouseEvent e) {
				this.mouseMoved(e);
			}
		});

		add(b);

		addKeyListener(new KeyListener() {

			@Override
			public void keyTyped(final KeyEvent e) {}

			@Override
			public void keyReleased(final KeyEvent e) {}

			@Override
			public void keyPressed(final KeyEvent e) {
				if (e.getExtendedKeyCode() == KeyEvent.VK_F5) {
					b.ducks.clear();
					repaint();
					DucksAreTheBest.this.resetMusic();
				}
				if (e.getExtendedKeyCode() == KeyEvent.VK_W) {
					try {
						Desktop.getDesktop().browse(new URI("http://ducksarethebest.com/"));
					} catch (IOException | URISyntaxException e1) {}
					System.exit(0);
				}
			}
		});

		// This thread never stops on its own and ignores interrupts, so it runs until the process
		// exits.
		new Thread(new Runnable() {

			@Override
			public void run() {
				while (true) {
					DucksAreTheBest.bgColor = DucksAreTheBest.randomColor();
					repaint();
					try {
						Thread.sleep(400);
					} catch (final InterruptedException e) {}
				}
			}
		}).start();

		setVisible(true);
	}

	private boolean resetMusic() {
		try {
			// One clip is created and then reused; close and flush release what it held before it
			// is reopened.
			if (DucksAreTheBest.quack == null) {
				DucksAreTheBest.quack = AudioSystem.getClip();
			}
			DucksAreTheBest.quack.close();
			DucksAreTheBest.quack.flush();
			try (AudioInputStream in = AudioSystem.getAudioInputStream(getClass().getResource("ducky-resources/" + DucksAreTheBest.quacks[DucksAreTheBest.pickedQuack]))) {
				DucksAreTheBest.quack.open(in);
			}
			// The sound repeats until the clip is closed.
			DucksAreTheBest.quack.loop(Clip.LOOP_CONTINUOUSLY);
			DucksAreTheBest.quack.start();
			return true;
		} catch (final LineUnavailableException | IOException | UnsupportedAudioFileException x) {
			// Any failure becomes false; startup exits on it, while the F5 handler ignores it.
			return false;
		}
	}

	/**
	 * Each channel is floor(random * 255), so it ranges from 0 to 254; for example, 0.5 gives 127.
	 */
	public static Color randomColor() {
		return new Color((int) Math.floor(Math.random() * 255),
				(int) Math.floor(Math.random() * 255),
				(int) Math.floor(Math.random() * 255));
	}

	class DuckyBoard extends JPanel {

		/**
		 * Points are kept in the order they arrive, so later ducks are painted over earlier ones.
		 */
		public List<Point>	ducks;

		public DuckyBoard() {
			this.ducks = new ArrayList<Point>();
		}

		@Override
		public void paint(final Graphics g) {
			final Graphics2D g2 = (Graphics2D) g;
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

			g2.setColor(DucksAreTheBest.bgColor);
			// Filling the whole panel first erases the previous frame, so only the current ducks
			// show.
			g2.fillRect(0, 0, getWidth(), getHeight());

			for (final Point p : this.ducks) {
				g2.drawImage(Toolkit.getDefaultToolkit().getImage(getClass().getResource("ducky-resources/duck.png")), p.x, p.y, null);
			}

			if (!DucksAreTheBest.showKeys) {
				return;
			}

			g2.setColor(Color.BLACK);
			g2.setFont(new Font("Verdana", Font.PLAIN, 15));

			// The two hint lines sit 20 and 5 pixels above the panel's bottom edge.
			g2.drawString("W: Go to original webpage", getX(), this.getHeight() - 20);
			g2.drawString("F5: Restart", getX(), this.getHeight() - 5);
		}
	}

}
