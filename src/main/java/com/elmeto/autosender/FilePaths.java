/*
 * Finds, once per process, the base folder where the application keeps its preferences, logs and
 * per-user data, creates the subfolders it needs, and hands out paths to the configuration, log
 * configuration, tooltip and start-date files. getInstance builds the single instance, and its
 * constructor does all the searching. An environment override is tried first. Otherwise Macintosh
 * uses a fixed system location or the user's home, and other systems probe several
 * environment-variable folders for an existing configuration file. A forwarder file in the chosen
 * folder may redirect it, and the process exits if the application, Logs or Preferences subfolder
 * still does not exist after creation. The file getters prefer the Preferences folder and fall
 * back to a relative local folder when the file is absent there.
 */
package com.elmeto.autosender;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

public class FilePaths
{
    /**
     * Fallback folder, relative to the process working directory, used when a file is not present
     * under configFolderPath.
     */
    private final String kLocalConfigFolderName = "configfiles";
    private final String kFileName_Config = "com.elmeto.autosender.configuration.xml";
    private final String kFileName_LogConfig = "com.elmeto.autosender.log.txt";
    private final String kFileName_ToolTips = "com.elmeto.autosender.tooltips";
    private final String kFileName_Forwarder = "com.elmeto.autosender.applicationdata.txt";
    private final String kFileName_LicenseData1 = "com.elmeto.autosender.socket";
    private final String kFileName_LicenseData2 = "com.elmeto.autosender.pid";

    private static FilePaths singleton = null;

    /**
     * The first call runs the whole folder search in the constructor, including a possible
     * System.exit; later calls return the same instance.
     */
    public static FilePaths getInstance()
    {
        if (singleton == null)
            singleton = new FilePaths();
        return singleton;
    }

    public String getConfigurationFolderPath()
    {
        return configFolderPath;
    }

    public String getApplicationDataFolderPath()
    {
        return applicationDataFolderPath;
    }

    public String getConfigurationFilePath()
    {
        // Example: if the XML file is missing under configFolderPath, the result is
        // "configfiles/com.elmeto.autosender.configuration.xml", a relative path, even if that
        // file does not exist either.
        String configFilePath = configFolderPath + "/" + kFileName_Config;
        if (!(new File(configFilePath)).exists())
            configFilePath = kLocalConfigFolderName + "/" + kFileName_Config;
        return configFilePath;
    }

    public String getLogConfigurationFilePath()
    {
        String logConfigurationFilePath = configFolderPath + "/" + kFileName_LogConfig;
        if (!(new File(logConfigurationFilePath)).exists())
            logConfigurationFilePath = kLocalConfigFolderName + "/" + kFileName_LogConfig;
        return logConfigurationFilePath;
    }

    public String getTooltipsFilePath()
    {
        String tooltipsFilePath = configFolderPath + "/" + kFileName_ToolTips;
        if (!(new File(tooltipsFilePath)).exists())
            tooltipsFilePath = kLocalConfigFolderName + "/" + kFileName_ToolTips;
        return tooltipsFilePath;
    }

    public File getFirstStartDateFile()
    {
        // The File is only built, not checked or created, so callers must handle its absence
        // themselves.
        String firstStartDateFilePath = configFolderPath + "/" + kFileName_LicenseData1;
        File firstStartDateFile = new File(firstStartDateFilePath);
    	return firstStartDateFile;
    }

    /**
     * Returns a file with a fixed name directly in the system temp folder, or null if the probe
     * temp file cannot be created; callers treat null as a failure.
     */
    public File getSecondStartDateFile()
    {
        File firstStartDateFile = null;
        try
        {
            // Locate the temp folder by creating and deleting a temp file there
            firstStartDateFile = File.createTempFile(kFileName_LicenseData2, "");
            firstStartDateFile.delete();
            // The random suffix that createTempFile adds is discarded, and the fixed name gives
            // the same file on every call.
            String firstStartDateFilePath = firstStartDateFile.getParentFile().getAbsolutePath() + "/" + kFileName_LicenseData2;
            firstStartDateFile = new File(firstStartDateFilePath);
        }
        catch (IOException e)
        {
            firstStartDateFile = null;
        }
        return firstStartDateFile;
    }

    /**
     * Base folder after the search and any forwarding; every other folder in this class is built
     * from it.
     */
    private String applicationDataFolderPath;
    private String configFolderPath;
    private String logFolderPath;

