/*
 * Keeps one lazily created shared instance that parses the XML configuration file at the path from
 * FilePaths when it is built and then holds the parsed document. The static accessors walk down
 * from that document to its general section, its sources and the source array. loadConfiguration
 * parses the same file again and replaces the held document, and saveConfiguration writes the held
 * document back to that path.
 */
package com.elmeto.autosender;

import com.handekyn.autosender.xmlbeans.Configuration;
import com.handekyn.autosender.xmlbeans.General;
import com.handekyn.autosender.xmlbeans.Source;
import com.handekyn.autosender.xmlbeans.Sources;

import java.io.File;
import java.io.IOException;

public class Preferences
{
	private static Preferences singleton = null;
	
	public static boolean isMacintosh()
	{
		// Lowercasing makes the check match "Mac OS X" whatever its case; any other system name
		// gives false.
		return (System.getProperty("os.name").toLowerCase().startsWith("mac os x"));
	}

	public static Preferences getInstance()
	{
		// The first call runs the constructor, which reads and parses the configuration file, so
		// the first access does file I/O.
		if (Preferences.singleton == null)
			Preferences.singleton = new Preferences();
		
		return Preferences.singleton;
	}
	
	public static Configuration.Configuration2 getConfiguration()
	{
		return getInstance().getXMLConfiguration().getConfiguration(); 
	}
	
	public static General.General2 getGeneral()
	{
		return getConfiguration().getGeneral();
	}
	
	public static Sources.Sources2 getSources()
	{
		return getConfiguration().getSources(); 
	}
	
	public static Source.Source2[] getSourceArray()
	{
		return getSources().getSourceArray(); 
	}
	
	public static void loadConfiguration()
	{
		getInstance().loadXMLConfiguration();
	}
	
	public static void saveConfiguration()
	{
		getInstance().saveXMLConfiguration();
	}

	// private implementation
	
	private Configuration xmlConfiguration = null;
	
	private Preferences()
	{
		loadXMLConfiguration();
	}
	
	public Configuration getXMLConfiguration()
	{
		return xmlConfiguration;
	}
	
	public void loadXMLConfiguration()
	{
		File configFile = new File(FilePaths.getInstance().getConfigurationFilePath());
		
		// This check runs only when assertions are enabled; otherwise a missing file fails in
		// parse below.
		assert (configFile.exists());
		
		try 
		{
			xmlConfiguration = Configuration.Factory.parse(configFile);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			// Any parse or read failure ends the program with status 1, so no caller keeps running
			// without a loaded document.
			System.exit(1);
		}
	}

	public void saveXMLConfiguration()
	{
		try
		{
			File configFile = new File(FilePaths.getInstance().getConfigurationFilePath());
			// This overwrites the file that was loaded; an IOException is only printed, so the
			// caller learns nothing of a failed save.
			xmlConfiguration.save(configFile);
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}
}
