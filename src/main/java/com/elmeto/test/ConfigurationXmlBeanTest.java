/*
 * Reads the configuration file path from FilePaths and parses that file with the Configuration
 * type's XMLBeans Factory. It then prints the parsed object.
 */
package com.elmeto.test;

import com.handekyn.autosender.xmlbeans.Configuration;
import com.elmeto.autosender.FilePaths;

import java.io.File;
import java.io.IOException;

import org.apache.xmlbeans.XmlException;

public class ConfigurationXmlBeanTest {
	public static void main(String[] args) throws XmlException, IOException {
		File configurationFile = new File(FilePaths.getInstance().getConfigurationFilePath());
		// This check runs only when the JVM enables assertions; otherwise it is skipped.
		assert configurationFile.exists();
		Configuration configuration = Configuration.Factory.parse(configurationFile);
		System.out.println(configuration);
	}
}
