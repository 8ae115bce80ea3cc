/*
 * Tests AbstractAutoSender's shared behaviour through KeepingSender, a subclass that records each
 * setMailRecordStatus call in a map instead of writing to a database. The first two tests push
 * records through sendMailRecords and read back the status each mail id received, either from a
 * send failure or from transport delivery events. The third checks which cached attachment folders
 * cleanupAttachmentsCache removes. startHosts runs once before all tests and requires a license
 * that can run.
 */
package com.elmeto.autosender;

import static org.junit.Assert.assertEquals;

import com.handekyn.autosender.xmlbeans.Source;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

import javax.mail.Address;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.event.TransportEvent;
import javax.mail.event.TransportListener;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.junit.BeforeClass;
import org.junit.Test;

public class AbstractAutoSenderTest {
    /** A sender whose records are kept in memory. */
    static class KeepingSender extends AbstractAutoSender {
        /**
         * Keyed by mail id; the last status set for an id wins.
         */
        final Map<String, String> statuses = new ConcurrentHashMap<String, String>();

        public void checkSource(Source.Source2 source) {
        }

        public boolean canAccessSource(Source.Source2 source) {
            return true;
        }

        protected void setMailRecordStatus(Source.Source2 source, String recid, String status) {
            statuses.put(recid, status);
        }
    }

    /** A record whose sending fails with the given server answer. */
    static FileMakerMailRecord failing(Source.Source2 source, String id, String answer) {
        // The anonymous subclass overrides sendMimeMessage to throw, so the failure path runs with
        // the given answer as the exception message and no mail server is needed.
        FileMakerMailRecord record = new FileMakerMailRecord(source) {
            @Override
            public void sendMimeMessage(Session session, Transport transport) throws MessagingException {
                throw new MessagingException(answer);
            }
        };
        record.setMailId(id);
        record.setFrom("shop@example.com");
        record.setTo("alice@example.com");
        record.setRawSubject("Order");
        return record;
    }

    static MimeMessage message(String id) throws MessagingException {
        // A null session is enough here. The status that the listener sets is keyed by this
        // header's value, as the asserts on "unsent" and "partly" show.
        MimeMessage message = new MimeMessage((Session)null);
        message.addHeader("fmMailId", id);
        return message;
    }

    @BeforeClass
    public static void startHosts() throws Exception {
        MailHosts.start();
        assertEquals(true, LicenseData.getInstance().getCanRun());
    }

    @Test
    public void failuresMapToTheirStatus() {
        KeepingSender sender = new KeepingSender();
        Source.Source2 source = MailHosts.source("jdbc", 2399, "mails");
        sender.sendMailRecords(source, new FileMakerMailRecord[] {
                failing(source, "relay", "Invalid Addresses: 554 5.7.1 relay denied"),
                failing(source, "other", "Connection reset") });
        // A message holding a relay-denied answer maps to "4", while "Connection reset" maps to
        // "6".
        assertEquals("4", sender.statuses.get("relay"));
        assertEquals("6", sender.statuses.get("other"));
    }

    @Test
    public void deliveryEventsMapToTheirStatus() throws Exception {
        KeepingSender sender = new KeepingSender();
        Source.Source2 source = MailHosts.source("jdbc", 2399, "mails");
        FileMakerMailRecord record = new FileMakerMailRecord(source);
        record.setMailId("sent");
        record.setFrom("shop@example.com");
        record.setTo("alice@example.com");
        record.setRawSubject("Order");
        record.setRawBody("Hello.");
        // The send is bracketed by startRun and endRun, and the record then carries status "1".
        sender.startRun();
        sender.sendMailRecords(source, new FileMakerMailRecord[] { record });
        sender.endRun();
        assertEquals("1", sender.statuses.get("sent"));

        // the mail server's other answers, as the transport hands them to the sender's listener
        Field listeners = Transport.class.getDeclaredField("transportListeners");
        // transportListeners is a private field of javax.mail.Transport. It is read by reflection
        // to reach the listener the sender registered on its transport, taking the first one.
        listeners.setAccessible(true);
        TransportListener listener = (TransportListener)((Vector<?>)listeners.get(sender.mailTransport)).get(0);
        Address[] none = new Address[0];
        Address[] one = { new InternetAddress("alice@example.com") };
        listener.messageNotDelivered(new TransportEvent(sender.mailTransport, TransportEvent.MESSAGE_NOT_DELIVERED,
                none, one, none, message("unsent")));
        listener.messagePartiallyDelivered(new TransportEvent(sender.mailTransport,
                TransportEvent.MESSAGE_PARTIALLY_DELIVERED, one, one, none, message("partly")));
        // Not delivered maps to "8" and partially delivered maps to "7".
        assertEquals("8", sender.statuses.get("unsent"));
        assertEquals("7", sender.statuses.get("partly"));
    }

    @Test
    public void cacheCleanupRemovesOnlyEntriesOlderThanDaysHoursAndMinutes() throws Exception {
        File cache = new File("target/test-cleanup");
        File kept = new File(cache, "kept/a.pdf");
        File gone = new File(cache, "gone/b.pdf");
        kept.getParentFile().mkdirs();
        gone.getParentFile().mkdirs();
        Files.write(kept.toPath(), new byte[] { 1 });
        Files.write(gone.toPath(), new byte[] { 2 });
        long now = System.currentTimeMillis();
        // The limit is 1 day, 2 hours and 30 minutes: (24+2)*60+30 = 1590 minutes. kept is 1589
        // minutes old and gone is 1591, one minute on either side of the limit.
        kept.setLastModified(now - ((24 + 2) * 60 + 29) * 60000L);
        gone.setLastModified(now - ((24 + 2) * 60 + 31) * 60000L);
        Preferences.getGeneral().setCacheAttachments(true);
        Preferences.getGeneral().setAttachmentsCachePath(cache.getPath());
        Preferences.getGeneral().setCacheCleanupDays(1);
        Preferences.getGeneral().setCacheCleanupHours(2);
        Preferences.getGeneral().setCacheCleanupMinutes(30);

        new KeepingSender().cleanupAttachmentsCache();

        assertEquals(true, kept.exists());
        // The whole folder of an expired file is removed, not just the file.
        assertEquals(false, gone.getParentFile().exists());
    }
}
