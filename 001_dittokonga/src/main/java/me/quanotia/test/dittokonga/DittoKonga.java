/*
 * Plays a looping audio clip and shows a maximized window in which an animated hero sprite sits
 * near the centre while up to five translucent copies of it slide across the screen. Two
 * background threads share static state with the Swing paint code. Every 400 ms one thread picks
 * new background colours and adds a sprite when fewer than five exist. Every 100 ms the other
 * advances all frames, removes sprites that have left the window, and repaints. The list and the
 * board must exist before these threads start, because both threads read them at once.
 */
package me.quanotia.test.dittokonga;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Desktop;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.UnsupportedAudioFileException;
import javax.swing.JFrame;
import javax.swing.JPanel;

public class DittoKonga extends JFrame {
    private static List<Ditto> dittos;
    private static Board b;
    private static Clip konga;
    private static Color bgColor;
    private static Color bgColor2;

    public static void main(String[] args) {
        // The list is created before the constructor runs, because the threads started there use
        // it immediately; the copy-on-write type lets the paint code and both threads read it
        // while sprites are added and removed.
        dittos = new CopyOnWriteArrayList<>();

        new DittoKonga();
    }

    public DittoKonga() {
        final Toolkit tk = Toolkit.getDefaultToolkit();
        
        setTitle("Konga!");
        setDefaultCloseOperation(EXIT_ON_CLOSE);
        setExtendedState(MAXIMIZED_BOTH);
        // The size is set before any sprite exists, because each Ditto places itself using the
        // frame's width and height.
        setSize(tk.getScreenSize().width, tk.getScreenSize().height);
        // The constructor gives up and ends the process if the clip cannot be opened.
        if (!restartKonga()) {
            System.exit(0);
            return;
        }

        // The board must be assigned before the animation thread starts, since that thread reads
        // b.hero on its first pass.
        b = new Board();
        add(b);

        addKeyListener(new KeyListener() {

            @Override
            public void keyTyped(KeyEvent e) {
            }

            @Override
            public void keyPressed(KeyEvent e) {

                // F5 clears the sprites and restarts the audio; the result of restartKonga is
                // ignored here.
                if (e.getExtendedKeyCode() == KeyEvent.VK_F5) {
                    dittos.clear();

                    repaint();

                    restartKonga();
                }

                if (e.getExtendedKeyCode() == KeyEvent.VK_W) {
                    try {
                        Desktop.getDesktop().browse(new URI("http://www.konga-origin.example/nsfw/"));
                    } catch (IOException | URISyntaxException ex) {

                    }
                    // The process exits even when opening the browser fails, because the exception
                    // is swallowed.
                    System.exit(0);
                }

            }

            @Override
            public void keyReleased(KeyEvent e) {
            }

        });

        // Sprite Creator & Color Changer
        new Thread(new Runnable() {

            @Override
            public void run() {
                while (true) {
                    bgColor = randomColor();
                    bgColor2 = randomColor();
                    if (dittos.size() < 5) {
                        dittos.add(new Ditto());
                    }
                    try {
                        Thread.sleep(400);
                    } catch (InterruptedException ex) {}
                }
            }

        }).start();

        // Animate Ditto
        new Thread(new Runnable() {

            @Override
            public void run() {
                while (true) {
                    b.hero.update();
                    // The window icon uses the same frame number as the hero, so the two animate
                    // together.
                    setIconImage(tk.getImage(getClass().getResource("konga-resources/ditto" + b.hero.frame + ".png")));

                    // The copy-on-write list iterates a snapshot, so removing finished sprites
                    // does not break the iteration.
                    for (Ditto d : dittos) {
                        if (!d.isVisible()) {
                            dittos.remove(d);
                            continue;
                        }
                        d.update();
                    }

                    repaint();

                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException ex) {
                    }
                }
            }

        }).start();

