/*
 * Polls a database source for mail rows whose status field equals '0', turns each row into a
 * FileMakerMailRecord and hands the batch to sendMailRecords, and writes a new status back with an
 * UPDATE. Connections come from an instance-level pool keyed by source: startRun clears it, each
 * check or status update takes a connection from it, and endRun closes the unused ones. getJdbcUrl
 * loads the driver matching the source's protocol before building the URL.
 * getSelectNewMessagesQuery selects only the configured field names, and the row converter reads
 * those same columns by name. Driver-loaded state lives in static fields shared by all instances.
 */
package com.elmeto.autosender;

import com.handekyn.autosender.xmlbeans.Fields;
import com.handekyn.autosender.xmlbeans.Source;
import com.elmeto.autosender.utiljdbc.AssignField;
import com.elmeto.autosender.utiljdbc.Assignment;
import com.elmeto.autosender.utiljdbc.CondEq;
import com.elmeto.autosender.utiljdbc.Select;
import com.elmeto.autosender.utiljdbc.Update;

import java.io.File;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedList;
import java.util.Vector;

public class AutoSenderJDBC extends AbstractAutoSender {

    /**
     * Driver class for the "jdbc" protocol, loaded from the application's own classpath rather
     * than from a separate jar.
     */
    static final String JDBC_DRIVER_FM10_AND_BEFORE = "com.ddtek.jdbc.sequelink.SequeLinkDriver";
    /**
     * Subfolder and jar name that FMJDBCClassLoader.findJarFile searches for the "jdbc11" driver;
     * the 12 constants below do the same for "jdbc12".
     */
    static final String JDBC_DRIVER_FM11_SUBFOLDER = "filemaker11";
    static final String JDBC_DRIVER_FM11_JAR = "fmjdbc.jar";
    static final String JDBC_DRIVER_FM11 = "com.filemaker.jdbc.Driver";
    static final String JDBC_DRIVER_FM12_SUBFOLDER = "filemaker12";
    static final String JDBC_DRIVER_FM12_JAR = "fmjdbc.jar";
    static final String JDBC_DRIVER_FM12 = "com.filemaker.jdbc.Driver";

    /**
     * Per-instance pool keyed by source; canAccessSource and the failure path of checkSource call
     * drop(source) on it.
     */
    final FileMakerJDBCConnectionPool fmConnectionPool = new FileMakerJDBCConnectionPool();
    /**
     * Set only after a successful load, so a failed load is tried again on the next getJdbcUrl
     * call.
     */
    private static boolean driver10Loaded = false;
    /**
     * Null until the matching jar is found and its driver registered; a missing jar leaves it
     * null, so loading is retried on later calls.
     */
    public static Driver DRIVER_11 = null;
    public static Driver DRIVER_12 = null;

    @Override
    public boolean canAccessSource(Source.Source2 source) {
        boolean retVal = true;

        Log.main.finer("AutoSenderJDBC.canAccessSource: called with source = " + source.toString());
        Log.main.finer("AutoSenderJDBC.canAccessSource");

        SQLConnectionWithMarker mailConnection = null;
        try {
            mailConnection = fmConnectionPool.getConnectionWithMarker(source);
        } catch (SQLException e1) {
            Log.main.info("AutoSenderJDBC.canAccessSource: SQLException \"" + e1.getMessage()
                    + "\" thrown while connecting to database");
            retVal = false;
            fmConnectionPool.drop(source);
            return retVal;
        }
        try {
            // The fetched ResultSet is not read; the call only checks that the configured table
            // and field names are accepted by the query.
            getNewMessages(source, mailConnection, 1);
        } catch (Exception e) {
            Log.main.info("AutoSenderJDBC.canAccessSource: Exception \"" + e.getMessage()
                    + "\" thrown. Unable to fetch messages: do you have an error in the fieldnames?");
            retVal = false;
        }
        fmConnectionPool.drop(source);

        return retVal;
    }

