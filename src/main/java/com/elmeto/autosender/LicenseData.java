/*
 * Decides whether the application may run, based on a license file checked against a signature
 * file and, in trial mode, on day-usage records kept in three places. The single instance parses
 * the license at construction. A bullet-separated header marks trial mode with its day limit or
 * end date, and any failure falls back to a 30-day trial. It then reads and merges the demo
 * records. getCanRun advances the used-day count when the calendar day changes or the clock jumps,
 * and it writes the records back to all three places whenever they change. Each record carries
 * checks derived from its values and a per-location constant. A mismatch, an unwritable location
 * or a failed write sets a tampering flag that blocks running for the rest of the process.
 */
package com.elmeto.autosender;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.util.Calendar;

// Manages license and demo data.
//
public class LicenseData
{
    // Pseudo-publics. ========================================
    //
    public enum LicenseStatus
    {
        /**
         * Set by verifySignature: OK when every license byte matches the signature, MISSING when
         * either file is absent, FAIL on a mismatch, too few signature values or a read error.
         */
        OK,
        MISSING,
        FAIL
    };

    private static LicenseData singleton = null;

    /**
     * The first call parses the license and reads the demo data, and it may write demo data back
     * through Preferences.saveConfiguration.
     */
    public static LicenseData getInstance()
    {
        if(singleton == null)
            singleton = new LicenseData();
        return singleton;
    }

    public String getLicenseString()
    {
        return licenseString;
    }
    
    public LicenseStatus getLicenseStatus()
    {
        return licenseStatus;
    }
    
    /**
     * Example: a signed trial license with 12 days left gives "Trial license - 12 days remaining".
     * getRemainingDemoDays calls getCanRun, so building this string can update and save demo data.
     */
    public String getLicenseStatusString()
    {
        String licenseStatusString;
        if(isDemo)
        {
            String demoString = "";
            if(licenseStatus == LicenseStatus.OK)
                demoString += "Trial license - ";
            else if(licenseStatus == LicenseStatus.MISSING)
                demoString += "Running in trial mode - ";
            else
                demoString += "License invalid, running in trial mode - ";
            demoString += getRemainingDemoDays() + " days remaining";
            licenseStatusString = demoString;
        } else
        {
            if(licenseStatus == LicenseStatus.OK)
                licenseStatusString = "License OK";
            else if(licenseStatus == LicenseStatus.MISSING)
                licenseStatusString = "License Missing";
            else
                licenseStatusString = "License Invalid";
        }
        return licenseStatusString;
    }
    
    public boolean getIsLicenseValid()
    {
        return licenseStatus == LicenseStatus.OK;
    }

    public boolean getIsDemo()
    {
        return isDemo;
    }

    public int getRemainingDemoDays()
    {
        // Returns 0 when running is refused, numDemoDays - numUsedDays in trial mode (for example
        // 30 - 18 = 12), and Integer.MAX_VALUE for a full license or when no trial days remain to
        // subtract.
        int remainingDemoDays = 0;
        if(getCanRun())
            if((isDemo == true) && (numDemoDays > numUsedDays))
                remainingDemoDays = numDemoDays - numUsedDays;
            else
                remainingDemoDays = 0x7fffffff;
        return remainingDemoDays;
    }

