/*
 * Sends batches of mail records over SMTP and records each one's outcome as a status code, which
 * subclasses store through setMailRecordStatus alongside their own checkSource and
 * canAccessSource. sendMailRecords opens one SMTP connection per non-empty batch, sends each
 * record, waits for the transport's delivery events and then closes the connection. Those events
 * arrive on the mail library's thread; they set the delivered, not delivered or partially
 * delivered status and decrement numUnacknowledgedMails, the counter shared with the sending
 * thread. A run is framed by startRun, which zeroes that counter, and endRun, which waits for it
 * to drain and then prunes old files from the attachment cache.
 */
package com.elmeto.autosender;

import com.handekyn.autosender.xmlbeans.General;
import com.handekyn.autosender.xmlbeans.Source;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.Date;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.Address;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.event.TransportEvent;
import javax.mail.event.TransportListener;

public abstract class AbstractAutoSender
{
    /**
     * Status codes handed to setMailRecordStatus; kMailStatus_Failed is only written with a dot
     * and the record's validity code after it, as in sendMailRecord.
     */
    protected static final String kMailStatus_Failed                   = "3";
    protected static final String kMailStatus_InProgress               = "2";
    protected static final String kMailStatus_Sent                     = "1";
    protected static final String kMailStatus_ErrorRelaying            = "4";
    protected static final String kMailStatus_ErrorAttachment          = "5";
    protected static final String kMailStatus_Error                    = "6";
    protected static final String kMailStatus_MessagePartiallyDelivered = "7";
    protected static final String kMailStatus_MessageNotDelivered      = "8";
    
    abstract public void checkSource(Source.Source2 source);
    
    abstract public boolean canAccessSource(Source.Source2 source);
    
    abstract protected void setMailRecordStatus(Source.Source2 source, String recid, String status);
    
    /**
     * Replaced on each connectSMTP; the listener added there captures that batch's source along
     * with this transport.
     */
    protected Session	mailSession;
    protected Transport	mailTransport;
    /**
     * Debug log stream of the current session; disconnectSMTP closes and clears it, and
     * connectSMTP closes one still left from a batch that never reached disconnect.
     */
    private PrintStream	smtpDebugOut;
    
    /**
     * Counts each message the transport took; the delivery listeners, on the mail library's event
     * thread, decrement it, and endRun waits until it is back to zero.
     */
    protected final AtomicInteger numUnacknowledgedMails = new AtomicInteger();

    /**
     * Clearing the counter here keeps a count left over from a timed-out wait in an earlier run
     * from making this run wait as well.
     */
    public void startRun() {
        resetUnacknowledgedMailCounter();
    }
    
    /**
     * Waits for any delivery events still outstanding before pruning the cache.
     */
    public void endRun() {
        waitForMailServerAcknowledgement();
        cleanupAttachmentsCache();
    }
    
    /**
     * An empty array opens no connection. An exception from connecting or waiting is only logged;
     * a failed connect skips every record of the batch and the disconnect, while send errors are
     * handled per record inside sendMailRecord.
     */
    protected void sendMailRecords(Source.Source2 source, FileMakerMailRecord mailRecordArray[]) {
        try {
            if (mailRecordArray.length > 0) {
                connectSMTP(source);
                for (int i = 0; i < mailRecordArray.length; i++)
                    sendMailRecord(source, mailRecordArray[i]);
                // The mail library hands the delivery events on from a thread of its own, and drops
                // those still queued when the transport is closed before that thread has begun; so
                // the batch waits for them before it disconnects.
                waitForMailServerAcknowledgement();
                disconnectSMTP();
            }
        } catch (Exception e) {
            Log.main.info("AbstractAutoSender.sendMailRecords: Exception thrown while sending selected mails: " + e.toString());
        }
    }

