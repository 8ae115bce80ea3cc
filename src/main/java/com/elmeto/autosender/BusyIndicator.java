package com.elmeto.autosender;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.RoundRectangle2D;

import javax.swing.JComponent;

/**
 * Spinner with eight spokes; the current frame and the trail of spokes behind it are drawn darker.
 */
class BusyIndicator extends JComponent {
    private static final long serialVersionUID = 7445975819823302424L;
    private int frame = -1;
    private final int nBars = 8; // number of bars in the icon
    private final float barWidth = 3.0f; // bar dimension
    private final float outerRadius = 6.0f; // icon size
    private final float innerRadius = 4.0f;
    private final int trailLength = 4;
    private final float barGray = 200.0f;
    private final int animationSleep = 65;
    private volatile boolean busy = false;
    private Thread animationThread = null;

    void start() {
        busy = true;
        animationThread = new Thread() {
            public void run() {
                while (busy) {
                    animate();
                    try {
                        sleep(animationSleep);
                    } catch (InterruptedException e) {
                        // Cancel if interrupted.
                        BusyIndicator.this.busy = false;
                    }
                }
            }
        };
        animationThread.start();
    }

    void animate() {
        ++frame;
        paintNow();
    }

    /**
     * Paints directly from the calling thread rather than through repaint, as the event thread is
     * busy while the indicator runs; nothing is painted once the component is not displayable.
     */
    private void paintNow() {
        Graphics g = getGraphics();
        if (g != null) {
            paint(g);
            g.dispose();
        }
    }

    void stop() {
        // The animation thread is ended first, so it draws no frame after the clear.
        busy = false;
        animationThread.interrupt();
        try {
            animationThread.join();
        } catch (InterruptedException e) {
        }
        // Frame -1 makes paintComponent draw nothing, which clears the icon.
        frame = -1;
        paintNow();
        getParent().repaint();
        animationThread = null;
    }

    protected void paintComponent(Graphics g) {

        if (frame == -1)
            return;

        // Size and shape of a single spoke of the icon.
        RoundRectangle2D bar = new RoundRectangle2D.Float(innerRadius, -barWidth / 2f, outerRadius,
                barWidth, barWidth, barWidth);
        // Two pi divided by the bar count: with 8 bars each spoke is rotated 45 degrees from the
        // last.
        double angle = Math.PI / (nBars / 2.0); // rotation between spokes

        Graphics2D g2d = (Graphics2D) g;
        g2d.translate(getWidth() / 2, getHeight() / 2);
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

        Color barColor;
        int gray;
        for (int i = 0; i < nBars; ++i) {

            // Default (background) bar color.
            barColor = new Color((int) barGray, (int) barGray, (int) barGray);
            if (frame != -1) {
                for (int t = 0; t < trailLength; ++t)
                    if (i == ((frame - t + nBars) % nBars)) {
                        float tlf = trailLength;
                        // Spoke t behind the head gets pct = (trailLength - t)/trailLength, so t=0
                        // is black and t=3 has gray 150 out of 200.
                        float pct = (tlf - t) / tlf;
                        gray = (int) (barGray - (pct * barGray) + 0.5f);
                        barColor = new Color(gray, gray, gray);
                    }
            }
            g2d.setColor(barColor);
            g2d.fill(bar);

            // Prepare to draw the next spoke.
            g2d.rotate(angle);
        }
    }

}