        setVisible(true);
    }

    class Board extends JPanel {

        private Ditto hero;

        public Board() {
            this.hero = new Ditto();
        }

        @Override
        public void paint(Graphics g) {
            Graphics2D g2 = (Graphics2D) g;

            final Toolkit toolKit = Toolkit.getDefaultToolkit();
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

            g2.setColor(bgColor);
            g2.fillRect(0, 0, getWidth(), getHeight());

            g2.setColor(bgColor2);
            g2.fillRoundRect(25, 25, getWidth() - 50, getHeight() - 50, 15, 15);

            // The hero's image file is chosen by its frame number, which runs from 0 to 3.
            Image dittoHero = toolKit.getImage(getClass().getResource("konga-resources/ditto" + this.hero.frame + ".png"));

            // The image's top-left corner is offset by 250 and 220 from the panel centre.
            g2.drawImage(dittoHero, ((getWidth() / 2) - 250), ((getHeight() / 2) - 220), null);

            for (Ditto d : dittos) {
                // Each sprite is drawn with its own opacity; the composite is set back to fully
                // opaque before the text, so the labels are never faded.
                g2.setComposite(AlphaComposite.SrcOver.derive(d.opacity));
                g2.drawImage(toolKit.getImage(getClass().getResource("konga-resources/ditto" + d.frame + ".png")), d.x, d.y, d.w, d.h, null);
            }

            g2.setColor(Color.BLACK);
            g2.setFont(new Font("Verdana", Font.PLAIN, 15));
            g2.setComposite(AlphaComposite.SrcOver.derive(1f));

            g2.drawString("W: Go to original webpage", getX(), getHeight() - 20);
            g2.drawString("F5: Restart", getX(), getHeight() - 5);

        }

    }

    class Ditto {

        private int x;
        private int y;
        private int w;
        private int h;
        private int speed;
        private int frame;
        private float opacity;
        private boolean toRight;

        public Ditto() {
            this.toRight = new Random().nextBoolean();
            // nextInt(6) gives 0 to 5, so speeds are 50 to 300 pixels per tick.
            this.speed = (new Random().nextInt(6) + 1) * 50;
            this.opacity = new Random().nextFloat();
            // 0.1 is subtracted unless that would make the opacity negative, e.g. 0.7 becomes 0.6
            // but 0.05 stays 0.05.
            this.opacity -= (this.opacity - 0.1f) < 0.0f ? 0 : 0.1;

            final int extraSize = new Random().nextInt(440);
            // extraSize is 0 to 439, so widths run from 250 to 689 and heights from 220 to 659,
            // both growing by the same amount.
            this.w = 250 + extraSize;
            this.h = 220 + extraSize;

            // A sprite starts just off the edge it enters from: at -w when moving right, at the
            // frame width when moving left.
            this.x = (this.toRight ? -this.w : DittoKonga.this.getWidth());

            // nextInt requires a positive bound, so the frame height must be above zero here. When
            // randomY is at least h, the sprite's bottom edge sits at randomY; for example,
            // randomY 500 with h 300 gives y 200. Smaller values clamp y to 0.
            final int randomY = new Random().nextInt(DittoKonga.this.getHeight());
            this.y = randomY < this.h ? 0 : (randomY - this.h);
        }

        public void update() {
            if (this.toRight) {
                this.x += this.speed;
            } else {
                this.x -= this.speed;
            }

            // The frame counter cycles 0, 1, 2, 3 and then back to 0.
            frame += 1;
            if (frame > 3) {
                frame = 0;
            }
        }

        public boolean isVisible() {
            // Both bounds are inclusive, so a new sprite at x = -w counts as visible.
            return this.x <= DittoKonga.this.getWidth() && this.x >= -this.w;
        }

    }

    public static Color randomColor() {
        // Flooring random() * 255 gives channel values from 0 to 254.
        return new Color((int) (Math.floor(Math.random() * 255)), (int) (Math.floor(Math.random() * 255)), (int) (Math.floor(Math.random() * 255)));
    }

    private boolean restartKonga() {
        try {
            if (konga == null) {
                konga = AudioSystem.getClip();
            }

            // The clip is obtained once and then reused; it is closed and flushed so it can be
            // opened again with a fresh stream.
            konga.close();
            konga.flush();

            try (AudioInputStream in = AudioSystem.getAudioInputStream(this.getClass().getResource("konga-resources/konga.wav"))) {
                konga.open(in);
            }
            konga.loop(Clip.LOOP_CONTINUOUSLY);
            konga.start();
        } catch (LineUnavailableException | IOException | UnsupportedAudioFileException x) {
            // Returning false on failure lets the constructor end the process instead of running
            // without sound.
            return false;
        }
        return true;
    }

}