    public void cleanupAttachmentsCache() {
        General.General2 general = Preferences.getGeneral();
        // Nothing is removed unless attachment caching is on and the cache path is an existing
        // directory.
        if (general.getCacheAttachments()) {
            File cacheDir = new File(general.getAttachmentsCachePath());
            if (cacheDir.exists() && cacheDir.isDirectory()) {
                Date expiryDate = new Date();
                // The cutoff lies the configured days, hours and minutes before now; for 1 day, 2
                // hours and 30 minutes it is ((1*24+2)*60+30)*60*1000 = 95,400,000 ms earlier.
                long expiryTime = expiryDate.getTime() - (
                        (
                            (
                                (
                                        Long.valueOf(general.getCacheCleanupDays()) * 24
                                    +
                                        Long.valueOf(general.getCacheCleanupHours())
                                )
                                * 60
                            )
                            +
                                Long.valueOf(general.getCacheCleanupMinutes())
                        )
                        * 60        // seconds in minute
                        * 1000L     // milliseconds in second
                    );
                expiryDate.setTime(expiryTime);
                Utilities.removeDirContentsOlderThan(cacheDir, expiryDate);
            }
        }
    }

    /**
     * Either writes a failed status for an invalid record or sends it, leaving the final status to
     * a delivery event or to the send-error branch here. Any exception, including one from
     * setMailRecordStatus, is caught and logged, so the batch goes on with the next record.
     */
    private void sendMailRecord(Source.Source2 source, FileMakerMailRecord mailRecord)
    {
        try {
            String mailValidity = mailRecord.getValidity();
            String mailId =  mailRecord.getMailId();
            
            if (!mailValidity.equals(FileMakerMailRecord.kMailValidity_NoError)) {
                // ignore mails that are not valid
                Log.main.info("AbstractAutoSender.sendMailRecord: " + "ignoring mail: " +
                        "mailId = " + mailId + ", " +
                        "from = " + mailRecord.getFrom() + ", " +
                        "destination = " + mailRecord.getTo() + ", " +
                        "subject = " + mailRecord.getRawSubject() + ", " +
                        "occurrence = " + source.getOccurrence());
                // set MailStatus to failed
                setMailRecordStatus(source, mailId, kMailStatus_Failed + "." + mailValidity);
            }
            else {
                // In progress is written before the send, so the final status from a delivery
                // event or from the catch below replaces it.
                try {
                    // set MailStatus to in progress
                    setMailRecordStatus(source, mailId, kMailStatus_InProgress);
                    
                    mailRecord.sendMimeMessage(mailSession, mailTransport);
                    // Only a send that returns normally is counted, so a failed send adds nothing
                    // to the wait in waitForMailServerAcknowledgement.
                    numUnacknowledgedMails.incrementAndGet();
                } catch (Exception e2) {
                    // A null message is matched as "null", so it gets the plain error status.
                    String exceptionMessage = String.valueOf(e2.getMessage());
                    Log.main.info("AbstractAutoSender.sendMailRecord: " + "throws Exception \"" + exceptionMessage + "\"");
                    // DOTALL lets both patterns match across the lines of a multi-line server
                    // reply. The first needs a code from 550 to 559 with whitespace on each side,
                    // so "send failed\n550 5.1.1 user unknown" matches, while "5501" or a code at
                    // the very start of the text does not.
                    Pattern error5xxPattern = Pattern.compile(".*\\s55[0-9]\\s.*",Pattern.DOTALL);
                    Matcher error5xxMatcher = error5xxPattern.matcher(exceptionMessage);
                    // Case-sensitive; it matches the text that AutoSenderAttachmentFetcher puts in
                    // its MessagingException, "attachment not found: " followed by the attachment.
                    Pattern errorAttachmentPattern = Pattern.compile(".*attachment not found.*",Pattern.DOTALL);
                    Matcher errorAttachmentMatcher = errorAttachmentPattern.matcher(exceptionMessage);
                    
                    // When a message matches both patterns, the 55x relaying status wins.
                    if( error5xxMatcher.matches() ) {
                        // 55x error from the mail server
                        setMailRecordStatus(source, mailId, kMailStatus_ErrorRelaying);
                    } else if( errorAttachmentMatcher.matches() ) {
                        setMailRecordStatus(source, mailId, kMailStatus_ErrorAttachment);
                    } else {
                        // set MailStatus to error
                        setMailRecordStatus(source, mailId, kMailStatus_Error);
                    }
                }
            }
         } catch (Exception e3) {
             Log.main.info("AbstractAutoSender.sendMailRecord: " + "Exception thrown while processing mail record: " + e3.toString());
         }
     }
    
