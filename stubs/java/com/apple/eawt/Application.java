/*
 * Stand-in for Apple's com.apple.eawt.Application, for the Mac quit path of the settings window
 * (AutoSenderConfigurationMacAppWrapper) only. It goes on the boot class path, where Apple's Java
 * kept these classes. requestQuit stands for the Quit item of the application menu.
 */
package com.apple.eawt;

import java.util.ArrayList;
import java.util.List;

public class Application {
    private static final Application application = new Application();
    private final List<ApplicationListener> listeners = new ArrayList<ApplicationListener>();

    public static Application getApplication() {
        return application;
    }

    public void addApplicationListener(ApplicationListener listener) {
        listeners.add(listener);
    }

    /** Asks every registered listener to quit; true when the quit was handled, so it may go on. */
    public boolean requestQuit() {
        ApplicationEvent event = new ApplicationEvent(this);
        for (ApplicationListener listener : listeners)
            listener.handleQuit(event);
        return event.isHandled();
    }
}
