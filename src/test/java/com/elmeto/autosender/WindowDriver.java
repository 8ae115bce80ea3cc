package com.elmeto.autosender;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Drives the settings window the program opened: clicks its buttons on the event thread and
 * answers the option panes it shows.
 */
class WindowDriver {
    /**
     * The window, once the program has shown it. It is looked for on the event thread, where it is
     * made: a frame still in its constructor there already counts as showing.
     */
    static ConfigurationDialog dialog() throws Exception {
        return waitFor(() -> {
            ConfigurationDialog[] shown = new ConfigurationDialog[1];
            // A one-element array, because the lambda cannot assign a local variable.
            onEventThread(() -> {
                for (Frame frame : Frame.getFrames())
                    if (frame instanceof ConfigurationDialog && frame.isShowing())
                        shown[0] = (ConfigurationDialog)frame;
            });
            return shown[0];
        });
    }

    static void click(AbstractButton button) throws Exception {
        // invokeAndWait returns only after the listeners ran. If one opens a modal pane, it blocks
        // until the pane closes.
        SwingUtilities.invokeAndWait(button::doClick);
    }

    static void onEventThread(Runnable action) throws Exception {
        SwingUtilities.invokeAndWait(action);
    }

    /**
     * Clicks the button with this text on the next option pane that shows, once its window is
     * active: a click before the pane has handled its own showing is undone; the future gives the
     * pane's message.
     */
    static Future<String> answer(String buttonText) {
        // Polling runs on its own thread, so the caller can go on and bring up the pane.
        return Executors.newSingleThreadExecutor().submit(() -> waitFor(() -> {
            for (Window window : Window.getWindows()) {
                // Only an active dialog counts. A pane found earlier would undo the click.
                JOptionPane pane = window instanceof JDialog && window.isActive() ? find(window, JOptionPane.class, null) : null;
                AbstractButton button = pane == null ? null : find(pane, AbstractButton.class, buttonText);
                if (button != null) {
                    // The click is queued on the event thread. The message is read here right
                    // away.
                    SwingUtilities.invokeLater(button::doClick);
                    return String.valueOf(pane.getMessage());
                }
            }
            return null;
        }));
    }

    static String answered(Future<String> answer) throws Exception {
        // The 20 s limit matches waitFor. A pane that never shows gives a TimeoutException.
        return answer.get(20, TimeUnit.SECONDS);
    }

    private static <T> T find(Component component, Class<T> type, String text) {
        // Text is given only when the type is a button class. The search is depth-first and
        // returns the first match.
        if (type.isInstance(component) && (text == null || text.equals(((AbstractButton)component).getText())))
            return type.cast(component);
        if (component instanceof Container)
            for (Component child : ((Container)component).getComponents()) {
                T found = find(child, type, text);
                if (found != null)
                    return found;
            }
        return null;
    }

    /** Polls for up to 20 s until the callable gives a value other than null or false. */
    static <T> T waitFor(Callable<T> condition) throws Exception {
        // The condition is tried every 100 ms until 20 s have passed.
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(100)) {
            T value = condition.call();
            // Boolean false also means not yet, so boolean conditions work here too.
            if (value != null && !Boolean.FALSE.equals(value))
                return value;
        }
        throw new AssertionError("timed out");
    }

    /** The colour at the middle of the service status light, as it paints itself. */
    static Color lightColor(ServiceStatusLight light) {
        // Painted off screen into 14x14 pixels, then the middle pixel (6,6) is read.
        BufferedImage image = new BufferedImage(14, 14, BufferedImage.TYPE_INT_RGB);
        light.paintComponent(image.getGraphics());
        return new Color(image.getRGB(6, 6));
    }
}
