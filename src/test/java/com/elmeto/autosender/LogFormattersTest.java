/*
 * Tests two log formatters. AutoSenderLogFormatter holds back a record that repeats the previous
 * one and reports how many were held back once a different record arrives. SMTPLogFormatterStream
 * writes each line of a byte stream with a time stamp and a tab in front.
 */
package com.elmeto.autosender;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.logging.Level;
import java.util.logging.LogRecord;

import org.junit.Test;

public class LogFormattersTest {
    @Test
    public void repeatsAreCountedOnceTheMessageChanges() {
        AutoSenderLogFormatter formatter = new AutoSenderLogFormatter();
        assertTrue(formatter.format(new LogRecord(Level.INFO, "start")).endsWith("\tINFO\tstart\r\n"));
        formatter.format(new LogRecord(Level.INFO, "twice"));
        // The second identical "twice" formats to the empty string: it is counted, not printed.
        assertEquals("", formatter.format(new LogRecord(Level.INFO, "twice")));
        // The one held-back "twice" is reported ahead of the new text, and this first "thrice" is
        // printed.
        assertTrue(formatter.format(new LogRecord(Level.INFO, "thrice")).startsWith("  (Repeated 1 times)\r\n"));
        formatter.format(new LogRecord(Level.INFO, "thrice"));
        assertEquals("", formatter.format(new LogRecord(Level.INFO, "thrice")));
        // The text is the same but the level differs, which also ends the run: the two held-back
        // "thrice" records are reported, then the WARNING line is printed.
        String next = formatter.format(new LogRecord(Level.WARNING, "thrice"));
        assertTrue(next, next.startsWith("  (Repeated 2 times)\r\n"));
        assertTrue(next, next.endsWith("\tWARNING\tthrice\r\n"));
    }

    @Test
    public void smtpLogLinesStartWithATimeStamp() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        SMTPLogFormatterStream stream = new SMTPLogFormatterStream(out);
        // The input mixes a CRLF ending, a bare LF, an empty line and a last line with no ending.
        // The split on \r?\n accepts either ending in the output.
        stream.write("EHLO x\r\n250 OK\n\nQUIT".getBytes(StandardCharsets.US_ASCII));
        String[] lines = out.toString("US-ASCII").split("\r?\n");
        assertEquals(4, lines.length);
        assertTrue(lines[0], lines[0].matches(".*\\d.*\tEHLO x"));
        assertTrue(lines[1], lines[1].matches(".*\\d.*\t250 OK"));
        // The empty input line comes out empty, with no time stamp.
        assertEquals("", lines[2]);
        assertTrue(lines[3], lines[3].matches(".*\\d.*\tQUIT"));
    }
}
