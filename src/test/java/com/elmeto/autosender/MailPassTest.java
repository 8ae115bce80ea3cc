/*
 * Runs single mail passes of AutoSenderJDBC and AutoSenderHTTP against the servers MailHosts
 * starts. Each test then checks the status written back to the rows and the messages GreenMail
 * received. The trial must be allowed to run, and the sent mails then carry the demo subject
 * prefix and footer. Each test uses its own table because the database and GreenMail's inbox are
 * shared across tests.
 */
package com.elmeto.autosender;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.handekyn.autosender.xmlbeans.Source;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.mail.internet.MimeMessage;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Mail passes as AutoSender.main runs them (startRun, checkSource, endRun), behind the trial check,
 * against GreenMail and the FileMaker stand-in.
 */
public class MailPassTest {
    @BeforeClass
    public static void startHosts() throws Exception {
        MailHosts.start();
        // The passes read general settings such as ignoreAttachmentErrors and smtpDebugInfo, so
        // the configuration is loaded first.
        Preferences.loadConfiguration();
        assertTrue(LicenseData.getInstance().getCanRun());
    }

    /**
     * The calls follow main's order: startRun, then checkSource, then endRun.
     */
    private static void runPass(AbstractAutoSender sender, Source.Source2 source) {
        sender.startRun();
        sender.checkSource(source);
        sender.endRun();
    }

    /**
     * Subjects are matched by suffix because the demo prefix comes before the subject the row
     * gave.
     */
    private static List<MimeMessage> received(String subject) throws Exception {
        List<MimeMessage> result = new ArrayList<MimeMessage>();
        for (MimeMessage message : MailHosts.smtp.getReceivedMessages())
            if (message.getSubject().endsWith(subject))
                result.add(message);
        return result;
    }

    @Test
    public void jdbcPassSendsPendingMailsAndWritesTheirStatus() throws Exception {
        MailHosts.createTable("jdbcmails");
        MailHosts.insert("jdbcmails", "1", "alice@example.com", "jdbc mail", null);
        MailHosts.insert("jdbcmails", "2", null, "jdbc mail without to", null);
        MailHosts.insert("jdbcmails", "3", "alice@example.com", "jdbc mail with lost file", "target/no-such-file.pdf");
        // With attachment errors not ignored, the mail with a missing file fails and is not sent.
        Preferences.getGeneral().setIgnoreAttachmentErrors(false);

        runPass(new AutoSenderJDBC(), MailHosts.source("jdbc", MailHosts.tcpPort, "jdbcmails"));

        // Row 1 is sent and gets "1". Row 2, with no recipient, gets "3.1011". Row 3, with a
        // missing attachment, gets "5". Only row 1 reaches GreenMail.
        assertEquals("1", MailHosts.status("jdbcmails", "1"));
        assertEquals("3.1011", MailHosts.status("jdbcmails", "2"));
        assertEquals("5", MailHosts.status("jdbcmails", "3"));
        List<MimeMessage> sent = received("jdbc mail");
        assertEquals(1, sent.size());
        assertEquals(FileMakerMailRecord.kDemoSubjectPrefix + "jdbc mail", sent.get(0).getSubject());
        assertTrue(((String)sent.get(0).getContent()).contains(FileMakerMailRecord.kDemoFooter1));
    }

    @Test
    public void httpAndHttpsPassesSendPendingMailsAndWriteTheirStatus() throws Exception {
        // The https layout name contains a space.
        String[][] sources = { { "http", "webmails" }, { "https", "secure mails" } };
        for (String[] protocolAndLayout : sources) {
            String protocol = protocolAndLayout[0];
            String layout = protocolAndLayout[1];
            MailHosts.createTable(layout);
            MailHosts.insert(layout, "mail-" + protocol, "bob@example.com", protocol + " mail", null);
            int port = protocol.equals("http") ? MailHosts.httpPort : MailHosts.httpsPort;

            runPass(new AutoSenderHTTP(), MailHosts.source(protocol, port, layout));

            assertEquals(protocol, "1", MailHosts.status(layout, "mail-" + protocol));
            assertEquals(protocol, 1, received(" " + protocol + " mail").size());
        }
    }

    /**
     * The 30 s timeout fails the test instead of letting a stuck connection hold the run.
     */
    @Test(timeout = 30000)
    public void anonymousSslSourceSendsOverSsl() throws Exception {
        MailHosts.createTable("sslmails");
        MailHosts.insert("sslmails", "1", "dave@example.com", "ssl mail", null);
        Source.Source2 source = MailHosts.source("jdbc", MailHosts.tcpPort, "sslmails");
        // The SMTP settings point at GreenMail's SMTPS port with SSL on. No SMTP user is set, so
        // the send is anonymous.
        source.getSmtp().setPort(MailHosts.smtp.getSmtps().getPort());
        source.getSmtp().setSsl(true);

        runPass(new AutoSenderJDBC(), source);

        assertEquals("1", MailHosts.status("sslmails", "1"));
        assertEquals(1, received("ssl mail").size());
    }

    @Test
    public void canAccessSourceOnlyForAnExistingTableOrLayout() throws Exception {
        MailHosts.createTable("accessmails");

        // Access succeeds only when the named table or layout exists, for both JDBC and HTTP(S).
        assertTrue(new AutoSenderJDBC().canAccessSource(MailHosts.source("jdbc", MailHosts.tcpPort, "accessmails")));
        assertFalse(new AutoSenderJDBC().canAccessSource(MailHosts.source("jdbc", MailHosts.tcpPort, "nosuchtable")));
        assertTrue(new AutoSenderHTTP().canAccessSource(MailHosts.source("http", MailHosts.httpPort, "accessmails")));
        assertFalse(new AutoSenderHTTP().canAccessSource(MailHosts.source("https", MailHosts.httpsPort, "nosuchlayout")));
    }

    @Test
    public void smtpDebugInfoLogsTheConversationWithTimeStamps() throws Exception {
        File smtpLog = new File(Log.getSMTPLogPath());
        // The old log is removed so the file holds this pass's conversation.
        smtpLog.delete();
        MailHosts.createTable("debugmails");
        MailHosts.insert("debugmails", "1", "carol@example.com", "debug mail", null);
        Preferences.getGeneral().setSmtpDebugInfo(true);

        runPass(new AutoSenderJDBC(), MailHosts.source("jdbc", MailHosts.tcpPort, "debugmails"));

        String log = new String(Files.readAllBytes(smtpLog.toPath()));
        // (?s) lets .* span lines. The RCPT TO line must have a digit before its tab, which is the
        // time stamp SMTPLogFormatterStream adds.
        assertTrue(log, log.matches("(?s).*\n[^\n]*\\d[^\n]*\tRCPT TO:<carol@example.com>\r?\n.*"));
    }
}