    /**
     * Check given source to see if there are e-mails waiting to be sent.
     * 
     * @param source
     *            Account file
     */
    @Override
    public void checkSource(Source.Source2 source) {
        // Outer catch keeps any exception, including one from reading the source settings, from
        // reaching the caller; it is only logged.
        try {

        // The batch size caps rows twice: once as the query's row limit and again in the
        // conversion loop.
        long maxMailBatchSize = source.getMaxMailBatchSize();
        Log.main.finer("AutoSenderJDBC.checkSource: called with source = " + source.toString());
        Log.main.finer("AutoSenderJDBC.checkSource");

        SQLConnectionWithMarker mailConnection = null;
        try {
            mailConnection = fmConnectionPool.getConnectionWithMarker(source);

            try {
                ResultSet messagesResultSet = getNewMessages(source, mailConnection, (int)maxMailBatchSize);
                FileMakerMailRecord[] mailRecordTable = convertResultSetToFileMakerMailRecords(source,
                        messagesResultSet, maxMailBatchSize);



                // An empty table, from no pending rows or from every row failing conversion, skips
                // sending.
                if (mailRecordTable.length > 0) {
                    Log.main.config("AutoSenderJDBC.checkSource: processing " + Integer.toString(mailRecordTable.length)
                            + " mails");
                    sendMailRecords(source, mailRecordTable);
                }

            } catch (ExtendedSQLException exception) {
                // Query failed on the connection; log it, including the query when known.
                if (exception.getQuery() != null) {
                    Log.main.severe("AutoSenderJDBC.checkSource: Exception \"" + exception.getSQLException().getMessage()
                            + "\" thrown. query:'" + exception.getQuery() + "'. Unable to fetch message - connection issue");
                } else {
                    Log.main.severe("AutoSenderJDBC.checkSource: Exception \"" + exception.getSQLException().getMessage()
                            + "\" thrown. Unable to fetch message - connection issue");
                }
            } catch (Exception e) {
                // On failures other than a query error, the source's connection is dropped from
                // the pool; the ExtendedSQLException path above keeps it.
                Log.main.severe("AutoSenderJDBC.sendMessages: Exception \"" + e.getMessage()
                        + "\" thrown. Unable to fetch messages: do you have an error in the fieldnames?");
                fmConnectionPool.drop(source);
            }
        } catch (SQLException e1) {
            // Connecting failed, so nothing was fetched or sent on this check.
            mailConnection = null;
            Log.main.warning("AutoSenderJDBC.checkSource: SQLException \"" + e1.getMessage()
                    + "\" thrown while connecting to database");
        }

        } catch (Exception e) {
            Log.main.warning("AutoSenderJDBC.checkSource: exception thrown" + e.toString());
        }
    }

    /**
     * Converts at most maxMailBatchSize rows; AutoSenderHTTP hands its records in here too.
     */
    static FileMakerMailRecord[] convertResultSetToFileMakerMailRecords(Source.Source2 source,
            ResultSet messagesResultSet, long maxMailBatchSize) throws SQLException {
        // Counts down from the batch size. next() runs before the counter test, so reaching the
        // limit still advances one row. For example, with a size of 2 and rows A, B, C, A and B
        // are converted, the counter hits 0, next() moves to C and the loop ends. Rows that throw
        // during conversion are logged and skipped without using up the count. A size of 0 or less
        // yields an empty array.
        long mailCounter = maxMailBatchSize;
        LinkedList<FileMakerMailRecord> mailRecordList = new LinkedList<FileMakerMailRecord>();
        while (messagesResultSet.next() && mailCounter > 0) {
            try {

                FileMakerMailRecord mailRecord = convertResultSetToFileMakerMailRecord(source,
                        messagesResultSet);
                mailRecordList.add(mailRecord);
                mailCounter--;
            } catch (Exception exception) {
                Log.main.severe("AutoSenderJDBC.checkSource: Exception \"" + exception.getMessage()
                        + "\" thrown. Unable to fetch message: do you have an error in the fieldnames?");
            }
        }
        return mailRecordList.toArray(new FileMakerMailRecord[0]);
    }

