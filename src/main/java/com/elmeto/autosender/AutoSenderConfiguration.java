package com.elmeto.autosender;

public class AutoSenderConfiguration
{
	public static void main(String[] args) {
		// The Mac path delegates to a separate wrapper class. Other platforms start the
		// application directly.
		if (Preferences.isMacintosh()) {
			// Mac OS gets its own application wrapper
			new AutoSenderConfigurationMacAppWrapper().run(args);
		} else {
			new AutoSenderConfigurationApp().run(args);
		}
	}
}
