/*
 * Tests how FileMakerMailRecord validates its fields, parses address lists, marks trial mails and
 * shapes the MIME message. Messages are built through sendMimeMessage with KeepingTransport, which
 * keeps the message instead of delivering it so its structure can be inspected. trial requires a
 * license that can run, and trialMarksSubjectAndBothBodies expects the demo marks on subject and
 * bodies.
 */
package com.elmeto.autosender;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.handekyn.autosender.xmlbeans.Source;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Properties;

import javax.mail.Address;
import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.MimeMessage;

import org.junit.BeforeClass;
import org.junit.Test;

public class FileMakerMailRecordTest {
    static final Session kSession = Session.getInstance(new Properties());

    /** Keeps the message it is handed instead of sending it. */
    static class KeepingTransport extends Transport {
        MimeMessage message;

        KeepingTransport() {
            // A null URLName is enough, since this transport never connects.
            super(kSession, null);
        }

        @Override
        public void sendMessage(Message msg, Address[] addresses) {
            message = (MimeMessage)msg;
        }
    }

    @BeforeClass
    public static void trial() {
        assertTrue(LicenseData.getInstance().getCanRun());
    }

    private static FileMakerMailRecord record(String body, String htmlBody, String attachments) {
        FileMakerMailRecord record = new FileMakerMailRecord(MailHosts.source("jdbc", 2399, "mails"));
        record.setMailId("1");
        record.setFrom("shop@example.com");
        record.setTo("alice@example.com");
        record.setRawSubject("Order");
        record.setRawBody(body);
        record.setRawHtmlBody(htmlBody);
        record.setAttachmentURLs(attachments);
        return record;
    }

    private static MimeMessage send(FileMakerMailRecord record) throws Exception {
        KeepingTransport transport = new KeepingTransport();
        record.sendMimeMessage(kSession, transport);
        return transport.message;
    }

    @Test
    public void validityHasADigitForFromToSubjectAndId() {
        FileMakerMailRecord record = new FileMakerMailRecord(null);
        // Validity is four digits, one per checked field, with "0" for a failed one. The asserts
        // fix the order as from, to, subject, id: an invalid from and a valid subject give "0010".
        assertEquals("0000", record.getValidity());
        record.setFrom("not an address@@");
        record.setRawSubject("Order");
        assertEquals("0010", record.getValidity());
        record.setTo("alice@example.com");
        record.setMailId("7");
        assertEquals("0111", record.getValidity());
        record.setFrom("shop@example.com");
        assertEquals(FileMakerMailRecord.kMailValidity_NoError, record.getValidity());
    }

    @Test
    public void addressListsSplitOnTheirDelimiterAndSkipUnparsableParts() {
        FileMakerMailRecord record = new FileMakerMailRecord(null);
        // The lists use ';', ':', ',' and whitespace as delimiters. In the last one, the
        // unparsable part between two addresses is skipped, still leaving two.
        String[] lists = { "a@example.com;b@example.com", "a@example.com:b@example.com",
                "a@example.com,b@example.com", "a@example.com \tb@example.com", "a@example.com;x@@y;b@example.com" };
        for (String list : lists) {
            record.setTo(list);
            assertEquals(list, 2, record.getTo().length);
            assertEquals(list, "b@example.com", record.getTo()[1].getAddress());
        }
        record.setCc("Alice Smith <a@example.com>");
        assertEquals("Alice Smith", record.getCc()[0].getPersonal());
        record.setTo("x@@y");
        // A list with no parsable address yields null, not an empty array.
        assertNull(record.getTo());
    }