    /**
     * Reads each mapped column by its configured name. A field whose name is empty is skipped, and
     * the record keeps whatever the constructor set. A column that reads as null becomes "".
     */
    private static FileMakerMailRecord convertResultSetToFileMakerMailRecord(Source.Source2 source, ResultSet messagesResultSet) throws SQLException {

        FileMakerMailRecord mail = new FileMakerMailRecord(source);

        Fields.Fields2 fileMakerFieldNames = source.getFields();

        if (Utilities.isNotEmpty(fileMakerFieldNames.getId())) {
            String mailId = messagesResultSet.getString(fileMakerFieldNames.getId());
            if (mailId == null) {
                mailId = "";
            }
            mail.setMailId(mailId);
        }

        if (Utilities.isNotEmpty(fileMakerFieldNames.getFrom())) {
            String from = messagesResultSet.getString(fileMakerFieldNames.getFrom());
            if (from == null) {
                from = "";
            }
            String nameFrom = "";
            if (from.indexOf("<") < 0 && Utilities.isNotEmpty(fileMakerFieldNames.getNamefrom()) && !FileMakerMailRecord.isMultiAddressString(from)) {
                nameFrom = messagesResultSet.getString(fileMakerFieldNames.getNamefrom());
                if (nameFrom == null) {
                    nameFrom = "";
                }
            }
            if (Utilities.isEmpty(nameFrom)) {
                mail.setFrom(from);
            } else {
                mail.setFrom(nameFrom + " <" + from + ">");
            }
        }

        if (Utilities.isNotEmpty(fileMakerFieldNames.getTo())) {

            String to = messagesResultSet.getString(fileMakerFieldNames.getTo());
            if (to == null) {
                to = "";
            }
            String nameTo = "";
            // Same rule as for the sender. An address that already has '<' or holds several
            // addresses ignores the name column.
            if (to.indexOf("<") < 0 && Utilities.isNotEmpty(fileMakerFieldNames.getNameto()) && !FileMakerMailRecord.isMultiAddressString(to)) {
                nameTo = messagesResultSet.getString(fileMakerFieldNames.getNameto());
                if (nameTo == null) {
                    nameTo = "";
                }
            }
            if (Utilities.isEmpty(nameTo)) {
                mail.setTo(to);
            } else {
                mail.setTo(nameTo + " <" + to + ">");
            }
        }

        if (Utilities.isNotEmpty(fileMakerFieldNames.getSubject())) {
            String subject = messagesResultSet.getString(fileMakerFieldNames.getSubject());
            if (subject == null) {
                subject = "";
            }
            mail.setRawSubject(subject);
        }

        if (Utilities.isNotEmpty(fileMakerFieldNames.getReplyTo())) {
            String replyTo = messagesResultSet.getString(fileMakerFieldNames.getReplyTo());
            if (replyTo == null) {
                replyTo = "";
            }
            mail.setReplyTo(replyTo);
        }

        if (Utilities.isNotEmpty(fileMakerFieldNames.getCc())) {
            String cc = messagesResultSet.getString(fileMakerFieldNames.getCc());
            if (cc == null) {
                cc = "";
            }
            mail.setCc(cc);
        }

        if (Utilities.isNotEmpty(fileMakerFieldNames.getBcc())) {
            String bcc = messagesResultSet.getString(fileMakerFieldNames.getBcc());
            if (bcc == null) {
                bcc = "";
            }
            mail.setBcc(bcc);
        }


        if (Utilities.isNotEmpty(fileMakerFieldNames.getBody())) {
            String body = messagesResultSet.getString(fileMakerFieldNames.getBody());
            if (body == null) {
                body = "";
            }
            mail.setRawBody(body);
        }
        if (Utilities.isNotEmpty(fileMakerFieldNames.getHtmlBody())) {
            String htmlBody = messagesResultSet.getString(fileMakerFieldNames.getHtmlBody());
            if (htmlBody == null) {
                htmlBody = "";
            }
            mail.setRawHtmlBody(htmlBody);
        }

        if (Utilities.isNotEmpty(fileMakerFieldNames.getAttachments())) {
            String attachments = messagesResultSet.getString(fileMakerFieldNames.getAttachments());
            if (attachments == null) {
                attachments = "";
            }
            mail.setAttachmentURLs(attachments);
        }

        return mail;
    }


    @Override
    public void endRun() {
        // Unused connections are closed before the base class finishes the run.
        fmConnectionPool.closeUnusedMailConnections();

        super.endRun();
    }