    public boolean getCanRun()
    {
        // Each call may change and save demo state. Only a change of calendar date advances
        // numUsedDays, so repeated calls within one day count that day once.
        boolean canRun = false;
        boolean demoDataUpdated = false;
        if(tamperingDetected)
            canRun = false;
        else
        if(!isDemo)
            canRun = true;
        else
        {
            // Update demo data and return decision re allowing run. LICENSE DATA STORING.
            Calendar currentTime = Calendar.getInstance();
            // endDate is 23:59:59 of the licensed end day, so the trial lapses after that moment
            // regardless of the days left.
            if((endDate != null) && (currentTime.after(endDate)))
            {
                canRun = false;
                Log.main.info("LicenseData.canRun: time-limited demo has lapsed");
            } else
            if(lastUseDate == null)
            {
                // First recorded use: counting starts now with zero used days, and the new state
                // is saved below.
                numUsedDays = 0;
                startDate = currentTime;
                lastUseDate = currentTime;
                demoDataUpdated = true;
                canRun = true;
            } else
            {
                // Counts whole days since startDate, truncated; for example, 45.5 days gives 45. A
                // negative value means the clock is set before the start.
                long timeSinceStart = ((currentTime.getTimeInMillis() - startDate.getTimeInMillis()) / 1000L / 3600L / 24L);
                // If the clock has moved past the trial length or backwards, one day is counted
                // and both dates are reset to numDemoDays days before now, so later measurements
                // start from exactly the trial length.
                if(timeSinceStart > (long)numDemoDays || timeSinceStart < 0L)
                {
                    if(numUsedDays < numDemoDays)
                        numUsedDays++;
                    Calendar virtualStartTime = Calendar.getInstance();
                    virtualStartTime.setTimeInMillis(virtualStartTime.getTimeInMillis() - (long)numDemoDays * 1000 * 3600 * 24);
                    startDate = virtualStartTime;
                    lastUseDate = virtualStartTime;
                    demoDataUpdated = true;
                } else
                if(lastUseDate.get(5) != currentTime.get(5) || lastUseDate.get(2) != currentTime.get(2) || lastUseDate.get(1) != currentTime.get(1))
                {
                    if(numUsedDays < numDemoDays)
                        numUsedDays++;
                    lastUseDate = currentTime;
                    demoDataUpdated = true;
                }
                // The increments above stop at numDemoDays, so with numDemoDays 30 the check
                // refuses to run once the 30th day has been counted.
                if(numUsedDays >= numDemoDays)
                {
                    canRun = false;
                    Log.main.info("LicenseData.canRun: time-limited demo has lapsed");
                } else
                    canRun = true;
            }
        }
        
        // Write out demo data if updated
        if(demoDataUpdated)
            writeDemoInfo();
        return canRun;
    }

    // Pseudo-privates. =======================================
    //
    private String getLicensePath()
    {
        // The preferences path is used if a file exists there; otherwise the same file name is
        // looked up in the configuration folder.
        String licensePath = Preferences.getGeneral().getLicensePath();
        if(!(new File(licensePath)).exists())
            licensePath = FilePaths.getInstance().getConfigurationFolderPath() + "/" + Utilities.getFilenameFromURL(licensePath);
        return licensePath;
    }

    private LicenseData()
    {
        // Order matters: parseLicenseFile sets isDemo and numDemoDays, which readDemoInfo needs to
        // decide whether to read and to cap numUsedDays.
        parseLicenseFile();
        readDemoInfo();
    }

    // Return (base ^ exp) % mod
    private static long MODEXP(long base, long exp, long mod)
    {
        // Square-and-multiply loop over the bits of exp, reducing base each step and result only
        // at the end. Example MODEXP(3, 5, 7): result 3, base 2; base 4; result 12; 12 % 7 = 5,
        // which equals 243 % 7.
        long result = 1L;
        for(; exp > 0L; exp /= 2L)
        {
            if(exp % 2L == 1L)
                result *= base;
            base = (base * base) % mod;
        }

        return result % mod;
    }
    
