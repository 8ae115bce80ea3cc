/*
 * Reads pending mails from a database published over HTTP and writes each mail's status back.
 * findNewMessages asks for the records whose status field is "0", request fetches and parses the
 * XML answer, and getErrorCode reads the code of its first error element. checkSource turns the
 * records into a ResultSet with toResultSet, lets AutoSenderJDBC build mail records from it, and
 * hands them to sendMailRecords. setMailRecordStatus later edits each record by the record-id that
 * toResultSet stored in the id column, so that column must hold the record-id and not a field
 * value.
 */
package com.elmeto.autosender;

import com.handekyn.autosender.xmlbeans.Source;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.sql.rowset.CachedRowSet;
import javax.sql.rowset.RowSetMetaDataImpl;
import javax.sql.rowset.RowSetProvider;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Polls sources whose protocol is http or https through FileMaker's XML web publishing: a find
 * for status 0 reads the pending mails, and each mail's status is written back by its record-id.
 */
public class AutoSenderHTTP extends AbstractAutoSender {

    /**
     * Error codes are compared as strings with the error element's code attribute. canAccessSource
     * accepts both codes, while checkSource sends mail only on "0".
     */
    static final String kFMError_None = "0";
    static final String kFMError_NoRecordsMatch = "401";

    public static void initialize() {
    }

    /**
     * Port 0 means the protocol's own port: 80 for http, 443 for https.
     */
    private static FileMakerXMLDatabaseQuery getQuery(Source.Source2 source) {
        // Case is ignored, so "HTTPS" and "https" both select SSL and, with port 0, port 443; any
        // non-zero port is kept as given.
        boolean useSsl = source.getProtocol().equalsIgnoreCase(AutoSender.kProtocolName_HTTPS);
        int port = (int)source.getPort();
        if (port == 0) {
            port = useSsl ? 443 : 80;
        }
        return new FileMakerXMLDatabaseQuery(source.getServer(), port, source.getDatasource(),
                source.getOccurrence(), useSsl);
    }

    /**
     * Sends the request with the source's username and password and returns the fmresultset
     * document.
     */
    private static Document request(Source.Source2 source, String url) throws Exception {
        Log.main.fine("AutoSenderHTTP.request: " + url);
        AutoSenderHTTPAuthenticator authenticator = new AutoSenderHTTPAuthenticator();
        // The credentials are joined with ':' here and split again at the first ':' by
        // setUserInfo. The authenticator is set on this connection only, not as the process-wide
        // default.
        authenticator.setUserInfo(source.getUsername() + ":" + source.getPassword());
        HttpURLConnection connection = (HttpURLConnection)new URL(url).openConnection();
        connection.setAuthenticator(authenticator);
        // try-with-resources closes the response stream whether parsing ends or fails. An HTTP
        // error status makes getInputStream throw, which every caller catches and logs.
        try (InputStream in = connection.getInputStream()) {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
        }
    }

    private static String getErrorCode(Document document) {
        // Only the first error element is read, and its code is returned as text, for example "0"
        // or "401".
        return ((Element)document.getElementsByTagName("error").item(0)).getAttribute("code");
    }

    private static Document findNewMessages(Source.Source2 source) throws Exception {
        Map<String, String> criteria = new HashMap<String, String>();
        // The status field's name comes from the source's field mapping, so the find matches
        // records whose configured status field equals "0".
        criteria.put(source.getFields().getStatus(), "0");
        return request(source, getQuery(source).find(criteria));
    }