    public void resetUnacknowledgedMailCounter() {
        numUnacknowledgedMails.set(0);
    }
    
    /**
     * Polls every 250 ms until the counter reaches zero or the configured send timeout runs out,
     * and returns at once when nothing is pending. A timeout of 30 seconds gives 30000 / 250 = 120
     * polls; a timeout of 0 gives none and logs the timeout straight away. An interrupt only cuts
     * one sleep short, and that poll still counts.
     */
    public void waitForMailServerAcknowledgement() {
        final long kSleepTime = 250;     // milliseconds
        long totalTimeout = Preferences.getGeneral().getSendMailTimeout() * 1000L;
        long timeoutCounts = totalTimeout / kSleepTime;
        if (numUnacknowledgedMails.get() > 0) {
            Log.main.fine("AbstractAutoSender.waitForMailServerAcknowledgement: " +
                    "numUnacknowledgedMails = " + numUnacknowledgedMails.get());
            Log.main.fine("AbstractAutoSender.waitForMailServerAcknowledgement: " +
                    "waiting for server confirmations");
            while (numUnacknowledgedMails.get() > 0 && timeoutCounts-- > 0) {
                try {
                    Thread.sleep(kSleepTime);
                } catch (InterruptedException e) {
                }
            }
            // Mails still counted here are not cleared from the counter, so the next wait in the
            // same run waits for them too.
            if (numUnacknowledgedMails.get() > 0) {
                Log.main.info("AbstractAutoSender.waitForMailServerAcknowledgement: " +
                    "timed out waiting for acknowledgement from mail server");
            }
            Log.main.fine("AbstractAutoSender.waitForMailServerAcknowledgement: " +
                    "finished waiting for confirmations");
        }
    }
    