    private void parseLicenseFile()
    {
        String licensePath = getLicensePath();
        try
        {
            FileInputStream licensePathStream = new FileInputStream(licensePath);
            BufferedInputStream in = new BufferedInputStream(licensePathStream);
            ByteArrayOutputStream stringBuffer = new ByteArrayOutputStream();
            byte buffer[] = new byte[1024];
            int amountRead;
            // Reads while available() reports bytes, then decodes the whole file as UTF-8.
            while(in.available() != 0) 
            {   
                amountRead = in.read(buffer);
                stringBuffer.write(buffer, 0, amountRead);
            }
            in.close();
            licensePathStream.close();
            licenseString = stringBuffer.toString("UTF8");
            isDemo = false;
            numDemoDays = 30;
            endDate = null;
            // A leading U+2022 marks a trial license. Its fields are: empty, license text,
            // optional day count, then optional year, month and day. Example: "•ABC•14" gives
            // licenseString "ABC", 14 trial days and no end date.
            if(licenseString.charAt(0) == 8226)
            {
                isDemo = true;
                String components[] = licenseString.split("\u2022");
                licenseString = components[1];
                if(components.length >= 3)
                {
                    numDemoDays = Integer.parseInt(components[2]);
                    if(components.length >= 6)
                    {
                        int year = Integer.parseInt(components[3]);
                        int month = Integer.parseInt(components[4]);
                        int day = Integer.parseInt(components[5]);
                        endDate = Calendar.getInstance();
                        // Calendar months are zero-based, hence month - 1.
                        endDate.set(year, month - 1, day, 23, 59, 59);
                    }
                }
            }
            // The signature sits beside the license with its extension replaced by ".sign". It is
            // checked against the raw file bytes, including any trial header.
            verifySignature(Utilities.removeExtension(licensePath) + ".sign", licensePath);
            // Any status other than OK forces trial mode with 30 days, even when the license text
            // has no trial header.
            if(licenseStatus != LicenseStatus.OK)
            {
                isDemo = true;
                numDemoDays = 30;
            }
        }
        catch (Exception exception)
        {
            // A missing or unreadable license, or a malformed header, also ends in a 30-day trial,
            // and licenseStatus keeps its earlier value.
            isDemo = true;
            numDemoDays = 30;
        }
    }

    private void readDemoInfo()
    {
        // Read in and integrate the demo data.
        if(isDemo)
        {
            // Each location merges into the shared fields in turn, so the earliest start, latest
            // last use and largest used-day count across all three win.
            boolean loadedOK1 = readDemoInfoFromLocation(0);
            boolean loadedOK2 = readDemoInfoFromLocation(1);
            boolean loadedOK3 = readDemoInfoFromLocation(2);

            // Assure non-null startDate and lastUseDate
            if(startDate == null)
                startDate = Calendar.getInstance();
            if(lastUseDate == null)
                lastUseDate = Calendar.getInstance();
            // If any location is missing, unreadable or disagrees with the merged values, all
            // three are rewritten so they match again.
            if(!loadedOK1 || !loadedOK2 || !loadedOK3)
                writeDemoInfo();
        }
    }