    /**
     * The records as rows whose columns are their field names. The mail id column holds the
     * record-id, by which setMailRecordStatus edits the record.
     */
    private static ResultSet toResultSet(Source.Source2 source, Document document) throws SQLException {
        String idField = source.getFields().getId();
        LinkedHashSet<String> columns = new LinkedHashSet<String>();
        // The id column is added first, so it becomes column 1. Because the set keeps insertion
        // order and drops duplicates, each field name gets one column, in the order it first
        // appears across all records.
        columns.add(idField);
        List<Map<String, String>> rows = new LinkedList<Map<String, String>>();
        NodeList records = document.getElementsByTagName("record");
        for (int i = 0; i < records.getLength(); i++) {
            Element record = (Element)records.item(i);
            Map<String, String> row = new HashMap<String, String>();
            NodeList fields = record.getElementsByTagName("field");
            for (int j = 0; j < fields.getLength(); j++) {
                Element field = (Element)fields.item(j);
                NodeList data = field.getElementsByTagName("data");
                columns.add(field.getAttribute("name"));
                // A field without a data child becomes null. A record that lacks a field other
                // records have also reads null later, because row.get returns null for it.
                row.put(field.getAttribute("name"), data.getLength() > 0 ? data.item(0).getTextContent() : null);
            }
            // This is put after the field loop, so the record-id replaces any field value that
            // shares the id field's name.
            row.put(idField, record.getAttribute("record-id"));
            rows.add(row);
        }

        // Every column is declared VARCHAR and nullable, which matches the strings and nulls
        // stored in the rows.
        RowSetMetaDataImpl metaData = new RowSetMetaDataImpl();
        metaData.setColumnCount(columns.size());
        int column = 1;
        for (String name : columns) {
            metaData.setColumnName(column, name);
            metaData.setColumnType(column, Types.VARCHAR);
            metaData.setNullable(column++, ResultSetMetaData.columnNullable);
        }
        CachedRowSet rowSet = RowSetProvider.newFactory().createCachedRowSet();
        rowSet.setMetaData(metaData);
        for (Map<String, String> row : rows) {
            // Each row is filled in the insert row and committed with insertRow. Values go in by
            // column position, in the same set order as the metadata.
            rowSet.moveToInsertRow();
            column = 1;
            for (String name : columns) {
                rowSet.updateString(column++, row.get(name));
            }
            rowSet.insertRow();
        }
        // Leaves the insert row and moves before the first row, so the caller's first next() lands
        // on the first record. With no records, the set has the id column but no rows.
        rowSet.moveToCurrentRow();
        rowSet.beforeFirst();
        return rowSet;
    }

    /**
     * True when the find for new mails answers with no error or with "no records match".
     */
    @Override
    public boolean canAccessSource(Source.Source2 source) {
        Log.main.finer("AutoSenderHTTP.canAccessSource: called with source = " + source.toString());
        try {
            String error = getErrorCode(findNewMessages(source));
            // A "no records match" answer still shows that the server, credentials and layout
            // answered, so it counts as accessible. Any exception yields false.
            return error.equals(kFMError_None) || error.equals(kFMError_NoRecordsMatch);
        } catch (Exception e) {
            Log.main.info("AutoSenderHTTP.canAccessSource: Exception \"" + e.getMessage()
                    + "\" thrown. Unable to fetch messages");
            return false;
        }
    }

    /**
     * Check given source to see if there are e-mails waiting to be sent. A failed request or a
     * FileMaker error is logged and the pass goes on with the next source.
     */
    @Override
    public void checkSource(Source.Source2 source) {
        Log.main.finer("AutoSenderHTTP.checkSource: called with source = " + source.toString());
        try {
            Document document = findNewMessages(source);
            String error = getErrorCode(document);
            // No pending mails: return quietly without logging.
            if (error.equals(kFMError_NoRecordsMatch)) {
                return;
            }
            if (!error.equals(kFMError_None)) {
                Log.main.severe("AutoSenderHTTP.checkSource: FileMaker error " + error
                        + ". Unable to fetch messages: do you have an error in the layout or fieldnames?");
                return;
            }
            // toResultSet gives the records the shape of query rows, so AutoSenderJDBC's
            // conversion can read them. The source's maximum batch size is passed as the last
            // argument.
            FileMakerMailRecord[] mailRecordTable = AutoSenderJDBC.convertResultSetToFileMakerMailRecords(source,
                    toResultSet(source, document), source.getMaxMailBatchSize());
            if (mailRecordTable.length > 0) {
                Log.main.config("AutoSenderHTTP.checkSource: processing " + Integer.toString(mailRecordTable.length)
                        + " mails");
                sendMailRecords(source, mailRecordTable);
            }
        } catch (Exception e) {
            Log.main.severe("AutoSenderHTTP.checkSource: Exception \"" + e.getMessage()
                    + "\" thrown. Unable to fetch messages - connection issue");
        }
    }

    /**
     * Sets the status of a mail by its record-id; a failure is logged, not thrown.
     */
    @Override
    protected void setMailRecordStatus(Source.Source2 source, String recid, String status) {
        Map<String, String> data = new HashMap<String, String>();
        data.put(source.getFields().getStatus(), status);
        try {
            // The update is addressed by recid, the record-id that toResultSet placed in the id
            // column, and only "0" counts as success. Server errors and exceptions are both logged
            // at info level, so a failed status update never reaches the caller.
            String error = getErrorCode(request(source, getQuery(source).update(recid, data)));
            if (!error.equals(kFMError_None)) {
                Log.main.info("AutoSenderHTTP.setMailRecordStatus: error updating mail status, FileMaker error = "
                        + error);
            }
        } catch (Exception exception) {
            Log.main.info("AutoSenderHTTP.setMailRecordStatus: error updating mail status, error code = "
                    + exception.toString());
        }
    }
}
