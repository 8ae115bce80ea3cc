/*
 * Starts GreenMail with SMTP and SMTPS, and a FileMakerServer with a JDBC TCP port and plain and
 * TLS XML ports, once per JVM, all using one self-signed PKCS12 key store made by keytool. Helpers
 * create and fill mail tables over JDBC, read back a row's status, and build Source2 settings
 * aimed at these servers. start must run before connect, createTable, insert and status, which use
 * the fileMaker field. source still works before start and then uses SMTP port 25.
 */
package com.elmeto.autosender;

import com.elmeto.stubs.FileMakerServer;
import com.handekyn.autosender.xmlbeans.Fields;
import com.handekyn.autosender.xmlbeans.SmtpDocument;
import com.handekyn.autosender.xmlbeans.Source;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.icegreen.greenmail.util.ServerSetupTest;

import java.io.File;
import java.net.ServerSocket;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

/**
 * GreenMail (SMTP, and SMTPS on the stand-in's certificate) and the FileMaker stand-in, started
 * once for all tests on free loopback ports, and sources that point at them. Each test uses tables
 * of its own.
 */
class MailHosts {
    /**
     * These credentials are used for every JDBC connection made here and copied into every source
     * that source builds, so the program logs in as the same user.
     */
    static final String kUser = "autosender";
    static final String kPassword = "secret";
    static GreenMail smtp;
    static FileMakerServer fileMaker;
    /**
     * Set by start from freePort: tcpPort serves JDBC, and httpPort and httpsPort serve the XML
     * requests without and with TLS.
     */
    static int tcpPort;
    static int httpPort;
    static int httpsPort;

    /**
     * Being synchronized and returning once smtp is set, start can be called from every test class
     * and the servers are started only once.
     */
    static synchronized void start() throws Exception {
        if (smtp != null)
            return;
        File data = new File("target/filemaker-test");
        // The directory is emptied first so that keytool writes a new key store instead of meeting
        // one from an earlier run.
        Utilities.recursiveDelete(data);
        File keyStore = new File(data, "filemaker.p12");
        data.mkdirs();
        new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "filemaker",
                "-keyalg", "RSA", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1",
                "-keystore", keyStore.getPath(), "-storetype", "PKCS12", "-storepass", "changeit")
                .inheritIO().start().waitFor();
        // The JVM-wide trust store is this same key store, so SSL clients accept the self-signed
        // certificate. GreenMail's TLS properties are set before it is created.
        System.setProperty("javax.net.ssl.trustStore", keyStore.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        System.setProperty("greenmail.tls.keystore.file", keyStore.getPath());
        System.setProperty("greenmail.tls.keystore.password", "changeit");
        // dynamicPort takes free ports instead of the fixed test ports.
        smtp = new GreenMail(new ServerSetup[] { ServerSetupTest.SMTP.dynamicPort(), ServerSetupTest.SMTPS.dynamicPort() });
        smtp.start();
        // The assignments inside the calls keep each chosen port for source and the tests.
        fileMaker = new FileMakerServer(data, tcpPort = freePort());
        fileMaker.serveXml(httpPort = freePort(), null);
        fileMaker.serveXml(httpsPort = freePort(), FileMakerServer.sslContext(keyStore, "changeit"));
    }

    static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /**
     * The "mails" database is the same one that source names as its datasource.
     */
    static Connection connect() throws Exception {
        return DriverManager.getConnection(fileMaker.getJdbcUrl("mails"), kUser, kPassword);
    }

    static void createTable(String table) throws Exception {
        try (Connection connection = connect(); Statement statement = connection.createStatement()) {
            // Names are double-quoted so that columns like "from" and "to", and tables with spaces
            // such as "secure mails", work. insert never fills nameto.
            statement.execute("CREATE TABLE \"" + table + "\" (\"id\" VARCHAR, \"from\" VARCHAR, \"to\" VARCHAR,"
                    + " \"nameto\" VARCHAR, \"subject\" VARCHAR, \"body\" VARCHAR, \"attachments\" VARCHAR, \"status\" VARCHAR)");
        }
    }

    /** A pending mail from shop@example.com; null leaves a field empty. */
    static void insert(String table, String id, String to, String subject, String attachments) throws Exception {
        // Each row starts with status '0' and the body 'Hello.'; the mail passes read status '0'
        // as pending.
        try (Connection connection = connect(); PreparedStatement insert = connection.prepareStatement(
                "INSERT INTO \"" + table + "\" (\"id\", \"from\", \"to\", \"subject\", \"body\", \"attachments\", \"status\")"
                + " VALUES (?, 'shop@example.com', ?, ?, 'Hello.', ?, '0')")) {
            insert.setString(1, id);
            insert.setString(2, to);
            insert.setString(3, subject);
            insert.setString(4, attachments);
            insert.execute();
        }
    }

    static String status(String table, String id) throws Exception {
        try (Connection connection = connect(); PreparedStatement select = connection.prepareStatement(
                "SELECT \"status\" FROM \"" + table + "\" WHERE \"id\"=?")) {
            select.setString(1, id);
            ResultSet row = select.executeQuery();
            // The id is expected to exist; the first matching row's status is returned.
            row.next();
            return row.getString(1);
        }
    }

    /**
     * Builds an active source for this protocol and port on localhost. occurrence is the table or
     * layout name inside the "mails" datasource.
     */
    static Source.Source2 source(String protocol, int port, String occurrence) {
        Source.Source2 source = Source.Source2.Factory.newInstance();
        source.setActive(true);
        source.setProtocol(protocol);
        source.setServer("localhost");
        source.setPort(port);
        source.setDatasource("mails");
        source.setOccurrence(occurrence);
        source.setUsername(kUser);
        source.setPassword(kPassword);
        SmtpDocument.Smtp smtpSettings = source.addNewSmtp();
        smtpSettings.setServer("localhost");
        // If start has not run, smtp is null and the SMTP port falls back to 25.
        smtpSettings.setPort(smtp == null ? 25 : smtp.getSmtp().getPort());
        // Each field maps to the column of the same name made by createTable.
        Fields.Fields2 fields = source.addNewFields();
        fields.setId("id");
        fields.setFrom("from");
        fields.setTo("to");
        fields.setNameto("nameto");
        fields.setSubject("subject");
        fields.setBody("body");
        fields.setAttachments("attachments");
        fields.setStatus("status");
        return source;
    }
}
