/*
 * Drives the settings window through WindowDriver, setting and clicking its components and
 * answering its dialogs. openWindow keeps the configuration file's bytes before the window opens,
 * and restore writes them back and stops the service, so the tests may save freely. All tests
 * share one dialog and its Preferences state, so they can see each other's leftovers, such as the
 * number of sources or an enabled save button. External effects are checked through files written
 * into the folder named by AUTOSENDER_STUBS_DIR.
 */
package com.elmeto.autosender;

import static com.elmeto.autosender.WindowDriver.answer;
import static com.elmeto.autosender.WindowDriver.answered;
import static com.elmeto.autosender.WindowDriver.click;
import static com.elmeto.autosender.WindowDriver.onEventThread;
import static com.elmeto.autosender.WindowDriver.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.handekyn.autosender.xmlbeans.Configuration;
import com.handekyn.autosender.xmlbeans.General;
import com.handekyn.autosender.xmlbeans.Source;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;

import java.awt.Color;
import java.awt.event.WindowEvent;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.Future;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The settings window as AutoSenderConfiguration.main opens it, with the cmd and explorer
 * stand-ins first on PATH.
 */
public class ConfigurationDialogTest {
    /**
     * If AUTOSENDER_STUBS_DIR is unset, getenv returns null and new File(null) throws, failing the
     * class at load.
     */
    static final File kStubsDir = new File(System.getenv("AUTOSENDER_STUBS_DIR"));
    static Path configFile;
    static byte[] savedConfig;
    static ConfigurationDialog dialog;

    @BeforeClass
    public static void openWindow() throws Exception {
        configFile = Paths.get(FilePaths.getInstance().getConfigurationFilePath());
        // Read before main opens the window, so restore can put back the original bytes.
        savedConfig = Files.readAllBytes(configFile);
        AutoSenderConfiguration.main(new String[0]);
        dialog = WindowDriver.dialog();
    }

    @AfterClass
    public static void restore() throws Exception {
        // Stops the service in case a test started it; waitFor blocks until the command exits.
        new ProcessBuilder("cmd", "/c", "net", "stop", "elmeTo AutoSender").start().waitFor();
        Files.write(configFile, savedConfig);
    }

    private static int savedSourceCount() throws Exception {
        // Parses the file on disk, so this counts what was actually saved, not what Preferences
        // holds.
        return Configuration.Factory.parse(configFile.toFile()).getConfiguration().getSources().sizeOfSourceArray();
    }

    @Test
    public void sourcesAreAddedCopiedRemovedAndSaved() throws Exception {
        int rows = dialog.sourceTable.getRowCount();
        // Selection is changed through onEventThread, because Swing components are touched on the
        // event dispatch thread.
        onEventThread(() -> dialog.sourceTable.setRowSelectionInterval(0, 0));
        String server = Preferences.getSourceArray()[0].getServer();

        click(dialog.newSourceButton);
        assertEquals(rows + 1, dialog.sourceTable.getRowCount());
        // The new source is appended and selected, so its row index equals the old row count.
        assertEquals(rows, dialog.sourceTable.getSelectedRow());

        onEventThread(() -> dialog.sourceTable.setRowSelectionInterval(0, 0));
        click(dialog.duplicateSourceButton);
        // The count is two above the start: one new source and one duplicate.
        assertEquals(rows + 2, Preferences.getSourceArray().length);
        assertEquals(server, Preferences.getSourceArray()[0].getServer());
        assertFalse(Preferences.getSourceArray()[0].getActive());
        assertEquals(server, dialog.sourceTable.getValueAt(1, 3));

        // answer registers the reply before the click that shows the confirmation; answered then
        // yields that dialog's message text.
        Future<String> confirmation = answer("OK");
        click(dialog.deleteSourceButton);
        assertEquals("Are you sure you want to delete the selected mail source?", answered(confirmation));
        assertEquals(rows + 1, dialog.sourceTable.getRowCount());
        onEventThread(() -> dialog.fmServer.setText("edited.example"));
        // An edit in the form reaches the selected source at once, without saving.
        assertEquals("edited.example", Preferences.getSourceArray()[0].getServer());

        click(dialog.saveButton);
        // The saved file holds one more source than at the start: two added and one deleted.
        assertEquals(rows + 1, savedSourceCount());
    }