    private boolean readDemoInfoFromLocation(int location)
    {
        boolean loadedOK = false;
        File demoInfoLocation = null;
        long obfuscator = (location == 0) ? kPrefsObfuscator : kDateLocationObfuscator;
        String demoInfoString = "";
        
        if(location == 0)
        {
            demoInfoLocation = new File(FilePaths.getInstance().getConfigurationFilePath());
            if(!demoInfoLocation.exists())
                return false;
            // An unwritable location flags tampering, but its record is still read.
            if(!demoInfoLocation.canWrite())
                tamperingDetected = true;
        	demoInfoString = Preferences.getGeneral().getLicenseInfo();
        } else
        {
            if(location == 1)
                demoInfoLocation = FilePaths.getInstance().getFirstStartDateFile();
            else
                demoInfoLocation = FilePaths.getInstance().getSecondStartDateFile();
            if(demoInfoLocation == null)
            {
                tamperingDetected = true;
                return false;
            }
            else
            {
                if(!demoInfoLocation.exists())
                    return false;
                if(!demoInfoLocation.canWrite())
                    tamperingDetected = true;
                try
                {
                    DataInputStream in = new DataInputStream(new FileInputStream(demoInfoLocation));
                    // readUTF expects the length-prefixed string that writeDemoInfoToLocation
                    // writes with writeUTF.
                    demoInfoString = in.readUTF();
                    in.close();
                }
                catch (Exception exception)
                {
                    return false;
                }
            }
        }
        if((demoInfoString != null) && (demoInfoString != ""))
        {
            // Field layout: used days, start millis, check of last use, last use millis, check of
            // start, check of used days. Shift binds tighter than XOR, so with constant K a count
            // of 3 is checked as 6 ^ (K >> 2).
            String strComponents[] = demoInfoString.split(",");
            // A wrong field count flags tampering, but parsing still goes on.
            if(strComponents.length != 6)
                tamperingDetected = true;
            loadedOK = true;
            long lastSaveTimeInMillis = Long.parseLong(strComponents[1]);
            long checksum4stored = Long.parseLong(strComponents[4]);
            long checksum4calculated = lastSaveTimeInMillis << 2 ^ obfuscator;
            if(checksum4stored != checksum4calculated)
                tamperingDetected = true;
            else
            {
                long lastUseDateInMillis = Long.parseLong(strComponents[3]);
                long checksum2stored = Long.parseLong(strComponents[2]);
                long checksum2calculated = lastUseDateInMillis << 1 ^ obfuscator >> 1;
                if(checksum2stored != checksum2calculated)
                    tamperingDetected = true;
                else
                {
                    int storedNumDays = Integer.parseInt(strComponents[0]);
                    long checksum5stored = Long.parseLong(strComponents[5]);
                    long checksum5calculated = (long)storedNumDays << 1 ^ obfuscator >> 2;
                    if(checksum5stored != checksum5calculated)
                        tamperingDetected = true;
                    else
                    {
                        Calendar lastSaveTime = Calendar.getInstance();
                        lastSaveTime.setTimeInMillis(lastSaveTimeInMillis);
                        // An earlier start replaces the current one; a later start leaves it but
                        // marks this location for rewriting.
                        if(startDate == null || startDate.after(lastSaveTime))
                            startDate = lastSaveTime;
                        else if(startDate.getTimeInMillis() != lastSaveTimeInMillis)
                            loadedOK = false;
                        
                        Calendar lastUseDate2 = Calendar.getInstance();
                        lastUseDate2.setTimeInMillis(lastUseDateInMillis);
                        // A later last-use date replaces the current one; an earlier one marks
                        // this location for rewriting.
                        if(lastUseDate == null || lastUseDate.before(lastUseDate2))
                            lastUseDate = lastUseDate2;
                        else if(lastUseDate.getTimeInMillis() != lastUseDateInMillis)
                            loadedOK = false;
                        if(storedNumDays > numUsedDays)
                        {
                            // Take the larger stored #days, capped at numDemoDays
                            numUsedDays = storedNumDays;
                            if(numUsedDays > numDemoDays)
                                numUsedDays = numDemoDays;
                        } else if(storedNumDays != numUsedDays)
                            loadedOK = false;
                    }
                }
            }
        }
        return loadedOK;
    }

    private void verifySignature(String inSignatureFilePath, String inLicenseFilePath)
    {
        File sigFile;
        File licFile;
        int modAdd = 323;
        int modR6 = 173;
        // The signature file is read with ObjectInputStream.readInt, one int per license byte.
        // Each int is put through MODEXP(sig, 173, 323), and the low byte must equal the license
        // byte. Only the first read of up to 1024 license bytes is compared.
        sigFile = new File(inSignatureFilePath);
        licFile = new File(inLicenseFilePath);
        if(!sigFile.exists())
            licenseStatus = LicenseStatus.MISSING;
        else if(!licFile.exists())
            licenseStatus = LicenseStatus.MISSING;
        else
            try {
                InputStream licStream = new BufferedInputStream(new FileInputStream(licFile));
                ObjectInputStream sigStream = new ObjectInputStream(new BufferedInputStream(new FileInputStream(sigFile)));
                byte buffer[] = new byte[1024];
                int amountRead = licStream.read(buffer);
                int i = 0;
                // Status starts at OK, and the loop ends at the first mismatch or when the bytes
                // run out.
                licenseStatus = LicenseStatus.OK;
                while(i < amountRead && licenseStatus == LicenseStatus.OK) {
                    byte licenseVal = buffer[i++];
                    // Running out of signature values before the license bytes end counts as FAIL.
                    if(sigStream.available() == 0)
                        licenseStatus = LicenseStatus.FAIL;
                    else
                    {
                        int sigVal = sigStream.readInt();
                        long sigNum = MODEXP(sigVal, modR6, modAdd);
                        byte sigByte = (byte)sigNum;
                        if(licenseVal != sigByte)
                            licenseStatus = LicenseStatus.FAIL;
                    }
                }
                licStream.close();
                sigStream.close();
            }
            catch(Exception exception) {
                licenseStatus = LicenseStatus.FAIL;
            }
    }

