/*
 * Stand-in for Apple's com.apple.eawt.ApplicationListener: only the quit event that
 * AutoSenderConfigurationMacAppWrapper acts on.
 */
package com.apple.eawt;

import java.util.EventListener;

public interface ApplicationListener extends EventListener {
    void handleQuit(ApplicationEvent event);
}
