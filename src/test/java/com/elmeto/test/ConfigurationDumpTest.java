/*
 * Captures System.out while ConfigurationXmlBeanTest.main runs, then checks the printed XML. It
 * must start with the configuration root in its namespace and contain an active jdbc source on
 * localhost.
 */
package com.elmeto.test;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class ConfigurationDumpTest {
    @Test
    public void printsTheConfigurationFileAsXml() throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // The stream flushes automatically and uses UTF-8, matching the decoding below.
        System.setOut(new PrintStream(printed, true, "UTF-8"));
        try {
            ConfigurationXmlBeanTest.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        String xml = printed.toString("UTF-8");
        assertTrue(xml, xml.startsWith("<configuration xmlns=\"urn:com.handekyn.autosender\">"));
        assertTrue(xml, xml.contains("<source active=\"true\" protocol=\"jdbc\" server=\"localhost\""));
    }
}