    @Test
    public void namesGoOnlyWithASingleAddressWithoutBrackets() throws Exception {
        Source.Source2 source = MailHosts.source("jdbc", 2399, "mails");
        // With these field names cleared, the conversion reads only to and nameto, the two columns
        // the H2 query returns.
        source.getFields().setId("");
        source.getFields().setFrom("");
        source.getFields().setSubject("");
        source.getFields().setBody("");
        source.getFields().setAttachments("");
        // An in-memory H2 database serves only to produce a ResultSet.
        try (Connection connection = DriverManager.getConnection("jdbc:h2:mem:")) {
            FileMakerMailRecord[] records = AutoSenderJDBC.convertResultSetToFileMakerMailRecords(source,
                    connection.createStatement().executeQuery(
                            "SELECT 'a@example.com' \"to\", 'Alice' \"nameto\" UNION ALL "
                            + "SELECT 'a@example.com;b@example.com', 'Alice' UNION ALL "
                            + "SELECT 'Bob <b@example.com>', 'Alice'"), 10);
            // The name goes with a single bare address. Two addresses get no name, and an address
            // with its own angle-bracket name keeps that name.
            assertEquals("Alice", records[0].getTo()[0].getPersonal());
            assertEquals(2, records[1].getTo().length);
            assertNull(records[1].getTo()[0].getPersonal());
            assertEquals("Bob", records[2].getTo()[0].getPersonal());
        }
    }

    @Test
    public void trialMarksSubjectAndBothBodies() {
        FileMakerMailRecord record = record("Hello.", "<html><body>Hi</body></html>", "");
        assertEquals(FileMakerMailRecord.kDemoSubjectPrefix + "Order", record.getCookedSubject());
        // The demo footer follows the plain body after a blank line; in HTML it goes just before
        // </html>, separated by <br> tags.
        assertEquals("Hello.\n\n" + FileMakerMailRecord.kDemoFooter1 + "\n" + FileMakerMailRecord.kDemoFooter2 + "\n",
                record.getCookedBody());
        assertEquals("<html><body>Hi</body><br><br>" + FileMakerMailRecord.kDemoFooterHtml1 + "<br>"
                + FileMakerMailRecord.kDemoFooterHtml2 + "<br></html>", record.getCookedHtmlBody());

        record = record("<p>Hi</p>", "", "");
        // A plain body holding HTML tags is treated as HTML: the cooked plain body is empty and
        // the text appears in the HTML body with the footer.
        assertEquals("", record.getCookedBody());
        assertTrue(record.getCookedHtmlBody().startsWith("<p>Hi</p><br><br>" + FileMakerMailRecord.kDemoFooterHtml1));
    }

    @Test
    public void htmlBodyKeepsItsNonAsciiCharacters() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The message is written out and parsed back, so the check sees what survives encoding and
        // not the in-memory string.
        send(record("", "<p>Gr\u00fc\u00dfe</p>", "")).writeTo(out);
        MimeMessage sent = new MimeMessage(kSession, new ByteArrayInputStream(out.toByteArray()));
        assertTrue(((String)((Multipart)sent.getContent()).getBodyPart(0).getContent()).startsWith("<p>Gr\u00fc\u00dfe</p>"));
    }

    @Test
    public void mimeShapeFollowsTheParts() throws Exception {
        File dir = new File("target/test-attachments");
        dir.mkdirs();
        File image = new File(dir, "logo.png");
        File pdf = new File(dir, "invoice.pdf");
        Files.write(image.toPath(), new byte[] { 1 });
        Files.write(pdf.toPath(), new byte[] { 2 });

        // A plain body alone gives a single text/plain message.
        assertTrue(send(record("Hello.", "", "")).isMimeType("text/plain"));

        Multipart mixed = (Multipart)send(record("Hello.", "<html>Hi</html>", "")).getContent();
        assertEquals(1, mixed.getCount());
        // Plain and HTML bodies go into one multipart/alternative inside multipart/mixed.
        assertTrue(mixed.getBodyPart(0).isMimeType("multipart/alternative"));

        // Attachment paths are separated by a newline. The image referenced as cid:attachment_1
        // goes into multipart/related with that Content-ID, while the PDF becomes an ordinary
        // attachment in the mixed part.
        mixed = (Multipart)send(record("", "<img src=\"cid:attachment_1\">", image.getPath() + "\n" + pdf.getPath()))
                .getContent();
        assertEquals(2, mixed.getCount());
        Multipart related = (Multipart)mixed.getBodyPart(0).getContent();
        assertTrue(related.getContentType().startsWith("multipart/related"));
        assertEquals("<attachment_1>", related.getBodyPart(1).getHeader("Content-ID")[0]);
        assertEquals("invoice.pdf", mixed.getBodyPart(1).getFileName());
    }
}
