/*
 * Tests AutoSenderAttachmentFetcher against local files and an in-process HTTP server that counts
 * its downloads. fetch sets the ignore-errors preference before each construction, so every call
 * changes the shared general settings; the cache path is set once in serve, after the cache folder
 * is emptied. The tests check where fetched files end up, whether they are reused, and which files
 * are returned for deletion after use.
 */
package com.elmeto.autosender;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

import javax.mail.MessagingException;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class AutoSenderAttachmentFetcherTest {
    static final File kCache = new File("target/test-fetcher-cache");
    static final AtomicInteger downloads = new AtomicInteger();
    static HttpServer server;
    static String base;

    /** Serves "report" bodies; ?name=X answers with that Content-Disposition file name. */
    @BeforeClass
    public static void serve() throws Exception {
        // Port 0 picks a free loopback port, which is read back into base once the server has
        // started.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            downloads.incrementAndGet();
            String query = exchange.getRequestURI().getQuery();
            if (query != null)
                exchange.getResponseHeaders().add("Content-Disposition", "attachment; filename=" + query.substring(5));
            // A content length of 6 matches the six bytes of "report".
            exchange.sendResponseHeaders(200, 6);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write("report".getBytes());
            }
        });
        server.start();
        base = "http://localhost:" + server.getAddress().getPort();
        Utilities.recursiveDelete(kCache);
        Preferences.getGeneral().setAttachmentsCachePath(kCache.getPath());
    }

    @AfterClass
    public static void stop() {
        server.stop(0);
    }

    private static AutoSenderAttachmentFetcher fetch(boolean cache, boolean ignoreErrors, String... urls)
            throws MessagingException {
        Preferences.getGeneral().setIgnoreAttachmentErrors(ignoreErrors);
        return new AutoSenderAttachmentFetcher(MailHosts.source("http", 80, "mails"), urls, cache);
    }

    @Test
    public void localFilesAreFoundOrMissing() throws Exception {
        File pom = new File("pom.xml");
        // The name is trimmed before lookup, so " pom.xml " resolves to the local pom.xml.
        assertEquals(pom, fetch(false, false, " pom.xml ").getAttachedFiles()[0]);
        // With errors ignored, a missing file is dropped from the list; otherwise construction
        // throws.
        assertEquals(0, fetch(false, true, "no-such-file.pdf").getAttachedFiles().length);
        try {
            fetch(false, false, "no-such-file.pdf");
            fail();
        } catch (MessagingException e) {
            assertEquals("attachment not found: no-such-file.pdf", e.getMessage());
        }
    }

    @Test
    public void downloadsAreCachedAndReused() throws Exception {
        downloads.set(0);
        AutoSenderAttachmentFetcher first = fetch(true, false, base + "/files/report.pdf");
        File file = first.getAttachedFiles()[0];
        assertEquals("report.pdf", file.getName());
        // The cached file sits one folder below the cache root, as cache/<folder>/report.pdf, and
        // is not handed back for deletion.
        assertEquals(kCache.getCanonicalPath(), file.getParentFile().getParentFile().getCanonicalPath());
        assertEquals(0, first.getFilesToDeleteAfterUse().length);

        assertEquals(file, fetch(true, false, base + "/files/report.pdf").getAttachedFiles()[0]);
        // The second cached fetch reuses the file, so the server has still counted only one
        // download.
        assertEquals(1, downloads.get());

        // Without caching, the same URL is downloaded again and the file is handed back for
        // deletion after use.
        assertEquals(file, fetch(false, false, base + "/files/report.pdf").getFilesToDeleteAfterUse()[0]);
        assertEquals(2, downloads.get());
    }

    @Test
    public void queryUrlsAreNamedByTheServerWithinTheCache() throws Exception {
        AutoSenderAttachmentFetcher fetcher = fetch(true, false, base + "/get?name=invoice.pdf");
        assertEquals("invoice.pdf", fetcher.getAttachedFiles()[0].getName());
        // A file named by the server is returned for deletion even when caching is on.
        assertEquals(fetcher.getAttachedFiles()[0], fetcher.getFilesToDeleteAfterUse()[0]);
        try {
            // A server-given name containing ../ is refused instead of being written outside the
            // cache. The check below confirms that no such file appears next to the cache folder.
            fetch(true, false, base + "/get?name=../../escaped.txt");
            fail();
        } catch (MessagingException e) {
            assertTrue(e.getMessage().startsWith("attachment not found"));
        }
        assertEquals(false, new File(kCache.getParentFile(), "escaped.txt").exists());
    }
}
