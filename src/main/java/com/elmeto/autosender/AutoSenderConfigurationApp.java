/*
 * Starts the configuration dialog under the desktop application framework and lets that dialog
 * veto quitting.
 */
package com.elmeto.autosender;

import java.util.EventObject;

import org.jdesktop.application.Application;

public class AutoSenderConfigurationApp extends Application
{
    ConfigurationDialog configurationDialog = null;

	@Override
	protected void startup()
    {
        configurationDialog = new ConfigurationDialog(this);
        configurationDialog.setVisible(true);
		if (Preferences.isMacintosh()) {
			AutoSenderConfigurationMacAppWrapper.setActiveConfigurationDialog(configurationDialog);
		}
		// canExit asks the dialog whether it may close, so an exit request is refused while it
		// says no; willExit does nothing.
		addExitListener(new ExitListener() {
				public boolean canExit(EventObject e) {
					return configurationDialog.canCloseDialog();
				}
				public void willExit(EventObject e) {
				}
			});
    }
    
    public void run(String[] args)
    {
        // launch starts the framework, which then calls startup.
        launch(AutoSenderConfigurationApp.class, args);
    }
}