    private void writeDemoInfo()
    {
        // Save current demo data to all locations.
        if(isDemo)
        {
            writeDemoInfoToLocation(0);
            writeDemoInfoToLocation(1);
            writeDemoInfoToLocation(2);
        }
    }

    private void writeDemoInfoToLocation(int location)
    {
        File demoInfoLocation;
        long obfuscator = (location == 0) ? kPrefsObfuscator : kDateLocationObfuscator;
        // Needs non-null startDate and lastUseDate, which readDemoInfo and getCanRun set before
        // any write. Despite its name, lastSaveTimeInMillis holds the start date, and its check
        // thirdValue goes into field 4.
        long lastSaveTimeInMillis = startDate.getTimeInMillis();
        long thirdValue = lastSaveTimeInMillis << 2 ^ obfuscator;
        long lastUseDateInMillis = lastUseDate.getTimeInMillis();
        long secondValue = lastUseDateInMillis << 1 ^ obfuscator >> 1;
        long checksum5 = (long)numUsedDays << 1 ^ obfuscator >> 2;
        String demoInfoString = String.valueOf(numUsedDays) + "," + String.valueOf(lastSaveTimeInMillis) + "," + 
                                String.valueOf(secondValue) + "," + String.valueOf(lastUseDateInMillis) + "," + 
                                String.valueOf(thirdValue) + "," + String.valueOf(checksum5);
        
        if(location == 0)
        {
            demoInfoLocation = new File(FilePaths.getInstance().getConfigurationFilePath());
            // An existing read-only configuration flags tampering, but the preferences are still
            // updated and saved.
            if(demoInfoLocation.exists() && !demoInfoLocation.canWrite())
                tamperingDetected = true;
            Preferences.getGeneral().setLicenseInfo(demoInfoString);
            Preferences.saveConfiguration();
        } else
        {
            if(location == 1)
                demoInfoLocation = FilePaths.getInstance().getFirstStartDateFile();
            else
                demoInfoLocation = FilePaths.getInstance().getSecondStartDateFile();
            if(demoInfoLocation == null)
                tamperingDetected = true;
            else
            {
                if(demoInfoLocation.exists() && !demoInfoLocation.canWrite())
                    tamperingDetected = true;
                try
                {
                    DataOutputStream out = new DataOutputStream(new FileOutputStream(demoInfoLocation));
                    out.writeUTF(demoInfoString);
                    out.close();
                }
                catch(Exception exception)
                {
                    // A failed write also flags tampering, so a location that cannot be saved
                    // blocks running.
                    tamperingDetected = true;
                }
            }
        }
    }

    // Private variables. =====================================
    //
    // Obfuscators for the checksums of the stored demo data.
    final long kDateLocationObfuscator = 292103590469189L;
    /**
     * Location 0 and the two files use different constants, so a record copied between the
     * preferences and a file fails its checks.
     */
    final long kPrefsObfuscator        = 7667228287112975137L;
    
    private final int kDefaultNumDemoDays = 30;

    private String licenseString = "";

    /**
     * Never cleared once set; getCanRun then refuses to run for the rest of the process.
     */
    private boolean tamperingDetected = false;

    private boolean isDemo = true;
    private int numDemoDays = kDefaultNumDemoDays;
    private Calendar endDate = null;
    /**
     * Days of the trial counted so far; the increments and the merges both cap it at numDemoDays.
     */
    private int numUsedDays = 0;

    private Calendar startDate = null;
    private Calendar lastUseDate = null;

    /**
     * Stays MISSING until verifySignature runs and sets it.
     */
    private LicenseStatus licenseStatus = LicenseStatus.MISSING;
}
