/*
 * Runs the sender as a loop: each cycle reloads the configuration, checks the licence, hands every
 * active source to the JDBC or HTTP sender by its protocol, ends the run on both, then pauses for
 * the configured loop time. The static running flag, cleared by stop or by a failed licence check,
 * ends the loop after the current pause or cycle.
 */
package com.elmeto.autosender;

import com.handekyn.autosender.xmlbeans.Source;

import java.text.DateFormat;
import java.util.Date;
import java.util.ResourceBundle;

public class AutoSender
{
    /**
     * volatile so that a stop from another thread is seen by main and sleep; nothing here sets it
     * back to true once it is false.
     */
    static volatile boolean running = true;
	
    final static String kProtocolName_JDBC  = "jdbc";
    final static String kProtocolName_HTTP  = "http";
    final static String kProtocolName_HTTPS = "https";
	
	static void startupBanner()
    {
        // The version bundle must hold all three keys; a missing one throws
        // MissingResourceException, which nothing in initialize catches.
        ResourceBundle rb = ResourceBundle.getBundle("version");
        String version = rb.getString("app.version");
        String build = rb.getString("app.build");
        String builddate = rb.getString("app.builddate");
        
        String s;
        
        s = "AutoSender (c) 2005-2008 Acme Mailworks";
        Log.main.info(s);
        System.err.println(s);
        
        s = "Version: " + version + "." + build + " date: " + builddate;
        Log.main.info(s);
        System.err.println(s);
        
        s = "JVM version: " + System.getProperty("java.version");
        Log.main.info(s);
        System.err.println(s);
        
        s = (DateFormat.getDateTimeInstance()).format(new Date());
        Log.main.info(s);
        System.err.println(s);
        
        // Only an OK status prints licensed or demo; MISSING and FAIL print the trial notice, and
        // any other status prints nothing.
        LicenseData.LicenseStatus ls = LicenseData.getInstance().getLicenseStatus();
        if (ls == LicenseData.LicenseStatus.OK) {
            String licensee = LicenseData.getInstance().getLicenseString();
            if (LicenseData.getInstance().getIsDemo()) {
                s = "AutoSender: demo license: " + licensee + " - "
                + String.valueOf(LicenseData.getInstance().getRemainingDemoDays()) + " days remaining.\n";
                Log.main.info(s);
                System.err.println(s);
            } else {
                s = "AutoSender: licensed: " + licensee + "\n";
                Log.main.info(s);
                System.err.println(s);
            }
        } else {
            // no valid license - trial

            final String days = String.valueOf(LicenseData.getInstance().getRemainingDemoDays());

            if (ls == LicenseData.LicenseStatus.MISSING) {
                s = "AutoSender: license missing, running in trial mode - " + days + " days remaining.\n";
                Log.main.info(s);
                System.err.println(s);
            } else if (ls == LicenseData.LicenseStatus.FAIL) {
                s = "AutoSender: license corrupt, running in trial mode - " + days + " days remaining.\n";
                Log.main.info(s);
                System.err.println(s);
            }
        }
    }

    /**
     * Called once before the loop; main creates the two sender instances only after this.
     */
    static void initialize()
    {
        // run without a display
        System.setProperty("java.awt.headless", "true");

        // run the garbage collector before starting
        System.gc();
        
        // initialize static member variables
        AutoSenderJDBC.initialize();
        AutoSenderHTTP.initialize();

        // startup banner
        startupBanner();
    }
    
    /**
     * Sleeps in one-second steps so a stop ends the pause within about a second; a loop time of 0
     * or less returns at once. An interrupted step still counts as a full second.
     */
    static void sleep()
    {
        long loopTimeSeconds = Preferences.getGeneral().getLoopTimeSeconds();
        while (running && loopTimeSeconds > 0) {
            try {
                Thread.sleep(1000); // 1000ms
            } catch (InterruptedException e) {
            }
            --loopTimeSeconds;
        }
    }
    
	public static void main(String[] args)
    {
        initialize();
        AutoSenderJDBC autoSenderJDBC = new AutoSenderJDBC();
        AutoSenderHTTP autoSenderHTTP = new AutoSenderHTTP();
        
        do {
            // Reloaded each cycle, so changes to sources and timing apply from the next cycle.
            Preferences.loadConfiguration();
            
            // exit now if not licensed and not in demo mode
            running &= LicenseData.getInstance().getCanRun();
            if (running) {
                // Both counters are reset before any source is processed, and both runs are ended
                // only after all sources.
                autoSenderJDBC.startRun();
                autoSenderHTTP.startRun();
                for (Source.Source2 source : Preferences.getSourceArray()) {
                    // Inactive sources are skipped. Protocol names compare without regard to case;
                    // http and https both go to the HTTP sender, and any other protocol is skipped
                    // without a log entry.
                    if (source.getActive()) {
                        Log.main.fine("AutoSender.main: " + "processing source; username = " +
                                source.getUsername() + ", " +
                                "serverName = " + source.getServer() + ", " +
                                "port = " + source.getPort() + ", " +
                                "db = " + source.getDatasource() + ", " +
                                "layout = " + source.getOccurrence());
                        // dispatch by protocol
                        if (source.getProtocol().equalsIgnoreCase(kProtocolName_JDBC)) {
                            autoSenderJDBC.checkSource(source);
                        } else if (source.getProtocol().equalsIgnoreCase(kProtocolName_HTTP)) {
                            autoSenderHTTP.checkSource(source);
                        } else if (source.getProtocol().equalsIgnoreCase(kProtocolName_HTTPS)) {
                            autoSenderHTTP.checkSource(source);
                        }
                    }
                }
                autoSenderHTTP.endRun();
                autoSenderJDBC.endRun();
                sleep();
            }
        } while (running);
        Log.main.info("AutoSender.main: " + "stopped");
    }
    
    /**
     * Takes effect at the next check of running, in the pause or at the end of the current cycle.
     */
    static void stop()
    {
        running = false;
    }
	
}
