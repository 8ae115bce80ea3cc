/*
 * Stand-in for Apple's com.apple.eawt.ApplicationEvent: a listener marks it handled to let the
 * quit go on.
 */
package com.apple.eawt;

import java.util.EventObject;

public class ApplicationEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private boolean handled = false;

    public ApplicationEvent(Object source) {
        super(source);
    }

    public void setHandled(boolean handled) {
        this.handled = handled;
    }

    public boolean isHandled() {
        return handled;
    }
}
