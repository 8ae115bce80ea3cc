/*
 * Registers a quit listener with the macOS eawt Application class through reflection, then starts
 * the configuration GUI. The listener is a dynamic proxy, and its quit handling asks the dialog
 * held in the static field whether the app may close. That field is set by
 * setActiveConfigurationDialog, so quit checks whichever dialog is current. If the eawt classes or
 * methods cannot be found, the exception is swallowed and the GUI never starts.
 */
package com.elmeto.autosender;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

public class AutoSenderConfigurationMacAppWrapper 
{

	/**
	 * This is static so the inner handler and outside callers share one dialog; while it is null,
	 * quitting is always allowed.
	 */
	static ConfigurationDialog activeConfigurationDialog = null;
	
	public static void setActiveConfigurationDialog(ConfigurationDialog configurationDialog) {
		activeConfigurationDialog = configurationDialog;
	}
		
	class QuitInvocationHandler implements InvocationHandler {  
	    
	    public QuitInvocationHandler() {  
	    }  
	    public Object invoke(Object proxy, Method method, Object[] args)
	            throws Throwable {  
	        	    	
	    	boolean handled = false;
	        // Only a one-argument handleQuit call is answered; other listener methods just return
	        // null.
	        if ((method != null) && (args.length == 1) && (method.getName().equals("handleQuit"))) {
	        	handled = (activeConfigurationDialog == null) ? true : activeConfigurationDialog.canCloseDialog();
				Object appEvent = args[0];
				if (appEvent != null) {
					// setHandled is looked up on the event's runtime class; passing false, as when
					// canCloseDialog returns false, refuses the quit.
					Method setHandledMethod = appEvent.getClass().getDeclaredMethod("setHandled", new Class[] {boolean.class});  
					setHandledMethod.invoke(appEvent, new Object[] {handled});  
				}
	        }  
	        return null;
	    }    
	}  
	
	public void run(String[] args)
	{
	    try {
	    	
			Class<?> Application = Class.forName("com.apple.eawt.Application");
			Class<?> ApplicationListener = Class.forName("com.apple.eawt.ApplicationListener");

			Method Application_getApplication = Application.getMethod("getApplication");
			Method Application_addApplicationListener = Application.getMethod("addApplicationListener", new Class[] {ApplicationListener});
		    
		    Object eawtApplicationObject = Application_getApplication.invoke(null);
		    
		    InvocationHandler handler = new QuitInvocationHandler();  
		    // The proxy implements ApplicationListener at runtime, so no compile-time reference to
		    // eawt is needed.
		    Object proxy= Proxy.newProxyInstance(InvocationHandler.class.getClassLoader(),
			                                      new Class[] {ApplicationListener}, handler);  
			Application_addApplicationListener.invoke(eawtApplicationObject, proxy);  
	        
		    AutoSenderConfigurationApp guiApp = new AutoSenderConfigurationApp();
		    guiApp.run(args);   
		    
	    } catch (Exception e) {
	    	// ignore error; the GUI is not started
	    }

	}

}
