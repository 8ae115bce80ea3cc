/*
 * Starts the settings window through the Mac wrapper, makes it the active dialog and asks the
 * com.apple.eawt Application to quit. With no edits the quit is handled. After a source is added,
 * the wrapper asks whether to save; answering Cancel leaves the quit unhandled.
 */
package com.elmeto.autosender;

import static com.elmeto.autosender.WindowDriver.answer;
import static com.elmeto.autosender.WindowDriver.answered;
import static com.elmeto.autosender.WindowDriver.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.apple.eawt.Application;

import java.util.concurrent.Future;

import org.junit.Test;

/**
 * The Quit of a Mac's application menu, through the wrapper's listener registered with the
 * com.apple.eawt stand-in on the boot class path.
 */
public class MacQuitTest {
    @Test
    public void quitIsHandledWhenCleanAndAsksWhenDirty() throws Exception {
        new AutoSenderConfigurationMacAppWrapper().run(new String[0]);
        ConfigurationDialog dialog = WindowDriver.dialog();
        AutoSenderConfigurationMacAppWrapper.setActiveConfigurationDialog(dialog);

        assertTrue(Application.getApplication().requestQuit());

        click(dialog.newSourceButton);
        // The answer is scheduled before requestQuit, because the save question keeps requestQuit
        // from returning until one of its buttons is clicked.
        Future<String> question = answer("Cancel");
        assertFalse(Application.getApplication().requestQuit());
        assertEquals("Do you want to save changes?", answered(question));
    }
}