    /**
     * Builds a new Session from the source's SMTP settings, connects a new smtp transport and
     * registers the listener that routes its delivery events back with this source. A connect
     * failure propagates as MessagingException to sendMailRecords.
     */
    private void connectSMTP(Source.Source2 source) throws MessagingException {
            String smtpServer = source.getSmtp().getServer();
            long   smtpPort = source.getSmtp().getPort();
            String smtpUsername = source.getSmtp().getUsername();
            String smtpPassword = source.getSmtp().getPassword();
            boolean smtpConnectionSSL = source.getSmtp().getSsl();
            
            Log.main.fine("AbstractAutoSender.connectSMTP: " + "connecting to SMTP " +
                    smtpUsername + ":*****" + "@" + smtpServer + ":" + smtpPort);
            
            Properties props = new Properties();
            // The socket factory set below for SSL connects on the same port as the transport.
            props.put("mail.smtp.socketFactory.port", smtpPort);


            // test if smtp credentials are supplied
            if( Utilities.isEmpty(smtpUsername) && Utilities.isEmpty(smtpPassword) ) {
                // allow anonymous: with no user name and password, no AUTH is tried
                Log.main.fine("AbstractAutoSender.connectSMTP: using anonymous login");
                smtpUsername = null;
                smtpPassword = null;
            } else {
                // Authentication is switched on when either the user name or the password is
                // given, so a password alone still leads to AUTH.
                Log.main.fine("AbstractAutoSender.connectSMTP: using authentication");
                props.setProperty("mail.smtp.auth", "true");
            }
            if( smtpConnectionSSL ) {
                // connect with SSL
                Log.main.fine("AbstractAutoSender.connectSMTP: using SSL");
                // With the SSL socket factory set on the plain smtp transport, the connection
                // speaks SSL from the start; fallback false means a failed SSL socket is not
                // retried as a plain one.
                props.setProperty("mail.smtps.auth", "true");
                props.put("mail.smtp.socketFactory.class", "javax.net.ssl.SSLSocketFactory");
                props.put("mail.smtp.socketFactory.fallback", "false"); 
            }
            // Session.getInstance creates a new session rather than sharing the default one, so
            // these properties apply only to this batch.
            mailSession = Session.getInstance(props);
            boolean smtpDebugInfo = Preferences.getGeneral().getSmtpDebugInfo();
            mailSession.setDebug(smtpDebugInfo);
            if (smtpDebugInfo) {
                try {
                    String smtpLogPath = Log.getSMTPLogPath();
                    // The debug log is opened in append mode. If it cannot be opened, the session
                    // keeps its default debug output.
                    // One left open by a batch whose connect failed is closed first.
                    if (smtpDebugOut != null)
                        smtpDebugOut.close();
                    mailSession.setDebugOut(smtpDebugOut = new PrintStream(new SMTPLogFormatterStream(new FileOutputStream(smtpLogPath, true))));
                } catch (Exception e) {
                    // ignore exception and suppress message in log
                }
            }
            mailTransport = mailSession.getTransport("smtp");
            mailTransport.connect(smtpServer, (int)smtpPort, smtpUsername, smtpPassword);
            if (mailTransport.isConnected()) {
                Log.main.fine("AbstractAutoSender.connectSMTP: " + "connected to SMTP " +
                        smtpUsername + ":*****" + "@" + smtpServer + ":" + smtpPort);
            } else {
                Log.main.info("AbstractAutoSender.connectSMTP: " + "error connecting to SMTP " +
                        smtpUsername + ":*****" + "@" + smtpServer + ":" + smtpPort);
            }
            // Registered after connect and only on this batch's transport; each callback runs on
            // the mail library's event thread and passes the captured source along.
            mailTransport.addTransportListener(new TransportListener(){
                public void messageDelivered(TransportEvent te) {
                    AbstractAutoSender.this.messageDelivered(source, te);
                }
                public void messageNotDelivered(TransportEvent te) {
                    AbstractAutoSender.this.messageNotDelivered(source, te);
                }
                public void messagePartiallyDelivered(TransportEvent te) {
                    AbstractAutoSender.this.messagePartiallyDelivered(source, te);
                }
            });
    }
    
    /**
     * Closes the transport if one was ever created, then the debug log; close errors are only
     * logged. mailTransport keeps the closed instance until the next connectSMTP replaces it.
     */
    private void disconnectSMTP()
    {
        if (mailTransport != null) {
            Log.main.fine("AbstractAutoSender.disconnectSMTP: disconnecting from SMTP");
            try {
                mailTransport.close();
            } catch (MessagingException e) {
                Log.main.info("AbstractAutoSender.disconnectSMTP: " + "throws exception \"" + e.getMessage() + "\"");
            }
        }
        if (smtpDebugOut != null) {
            smtpDebugOut.close();
            smtpDebugOut = null;
        }
    }
    