    public static void initialize() {
    }

    /**
     * Loads at most one driver per call, picked by the protocol string; any protocol other than
     * "jdbc", "jdbc11" or "jdbc12" loads nothing, and a driver already loaded is skipped. Failures
     * are logged, never thrown.
     */
    private static void loadJdbcDrivers(String protocol) {
        Log.main.finer("AutoSenderJDBC.loadJdbcDrivers: called");

        if (!driver10Loaded && protocol.equals("jdbc")) {
            try {
                Log.main.fine("AutoSenderJDBC.loadJdbcDrivers: loading Sequelink FileMaker JDBC driver");
                // Loading the class runs its static initializer, where JDBC drivers conventionally
                // register themselves with DriverManager.
                Class.forName(JDBC_DRIVER_FM10_AND_BEFORE).newInstance();
                driver10Loaded = true;
            } catch (Exception e) {
                Log.main.warning("AutoSenderJDBC.loadJdbcDrivers: throws Exception \"" + e.getMessage() + "\"");
            }
        } else if (DRIVER_11 == null && protocol.equals("jdbc11")) {
            try {
                File jarFile = FMJDBCClassLoader.findJarFile(JDBC_DRIVER_FM11_SUBFOLDER, JDBC_DRIVER_FM11_JAR);
                if (jarFile != null) {
                    // The driver is loaded through its own class loader from the found jar. It is
                    // then wrapped in DriverShim, and the wrapper, not the raw driver, is
                    // registered with DriverManager.
                    ClassLoader loader = new FMJDBCClassLoader(jarFile.getPath());
                    Class.forName(JDBC_DRIVER_FM11, true, loader).newInstance();
                    Driver d = (Driver) Class.forName(JDBC_DRIVER_FM11, true, loader).newInstance();
                    DRIVER_11 = new DriverShim(d);
                    DriverManager.registerDriver(DRIVER_11);
                    Log.main.fine("AutoSenderJDBC.loadJdbcDrivers: loading FileMaker JDBC driver");
                } else {
                    Log.main.warning("AutoSenderJDBC.loadJdbcDrivers: cannot load FileMaker 11 JDBC driver - jar file not found");
                }
            } catch (Exception e) {
                Log.main.warning("AutoSenderJDBC.loadJdbcDrivers: throws Exception \"" + e.getMessage() + "\"");
            }
        } else if (DRIVER_12 == null && protocol.equals("jdbc12")) {
            try {
                File jarFile = FMJDBCClassLoader.findJarFile(JDBC_DRIVER_FM12_SUBFOLDER, JDBC_DRIVER_FM12_JAR);
                if (jarFile != null) {
                    ClassLoader loader = new FMJDBCClassLoader(jarFile.getPath());
                    Class.forName(JDBC_DRIVER_FM12, true, loader).newInstance();
                    Driver d = (Driver) Class.forName(JDBC_DRIVER_FM12, true, loader).newInstance();
                    DRIVER_12 = new DriverShim(d);
                    DriverManager.registerDriver(DRIVER_12);
                    Log.main.fine("AutoSenderJDBC.loadJdbcDrivers: loading FileMaker JDBC driver");
                } else {
                    Log.main.warning("AutoSenderJDBC.loadJdbcDrivers: cannot load FileMaker 12 JDBC driver - jar file not found");
                }
            } catch (Exception e) {
                Log.main.warning("AutoSenderJDBC.loadJdbcDrivers: throws Exception \"" + e.getMessage() + "\"");
            }
        }
    }

    /**
     * Runs the pending-mail SELECT with a row limit; failures come back as ExtendedSQLException,
     * which checkSource logs together with the query.
     */
    private ResultSet getNewMessages(Source.Source2 source, SQLConnectionWithMarker mailConnection, int maxRows) throws ExtendedSQLException {

        String query = getSelectNewMessagesQuery(source);
        return mailConnection.fetch(query, maxRows);
    }

