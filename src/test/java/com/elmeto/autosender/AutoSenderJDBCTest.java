package com.elmeto.autosender;

import static org.junit.Assert.assertEquals;

import com.handekyn.autosender.xmlbeans.Source;

import org.junit.Test;

public class AutoSenderJDBCTest {
    @Test
    public void selectsConfiguredFieldsOfPendingMails() {
        Source.Source2 source = MailHosts.source("jdbc", 2399, "mails");
        source.getFields().setNameto("");

        assertEquals("SELECT \"id\", \"from\", \"to\", \"subject\", \"body\", \"attachments\" FROM \"mails\" WHERE \"status\"='0'",
                AutoSenderJDBC.getSelectNewMessagesQuery(source));
        assertEquals("jdbc:sequelink://localhost:2399;serverdatasource=mails", AutoSenderJDBC.getJdbcUrl(source));
    }
}
