/*
 * Stand-in for FileMaker Server, for tests and tries. H2's TCP server holds the data: a database
 * per FileMaker file, a table per table occurrence or layout, a column per field; the SequeLink
 * stand-in driver connects to it. A small HTTP and HTTPS server answers FileMaker's XML web
 * publishing requests (/fmi/xml/fmresultset.xml: -find, -edit) from the same data, as
 * the user given by HTTP basic authentication. A record's record-id is its H2 _ROWID_.
 *
 * java com.elmeto.stubs.FileMakerServer [--data DIR] [--tcp-port 2399] [--http-port 8081]
 *      [--https-port 8443 --keystore FILE --storepass PASSWORD]
 *      [--script FILE --db mails --user USER --password PASSWORD]
 */
package com.elmeto.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.h2.tools.RunScript;
import org.h2.tools.Server;

/**
 * Keeps FileMaker-shaped data in an H2 TCP server and answers XML publishing requests from it over
 * loopback HTTP or HTTPS. Each request's query parameters and basic-auth credentials open a JDBC
 * connection to the database named by -db. That connection runs either a -find or an -edit
 * followed by a re-read of the record, and the rows come back as fmresultset XML. Construct the
 * server first, then call serveXml once per port; stop shuts the web servers before H2.
 */
public class FileMakerServer {
    static final String kXmlPath = "/fmi/xml/fmresultset.xml";

    private final Server tcpServer;
    private final List<HttpServer> webServers = new ArrayList<HttpServer>();
    private final int tcpPort;

    public FileMakerServer(File dataFolder, int tcpPort) throws SQLException {
        this.tcpPort = tcpPort;
        tcpServer = Server.createTcpServer("-tcpPort", String.valueOf(tcpPort),
                "-baseDir", dataFolder.getAbsolutePath(), "-ifNotExists").start();
    }

    public String getJdbcUrl(String db) {
        return "jdbc:h2:tcp://localhost:" + tcpPort + "/" + db;
    }

    /** Serves XML web publishing on the loopback port; over https when sslContext is given. */
    public void serveXml(int port, SSLContext sslContext) throws IOException {
        InetSocketAddress address = new InetSocketAddress(InetAddress.getLoopbackAddress(), port);
        HttpServer server;
        if (sslContext == null) {
            server = HttpServer.create(address, 0);
        } else {
            HttpsServer httpsServer = HttpsServer.create(address, 0);
            httpsServer.setHttpsConfigurator(new HttpsConfigurator(sslContext));
            server = httpsServer;
        }
        server.createContext(kXmlPath, this::handle);
        server.start();
        webServers.add(server);
    }

    public void runScript(String db, String user, String password, File script) throws SQLException, IOException {
        RunScript.execute(getJdbcUrl(db), user, password, script.getPath(), StandardCharsets.UTF_8, false);
    }

    public void stop() {
        for (HttpServer server : webServers)
            server.stop(0);
        tcpServer.stop();
    }

    public static SSLContext sslContext(File keyStore, String password) throws Exception {
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(KeyStore.getInstance(keyStore, password.toCharArray()), password.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keyManagers.getKeyManagers(), null, null);
        return context;
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> params = new LinkedHashMap<String, String>();
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : (query == null ? "" : query).split("&")) {
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        String user = null;
        String password = null;
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (authorization != null && authorization.startsWith("Basic ")) {
            String[] credentials = new String(Base64.getDecoder().decode(authorization.substring(6)),
                    StandardCharsets.UTF_8).split(":", 2);
            user = credentials[0];
            password = credentials.length > 1 ? credentials[1] : "";
        }
        String body;
        try (Connection connection = DriverManager.getConnection(getJdbcUrl(params.get("-db")), user, password)) {
            body = answer(connection, params);
        } catch (SQLException e) {
            if (e.getErrorCode() != org.h2.api.ErrorCode.WRONG_USER_OR_PASSWORD) {
                body = resultSet("802", params, null);
            } else {
                exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"FileMaker\"");
                exchange.sendResponseHeaders(401, -1);
                exchange.close();
                return;
            }
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "text/xml;charset=UTF-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /**
     * Runs the request; names are checked against the layout's columns before they are quoted into
     * the SQL, values are parameters.
     */
    private static String answer(Connection connection, Map<String, String> params) throws SQLException {
        String layout = quote(params.get("-lay"));
        Map<String, String> columns = new HashMap<String, String>();
        try (ResultSet empty = connection.createStatement().executeQuery("SELECT * FROM " + layout + " WHERE 1=0")) {
            ResultSetMetaData metaData = empty.getMetaData();
            for (int i = 1; i <= metaData.getColumnCount(); i++)
                columns.put(metaData.getColumnName(i), quote(metaData.getColumnName(i)));
        } catch (SQLException e) {
            return resultSet("105", params, null);
        }
        List<String> names = new ArrayList<String>();
        List<String> values = new ArrayList<String>();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (entry.getKey().startsWith("-"))
                continue;
            if (!columns.containsKey(entry.getKey()))
                return resultSet("102", params, null);
            // Each field here matches by exact SQL equality, whereas FileMaker Server's find
            // matches words that begin with the given text.
            names.add(columns.get(entry.getKey()) + "=?");
            values.add(entry.getValue());
        }
        String select = "SELECT _ROWID_, * FROM " + layout;
        if (params.containsKey("-edit")) {
            values.add(params.get("-recid"));
            try (PreparedStatement update = connection.prepareStatement(
                    "UPDATE " + layout + " SET " + String.join(", ", names) + " WHERE _ROWID_=?")) {
                if (execute(update, values).getUpdateCount() == 0)
                    return resultSet("101", params, null);
            } catch (SQLException e) {
                return resultSet("101", params, null);
            }
            names = List.of("_ROWID_=?");
            values = List.of(params.get("-recid"));
        } else if (!params.containsKey("-find")) {
            return resultSet("4", params, null);
        }
        if (!names.isEmpty())
            select += " WHERE " + String.join(" AND ", names);
        try (PreparedStatement find = connection.prepareStatement(select)) {
            String records = records(execute(find, values).getResultSet());
            return resultSet(records.isEmpty() ? "401" : "0", params, records);
        }
    }