    /**
     * Sets the status of a mail in the fileMaker source.
     * 
     * @param source
     *            Source file
     * @param mailId
     *            Internal unique identification of the mail
     * @param status
     *            Status to be set
     */
    @Override
    protected void setMailRecordStatus(Source.Source2 source, String mailId, String status) {
        // Builds UPDATE <occurrence> SET <status field> = <quoted status> WHERE <id field> =
        // mailId. The status is quoted with Utilities.quote, while mailId goes into CondEq as
        // given.
        Assignment assignments = new AssignField(source.getFields().getStatus(), Utilities.quote(status));
        String query = (new Update(source.getOccurrence())).set(assignments).where(new CondEq(source.getFields().getId(), mailId)).toString();

        Log.main.fine("AutoSenderJDBC.setMailRecordStatus: executing: " + query);

        // Any failure, whether connecting or executing, is only logged, so the caller is never
        // told that the status was not written.
        try {
            SQLConnectionWithMarker connection = fmConnectionPool.getConnectionWithMarker(source);
            connection.execute(query);
        } catch (Exception exception) {
            Log.main.info("AutoSenderJDBC.setMailRecordStatus: error updating mail status, error code = "
                    + exception.toString());
        }
    }

    public static String getJdbcUrl(Source.Source2 source) {

        loadJdbcDrivers(source.getProtocol());

        String url;
        if (source.getProtocol().equals("jdbc")) {
            url = "jdbc:sequelink://" + source.getServer() + ":" + (source.getPort() == 0L ? 2399L : source.getPort());
            if (Utilities.isNotEmpty(source.getDatasource())) {
                url = url + ";serverdatasource=" + source.getDatasource();
            }
        } else {
            url = "jdbc:filemaker://" + source.getServer() + ":" + (source.getPort() == 0L ? 2399L : source.getPort());
            if (Utilities.isNotEmpty(source.getDatasource())) {
                url = url + "/" + source.getDatasource();
            }
        }

        return url;
    }

    /**
     * Builds SELECT over the non-empty field names in a fixed order: id, from, namefrom, replyTo,
     * to, nameto, cc, bcc, subject, body, htmlBody, attachments. It restricts the rows to those
     * whose status field equals the string '0'. The status field itself is not selected.
     */
    public static String getSelectNewMessagesQuery(Source.Source2 source) {

        Fields.Fields2 fields = source.getFields();

        Vector<String> fieldArray = new Vector<String>();
        if (Utilities.isNotEmpty(fields.getId())) {
            fieldArray.add(fields.getId());
        }
        if (Utilities.isNotEmpty(fields.getFrom())) {
            fieldArray.add(fields.getFrom());
        }
        if (Utilities.isNotEmpty(fields.getNamefrom())) {
            fieldArray.add(fields.getNamefrom());
        }
        if (Utilities.isNotEmpty(fields.getReplyTo())) {
            fieldArray.add(fields.getReplyTo());
        }
        if (Utilities.isNotEmpty(fields.getTo())) {
            fieldArray.add(fields.getTo());
        }
        if (Utilities.isNotEmpty(fields.getNameto())) {
            fieldArray.add(fields.getNameto());
        }
        if (Utilities.isNotEmpty(fields.getCc())) {
            fieldArray.add(fields.getCc());
        }
        if (Utilities.isNotEmpty(fields.getBcc())) {
            fieldArray.add(fields.getBcc());
        }
        if (Utilities.isNotEmpty(fields.getSubject())) {
            fieldArray.add(fields.getSubject());
        }
        if (Utilities.isNotEmpty(fields.getBody())) {
            fieldArray.add(fields.getBody());
        }
        if (Utilities.isNotEmpty(fields.getHtmlBody())) {
            fieldArray.add(fields.getHtmlBody());
        }
        if (Utilities.isNotEmpty(fields.getAttachments())) {
            fieldArray.add(fields.getAttachments());
        }
        // The Vector is copied into the plain array that the Select constructor takes.
        String[] usedFieldArray = new String[fieldArray.size()];
        for (int idx = 0; idx < fieldArray.size(); idx++) {
            usedFieldArray[idx] = fieldArray.get(idx);
        }

        return (new Select(usedFieldArray)).from(source.getOccurrence()).where(new CondEq(fields.getStatus(), "'0'")).toString();

    }

    @Override
    public void startRun() {
        // The pool is cleared after the base class has started the run.
        super.startRun();
        fmConnectionPool.clearConnections();
    }

}