    @Test
    public void saveRefusesAnIncompleteActiveSourceAndSavesValidOnes() throws Exception {
        click(dialog.newSourceButton);
        // An active new source with an empty server makes save refuse. The file bytes stay
        // unchanged and the save button stays enabled.
        click(dialog.fmActive);
        byte[] before = Files.readAllBytes(configFile);

        Future<String> message = answer("OK");
        click(dialog.saveButton);
        assertEquals("All active sources need a non-empty server", answered(message));
        assertArrayEquals(before, Files.readAllBytes(configFile));
        assertTrue(dialog.saveButton.isEnabled());

        // Clicking again makes the source inactive, so its empty server no longer blocks saving,
        // and the save button turns off once the save succeeds.
        click(dialog.fmActive);
        click(dialog.saveButton);
        assertEquals(Preferences.getSourceArray().length, savedSourceCount());
        assertFalse(dialog.saveButton.isEnabled());
    }

    @Test
    public void testSmtpConnectsOnlyToAListeningServer() throws Exception {
        // A dynamic port avoids clashes. The same settings must connect while this server listens
        // and fail once it has stopped.
        GreenMail smtp = new GreenMail(ServerSetupTest.SMTP.dynamicPort());
        smtp.start();
        try {
            onEventThread(() -> {
                dialog.sourceTable.setRowSelectionInterval(0, 0);
                dialog.smtpServer.setText("localhost");
                dialog.smtpPort.setText(String.valueOf(smtp.getSmtp().getPort()));
                dialog.smtpUsername.setText("");
                dialog.smtpPassword.setText("");
            });
            assertTrue(dialog.canConnectToSMTP());
        } finally {
            smtp.stop();
        }
        assertFalse(dialog.canConnectToSMTP());
    }

    @Test
    public void clearCacheNowEmptiesTheCacheFolder() throws Exception {
        File cache = new File("target/test-cache");
        new File(cache, "0123456789abcdef").mkdirs();
        Files.write(new File(cache, "0123456789abcdef/report.pdf").toPath(), new byte[] { 1 });
        onEventThread(() -> {
            dialog.cacheAttachments.setSelected(true);
            dialog.attachmentsCachePath.setText(cache.getPath());
        });

        click(dialog.clearAttachmentsCacheButton);
        // Clearing removes the folder inside the cache, leaving the cache directory empty.
        assertEquals(0, cache.list().length);
    }

    @Test
    public void serviceStartsAndStopsAndTheLightFollows() throws Exception {
        click(dialog.newSourceButton);
        // "No" declines saving the new source before the service starts.
        Future<String> question = answer("No");
        click(dialog.startServiceButton);
        assertEquals("Do you want to save changes before (re)start?", answered(question));
        // waitFor polls until the status light turns green.
        waitFor(() -> WindowDriver.lightColor(dialog.serviceStatusLight).equals(Color.GREEN));

        // The service log is polled until it contains the trial notice; waitFor returns the first
        // non-null value the supplier gives.
        String output = WindowDriver.waitFor(() -> {
            String log = read(new File(kStubsDir, "service.log"));
            return log != null && log.contains("days remaining") ? log : null;
        });
        assertTrue(output, output.contains("Version: ") && output.contains("running in trial mode"));

        click(dialog.stopServiceButton);
        // The light colour (192, 0, 0) marks the stopped service.
        waitFor(() -> WindowDriver.lightColor(dialog.serviceStatusLight).equals(new Color(192, 0, 0)));
    }