    private static PreparedStatement execute(PreparedStatement statement, List<String> values) throws SQLException {
        for (int i = 0; i < values.size(); i++)
            statement.setString(i + 1, values.get(i));
        statement.execute();
        return statement;
    }

    private static String records(ResultSet rows) throws SQLException {
        StringBuilder xml = new StringBuilder();
        ResultSetMetaData metaData = rows.getMetaData();
        while (rows.next()) {
            // mod-id is always 0 in this stub, whereas FileMaker Server reports a modification
            // count that rises with each edit.
            xml.append("<record record-id=\"").append(rows.getLong(1)).append("\" mod-id=\"0\">");
            for (int i = 2; i <= metaData.getColumnCount(); i++) {
                String value = rows.getString(i);
                xml.append("<field name=\"").append(escape(metaData.getColumnName(i))).append("\"><data>")
                        .append(value == null ? "" : escape(value)).append("</data></field>");
            }
            xml.append("</record>\n");
        }
        return xml.toString();
    }

    private static String resultSet(String error, Map<String, String> params, String records) {
        // The reply has only error, datasource and resultset; FileMaker Server's fmresultset also
        // carries product and metadata elements and count attributes on resultset.
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<fmresultset xmlns=\"http://www.filemaker.com/xml/fmresultset\" version=\"1.0\">\n"
                + "<error code=\"" + error + "\"/>\n"
                + "<datasource database=\"" + escape(String.valueOf(params.get("-db")))
                + "\" layout=\"" + escape(String.valueOf(params.get("-lay"))) + "\"/>\n"
                + "<resultset>\n" + (records == null ? "" : records) + "</resultset>\n"
                + "</fmresultset>\n";
    }

    private static String quote(String name) {
        return "\"" + String.valueOf(name).replace("\"", "\"\"") + "\"";
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    public static void main(String[] args) throws Exception {
        Map<String, String> options = new HashMap<String, String>();
        options.put("--data", "target/filemaker");
        options.put("--tcp-port", "2399");
        options.put("--http-port", "8081");
        options.put("--db", "mails");
        for (int i = 0; i + 1 < args.length; i += 2)
            options.put(args[i], args[i + 1]);

        FileMakerServer server = new FileMakerServer(new File(options.get("--data")),
                Integer.parseInt(options.get("--tcp-port")));
        if (options.containsKey("--script")) {
            server.runScript(options.get("--db"), options.get("--user"), options.get("--password"),
                    new File(options.get("--script")));
        }
        server.serveXml(Integer.parseInt(options.get("--http-port")), null);
        if (options.containsKey("--https-port")) {
            server.serveXml(Integer.parseInt(options.get("--https-port")),
                    sslContext(new File(options.get("--keystore")), options.get("--storepass")));
        }
        System.err.println("FileMaker stand-in: JDBC (H2) on port " + options.get("--tcp-port")
                + ", XML web publishing on http port " + options.get("--http-port")
                + (options.containsKey("--https-port") ? " and https port " + options.get("--https-port") : ""));
    }
}