    /**
     * Marks the record sent, using the mail id the message carries in its own header. If that
     * header is absent, getHeader returns null and the lookup fails; that, like any other
     * exception, is only logged, and the counter is decremented after the try in either outcome,
     * so a waiting batch is not held up.
     */
    private void messageDelivered(Source.Source2 source, TransportEvent te)
    {
        Log.main.finer("AutoSenderJDBC.messageDelivered: " +
                "called with source = " + source.toString() + ", " +
                "te = " + te.toString());

        try {
            // [0] takes the first value when a header occurs more than once.
            String mailId = te.getMessage().getHeader(FileMakerMailRecord.kInternetHeaderTag_FileMakerMailID)[0];
            String sourceId = te.getMessage().getHeader(FileMakerMailRecord.kInternetHeaderTag_SourceID)[0];
            Log.main.fine("AbstractAutoSender.messageDelivered: " +
                    "delivery confirmation: mailId = " + mailId + " and sourceId = " + sourceId);

            // check for problems with destination addresses
            Address[] invalidAddresses = te.getInvalidAddresses();
            Address[] validUnsentAddresses = te.getValidUnsentAddresses();
            // These lists may be null for a delivered message, so each is logged only when
            // present.
            if (invalidAddresses != null)
                Log.main.info("AbstractAutoSender.messageDelivered: invalid addresses: " + Arrays.asList(invalidAddresses));
            if (validUnsentAddresses != null)
                Log.main.info("AbstractAutoSender.messageDelivered: unsent addresses: " + Arrays.asList(validUnsentAddresses));

            try {
                // sleep for 50ms
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Log.main.info("AbstractAutoSender.messageDelivered: " + "throws InterruptedException \"" + e.getMessage() + "\"");
                e.printStackTrace();
            }

            // Change mail status
            setMailRecordStatus(source, mailId, kMailStatus_Sent);
        } catch (Exception e) {
            Log.main.info("AbstractAutoSender.messageDelivered: " + "throws Exception \"" + e.getMessage() + "\"");
        }
        numUnacknowledgedMails.decrementAndGet();
    }
    
    /**
     * Writes the not-delivered status before the address lists are logged, so the status does not
     * depend on them; the counter is decremented afterwards just as in messageDelivered.
     */
    private void messageNotDelivered(Source.Source2 source, TransportEvent te)
    {
        Log.main.finer("AbstractAutoSender.messageNotDelivered: " +
                "called with source = " + source.toString() + ", " +
                "te = " + te.toString());
        try {
            String mailId = te.getMessage().getHeader(FileMakerMailRecord.kInternetHeaderTag_FileMakerMailID)[0];
            Log.main.info("AbstractAutoSender.messageNotDelivered: " +
                    "messageNotDelivered response from mail server: " +
                    "mailId=" + mailId + ", " +
                    "marking for resend");

            setMailRecordStatus(source, mailId, kMailStatus_MessageNotDelivered);

            // check for problems with destination addresses
            Address[] invalidAddresses = te.getInvalidAddresses();
            Address[] validUnsentAddresses = te.getValidUnsentAddresses();
            Log.main.info("AbstractAutoSender.messageNotDelivered: invalid addresses: " + Arrays.asList(invalidAddresses));
            Log.main.info("AbstractAutoSender.messageNotDelivered: unsent addresses: " + Arrays.asList(validUnsentAddresses));
        } catch (Exception e) {
            Log.main.info("AbstractAutoSender.messageNotDelivered: " + "throws exception \"" + e.getMessage() + "\"");
        }
        numUnacknowledgedMails.decrementAndGet();
    }
    
    /**
     * Same steps as messageNotDelivered, with the partially delivered status for a message that
     * reached only some recipients.
     */
    private void messagePartiallyDelivered(Source.Source2 source, TransportEvent te)
    {
        try {
            String mailId = te.getMessage().getHeader(FileMakerMailRecord.kInternetHeaderTag_FileMakerMailID)[0];
            Log.main.info("AbstractAutoSender.messagePartiallyDelivered: " +
                    "messagePartiallyDelivered response from mail server: " +
                    "mailId=" + mailId + ", " +
                    "marking for resend");

            setMailRecordStatus(source, mailId, kMailStatus_MessagePartiallyDelivered);

            // check for problems with destination addresses
            Address[] invalidAddresses = te.getInvalidAddresses();
            Address[] validUnsentAddresses = te.getValidUnsentAddresses();
            Log.main.info("AbstractAutoSender.messagePartiallyDelivered: invalid addresses: " + Arrays.asList(invalidAddresses));
            Log.main.info("AbstractAutoSender.messagePartiallyDelivered: unsent addresses: " + Arrays.asList(validUnsentAddresses));
        } catch (Exception e) {
            Log.main.info("AbstractAutoSender.messagePartiallyDelivered: " + "throws exception \"" + e.getMessage() + "\"");
        }
        numUnacknowledgedMails.decrementAndGet();
    }
}