    private FilePaths()
    {
        File file = null;
        File appDataFolder = null;
        String filePath = null;
        // A non-empty ELMETO_APPDATA that names an existing folder overrides everything; an empty
        // or nonexistent value falls through to the platform search.
        String appDataFolderPath = System.getenv("ELMETO_APPDATA");
        
        if ((appDataFolderPath != null) && (appDataFolderPath.length() > 0))
            appDataFolder = new File(System.getenv("ELMETO_APPDATA"));
        if ((appDataFolder != null) && appDataFolder.exists())
            applicationDataFolderPath = appDataFolder.getAbsolutePath();
        else if (Preferences.isMacintosh())
        {
            // The system-wide folder is chosen only if the configuration file already exists under
            // it; otherwise the per-user Library/Application Support under user.home is used.
            String path = "/Library/Application Support/elmeTo/Preferences/" + kFileName_Config;
            if ((new File(path)).exists())
                applicationDataFolderPath = "/Library/Application Support";
            else
            {
                String userPath = System.getProperty("user.home");
                if (userPath.length() != 0)
                    applicationDataFolderPath = userPath + "/Library/Application Support";
                else
                {
                    System.err.println("Cannot locate usable home directory");
                    // Exits with status 0, so a caller sees the same exit code as a normal run.
                    System.exit(0);
                }
            }
        } else
        {
            // APPDATA counts only if "<APPDATA>/elmeTo/Preferences/" already holds the
            // configuration file; otherwise file stays null and the path is reset to "", which
            // lets the next search run.
            appDataFolderPath = System.getenv("APPDATA");
            if ((appDataFolderPath != null) && (appDataFolderPath.length() > 0))
            {
                File folder = new File(appDataFolderPath);
                if (folder.exists())
                {
                    applicationDataFolderPath = folder.getAbsolutePath();
                    filePath = applicationDataFolderPath + "/elmeTo/Preferences/";
                    String fileName = filePath + kFileName_Config;
                    file = new File(fileName);
                    if (!file.exists())
                    {
                        file = null;
                        applicationDataFolderPath = "";
                    }
                }
            }
            if (file == null)
            {
                appDataFolderPath = System.getenv("USERPROFILE");
                if ((appDataFolderPath != null) && (appDataFolderPath.length() > 0))
                {
                    File folder = new File(appDataFolderPath);
                    if (folder.exists())
                    {
                        // Each direct child of USERPROFILE is tried as a base folder. The loop
                        // stops at the first child that holds the configuration file, leaving file
                        // non-null and the path pointing at that child; if none matches, the path
                        // ends as "".
                        File files[] = folder.listFiles();
                        for (int i = 0; (i < files.length) && (file == null);)
                        {
                            applicationDataFolderPath = (files[i]).getAbsolutePath();
                            filePath = applicationDataFolderPath + "/elmeTo/Preferences/";
                            String fileName = filePath + kFileName_Config;
                            file = new File(fileName);
                            if (!file.exists())
                            {
                                file = null;
                                applicationDataFolderPath = "";
                            }
                            i++;
                        }

                    }
                }
            }
            if (file == null)
            {
                // Same child-by-child scan as above, under ALLUSERSPROFILE, tried only when the
                // earlier searches found nothing.
                appDataFolderPath = System.getenv("ALLUSERSPROFILE");
                if ((appDataFolderPath != null) && (appDataFolderPath.length() > 0))
                {
                    File folder = new File(appDataFolderPath);
                    if (folder.exists())
                    {
                        File files[] = folder.listFiles();
                        for (int i = 0; (i < files.length) && (file == null);)
                        {
                            applicationDataFolderPath = (files[i]).getAbsolutePath();
                            filePath = applicationDataFolderPath + "/elmeTo/Preferences/";
                            String fileName = filePath + kFileName_Config;
                            file = new File(fileName);
                            if (!file.exists())
                            {
                                file = null;
                                applicationDataFolderPath = "";
                            }
                            i++;
                        }

                    }
                }
            }
            if (file == null)
            {
                // With no configuration file found anywhere, APPDATA is used as it stands, or
                // "<USERPROFILE>/Application Data" if APPDATA is empty; this folder need not exist
                // yet.
                applicationDataFolderPath = System.getenv("APPDATA");
                if ((applicationDataFolderPath == null) || (applicationDataFolderPath.length() == 0))
                {
                    applicationDataFolderPath = System.getenv("USERPROFILE");
                    if ((applicationDataFolderPath != null) && (applicationDataFolderPath.length() > 0))
                        applicationDataFolderPath += "/Application Data";
                }
            }
        }
        
        // Every branch meets here, and an empty or null path means no candidate at all, so the
        // process exits.
        if ((applicationDataFolderPath == null) || 
            (applicationDataFolderPath.length() == 0))
        {
            System.err.println("Cannot locate usable home directory");
            System.exit(0);
        }
        file = new File(applicationDataFolderPath);
        // The mkdir result is ignored. It creates only the last path level, so a missing parent
        // leaves it uncreated, and the later check on the subfolder decides whether to exit.
        file.mkdir();
        // An optional forwarder file redirects the application data folder
        filePath = applicationDataFolderPath + "/" + kFileName_Forwarder;
        file = new File(filePath);
        if(file.exists())
        {
            try (BufferedReader in = new BufferedReader(new FileReader(file)))
            {
                // Only the first line is read, and it is used verbatim as the new base folder.
                String folderPath = in.readLine();
                // An empty forwarder file leaves the folder as it is.
                if (Utilities.isNotEmpty(folderPath))
                    applicationDataFolderPath = folderPath;
                // The redirected folder is created before the subfolders below are made inside it.
                // If reading fails, the path keeps whatever value it had before the failure.
                file = new File(applicationDataFolderPath);
                file.mkdir();
            } catch(Exception e) { }
        }
        // Each subfolder is created one level at a time, so the application folder must exist
        // before Logs and Preferences are attempted.
        file = new File(applicationDataFolderPath + "/elmeTo"); 
        file.mkdir();
        if(!file.exists())
        {
            System.err.println("Cannot access elmeTo directory");
            System.exit(0);
        }
        
        logFolderPath = (new StringBuilder()).append(applicationDataFolderPath).append("/elmeTo/Logs").toString();
        file = new File(logFolderPath);
        file.mkdir();
        if(!file.exists())
        {
            System.err.println("Cannot access elmeTo/Logs directory");
            System.exit(0);
        }

        
        
        // This is the folder that getConfigurationFolderPath returns and that the file getters try
        // first.
        configFolderPath = (new StringBuilder()).append(applicationDataFolderPath).append("/elmeTo/Preferences").toString();
        file = new File(configFolderPath);
        file.mkdir();
        if(!file.exists())
        {
            System.err.println("Cannot access elmeTo/Preferences directory");
            System.exit(0);
        }
    }
}
