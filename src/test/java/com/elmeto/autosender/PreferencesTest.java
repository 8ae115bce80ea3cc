/*
 * Checks that Preferences saves and loads its configuration, and what a new source reads as by
 * default. The configuration file's bytes are kept before each test, then written back and
 * reloaded afterwards, because saveConfiguration overwrites the file and addNewSource changes the
 * configuration held in memory.
 */
package com.elmeto.autosender;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.handekyn.autosender.xmlbeans.Source;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class PreferencesTest {
    private Path configFile;
    private byte[] savedConfig;

    @Before
    public void keepConfiguration() throws Exception {
        configFile = Paths.get(FilePaths.getInstance().getConfigurationFilePath());
        savedConfig = Files.readAllBytes(configFile);
    }

    @After
    public void restoreConfiguration() throws Exception {
        Files.write(configFile, savedConfig);
        Preferences.loadConfiguration();
    }

    @Test
    public void savedChangesAreLoadedAgain() {
        Preferences.loadConfiguration();
        long loopTime = Preferences.getGeneral().getLoopTimeSeconds();
        int sourceCount = Preferences.getSourceArray().length;

        // The changes made before saving must come back. The loop time of 1 set after saving must
        // be lost on reload, which shows that load reads the file.
        Preferences.getGeneral().setLoopTimeSeconds(loopTime + 5);
        Preferences.getSources().addNewSource().setServer("added.example.com");
        Preferences.saveConfiguration();
        Preferences.getGeneral().setLoopTimeSeconds(1);
        Preferences.loadConfiguration();

        assertEquals(loopTime + 5, Preferences.getGeneral().getLoopTimeSeconds());
        assertEquals(sourceCount + 1, Preferences.getSourceArray().length);
        // The added source is appended, so it sits at index sourceCount.
        assertEquals("added.example.com", Preferences.getSourceArray()[sourceCount].getServer());
    }

    @Test
    public void newSourceReadsWorkingDefaults() {
        // Smtp and Fields are added empty; the assertions pin the values that such an empty source
        // reads as.
        Source.Source2 source = Preferences.getSources().addNewSource();
        source.addNewSmtp();
        source.addNewFields();

        assertEquals("", source.getServer());
        assertEquals("jdbc", source.getProtocol());
        assertTrue(source.getMaxMailBatchSize() > 0);
        assertEquals(25, source.getSmtp().getPort());
        assertEquals("", source.getFields().getStatus());
    }
}
