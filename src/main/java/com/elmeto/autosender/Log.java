/*
 * Configures java.util.logging once, when the class is first used, and exposes the shared activity
 * logger plus the resolved log file paths. The static block loads the log properties file that
 * FilePaths locates and overrides the root and FileHandler levels from the preferences log level.
 * It then picks the Macintosh or Windows file pattern, expands its placeholders, and feeds the
 * adjusted properties back into the LogManager through an in-memory stream. getLogPath and
 * getSMTPLogPath reread the same file on each call and expand the matching pattern the same way.
 */
package com.elmeto.autosender;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;
import java.util.logging.LogManager;
import java.util.logging.Logger;

public class Log
{

    public static final Logger main;
    static 
    {
        System.out.println("AutoSender::Log.static {}: initialization called");
        String logConfigurationPath = FilePaths.getInstance().getLogConfigurationFilePath();
        System.out.println("AutoSender::Log.static {}: logConfigurationPath = " + logConfigurationPath);
        File logConfigurationFile = new File(logConfigurationPath);
        Properties logProperties = new Properties();
        // Levels 0 to 5 map to SEVERE, WARNING, INFO, CONFIG, FINE and FINER; any other value
        // keeps the levels from the file.
        long currentLogLevel = Preferences.getGeneral().getLogLevel();
        try
        {
            FileInputStream in = new FileInputStream(logConfigurationFile);
            logProperties.load(in);
            in.close();
            switch((int)currentLogLevel)
            {
            case 0:
                logProperties.setProperty(".level", "SEVERE");
                logProperties.setProperty("java.util.logging.FileHandler.level", "SEVERE");
                break;

            case 1:
                logProperties.setProperty(".level", "WARNING");
                logProperties.setProperty("java.util.logging.FileHandler.level", "WARNING");
                break;

            case 2:
                logProperties.setProperty(".level", "INFO");
                logProperties.setProperty("java.util.logging.FileHandler.level", "INFO");
                break;

            case 3:
                logProperties.setProperty(".level", "CONFIG");
                logProperties.setProperty("java.util.logging.FileHandler.level", "CONFIG");
                break;

            case 4:
                logProperties.setProperty(".level", "FINE");
                logProperties.setProperty("java.util.logging.FileHandler.level", "FINE");                
                break;
            case 5:
                logProperties.setProperty(".level", "FINER");
                logProperties.setProperty("java.util.logging.FileHandler.level", "FINER");                
                break;

            }
            String logPath;
            if(Preferences.isMacintosh())
                logPath = logProperties.getProperty("java.util.logging.FileHandler.macPattern");
            else
                logPath = logProperties.getProperty("java.util.logging.FileHandler.winPattern");
            // "%A/" becomes the application data folder and "%h/" the user home. Example:
            // "%A/logs/a.log" becomes "<app data>/logs/a.log"; only forms followed by a slash are
            // replaced.
            logPath = logPath.replace("%A/", FilePaths.getInstance().getApplicationDataFolderPath() + "/");
            logPath = logPath.replace("%h/", System.getProperty("user.home") + "/");
            logProperties.setProperty("java.util.logging.FileHandler.pattern", logPath);
        }
        catch(Exception exception)
        {
            // A missing file or missing pattern property lands here, and configuration still goes
            // ahead with whatever properties were loaded before the failure.
            System.err.println("AutoSender::Log.static {}: setup of logging throws Exception \"" + exception.getMessage() + "\"");
        }
        String dataString = "";
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // The properties are serialised to bytes because LogManager.readConfiguration accepts
            // only a stream.
            logProperties.store(out, "");
            out.close();
            dataString = out.toString();
        } catch(Exception e) {    }
        try {
            ByteArrayInputStream in = new ByteArrayInputStream(dataString.getBytes());
            // readConfiguration resets the logging setup, so only the handlers and levels in these
            // properties remain.
            LogManager.getLogManager().readConfiguration(in);
        } 
        catch(Exception ex) 
        {
            System.err.println("AutoSender::Log.static {}: error reading configuration " + logConfigurationPath);
            System.err.println("AutoSender::Log.static {}: throws Exception \"" + ex.getMessage() + "\"");
        }
        // The logger is fetched after configuration, so it takes the configured levels.
        main = Logger.getLogger("com.elmeto.autosender.activity");
    }


    private static String getLogPathProperty(String propertyString)
    {
        // Returns "" if the file cannot be read. If the file loads but the pattern property is
        // absent, it returns null, because the failing replace leaves the null value in place.
        String logPath = "";
        String logConfigurationPath = FilePaths.getInstance().getLogConfigurationFilePath();
        File logConfigurationFile = new File(logConfigurationPath);
        Properties logProperties = new Properties();
        try
        {
            FileInputStream in = new FileInputStream(logConfigurationFile);
            logProperties.load(in);
            in.close();
            if(Preferences.isMacintosh())
                logPath = logProperties.getProperty(propertyString+".macPattern");
            else
                logPath = logProperties.getProperty(propertyString+".winPattern");
            logPath = logPath.replace("%A/", FilePaths.getInstance().getApplicationDataFolderPath() + "/");
            logPath = logPath.replace("%h/", System.getProperty("user.home") + "/");
        }
        catch(Exception exception)
        {
        }
        return logPath;
    }
    
    
    public static String getLogPath()
    {
        // Uses the same pattern properties that the static block expands for the FileHandler.
        return getLogPathProperty("java.util.logging.FileHandler");
    }
    
    public static String getSMTPLogPath()
    {
        // Reads the SMTPLogFile pattern properties from the same log configuration file.
        return getLogPathProperty("java.util.logging.SMTPLogFile");
    }
}
