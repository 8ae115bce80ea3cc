package com.elmeto.autosender;

import java.net.Authenticator;
import java.net.PasswordAuthentication;

/**
 * Answers every authentication request with the credentials of the last setUserInfo call.
 */
public class AutoSenderHTTPAuthenticator extends Authenticator
{
    /**
     * Until setUserInfo is called, a challenge is answered with an empty user and an empty
     * password.
     */
    private String username = "";
    private String password = "";

    /**
     * Takes "user:password" as found in a URL; everything after the first ':' is the password.
     */
    public void setUserInfo(String userInfo)
    {
        int colon = userInfo.indexOf(':');
        // Without a colon the whole string is the username and the password is empty.
        if (colon < 0) {
            username = userInfo;
            password = "";
        } else {
            username = userInfo.substring(0, colon);
            password = userInfo.substring(colon + 1);
        }
    }

    @Override
    protected PasswordAuthentication getPasswordAuthentication()
    {
        return new PasswordAuthentication(username, password.toCharArray());
    }
}
