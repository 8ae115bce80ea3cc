package com.elmeto.autosender;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import javax.swing.JComponent;

class ServiceStatusLight extends JComponent
{
	private static final long serialVersionUID = 5514335741418992430L;

	/**
	 * Milliseconds between two status checks by the background thread.
	 */
	private final long kCheckDaemonSleep        = 1000;
	private       int diameter                  = 10;
	/**
	 * Pixels the inactive light is inset from the top-left corner; its size shrinks by the same
	 * amount.
	 */
	private       int kShrinkInactiveDiameter   = 2;

	/**
	 * Written by stop() on the caller's thread and read by the check loop.
	 */
	private       volatile boolean busy         = false;
	private       boolean serviceActive         = false;
	private       boolean initialized           = false;
	private 		  Thread checkDaemonThread      = null;
	
	private ConfigurationDialog parentDialog;
	
	ServiceStatusLight(ConfigurationDialog aParent, int aDiameter)
	{
		super();
		this.parentDialog = aParent;
		this.diameter = aDiameter;
	}
	
	private void setActive(boolean shouldBeActive)
	{
		// The first call always applies, so the tooltip and paint are set even when the service
		// starts inactive.
		if (serviceActive != shouldBeActive || initialized == false)
		{
			initialized = true;
			serviceActive = shouldBeActive; // update state
			invalidate();		
			// Called from the check thread rather than the Swing event thread; getParent() is null
			// before the component is added.
			getParent().repaint(); // repaint the parent as well, not only this component
			if (serviceActive)
				setToolTipText(parentDialog.getToolTip("serviceStatusLightGreen"));
			else
				setToolTipText(parentDialog.getToolTip("serviceStatusLightRed"));
		}
	}
	
	protected void checkServiceStatus()
	{
		try
		{
		  Process process;
			
			if (Preferences.isMacintosh())
			{
				// look up the AutoSender process, excluding the grep command itself from the results
				String[] cmd = {"/bin/sh", "-c", "AutoSenderPID=`ps axww | grep .app/Contents/MacOS/AutoSender | grep -v grep | sed -E -e 's/^ *([^ ]*) .*$/\\1/g'`; echo $AutoSenderPID"};
				process = Runtime.getRuntime().exec(cmd);				
			}
			else
			{
				// sc prints a line containing RUNNING while the Windows service is started.
				process = Runtime.getRuntime().exec("cmd /c sc query \"elmeTo AutoSender.exe\"");
			}
			
			BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()));
			if (Preferences.isMacintosh())
			{
				String line = in.readLine();
				setActive(line != null && line.length() > 0); // a non-empty line holds the PID of the running service
			}
			else
			{
				String line = in.readLine();
				boolean running = false;
				// Stops reading at the first RUNNING line; the rest of the output is left unread.
				while (line != null && running == false)
				{
					running = (line.contains("RUNNING"));
					line = in.readLine();
				}
				setActive(running);
			}
				
			// Waits only after the output is read, so a full pipe cannot block the child process.
			process.waitFor();
			// The pipes to the ended process are closed.
			in.close();
			process.getOutputStream().close();
			process.getErrorStream().close();
		}
		catch (InterruptedException e)
		{
		}
		catch (IOException e)
		{
		}
	}

	
	void start()
	{
		busy = true;
		// One check per second until stop(); each call to start() creates another thread.
		checkDaemonThread = new Thread() 
		{
			@Override
			public void run()
			{
				while(busy == true)
				{
					try
					{
						ServiceStatusLight.this.checkServiceStatus();
						// Interrupting the thread during the sleep ends the loop.
						sleep(kCheckDaemonSleep);
					}
					catch (InterruptedException e)
					{
						ServiceStatusLight.this.busy = false;
					}
				}
			}
		};
		checkDaemonThread.start();
	}
	
	void stop()
	{
		busy = false;
		// The thread ends after its current check, or at once when sleeping.
		checkDaemonThread.interrupt();
		checkDaemonThread = null;
	}
	
	@Override
  protected void paintComponent(Graphics g) 
	{
		Color backColor = null;
		int shrinkage = 0;
		if (serviceActive)
		{
			backColor = new Color(0, 255, 0);
			shrinkage = 0;
		}
		else
		{
			backColor = new Color(192, 0, 0);
			shrinkage = kShrinkInactiveDiameter;
		}
		
		Graphics2D g2 = (Graphics2D) g; // needed for antialiasing
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON); // turn antialiasing for smooth borders/corners
		
		g2.setColor(backColor);
		// Width and height shrink by the inset but the origin moves by it too, so the oval stays
		// at the bottom-right edge.
		g2.fillOval(shrinkage, shrinkage, diameter - shrinkage, diameter - shrinkage);
			
		g2.setColor(new Color(0, 0, 0));
		g2.drawOval(shrinkage, shrinkage, diameter - shrinkage, diameter - shrinkage);
  }
}
