package com.elmeto.autosender;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * An unsigned trial licence whose end date has passed: the trial may not run. The test's own
 * configuration is put back afterwards, as the trial saves its dates in it.
 */
public class LapsedTrialTest {
    static Path configFile;
    static byte[] savedConfig;

    @BeforeClass
    public static void keepConfiguration() throws Exception {
        // The path is taken once before the test. The trial writes its dates to this file, so the
        // bytes are restored afterwards.
        configFile = Paths.get(FilePaths.getInstance().getConfigurationFilePath());
        savedConfig = Files.readAllBytes(configFile);
    }

    @AfterClass
    public static void restoreConfiguration() throws Exception {
        Files.write(configFile, savedConfig);
    }

    @Test
    public void trialPastItsEndDateCannotRun() throws Exception {
        File licence = new File("target/test-lapsed-trial.txt");
        // The fields are split by U+2022 bullets. There is no signature field, so this reads as an
        // unsigned trial. Under target, the build removes it.
        Files.write(licence.toPath(), "\u2022Trial User\u202230\u20222020\u20221\u202231".getBytes(StandardCharsets.UTF_8));
        // The licence path must be set before LicenseData is asked for the licence.
        Preferences.getGeneral().setLicensePath(licence.getAbsolutePath());

        LicenseData license = LicenseData.getInstance();
        assertEquals("Trial User", license.getLicenseString());
        assertFalse(license.getCanRun());
        // A lapsed trial reports 0 days left, never a negative count.
        assertEquals(0, license.getRemainingDemoDays());
    }
}