    @Test
    public void autostartAndFolderButtonsReachTheStandIns() throws Exception {
        File startType = new File(kStubsDir, "start-type");
        File folder = new File(kStubsDir, "explorer-folder");
        // Deleted first, so waitFor sees only what this test's clicks write.
        startType.delete();
        folder.delete();

        // Unchecked first, so the click below always turns autostart on, which must write "auto".
        onEventThread(() -> dialog.autoStart.setSelected(false));
        click(dialog.autoStart);
        click(dialog.saveButton);
        assertEquals("auto", waitFor(() -> read(startType)));

        click(dialog.openLogsFolderButton);
        // Paths are compared with backslashes, the separator that the folder file receives.
        assertEquals(new File(Log.getLogPath()).getParent().replace("/", "\\"), waitFor(() -> read(folder)));
        folder.delete();
        click(dialog.openPrefsFolderButton);
        assertEquals(new File(FilePaths.getInstance().getConfigurationFilePath()).getParent().replace("/", "\\"),
                waitFor(() -> read(folder)));
    }

    private static String read(File file) throws Exception {
        // Returns null for a missing file, so waitFor keeps polling.
        return file.exists() ? new String(Files.readAllBytes(file.toPath())).trim() : null;
    }

    @Test
    public void editsReachTheSelectedSourceAndItsRow() throws Exception {
        // Saves any edits left by earlier tests, so the enabled save button checked at the end
        // comes only from this test's edits.
        if (dialog.saveButton.isEnabled())
            click(dialog.saveButton);
        assertFalse(dialog.saveButton.isEnabled());
        onEventThread(() -> dialog.sourceTable.setRowSelectionInterval(1, 1));
        // Selecting row 1 loads that source's values into the form fields.
        assertEquals(Preferences.getSourceArray()[1].getOccurrence(), dialog.fmOccurrence.getText());

        onEventThread(() -> {
            dialog.fmServer.setText("fm.example.com");
            dialog.smtpServer.setText("smtp.example.com");
            dialog.to.setText("Recipient");
        });
        click(dialog.fmProtocolHTTPS);

        Source.Source2 source = Preferences.getSourceArray()[1];
        assertEquals("fm.example.com", source.getServer());
        assertEquals("https", source.getProtocol());
        assertEquals("smtp.example.com", source.getSmtp().getServer());
        assertEquals("Recipient", source.getFields().getTo());
        // Row 1's columns 0, 3 and 5 show the protocol, server and SMTP server taken from the
        // edited source.
        assertEquals("https", dialog.sourceTable.getValueAt(1, 0));
        assertEquals("fm.example.com", dialog.sourceTable.getValueAt(1, 3));
        assertEquals("smtp.example.com", dialog.sourceTable.getValueAt(1, 5));
        assertTrue(dialog.saveButton.isEnabled());
    }

    @Test
    public void preferencesReachTheGeneralSettings() throws Exception {
        onEventThread(() -> {
            dialog.loopTimeSeconds.setText("42");
            // Index 4 in the level list is stored as log level 4.
            dialog.logLevel.setSelectedIndex(4);
        });
        click(dialog.attachmentMissingIgnore);
        click(dialog.smtpDebugInfo);

        General.General2 general = Preferences.getGeneral();
        assertEquals(42, general.getLoopTimeSeconds());
        assertEquals(4, general.getLogLevel());
        assertTrue(general.getIgnoreAttachmentErrors());
        // Compared with the box's state and not with a constant, because the click toggles
        // whatever state earlier tests left.
        assertEquals(dialog.smtpDebugInfo.isSelected(), general.getSmtpDebugInfo());
        // waitFor polls until the license label matches the license status text.
        waitFor(() -> LicenseData.getInstance().getLicenseStatusString().equals(dialog.licenseStatus.getText()));
    }

    @Test
    public void closingWithUnsavedChangesAsksAndCancelKeepsTheWindow() throws Exception {
        click(dialog.newSourceButton);
        Future<String> question = answer("Cancel");
        // Sends the closing event a window manager would; answering Cancel must keep the window
        // open.
        onEventThread(() -> dialog.dispatchEvent(new WindowEvent(dialog, WindowEvent.WINDOW_CLOSING)));
        assertEquals("Do you want to save changes?", answered(question));
        assertTrue(dialog.isShowing());
    }
}
