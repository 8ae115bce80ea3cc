/*
 * Checks the SQL and JDBC URL that AutoSenderJDBC builds for a source. It also checks that
 * FMJDBCClassLoader defines a driver class from a jar itself and returns the same class on a
 * second load.
 */
package com.elmeto.autosender;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.handekyn.autosender.xmlbeans.Source;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import javax.tools.ToolProvider;

import org.junit.Test;

public class AutoSenderJDBCTest {
    @Test
    public void selectsConfiguredFieldsOfPendingMails() {
        Source.Source2 source = MailHosts.source("jdbc", 2399, "mails");
        // Emptying the name-to field drops it from the select list, as the expected query shows.
        source.getFields().setNameto("");

        assertEquals("SELECT \"id\", \"from\", \"to\", \"subject\", \"body\", \"attachments\" FROM \"mails\" WHERE \"status\"='0'",
                AutoSenderJDBC.getSelectNewMessagesQuery(source));
        assertEquals("jdbc:sequelink://localhost:2399;serverdatasource=mails", AutoSenderJDBC.getJdbcUrl(source));
    }

    @Test
    public void fileMakerDriverClassIsDefinedOnceByItsLoader() throws Exception {
        File dir = new File("target/fmjdbc-test");
        File source = new File(dir, "com/filemaker/jdbc/Driver.java");
        source.getParentFile().mkdirs();
        Files.write(source.toPath(), "package com.filemaker.jdbc; public class Driver {}".getBytes());
        // Compiles a minimal Driver class at run time, so the test needs no real driver jar.
        // ToolProvider returns a compiler only when running on a JDK.
        ToolProvider.getSystemJavaCompiler().run(null, null, null, source.getPath());
        File jar = new File(dir, "fmjdbc.jar");
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar))) {
            out.putNextEntry(new ZipEntry("com/filemaker/jdbc/Driver.class"));
            out.write(Files.readAllBytes(new File(dir, "com/filemaker/jdbc/Driver.class").toPath()));
        }

        FMJDBCClassLoader loader = new FMJDBCClassLoader(jar.getAbsolutePath());
        Class<?> driver = loader.loadClass("com.filemaker.jdbc.Driver");
        // assertSame on the loader proves the class was defined by it and not by a parent loader.
        assertSame(loader, driver.getClassLoader());
        assertSame(driver, loader.loadClass("com.filemaker.jdbc.Driver"));
    }
}
