/*
 * Checks how LicenseData behaves with no licence configured: the status is MISSING, yet the
 * program may still run as a trial with 1 to 30 days left. The licence is reported as not valid,
 * and the status text repeats the day count.
 */
package com.elmeto.autosender;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LicenseDataTest {
    @Test
    public void withoutLicenceItRunsAsATrialWithDaysLeft() {
        LicenseData license = LicenseData.getInstance();
        assertEquals(LicenseData.LicenseStatus.MISSING, license.getLicenseStatus());
        assertTrue(license.getCanRun());
        int days = license.getRemainingDemoDays();
        // The day count is the failure message, so a failing run shows the value it got.
        assertTrue(String.valueOf(days), days > 0 && days <= 30);
        assertEquals("Running in trial mode - " + days + " days remaining", license.getLicenseStatusString());
        assertEquals(false, license.getIsLicenseValid());
    }
}
