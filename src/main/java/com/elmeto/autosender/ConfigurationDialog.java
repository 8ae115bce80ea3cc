/*
 * Edits the shared configuration document reached through Preferences in one window: a Sources tab
 * shows mail data sources in a table with bound detail tabs, and a Preferences tab holds general
 * settings, service controls, logging and license details. The constructor builds widgets through
 * initComponents, then binds them to document objects with Beans Binding, so edits land in the
 * document at once and raise the dataDirty flag that drives the save button. Saving validates
 * required values, writes the document and, if the auto-start choice changed, runs an
 * operating-system command. Other actions test SMTP through JavaMail, control the background
 * service and open folders, while a thread refreshes the license labels every second.
 */
package com.elmeto.autosender;

import com.handekyn.autosender.xmlbeans.Fields;
import com.handekyn.autosender.xmlbeans.General;
import com.handekyn.autosender.xmlbeans.SmtpDocument;
import com.handekyn.autosender.xmlbeans.Source;
import com.handekyn.autosender.xmlbeans.Sources;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Properties;

import javax.mail.Session;
import javax.mail.Transport;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;

import org.jdesktop.application.Action;
import org.jdesktop.application.ApplicationActionMap;
import org.jdesktop.beansbinding.AutoBinding;
import org.jdesktop.beansbinding.BeanProperty;
import org.jdesktop.beansbinding.Binding;
import org.jdesktop.beansbinding.BindingGroup;
import org.jdesktop.beansbinding.BindingListener;
import org.jdesktop.beansbinding.Bindings;
import org.jdesktop.beansbinding.ELProperty;
import org.jdesktop.beansbinding.PropertyStateEvent;
import org.jdesktop.layout.GroupLayout;

/**
 * Frame that owns every widget and both binding groups; the table model, the selection listener
 * and the hand-written listeners all read or write the same document objects through Preferences.
 * Nothing here copies values back before saving, so savePrefs relies on the bindings and listeners
 * having already written them.
 */
public class ConfigurationDialog extends javax.swing.JFrame
{

    private static final long serialVersionUID = -8286308538808671083L;

    /**
     * Filled in initComponents from the tooltips file before any getToolTip call; when the file
     * cannot be read it stays an empty set rather than null, so lookups then return null.
     */
    private Properties			tooltipsProperties	= null;
    /**
     * Rows are read from Preferences.getSourceArray() on every call, so adding, duplicating or
     * removing a source needs only revalidate or a row-update event, not a rebuilt model.
     */
    private final AbstractTableModel 	sourceTableModel;

    private final int kScreenWidth;
    private final int kScreenHeight;
    /**
     * Pause in milliseconds between license label refreshes; 1000 gives one refresh per second.
     */
    private final int kCheckLicenseThreadSleep;
    private final Dimension screenDim;


    // some panel/widget dimensions
    private final int			kLabelWidth							= 150;
    private final int			kLogLevelWidth						= 150;
    private final int			kDayHourMinuteFieldWidth			= 40;
    private final int			kCheckingMailLoopTimeFieldWidth		= 40;
    private final int			kCheckingMailPanelWidth				= 300;
    private final int			kBrowseButtonWidth					= 100;
    private final int			kClearCacheButtonWidth				= 150;
    /**
     * The Protocol and Status table columns get this value as both their minimum and maximum
     * width, pinning each at 80 pixels while the other four columns share the remaining width.
     */
    private final int			kProtocolColumnWidth				= 80;
    private final int			kStatusColumnWidth					= 80;
    /**
     * Preferred height of the source table's scroll pane; its vertical layout entry lets it grow
     * up to Short.MAX_VALUE.
     */
    private final int			kSourceTableHeight					= 100;
    private final int			kServiceButtonsWidth				= 120;
    /**
     * Busy indicators receive this as minimum, preferred and maximum size, so they take a fixed 30
     * by 30 cell in both the SMTP tab and the service panel.
     */
    private final int			kBusyIndicatorSize					= 30;
    private final int			kOpenFolderButtonWidth				= 180;
    /**
     * The status light is held at 14 pixels square in the service row.
     */
    private final int 			kStatusLightSize					= 14;
    private final int 			kStatusLightMargin					= 2;

    /**
     * Auto-start value as last loaded or saved; savePrefs compares the document's current value
     * against it to decide whether to run the start-mode command, then updates it.
     */
    private boolean				previousAutoStartState		= false;
    /**
     * Refresh thread started at the end of the constructor; its loop ends only when the thread is
     * interrupted during its sleep.
     */
    private Thread				checkLicenseThread			= null;

    // Binding group for source details changes
    protected BindingGroup sourceDetailBindingGroup = null;
    /**
     * Binds the general settings on the Preferences tab once, in the constructor; unlike
     * sourceDetailBindingGroup this class does not rebuild it.
     */
    protected BindingGroup generalBindingGroup = new BindingGroup();

    // flag used to temporarily ignore value changes caused by
    // changing the selected item from the source list
    protected boolean sourceValueListIsChanging = false;

    // Keeps track of unsaved changes
    protected boolean dataDirty = false;

    
    /**
     * Order matters: the table model must exist before initComponents installs it, the radio
     * buttons are grouped inside initComponents before the bindings that select them by position
     * or name, and the first row is selected only after the selection listener is attached so the
     * details get bound. The general bindings come after that, and the button state is computed
     * last from the loaded values.
     */
    public ConfigurationDialog(org.jdesktop.application.Application app)
    {
	if( Preferences.isMacintosh() ){
	    kScreenWidth = 900;
	    kScreenHeight = 756;
	}
	else{
	    kScreenWidth = 720;
	    kScreenHeight = 645;
	}
	kCheckLicenseThreadSleep = 1000;
	// Used as minimum, preferred and maximum size in initComponents, so pack() settles on these
	// dimensions, for example 720 by 645 off the Macintosh.
	screenDim = new Dimension( kScreenWidth, kScreenHeight );

	// Anonymous model over the document's source array; it holds no rows of its own, so its row
	// count and cells match the array at the moment of each call.
	sourceTableModel = new AbstractTableModel()
	{

	    private static final long serialVersionUID = 8600254743264671959L;

	    // Header order fixes the column indexes used in getValueAt, and the header text is what
	    // sourceTable.getColumn looks up when pinning widths; renaming Protocol or Status would
	    // make that lookup throw IllegalArgumentException.
	    private final String	headers[]	= { "Protocol", "Status", "Datasource", "Server", "Occurrence", "SMTP Server" };

	    @Override
	    public String getColumnName(int column)
	    {
		return headers[column];
	    }

	    public int getColumnCount()
	    {
		return headers.length;
	    }

	    public int getRowCount()
	    {
		return Preferences.getSourceArray().length;
	    }

	    public Object getValueAt(int rowIndex, int columnIndex)
	    {
		// The array is fetched afresh for each cell so a cell painted right after an add or delete
		// reads the current sources; JTable asks only for row indexes below getRowCount.
		Source.Source2[] sourceArray = Preferences.getSourceArray();

		switch (columnIndex)
		{
		case 0:
		    return sourceArray[rowIndex].getProtocol();
		case 1:
		    // The boolean active flag is shown as the text 'active' or 'disabled'; the fmActive
		    // action listener refreshes this row when the box is toggled.
		    return sourceArray[rowIndex].getActive() ? "active" : "disabled";
		case 2:
		    return sourceArray[rowIndex].getDatasource();
		case 3:
		    return sourceArray[rowIndex].getServer();
		case 4:
		    return sourceArray[rowIndex].getOccurrence();
		case 5:
		    // A source without an SMTP child shows '-' in the last column instead of failing on
		    // the missing element; newSource adds that child so a new row has one.
		    if( null != sourceArray[rowIndex].getSmtp() )
		    {
			return sourceArray[rowIndex].getSmtp().getServer();
		    }
		    else
		    {
			return "-";
		    }
		default:
		    return null;
		}
	    }
	};

	// Builds and lays out every widget and installs sourceTableModel on sourceTable; it has to run
	// before the listeners below, which reference sourceTable and the detail fields.
	initComponents( app );

	// Shared by both binding groups; only targetChanged acts, so a change made in a widget marks
	// the document dirty, while changes arriving from the document side and sync failures are
	// ignored.
	BindingListener changeListener = new BindingListener()
	{
	    public void bindingBecameBound(Binding binding)
	    {
	    }

	    public void bindingBecameUnbound(Binding binding)
	    {
	    }

	    public void sourceChanged(Binding binding, PropertyStateEvent event)
	    {
	    }

	    public void syncFailed(Binding binding, Binding.SyncFailure failure)
	    {
	    }

	    public void synced(Binding binding)
	    {
	    }

	    public void targetChanged(Binding binding, PropertyStateEvent event)
	    {
		setDirty( true );
	    }
	};

	// Single selection keeps exactly one source bound to the detail tabs; getSelectedRow then
	// names that source for the protocol listeners, duplicate, delete and the SMTP test.
	sourceTable.getSelectionModel().setSelectionMode( ListSelectionModel.SINGLE_SELECTION );
	sourceTable.getSelectionModel().addListSelectionListener( new ListSelectionListener()
	{

	    public void valueChanged(ListSelectionEvent e)
	    {
		// Raised so that updateSource calls, fired by the document listeners while the new
		// bindings refill the fields, send no row-update events; it is lowered once the rebinding
		// is complete.
		sourceValueListIsChanging = true;

		// Intermediate events during a mouse drag are skipped, so the details rebind once, when
		// the selection settles.
		if( e.getValueIsAdjusting() )
		{
		    return;
		}

		int selectedRow = sourceTable.getSelectedRow();

		// The bounds check covers -1, as after clearSelection, and an empty source list; in those
		// cases the previous bindings are left in place.
		if( 0 <= selectedRow && selectedRow < Preferences.getSourceArray().length )
		{
		    // get the selected item from the main document
		    Source.Source2 source = Preferences.getSourceArray()[selectedRow];
		    Fields.Fields2 fields = source.getFields();
		    SmtpDocument.Smtp smtp = source.getSmtp();

		    // tell UI to throw out old field bindings
		    if( sourceDetailBindingGroup != null )
		    {
			sourceDetailBindingGroup.unbind();
		    }
		    // Unbinding first stops the widgets from writing into the previously selected source;
		    // a fresh group is then built because the old bindings point at the old source, fields
		    // and SMTP objects.
		    sourceDetailBindingGroup = new BindingGroup();

		    // bind the main document to the details window for the selected source
		    sourceDetailBindingGroup.addBinding( Bindings.createAutoBinding( AutoBinding.UpdateStrategy.READ_WRITE, source, ELProperty.create( "${server}" ), fmServer, BeanProperty.create( "text" ) ) );
		    // Each READ_WRITE binding copies the document value into the widget on bind() and then
		    // writes widget edits back into that same document object, so the table and a later
		    // save see them without a separate copy step.
		    sourceDetailBindingGroup.addBinding( Bindings.createAutoBinding( AutoBinding.UpdateStrategy.READ_WRITE, source, ELProperty.create( "${port}" ), fmPort, BeanProperty.create( "text" ) ) );
		    sourceDetailBindingGroup.addBinding( Bindings.createAutoBinding( AutoBinding.UpdateStrategy.READ_WRITE, source, ELProperty.create( "${datasource}" ), fmDatasource, BeanProperty.create( "text" ) ) );
		    sourceDetailBindingGroup.addBinding( Bindings.createAutoBinding( AutoBinding.UpdateStrategy.READ_WRITE, source, ELProperty.create( "${occurrence}" ), fmOccurrence, BeanProperty.create( "text" ) ) );
		    sourceDetailBindingGroup.addBinding( Bindings.createAutoBinding( AutoBinding.UpdateStrategy.READ_WRITE, source, ELProperty.create( "${username}" ), fmUsername, BeanProperty.create( "text" ) ) );
		    sourceDetailBindingGroup.addBinding( Bindings.createAutoBinding( AutoBinding.UpdateStrategy.READ_WRITE, source, ELProperty.create( "${password}" ), fmPassword, BeanProperty.create( "text" ) ) );
		    sourceDetailBindingGroup.addBinding( Bindings.createAutoBinding( AutoBinding.UpdateStrategy.READ_WRITE, source, ELProperty.create( "${active}" ), fmActive, BeanProperty.create( "selected" ) ) );
		    // The protocol binding targets StringButtonGroup's protocol property, which selects
		    // the radio button whose name matches the stored value; writing a click back is left
		    // to the radio buttons' own action listeners in initComponents.
		    sourceDetailBindingGroup.addBinding( Bindings.createAutoBinding( AutoBinding.UpdateStrategy.READ_WRITE, source, ELProperty.create( "${protocol}" ), fmProtocolGroup, BeanProperty.create( "protocol" ) ) );

		    // bind the main document to the details window for the selected field set
		    sourceDetailBindingGroup.addBinding( Bindings.createAutoBinding( AutoBinding.UpdateStrategy.READ_WRITE, fields, ELProperty.create( "${to}" ), to, BeanProperty.create( "text" ) ) );
		    sourceDetailBindingGroup.addBinding( Bindings.createAutoBinding( AutoBinding.UpdateStrategy.READ_WRITE, fields, ELProperty.create( "${from}" ), from, BeanProperty.create( "text" ) ) );
		    sourceDetailBindingGroup.addBinding( Bindings.createAutoBinding( AutoBinding.UpdateStrategy.READ_WRITE, fields, ELProperty.create( "${replyTo}" ), replyTo, BeanProperty.create( "text" ) ) );
		    sourceDetailBindingGroup.addBinding( Bindings.createAutoBinding( AutoBinding.UpdateStrategy.READ_WRITE, fields, ELProperty.create( "${attachments}" ), attachment, BeanProperty.create( "text" ) ) );
		    sourceDetailBindingGroup.addBinding( Bindings.createAutoBinding( AutoBinding.UpdateStrategy.READ_WRITE, fields, ELProperty.create( "${bcc}" ), bcc, BeanProperty.create( "text" ) ) );
		    sourceDetailBindingGroup.addBinding( Bindings.createAutoBinding( AutoBinding.UpdateStrategy.READ_WRITE, fields, ELProperty.create( "${body}" ), body, BeanProperty.create( "text" ) ) );
		    sourceDetailBindingGroup.addBinding( Bindings.createAutoBinding( AutoBinding.UpdateStrategy.READ_WRITE, fields, ELProperty.create( "${htmlBody}" ), htmlBody, BeanProperty.create( "text" ) ) );
		    sourceDetailBindingGroup.addBinding( Bindings.createAutoBinding( AutoBinding.UpdateStrategy.READ_WRITE, fields, ELProperty.create( "${cc}" ), cc, BeanProperty.create( "text" ) ) );
		    sourceDetailBindingGroup.addBinding( Bindings.createAutoBinding( AutoBinding.UpdateStrategy.READ_WRITE, fields, ELProperty.create( "${id}" ), id, BeanProperty.create( "text" ) ) );
		    sourceDetailBindingGroup.addBinding( Bindings.createAutoBinding( AutoBinding.UpdateStrategy.READ_WRITE, fields, ELProperty.create( "${status}" ), status, BeanProperty.create( "text" ) ) );
		    sourceDetailBindingGroup.addBinding( Bindings.createAutoBinding( AutoBinding.UpdateStrategy.READ_WRITE, fields, ELProperty.create( "${subject}" ), subject, BeanProperty.create( "text" ) ) );

		    // bind the document to the details window for the selected smtp source
		    sourceDetailBindingGroup.addBinding( Bindings.createAutoBinding( AutoBinding.UpdateStrategy.READ_WRITE, smtp, ELProperty.create( "${server}" ), smtpServer, BeanProperty.create( "text" ) ) );
		    sourceDetailBindingGroup.addBinding( Bindings.createAutoBinding( AutoBinding.UpdateStrategy.READ_WRITE, smtp, ELProperty.create( "${port}" ), smtpPort, BeanProperty.create( "text" ) ) );
		    sourceDetailBindingGroup.addBinding( Bindings.createAutoBinding( AutoBinding.UpdateStrategy.READ_WRITE, smtp, ELProperty.create( "${username}" ), smtpUsername, BeanProperty.create( "text" ) ) );
		    sourceDetailBindingGroup.addBinding( Bindings.createAutoBinding( AutoBinding.UpdateStrategy.READ_WRITE, smtp, ELProperty.create( "${password}" ), smtpPassword, BeanProperty.create( "text" ) ) );
		    // The stored SSL flag drives this checkbox and, through the document, the socket
		    // factory choice in canConnectToSMTP.
		    sourceDetailBindingGroup.addBinding( Bindings.createAutoBinding( AutoBinding.UpdateStrategy.READ_WRITE, smtp, ELProperty.create( "${ssl}" ), smtpUseSsl, BeanProperty.create( "selected" ) ) );

		    // let the magic happen
		    sourceDetailBindingGroup.bind();

		    // mark the document dirty when a bound field changes
		    sourceDetailBindingGroup.addBindingListener( changeListener );

		    // The change listener was attached only after bind(), so the values copied in by
		    // bind() do not count as edits; typing from here on marks the document dirty.
		    sourceValueListIsChanging = false;
		}
	    }
	} );

	// select first row
	sourceTable.getSelectionModel().setSelectionInterval( 0, 0 );

	sourceTable.getColumn( "Protocol" ).setMaxWidth( kProtocolColumnWidth );
	sourceTable.getColumn( "Protocol" ).setMinWidth( kProtocolColumnWidth );

	sourceTable.getColumn( "Status" ).setMaxWidth( kStatusColumnWidth );
	sourceTable.getColumn( "Status" ).setMinWidth( kStatusColumnWidth );

	// Get the bindings for General and set the UI items to match the document
	General.General2 general = Preferences.getGeneral();
	previousAutoStartState = general.getAutoStart(); // bind to local copy so we can detect changes
	generalBindingGroup.addBinding( Bindings.createAutoBinding( AutoBinding.UpdateStrategy.READ_WRITE, general, ELProperty.create( "${loopTimeSeconds}" ), this.loopTimeSeconds, BeanProperty.create( "text" ) ) );
	generalBindingGroup.addBinding( Bindings.createAutoBinding( AutoBinding.UpdateStrategy.READ_WRITE, general, ELProperty.create( "${autoStart}" ), this.autoStart, BeanProperty.create( "selected" ) ) );
	// BooleanButtonGroup's boolean property maps true to its first button,
	// attachmentMissingIgnore, so a stored ignoreAttachmentErrors of true selects sending the
	// message without the attachment.
	generalBindingGroup.addBinding( Bindings.createAutoBinding( AutoBinding.UpdateStrategy.READ_WRITE, general, ELProperty.create( "${ignoreAttachmentErrors}" ), this.attachmentMissingGroup, BeanProperty.create( "boolean" ) ) );
	generalBindingGroup.addBinding( Bindings.createAutoBinding( AutoBinding.UpdateStrategy.READ_WRITE, general, ELProperty.create( "${cacheAttachments}" ), this.cacheAttachments, BeanProperty.create( "selected" ) ) );
	generalBindingGroup.addBinding( Bindings.createAutoBinding( AutoBinding.UpdateStrategy.READ_WRITE, general, ELProperty.create( "${cacheCleanupDays}" ), this.cacheCleanupDays, BeanProperty.create( "text" ) ) );
	generalBindingGroup.addBinding( Bindings.createAutoBinding( AutoBinding.UpdateStrategy.READ_WRITE, general, ELProperty.create( "${cacheCleanupHours}" ), this.cacheCleanupHours, BeanProperty.create( "text" ) ) );
	generalBindingGroup.addBinding( Bindings.createAutoBinding( AutoBinding.UpdateStrategy.READ_WRITE, general, ELProperty.create( "${cacheCleanupMinutes}" ), this.cacheCleanupMinutes, BeanProperty.create( "text" ) ) );
	generalBindingGroup.addBinding( Bindings.createAutoBinding( AutoBinding.UpdateStrategy.READ_WRITE, general, ELProperty.create( "${attachmentsCachePath}" ), this.attachmentsCachePath, BeanProperty.create( "text" ) ) );
	// The log level is stored as an index into logLevelNames through JIndexedComboBox's index
	// property, so a stored 0 shows 'Fatal Errors' and 5 shows 'Chatty'.
	generalBindingGroup.addBinding( Bindings.createAutoBinding( AutoBinding.UpdateStrategy.READ_WRITE, general, ELProperty.create( "${logLevel}" ), this.logLevel, BeanProperty.create( "index" ) ) );
	generalBindingGroup.addBinding( Bindings.createAutoBinding( AutoBinding.UpdateStrategy.READ_WRITE, general, ELProperty.create( "${smtpDebugInfo}" ), this.smtpDebugInfo, BeanProperty.create( "selected" ) ) );

	// let the magic happen
	generalBindingGroup.bind();

	// catch data changes in the general form and sync changes to the document when modified
	generalBindingGroup.addBindingListener( changeListener );

	// Run after binding so the cache widgets' enabled state follows the cacheAttachments value
	// just loaded, and the save button starts disabled because no edit has been reported yet.
	handleButtonEnabling();

	serviceStatusLight.start();

	// Update the license info every second
	// in case anything on the backend changes it
	checkLicenseThread = new Thread()
	{

	    @Override
	    public void run()
	    {
		// Each pass queues one refresh of both license labels on the event thread and then sleeps
		// kCheckLicenseThreadSleep, 1000 ms, so the labels pick up backend changes within about a
		// second; an interrupt during the sleep ends the loop.
		boolean bRunning = true;

		while (bRunning)
		{
		    try
		    {
			// The labels are updated on the Swing event thread.
			SwingUtilities.invokeLater( new Runnable()
			{
			    public void run()
			    {
				licenseText.setText( LicenseData.getInstance().getLicenseString() );
				licenseStatus.setText( LicenseData.getInstance().getLicenseStatusString() );
			    }
			} );
			sleep( kCheckLicenseThreadSleep );
		    }
		    catch (InterruptedException x)
		    {
			bRunning = false;
		    }
		}
	    }
	};

	// Started last, after every widget exists, because the first queued refresh already writes
	// licenseText and licenseStatus.
	checkLicenseThread.start();

    }

    /**
     * Called by the listeners on the detail fields that feed table columns; it repaints only the
     * selected row so the table mirrors typing, and does nothing while sourceValueListIsChanging
     * is raised during a rebind.
     */
    private void updateSource()
    {
	if( !sourceValueListIsChanging )
	{
	    int selectedRow = sourceTable.getSelectedRow();
	    sourceTableModel.fireTableRowsUpdated( selectedRow, selectedRow );
	}
    }

    /**
     * Looks up a platform-specific entry first, then the plain key: for 'fmServer' a Macintosh
     * tries 'fmServerMac', other platforms 'fmServerWin', and an absent or empty value falls back
     * to 'fmServer'. The empty string comes back only when no properties exist at all; a key
     * missing everywhere yields null, which setToolTipText treats as no tooltip.
     */
    String getToolTip(String key)
    {
	String s = "";

	if( null != tooltipsProperties )
	{
	    if( Preferences.isMacintosh() )
	    {
		s = tooltipsProperties.getProperty( key + "Mac" );
	    }
	    else
	    {
		s = tooltipsProperties.getProperty( key + "Win" );
	    }

	    if( null == s || s.length() == 0 )
	    {
		s = tooltipsProperties.getProperty( key );
	    }
	}

	return s;
    }

    // call from savePrefs and others as needed to update
    // things like button enabling that need to change when
    // e.g. isDirty changes or the number of sources changes
    private void handleButtonEnabling()
    {
	// At least one source must remain: delete is offered only with two or more rows, and
	// deleteSource checks the same count again before removing.
	deleteSourceButton.setEnabled( sourceTable.getRowCount() > 1 );

	saveButton.setEnabled( dataDirty );

	// cache attachments stuff
	boolean enabled = cacheAttachments.isSelected();

	// Every control that configures the cache follows the cacheAttachments checkbox, so the
	// cleanup times, path and cache buttons are greyed out while caching is off; the checkbox's
	// own listener calls this method on each click.
	clearAttachmentsLabel.setEnabled( enabled );
	cacheCleanupDays.setEnabled( enabled );
	clearAttachmentsDaysLabel.setEnabled( enabled );
	cacheCleanupHours.setEnabled( enabled );
	clearAttachmentsHoursLabel.setEnabled( enabled );
	cacheCleanupMinutes.setEnabled( enabled );
	clearAttachmentsMinutesLabel.setEnabled( enabled );

	attachmentsCachePathLabel.setEnabled( enabled );
	attachmentsCachePath.setEnabled( enabled );
	browseAttachmentsCacheButton.setEnabled( enabled );
	clearAttachmentsCacheButton.setEnabled( enabled );
    }

    /**
     * Central way to change dataDirty from listeners and actions; setting the value it already has
     * does nothing, so frequent binding events do not keep re-running handleButtonEnabling.
     */
    private void setDirty(boolean isDirty)
    {
	if( dataDirty != isDirty )
	{
	    // avoid re-configuring buttons & stuff if the state didn't change
	    dataDirty = isDirty;
	    handleButtonEnabling();
	}
    }

    /**
     * Writes the document without validating it; save() runs requiredFieldsStatus first, while
     * canCloseDialog and startService call this directly. dataDirty is cleared here directly, and
     * the final handleButtonEnabling call turns the save button off.
     */
    private void savePrefs()
    {
	// test autostart & save button state down as needed
	boolean enabled = Preferences.getGeneral().getAutoStart();

	Preferences.saveConfiguration();
	dataDirty = false;

	// Example: loaded with auto-start off, the user ticks it and saves, so enabled is true and the
	// previous state false; the command runs once and the previous state becomes true, and a
	// second save with no change runs nothing.
	if( enabled != previousAutoStartState )
	{
	    // Updated before the command runs, so a command that fails is not attempted again on the
	    // next save unless the value changes again.
	    previousAutoStartState = enabled;

	    try
	    {
		// On a Macintosh the same helper application is opened whether auto-start was switched on
		// or off; elsewhere the Windows service control tool sets the service start type to auto
		// or demand.
		if( Preferences.isMacintosh() )
		{
		    String[] command = new String[2];

		    command[0] = "/usr/bin/open";
		    command[1] = "/Library/Application Support/elmeTo/Sync AutoStart.app";
		    Runtime.getRuntime().exec( command );

		}
		else
		{
		    if( enabled )
		    {
			Runtime.getRuntime().exec( "cmd /c sc config \"elmeTo AutoSender.exe\" start= auto" );
		    }
		    else
		    {
			Runtime.getRuntime().exec( "cmd /c sc config \"elmeTo AutoSender.exe\" start= demand" );
		    }
		}
	    }
	    catch (Exception ex)
	    {
	    }
	}

	handleButtonEnabling();
    }

    /**
     * Returns true when the window may close: at once when nothing is unsaved, otherwise after a
     * Yes/No/Cancel prompt. Yes saves and closes, No closes without saving, Cancel keeps the
     * window; dismissing the prompt with its close box returns CLOSED_OPTION, which is not
     * CANCEL_OPTION, so it also closes without saving.
     */
    public boolean canCloseDialog()
    {
	int result;
	boolean canClose = false;

	if( !dataDirty )
	{
	    canClose = true;
	}
	else
	{
	    // Ask the user if they want to save
	    result = javax.swing.JOptionPane.showConfirmDialog(
			null,
			"Do you want to save changes?",
			"Program terminating",
			javax.swing.JOptionPane.YES_NO_CANCEL_OPTION 
	    );

	    if( result == javax.swing.JOptionPane.YES_OPTION )
	    {
		savePrefs();
		canClose = true;

		// Make sure to update the save button; since things have changed
		// this probably isn't really needed since we're about to close the dialog
		handleButtonEnabling();
	    }
	    else if( result != javax.swing.JOptionPane.CANCEL_OPTION )
	    {
		canClose = true;
	    }
	}

	return canClose;
    }

    
    /**
     * Returns the first problem found as a message, or an empty string when the settings may be
     * saved. Checks run in a fixed order, general settings first and then each active source, and
     * every later check is skipped once a message is set, so the user sees one problem at a time.
     */
    private String requiredFieldsStatus(){

	// The loop-time test first requires one to nine digits, which keeps Integer.valueOf within int
	// range (999999999 is below 2147483647) and, through the short-circuit ||, never parses
	// non-digits. Examples: '30' passes, '0' matches the pattern but fails the positive test, ''
	// and '1.5' fail the pattern, and a ten-digit value is rejected outright.
	String errorMessage = "";


	// loop time must be a positive number
	if( !loopTimeSeconds.getText().matches( "[0-9]{1,9}" ) || Integer.valueOf( loopTimeSeconds.getText() ) <= 0 ){
	    errorMessage = "Please provide non-zero 'Checking mail' value on the 'Preferences' panel";
	}

	// if caching attachments, path must be non-empty
	if( errorMessage.length() == 0 ){
	    // Utilities.isEmpty decides what counts as a missing path; the check applies only while
	    // caching is on, so an empty path is accepted when caching is off.
	    if( cacheAttachments.isSelected() && Utilities.isEmpty( attachmentsCachePath.getText() ) ){
		errorMessage = "Path for caching attachments is missing on the 'Preferences' panel";
	    }
	}
		    
	// each active source must have nonempty fields
	if( errorMessage.length() == 0 ){

	    Source.Source2[] sources = Preferences.getSourceArray();

	    // The loop condition stops at the first source that produced a message; inactive sources
	    // are not checked at all, which lets new and duplicated sources, both created inactive, be
	    // saved while still incomplete.
	    for( int loop = 0, count = sources.length; errorMessage.length() == 0 && loop < count; loop++ ){
		
		Source.Source2 source = sources[loop];
		// get the source properties
		if( source.getActive() ){
		    
		    // Within one source the checks go server, data source, occurrence, SMTP server, then
		    // the id, from, to, body and status fields; reply-to, cc, bcc, subject, HTML body and
		    // attachments are not required here. These calls assume each active source has SMTP
		    // and Fields children with non-null strings.
		    if( 0 == source.getServer().length() ){
			errorMessage = "All active sources need a non-empty server";
		    }
		    else if( 0 == source.getDatasource().length() ){
			errorMessage = "All active sources need a non-empty data source";
		    }
		    else if( 0 == source.getOccurrence().length() ){
			errorMessage = "All active sources need a non-empty occurrence";
		    }
		    else if( 0 == source.getSmtp().getServer().length() ){
			errorMessage = "All active sources need a non-empty SMTP server address";
		    }
		    else if( 0 == source.getFields().getId().length() ){
			errorMessage = "All active sources need a non-empty 'id' field";
		    }
		    else if( 0 == source.getFields().getFrom().length() ){
			errorMessage = "All active sources need a non-empty 'from' field";
		    }
		    else if( 0 == source.getFields().getTo().length() ){
			errorMessage = "All active sources need a non-empty 'to' field";
		    }
		    else if( 0 == source.getFields().getBody().length() ){
			errorMessage = "All active sources need a non-empty 'body' field";
		    }
		    else if( 0 == source.getFields().getStatus().length() ){
			errorMessage = "All active sources need a non-empty 'status' field";
		    }
		}
	    }
	}

	return errorMessage;
    }

    
    /**
     * Tries a real SMTP connection with the selected source's stored settings and reports whether
     * it connected; returns false when no row is selected or when any exception occurs, such as an
     * unknown host, refused connection or rejected login. It reads the document rather than the
     * text fields, which the bindings write into as the user edits.
     */
    public boolean canConnectToSMTP()
    {
	boolean bResult = false;
	int selectedRow = sourceTable.getSelectedRow();

	if( 0 <= selectedRow && selectedRow < Preferences.getSourceArray().length )
	{
	    // get the selected item from the main document
	    Source.Source2 source = Preferences.getSourceArray()[selectedRow];

	    String smtpServer = source.getSmtp().getServer();
	    long smtpPort = source.getSmtp().getPort();
	    String smtpUsername = source.getSmtp().getUsername();
	    String smtpPassword = source.getSmtp().getPassword();
	    boolean smtpSSL = source.getSmtp().getSsl();

	    Properties props = new Properties();
	    // The stored port is a long; it is also given to the socket factory settings so that, with
	    // SSL on, the SSL factory connects to that same port.
	    props.put( "mail.smtp.socketFactory.port", smtpPort );

	    // Authentication is switched on when either a user name or a password is given.
	    if( Utilities.isNotEmpty( smtpUsername ) || Utilities.isNotEmpty( smtpPassword ) )
	    {
		props.setProperty( "mail.smtp.auth", "true" );
	    }
	    else
	    {
		// anonymous: with no user name and password, no AUTH is tried
		smtpUsername = null;
		smtpPassword = null;
	    }

	    if( smtpSSL )
	    {
		// With SSL on, the connection is made through SSLSocketFactory from the start, and
		// fallback false forbids dropping back to a plain socket when the SSL connection cannot be
		// made.
		props.setProperty( "mail.smtps.auth", "true" );
		props.put( "mail.smtp.socketFactory.class", "javax.net.ssl.SSLSocketFactory" );
		props.put( "mail.smtp.socketFactory.fallback", "false" );
	    }

	    // Session.getInstance builds a new session for these properties rather than the shared
	    // default one, so the debug settings below apply only to this test.
	    Session session = Session.getInstance( props );

	    // Enable debugging if requested
	    boolean logSMTPDebug = Preferences.getGeneral().getSmtpDebugInfo();
	    session.setDebug( logSMTPDebug );

	    PrintStream ps = null;
	    if( logSMTPDebug )
	    {
		// append the SMTP debug output to the SMTP log file
		try
		{
		    String filePath = Log.getSMTPLogPath();

		    // Opened in append mode so each test adds to the SMTP log; if the path cannot be
		    // opened, the test still runs and debug output goes to the session's default stream.
		    ps = new PrintStream( new FileOutputStream( filePath, true ) );
		    session.setDebugOut( ps );
		}
		catch (Exception ex)
		{
		    // no SMTP debug log then
		}

	    }

	    // The busy indicator brackets the blocking connection attempt and is stopped again whether
	    // the attempt succeeds or throws.
	    smtpBusyIndicator.start();

	    try
	    {
		Transport smtpTransport = session.getTransport( "smtp" );
		// The long port is narrowed to int for connect; null user name and password, set above for
		// the anonymous case, leave authentication off.
		smtpTransport.connect( smtpServer, (int)smtpPort, smtpUsername, smtpPassword );
		// A successful test closes the connection straight away, so nothing stays open; only the
		// connected flag is kept as the result.
		boolean connected = smtpTransport.isConnected();

		if( connected )
		{
		    smtpTransport.close();
		}

		bResult = connected;
	    }
	    catch (Exception ex)
	    {
	    }

	    smtpBusyIndicator.stop();

	    // Closed only after the attempt so that all debug output of the test reaches the log file.
	    if( ps != null )
	    {
		ps.close();
	    }
	}

	return bResult;
    }

    /**
     * Empties the folder named in the path field; nothing happens when the field is empty or names
     * a path that is missing or not a directory.
     */
    @Action
    public void clearAttachmentsCache()
    {
	if( attachmentsCachePath.getText().length() > 0 )
	{
	    File cacheFolder = new File( attachmentsCachePath.getText() );

	    if( cacheFolder != null && cacheFolder.exists() && cacheFolder.isDirectory() )
	    {
		Utilities.removeDirContents( cacheFolder );
	    }
	}
    }

    /**
     * Shows the outcome of canConnectToSMTP in a modal message; the message cannot say which step
     * failed because that method returns only a boolean.
     */
    @Action
    public void testSMTPSettings()
    {
	if( canConnectToSMTP() )
	{
	    javax.swing.JOptionPane.showMessageDialog(
		    this,
		    "Connection successfully tested",
		    "Test SMTP Server",
		    javax.swing.JOptionPane.INFORMATION_MESSAGE );
	}
	else
	{
	    javax.swing.JOptionPane.showMessageDialog(
		    this,
		    "Cannot connect to SMTP server",
		    "Test SMTP Server",
		    javax.swing.JOptionPane.ERROR_MESSAGE );
	}
    }

    /**
     * Validates with requiredFieldsStatus and shows the first problem in an error dialog, leaving
     * the document unsaved and still dirty; only an empty status leads to savePrefs.
     */
    @Action
    public void save()
    {
	// check the required fields before saving
	
	String status = requiredFieldsStatus();
	
	if( status.length() > 0 ){
	     javax.swing.JOptionPane.showMessageDialog(
		    this,
		    status,
		    "Cannot save",
		    javax.swing.JOptionPane.ERROR_MESSAGE );
	}
	else{
	    savePrefs();
	}
    }

    @Action
    public void browseAttachmentsCache()
    {
	// browse for a path to put attachment cache files in

	JFileChooser attachmentCacheFolder = new JFileChooser();
	// Directories only, with hidden entries shown, so a dot-prefixed cache folder can also be
	// chosen.
	attachmentCacheFolder.setFileSelectionMode( JFileChooser.DIRECTORIES_ONLY );
	attachmentCacheFolder.setFileHidingEnabled( false );

	// Any result other than approve, such as cancel or an error, leaves the stored path and the
	// field unchanged.
	if( javax.swing.JFileChooser.APPROVE_OPTION == attachmentCacheFolder.showSaveDialog( this ) )
	{
	    General.General2 general = Preferences.getGeneral();
	    String folder = attachmentCacheFolder.getSelectedFile().getAbsolutePath();

	    // Writes both the document and the text field so they agree at once, and marks the
	    // document dirty explicitly.
	    general.setAttachmentsCachePath( folder );
	    attachmentsCachePath.setText( folder );
	    setDirty( true );
	}
    }

    @Action
    public void openLogs()
    {
	// open a file manager window so user can browse the logs folder

	try
	{
	    String logFilePath = Log.getLogPath();
	    // The folder is the log file path cut at its last '/', so the path is expected to use
	    // forward slashes: 'a/b/logs/app.log' gives 'a/b/logs', which on Windows becomes
	    // 'a\b\logs' for the file manager. A path with no '/' makes substring(0, -1) throw, and
	    // the catch then leaves nothing opened.
	    String logDirectoryPath = logFilePath.substring( 0, logFilePath.lastIndexOf( "/" ) );

	    // The command is passed as an array so a folder name containing spaces stays a single
	    // argument.
	    if( Preferences.isMacintosh() )
	    {
		String[] command = new String[2];

		command[0] = "/usr/bin/open";
		command[1] = logDirectoryPath;
		Runtime.getRuntime().exec( command );
	    }
	    else
	    {
		String[] command = new String[2];

		command[0] = "explorer";
		command[1] = logDirectoryPath.replace( "/", "\\" );
		Runtime.getRuntime().exec( command );
	    }
	}
	catch (Exception e)
	{
	}
    }

    @Action
    public void openPrefs()
    {
	// open a file manager window so user can browse the Preferences folder

	try
	{
	    String configurationFilePath = FilePaths.getInstance().getConfigurationFilePath();
	    // Same derivation as openLogs, applied to the configuration file path: everything before
	    // the last '/' is the folder that is shown.
	    String configurationDirectoryPath = configurationFilePath.substring( 0, configurationFilePath.lastIndexOf( "/" ) );

	    if( Preferences.isMacintosh() )
	    {
		String[] command = new String[2];

		command[0] = "/usr/bin/open";
		command[1] = configurationDirectoryPath;
		Runtime.getRuntime().exec( command );
	    }
	    else
	    {
		String[] command = new String[2];

		command[0] = "explorer";
		command[1] = configurationDirectoryPath.replace( "/", "\\" );
		Runtime.getRuntime().exec( command );
	    }
	}
	catch (Exception e)
	{
	}
    }

    /**
     * Appends a blank source at the end of the document, gives it the SMTP and Fields children
     * that the detail bindings and table read, marks the document dirty and selects the new last
     * row, which fires the selection listener and binds the empty detail tabs to it.
     */
    @Action
    public void newSource()
    {
	setDirty( true );

	Sources.Sources2 sourceArray = Preferences.getSources();
	Source.Source2 newSource = sourceArray.addNewSource();

	// Apparently we need to add these objects so smtp/fields show up
	// in the detail portion of the window
	newSource.addNewSmtp();
	newSource.addNewFields();

	// Created inactive, so requiredFieldsStatus ignores it until the user ticks Active and fills
	// the required values.
	newSource.setActive( false );

	// update the view to take the new object into account
	sourceTable.revalidate();

	// select the new source
	int index = sourceTable.getRowCount();
	// getRowCount now includes the new source, so index - 1 is its row; for example, with three
	// sources before, the new one is row 3.
	sourceTable.getSelectionModel().setSelectionInterval( index - 1, index - 1 );

	// enable delete button if needed
	handleButtonEnabling();
    }

    /**
     * Inserts an inactive copy of the selected source directly before it and makes the copy the
     * selected row.
     */
    @Action
    public void duplicateSource()
    {
	setDirty( true );

	// duplicate the currently selected source
	Sources.Sources2 sourceArray = Preferences.getSources();
	int selectedRow = sourceTable.getSelectedRow();
	// XMLBeans copy() returns a detached deep copy, so later edits to the duplicate leave the
	// original untouched.
	Source.Source2 newSource = (Source.Source2)sourceArray.getSourceArray( selectedRow ).copy();

	newSource.setActive( false );

	// insertNewSource puts a blank element at selectedRow and shifts the original down;
	// setSourceArray then replaces that blank with the copy. Example: rows A, B, C with B selected
	// (row 1) become A, copy of B, B, C.
	sourceArray.insertNewSource( selectedRow );
	sourceArray.setSourceArray( selectedRow, newSource );

	// select the new source
	sourceTable.revalidate();

	// gotta toggle this to get the selection to stick since setting the focus doesn't
	// modify the active line (that I can tell)
	sourceTable.getSelectionModel().setSelectionInterval( selectedRow + 1, selectedRow + 1 );
	// Reselecting the same index alone would fire no selection event, because the model reports
	// only changes; stepping to the next row and back fires two, and the second rebinds the
	// details to the copy now at selectedRow.
	sourceTable.getSelectionModel().setSelectionInterval( selectedRow, selectedRow );

	// enable delete button if needed
	handleButtonEnabling();
    }

    /**
     * Removes the selected source after an OK/Cancel confirmation and then selects the first row;
     * it does nothing when no row is selected or only one source is left.
     */
    @Action
    public void deleteSource()
    {
	int selectedRow = sourceTable.getSelectedRow();

	if( 0 <= selectedRow && selectedRow < sourceTable.getRowCount() && sourceTable.getRowCount() > 1 )
	{
	    int result = javax.swing.JOptionPane.showConfirmDialog(
			this,
			"Are you sure you want to delete the selected mail source?",
			"Confirmation",
			javax.swing.JOptionPane.OK_CANCEL_OPTION 
	    );
	    if( result != javax.swing.JOptionPane.OK_OPTION )
	    {
		return;
	    }
	    setDirty( true );

	    // The row index is used as the element index, which holds because the table model shows
	    // row i as element i of the source array.
	    Preferences.getConfiguration().getSources().removeSource( selectedRow );

	    sourceTable.revalidate();

	    // Selection jumps back to the first row after a deletion. Clearing it first makes the
	    // details rebind even when the first row was the one deleted.
	    sourceTable.clearSelection();
	    sourceTable.setRowSelectionInterval( 0, 0 );
	    // Selecting every column highlights the whole first row rather than a single cell.
	    sourceTable.setColumnSelectionInterval( 0, sourceTable.getColumnCount() - 1 );

	    // enable delete button if needed
	    handleButtonEnabling();
	}
    }

    
    /**
     * Stops the background service and waits for the launched command to exit: on a Macintosh by
     * opening a helper application, elsewhere by running the Windows 'net stop' command for the
     * named service. Launch failures and interrupts are ignored, and no result is reported.
     */
    public void doStopService(){
	
	Process proc = null;
	
	try{
	    
	    if( Preferences.isMacintosh() ){
		String[] command = new String[2];
		command[0] = "/usr/bin/open";
		command[1] = "/Library/Application Support/elmeTo/Stop AutoSender Daemon.app";
		proc = Runtime.getRuntime().exec( command );
	    }
	    else{
		proc = Runtime.getRuntime().exec( "cmd /c net stop \"elmeTo AutoSender\"" );
	    }

	    // proc is set only if exec succeeded; an IOException from exec jumps to the shared catch
	    // before waitFor is reached.
	    proc.waitFor();
	}
	catch( InterruptedException | IOException e){
	}
    }
    
    
    /**
     * Offers to save unsaved changes with the same Yes/No/Cancel rules as canCloseDialog, then
     * restarts the service. commit stays 0 only when Cancel is chosen, which returns without
     * touching the service.
     */
    @Action
    public void startService()
    {
	int commit = 0;
	int result;

	if( !dataDirty )
	{
	    commit = 1;
	}
	else
	{
	    // Ask the user if they want to save
	    if( Preferences.isMacintosh() )
	    {
		// Only the dialog title differs between platforms, naming a daemon or a service.
		result = javax.swing.JOptionPane.showConfirmDialog(
			null,
			"Do you want to save changes before (re)start?",
			"AutoSender Daemon Restarting",
			javax.swing.JOptionPane.YES_NO_CANCEL_OPTION 
		);
	    }
	    else
	    {
		result = javax.swing.JOptionPane.showConfirmDialog(
			null,
			"Do you want to save changes before (re)start?",
			"AutoSender Service Restarting",
			javax.swing.JOptionPane.YES_NO_CANCEL_OPTION 
		);
	    }

	    if( result == javax.swing.JOptionPane.YES_OPTION )
	    {
		savePrefs();
		commit = 1;

		// Make sure to update the save button; since things have changed
		handleButtonEnabling();
	    }
	    else if( result != javax.swing.JOptionPane.CANCEL_OPTION )
	    {
		commit = 1;
	    }

	}

	if( 0 == commit )
	{
	    return;
	}

	serviceBusyIndicator.start();
	Process proc = null;
	    
	try{
	    
	    if( Preferences.isMacintosh() ){
		String[] command = new String[2];
		command[0] = "/usr/bin/open";
		command[1] = "/Library/Application Support/elmeTo/Restart AutoSender Daemon.app";
		proc = Runtime.getRuntime().exec( command );
	    }
	    else
	    {
		// Stopping first lets a running service be restarted; if it was already stopped, the stop
		// command's result is ignored and 'net start' does the work.
		doStopService();
		proc = Runtime.getRuntime().exec( "cmd /c net start \"elmeTo AutoSender\"" );
	    }

	    proc.waitFor();
	}
	catch( IOException | InterruptedException e){
	    // just clean up below, doesn't really matter to us if this thing fails
	}

	
	// Reached whether the command succeeded or not, because the catch above falls through to this
	// line.
	serviceBusyIndicator.stop();
    }
    
    /**
     * Wraps doStopService with the service busy indicator; unlike startService it does not ask
     * about unsaved changes.
     */
    @Action
    public void stopService()
    {
	serviceBusyIndicator.start();
	doStopService();
	serviceBusyIndicator.stop();
    }

    /**
     * Sets each widget's name, text, tooltip and action, groups the radio buttons and installs the
     * hand-written listeners, then builds every panel's GroupLayout and packs the frame. The
     * widgets themselves come from field initializers, which run before the constructor body, so
     * they all exist here.
     */
    private void initComponents(org.jdesktop.application.Application application)
    {
	// register this object with an objectmap so it can be used in the Action
	final ApplicationActionMap actionMap = application.getContext().getActionMap( ConfigurationDialog.class, this );

	// user closes the window - prompt user
	// if they made changes and ask if want to save
	setDefaultCloseOperation( javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE );
	// Closing is handled here instead of by the frame: DO_NOTHING_ON_CLOSE keeps the window open
	// until canCloseDialog agrees.
	addWindowListener( new WindowListener()
	{

	    public void windowActivated(WindowEvent arg0)
	    {
	    }

	    public void windowClosed(WindowEvent arg0)
	    {
	    }

	    public void windowClosing(WindowEvent arg0)
	    {
		if( canCloseDialog() )
		{
		    dispose();

		    // Exiting the process also ends the license refresh thread, which is not a daemon
		    // thread and would otherwise keep the program alive after the window is gone.
		    System.exit( 0 );
		}
	    }

	    public void windowDeactivated(WindowEvent arg0)
	    {
	    }

	    public void windowDeiconified(WindowEvent arg0)
	    {
	    }

	    public void windowIconified(WindowEvent arg0)
	    {
	    }

	    public void windowOpened(WindowEvent arg0)
	    {
	    }
	} );

	// Refreshes the selected table row on every insert, removal or attribute change in the text
	// fields it is attached to.
	DocumentListener documentListener = new DocumentListener()
	{

	    public void changedUpdate(DocumentEvent e)
	    {
		updateSource();
	    }

	    public void removeUpdate(DocumentEvent e)
	    {
		updateSource();
	    }

	    public void insertUpdate(DocumentEvent e)
	    {
		updateSource();
	    }
	};

	ActionListener actionListener = new ActionListener()
	{

	    public void actionPerformed(ActionEvent e)
	    {
		updateSource();
	    }
	};

	// These four fields back the Datasource, Occurrence, Server and SMTP Server columns; Status is
	// refreshed through the Active checkbox and Protocol by the radio button listeners below.
	fmDatasource.getDocument().addDocumentListener( documentListener );
	fmOccurrence.getDocument().addDocumentListener( documentListener );
	fmServer.getDocument().addDocumentListener( documentListener );
	smtpServer.getDocument().addDocumentListener( documentListener );

	fmActive.addActionListener( actionListener );

	// The buttons must be in the group before the constructor binds fmProtocolGroup, because
	// setProtocol searches only the group's own buttons by name.
	fmProtocolGroup.add( fmProtocolJDBC );
	fmProtocolGroup.add( fmProtocolHTTP );
	fmProtocolGroup.add( fmProtocolHTTPS );

	// StringButtonGroup fires no property change events, so its binding cannot see a click; each
	// radio button therefore writes the protocol into the selected source itself, marks the
	// document dirty and refreshes the table row.
	fmProtocolJDBC.addActionListener( new ActionListener()
	{

	    public void actionPerformed(ActionEvent e)
	    {
		int selectedRow = sourceTable.getSelectedRow();

		if( 0 <= selectedRow && selectedRow < Preferences.getSourceArray().length )
		{
		    setDirty( true );
		    // All three listeners compute the value with priority https, then http, then jdbc;
		    // after a click the group has exactly that button selected, so the result names the
		    // clicked button.
		    Preferences.getSourceArray()[selectedRow].setProtocol( fmProtocolHTTPS.isSelected() ? "https" : (fmProtocolHTTP.isSelected() ? "http" : "jdbc") );
		    sourceTableModel.fireTableRowsUpdated( selectedRow, selectedRow );
		}
	    }
	} );
	fmProtocolHTTP.addActionListener( new ActionListener()
	{

	    public void actionPerformed(ActionEvent e)
	    {
		int selectedRow = sourceTable.getSelectedRow();

		if( 0 <= selectedRow && selectedRow < Preferences.getSourceArray().length )
		{
		    setDirty( true );
		    Preferences.getSourceArray()[selectedRow].setProtocol( fmProtocolHTTPS.isSelected() ? "https" : (fmProtocolHTTP.isSelected() ? "http" : "jdbc") );
		    sourceTableModel.fireTableRowsUpdated( selectedRow, selectedRow );
		}
	    }
	} );
	fmProtocolHTTPS.addActionListener( new ActionListener()
	{

	    public void actionPerformed(ActionEvent e)
	    {
		int selectedRow = sourceTable.getSelectedRow();

		if( 0 <= selectedRow && selectedRow < Preferences.getSourceArray().length )
		{
		    setDirty( true );
		    Preferences.getSourceArray()[selectedRow].setProtocol( fmProtocolHTTPS.isSelected() ? "https" : (fmProtocolHTTP.isSelected() ? "http" : "jdbc") );
		    sourceTableModel.fireTableRowsUpdated( selectedRow, selectedRow );
		}
	    }
	} );

	// Order is significant: BooleanButtonGroup treats the first button added as true and the
	// second as false, so Ignore stands for ignoreAttachmentErrors set to true.
	attachmentMissingGroup.add( attachmentMissingIgnore );
	attachmentMissingGroup.add( attachmentMissingError );

	// Both listeners store whether Ignore is selected, because the group's binding cannot observe
	// clicks, and mark the document dirty only when the stored value actually changes.
	attachmentMissingError.addActionListener( new ActionListener()
	{

	    public void actionPerformed(ActionEvent e)
	    {
		General.General2 general = Preferences.getGeneral();
		boolean errors = attachmentMissingIgnore.isSelected();

		if( general.getIgnoreAttachmentErrors() != errors )
		{
		    setDirty( true );
		    general.setIgnoreAttachmentErrors( errors );
		}
	    }
	} );
	attachmentMissingIgnore.addActionListener( new ActionListener()
	{

	    public void actionPerformed(ActionEvent e)
	    {
		General.General2 general = Preferences.getGeneral();
		boolean errors = attachmentMissingIgnore.isSelected();

		if( general.getIgnoreAttachmentErrors() != errors )
		{
		    setDirty( true );
		    general.setIgnoreAttachmentErrors( errors );
		}
	    }
	} );

	setTitle( "elmeTo AutoSender Configuration" );
	setLocationByPlatform( true );
	// Minimum, preferred and maximum all start at screenDim; the preferred size is the one pack()
	// uses at the end of this method.
	setMinimumSize( screenDim );
	setPreferredSize( screenDim );
	setMaximumSize( screenDim );
	setSize( screenDim );
	// A 9-point version of the text field font, applied to the labels and fields of the Fields
	// tab.
	Font smallFont = from.getFont().deriveFont( (float)9 );
	setResizable( true );

	// check for and read tooltips file if it exists
	File tooltipsFile = new File( FilePaths.getInstance().getTooltipsFilePath() );

	// Created before any getToolTip call below, so those lookups never see null; if the file is
	// missing or unreadable, the empty set makes lookups return null and the widgets get no
	// tooltip.
	tooltipsProperties = new Properties();

	try
	{
	    FileInputStream fis = new FileInputStream( tooltipsFile );
	    tooltipsProperties.load( fis );
	    fis.close();
	}
	catch (Exception ex)
	{
	}

	// setup sourceTableModel
	this.sourceTable.setModel( sourceTableModel );
	// The table becomes the scroll pane's view so its column headers are shown above the rows.
	this.sourceTablePanel.setViewportView( sourceTable );

	newSourceButton.setName( "newSourceButton" );
	// actionMap.get finds the @Action method of the same name on this object; the other buttons
	// below follow the same pattern with their own method names.
	newSourceButton.setAction( actionMap.get( "newSource" ) );
	newSourceButton.setText( "New Source" );
	newSourceButton.setToolTipText( getToolTip( "newSourceButton" ) );

	duplicateSourceButton.setName( "duplicateSourceButton" );
	duplicateSourceButton.setAction( actionMap.get( "duplicateSource" ) );
	duplicateSourceButton.setText( "Duplicate Source" );
	duplicateSourceButton.setToolTipText( getToolTip( "duplicateSourceButton" ) );

	deleteSourceButton.setName( "deleteSourceButton" );
	deleteSourceButton.setAction( actionMap.get( "deleteSource" ) );
	deleteSourceButton.setText( "Delete Source" );
	deleteSourceButton.setToolTipText( getToolTip( "deleteSourceButton" ) );

	fmServerLabel.setName( "fmServerLabel" );
	fmServerLabel.setText( "Server" );
	fmServerLabel.setHorizontalAlignment( SwingConstants.TRAILING );
	fmServer.setName( "fmServer" );
	fmServer.setToolTipText( getToolTip( "fmServer" ) );

	fmPortLabel.setName( "fmPortLabel" );
	fmPortLabel.setText( "Port" );
	fmPortLabel.setHorizontalAlignment( SwingConstants.TRAILING );
	fmPort.setName( "fmPort" );
	fmPort.setToolTipText( getToolTip( "fmPort" ) );

	fmUsernameLabel.setName( "fmUsernameLabel" );
	fmUsernameLabel.setText( "User name" );
	fmUsernameLabel.setHorizontalAlignment( SwingConstants.TRAILING );
	fmUsername.setName( "fmUsername" );
	fmUsername.setToolTipText( getToolTip( "fmUsername" ) );

	fmPasswordLabel.setName( "fmPasswordLabel" );
	fmPasswordLabel.setText( "Password" );
	fmPasswordLabel.setHorizontalAlignment( SwingConstants.TRAILING );
	fmPassword.setName( "fmPassword" );
	fmPassword.setToolTipText( getToolTip( "fmPassword" ) );

	fmDatasourceLabel.setName( "fmDatasourceLabel" );
	fmDatasourceLabel.setText( "Data source" );
	fmDatasourceLabel.setHorizontalAlignment( SwingConstants.TRAILING );
	fmDatasource.setName( "fmDatasource" );
	fmDatasource.setToolTipText( getToolTip( "fmDatasource" ) );

	fmOccurrenceLabel.setName( "fmOccurrenceLabel" );
	fmOccurrenceLabel.setText( "Occurrence / Layout" );
	fmOccurrenceLabel.setHorizontalAlignment( SwingConstants.TRAILING );
	fmOccurrence.setName( "fmOccurrence" );
	fmOccurrence.setToolTipText( getToolTip( "fmOccurrence" ) );

	fmProtocolLabel.setName( "fmProtocolLabel" );
	fmProtocolLabel.setText( "Protocol" );
	fmProtocolLabel.setHorizontalAlignment( SwingConstants.TRAILING );
	// Button names double as the stored protocol strings: StringButtonGroup selects and reports
	// buttons by getName(), so these must match the values kept in the document and written by the
	// protocol listeners.
	fmProtocolJDBC.setName( "jdbc" );
	fmProtocolJDBC.setText( "jdbc" );
	fmProtocolJDBC.setToolTipText( getToolTip( "fmProtocolJDBC" ) );
	fmProtocolHTTP.setName( "http" );
	fmProtocolHTTP.setText( "http (xml)" );
	fmProtocolHTTP.setToolTipText( getToolTip( "fmProtocolHTTP" ) );
	fmProtocolHTTPS.setName( "https" );
	fmProtocolHTTPS.setText( "https (xml)" );
	fmProtocolHTTPS.setToolTipText( getToolTip( "fmProtocolHTTPS" ) );

	fmActiveLabel.setName( "fmActiveLabel" );
	fmActiveLabel.setText( "Active" );
	fmActiveLabel.setHorizontalAlignment( SwingConstants.TRAILING );
	fmActive.setName( "fmActive" );
	fmActive.setToolTipText( getToolTip( "fmActive" ) );

	smtpServerLabel.setName( "smtpServerLabel" );
	smtpServerLabel.setText( "Server" );
	smtpServerLabel.setHorizontalAlignment( SwingConstants.TRAILING );
	smtpServer.setName( "smtpServer" );
	smtpServer.setToolTipText( getToolTip( "smtpServer" ) );

	smtpPortLabel.setName( "smtpPortLabel" );
	smtpPortLabel.setText( "Port" );
	smtpPortLabel.setHorizontalAlignment( SwingConstants.TRAILING );
	smtpPort.setName( "smtpPort" );
	smtpPort.setToolTipText( getToolTip( "smtpPort" ) );

	smtpUsernameLabel.setName( "smtpUsernameLabel" );
	smtpUsernameLabel.setText( "User name" );
	smtpUsernameLabel.setHorizontalAlignment( SwingConstants.TRAILING );
	smtpUsername.setName( "smtpUsername" );
	smtpUsername.setToolTipText( getToolTip( "smtpUsername" ) );

	smtpPasswordLabel.setName( "smtpPasswordLabel" );
	smtpPasswordLabel.setText( "Password" );
	smtpPasswordLabel.setHorizontalAlignment( SwingConstants.TRAILING );
	smtpPassword.setName( "smtpPassword" );
	smtpPassword.setToolTipText( getToolTip( "smtpPassword" ) );

	smtpUseSslLabel.setName( "smtpUseSslLabel" );
	smtpUseSslLabel.setText( "Use SSL" );
	smtpUseSslLabel.setHorizontalAlignment( SwingConstants.TRAILING );
	smtpUseSsl.setName( "smtpUseSsl" );
	smtpUseSsl.setToolTipText( getToolTip( "smtpUseSsl" ) );

	smtpBusyIndicator.setName( "smtpBusyIndicator" );

	testSMTP.setName( "testSMTP" );
	testSMTP.setAction( actionMap.get( "testSMTPSettings" ) );
	testSMTP.setText( "Test SMTP Settings" );
	testSMTP.setToolTipText( getToolTip( "testSMTP" ) );

	idLabel.setName( "idLabel" );
	idLabel.setFont( smallFont ); // different form overall panel
	// Bold label text marks required names and italic marks optional ones, as the note in
	// requiredFieldsInfo explains.
	idLabel.setText( "<html><b>id</b></html>" );
	idLabel.setHorizontalAlignment( SwingConstants.TRAILING );
	id.setName( "id" );
	id.setFont( smallFont ); // different form overall panel
	id.setToolTipText( getToolTip( "id" ) );

	fromLabel.setName( "fromLabel" );
	fromLabel.setFont( smallFont ); // different form overall panel
	fromLabel.setText( "<html><b>from</b></html>" );
	fromLabel.setHorizontalAlignment( SwingConstants.TRAILING );
	from.setName( "from" );
	from.setFont( smallFont ); // different form overall panel
	from.setToolTipText( getToolTip( "from" ) );

	replyToLabel.setName( "replyToLabel" );
	replyToLabel.setFont( smallFont ); // different form overall panel
	replyToLabel.setText( "<html><i>reply to</i></html>" );
	replyToLabel.setHorizontalAlignment( SwingConstants.TRAILING );
	replyTo.setName( "replyTo" );
	replyTo.setFont( smallFont ); // different form overall panel
	replyTo.setToolTipText( getToolTip( "replyTo" ) );

	toLabel.setName( "toLabel" );
	toLabel.setFont( smallFont ); // different form overall panel
	toLabel.setText( "<html><b>to</b></html>" );
	toLabel.setHorizontalAlignment( SwingConstants.TRAILING );
	to.setName( "to" );
	to.setFont( smallFont ); // different form overall panel
	to.setToolTipText( getToolTip( "to" ) );

	ccLabel.setName( "ccLabel" );
	ccLabel.setFont( smallFont ); // different form overall panel
	ccLabel.setText( "<html><i>cc</i></html>" );
	ccLabel.setHorizontalAlignment( SwingConstants.TRAILING );
	cc.setName( "cc" );
	cc.setFont( smallFont ); // different form overall panel
	cc.setToolTipText( getToolTip( "cc" ) );

	bccLabel.setName( "bccLabel" );
	bccLabel.setFont( smallFont ); // different form overall panel
	bccLabel.setText( "<html><i>bcc</i></html>" );
	bccLabel.setHorizontalAlignment( SwingConstants.TRAILING );
	bcc.setName( "bcc" );
	bcc.setFont( smallFont ); // different form overall panel
	bcc.setToolTipText( getToolTip( "bcc" ) );

	subjectLabel.setName( "subjectLabel" );
	subjectLabel.setFont( smallFont ); // different form overall panel
	subjectLabel.setText( "<html><b>subject</b></html>" );
	subjectLabel.setHorizontalAlignment( SwingConstants.TRAILING );
	subject.setName( "subject" );
	subject.setFont( smallFont ); // different form overall panel
	subject.setToolTipText( getToolTip( "subject" ) );

	bodyLabel.setName( "bodyLabel" );
	bodyLabel.setFont( smallFont ); // different form overall panel
	bodyLabel.setText( "<html><b>body</b></html>" );
	bodyLabel.setHorizontalAlignment( SwingConstants.TRAILING );
	body.setName( "body" );
	body.setFont( smallFont ); // different form overall panel
	body.setToolTipText( getToolTip( "body" ) );

	htmlBodyLabel.setName( "htmlBodyLabel" );
	htmlBodyLabel.setFont( smallFont ); // different form overall panel
	htmlBodyLabel.setText( "<html><i>htmlBody</i></html>" );
	htmlBodyLabel.setHorizontalAlignment( SwingConstants.TRAILING );
	htmlBody.setName( "htmlBody" );
	htmlBody.setFont( smallFont ); // different form overall panel
	htmlBody.setToolTipText( getToolTip( "htmlBody" ) );

	statusLabel.setName( "statusLabel" );
	statusLabel.setFont( smallFont ); // different form overall panel
	statusLabel.setText( "<html><b>status</b></html>" );
	statusLabel.setHorizontalAlignment( SwingConstants.TRAILING );
	status.setName( "status" );
	status.setFont( smallFont ); // different form overall panel
	status.setToolTipText( getToolTip( "status" ) );

	attachmentLabel.setName( "attachmentLabel" );
	attachmentLabel.setFont( smallFont ); // different form overall panel
	attachmentLabel.setText( "<html><i>attachments</i></html>" );
	attachmentLabel.setHorizontalAlignment( SwingConstants.TRAILING );
	attachment.setName( "attachment" );
	attachment.setFont( smallFont ); // different form overall panel
	attachment.setToolTipText( getToolTip( "attachment" ) );

	requiredFieldsInfo.setName( "requiredFieldsInfo" );
	requiredFieldsInfo.setText( "<html><p style=\"font-size: 90%;\"><b>Bold</b> and <i>italic</i> font styles are used above to mark <b>required</b> and <i>optional</i> field name entries</p></html>" );
	requiredFieldsInfo.setHorizontalAlignment( SwingConstants.TRAILING );

	// checking mail panel text
	checkingMailInfo.setName( "checkingMailInfo" );
	checkingMailInfo.setText( "<html>Select how frequently AutoSender must check the active data sources for new mail to be sent.</html>" );

	loopTimeSecondsLabel.setName( "loopTimeSecondsLabel" );
	loopTimeSecondsLabel.setText( "Check for Mail Every" );
	loopTimeSecondsLabel.setHorizontalAlignment( SwingConstants.TRAILING );

	loopTimeSeconds.setName( "loopTimeSeconds" );
	loopTimeSeconds.setToolTipText( getToolTip( "loopTimeSeconds" ) );

	loopTimeSecondsSuffix.setName( "loopTimeSecondsSuffix" );
	loopTimeSecondsSuffix.setText( "seconds" );

	// service group
	serviceBusyIndicator.setName( "serviceBusyIndicator" );

	serviceStatusLight.setName( "statusLight" );

	startServiceButton.setName( "startServiceButton" );
	startServiceButton.setAction( actionMap.get( "startService" ) );
	startServiceButton.setText( "(Re)start" );
	startServiceButton.setToolTipText( getToolTip( "startServiceButton" ) );

	stopServiceButton.setName( "stopServiceButton" );
	stopServiceButton.setAction( actionMap.get( "stopService" ) );
	stopServiceButton.setText( "Stop" );
	stopServiceButton.setToolTipText( getToolTip( "stopServiceButton" ) );

	// automatically load autosender at startup:
	autoStartLabel.setName( "autoStartLabel" );
	autoStartLabel.setText( "Automatically load AutoSender at startup" );
	autoStartLabel.setHorizontalAlignment( SwingConstants.TRAILING );

	autoStart.setName( "autoStart" );
	autoStart.setToolTipText( getToolTip( "autoStart" ) );

	// attachment properties group
	attachmentMissingActionLabel.setName( "attachmentMissingActionLabel" );
	attachmentMissingActionLabel.setText( "If an attachment is not found:" );
	attachmentMissingActionLabel.setHorizontalAlignment( SwingConstants.TRAILING );

	attachmentMissingIgnore.setName( "attachmentMissingIgnore" );
	attachmentMissingIgnore.setText( "Send the message without an attachment" );

	attachmentMissingError.setName( "attachmentMissingError" );
	attachmentMissingError.setText( "Change the message status to '5' - attachment not found" );

	cacheAttachmentsLabel.setName( "cacheAttachmentsLabel" );
	cacheAttachmentsLabel.setText( "Cache Attachments" );
	cacheAttachmentsLabel.setHorizontalAlignment( SwingConstants.TRAILING );

	cacheAttachments.setName( "cacheAttachments" );
	cacheAttachments.setToolTipText( getToolTip( "cacheAttachments" ) );
	// Clicking the box re-applies the cache widgets' enabled state at once; the binding writes the
	// value into the document and its change listener marks it dirty.
	cacheAttachments.addActionListener( new ActionListener()
	{

	    public void actionPerformed(ActionEvent e)
	    {
		handleButtonEnabling();
	    }
	} );

	clearAttachmentsLabel.setName( "clearAttachmentsLabel" );
	clearAttachmentsLabel.setText( "Automatically clear cached attachments after" );
	clearAttachmentsLabel.setHorizontalAlignment( SwingConstants.TRAILING );

	cacheCleanupDays.setName( "cacheCleanupDays" );
	cacheCleanupDays.setToolTipText( getToolTip( "cacheCleanupDays" ) );

	clearAttachmentsDaysLabel.setName( "clearAttachmentsDaysLabel" );
	clearAttachmentsDaysLabel.setText( "days" );

	cacheCleanupHours.setName( "cacheCleanupHours" );
	cacheCleanupHours.setToolTipText( getToolTip( "cacheCleanupHours" ) );

	clearAttachmentsHoursLabel.setName( "clearAttachmentsHoursLabel" );
	clearAttachmentsHoursLabel.setText( "hours" );

	cacheCleanupMinutes.setName( "cacheCleanupMinutes" );
	cacheCleanupMinutes.setToolTipText( getToolTip( "cacheCleanupMinutes" ) );

	clearAttachmentsMinutesLabel.setName( "clearAttachmentsMinutesLabel" );
	clearAttachmentsMinutesLabel.setText( "minutes" );

	attachmentsCachePathLabel.setName( "attachmentsCachePathLabel" );
	attachmentsCachePathLabel.setText( "Path to Attachments" );
	attachmentsCachePathLabel.setHorizontalAlignment( SwingConstants.TRAILING );

	attachmentsCachePath.setName( "attachmentsCachePath" );
	attachmentsCachePath.setToolTipText( getToolTip( "attachmentsCachePath" ) );

	browseAttachmentsCacheButton.setName( "browseAttachmentsCacheButton" );
	browseAttachmentsCacheButton.setAction( actionMap.get( "browseAttachmentsCache" ) );
	browseAttachmentsCacheButton.setText( "Browse..." );
	browseAttachmentsCacheButton.setToolTipText( getToolTip( "browseAttachmentsCacheButton" ) );

	clearAttachmentsCacheButton.setName( "clearAttachmentsCacheButton" );
	clearAttachmentsCacheButton.setAction( actionMap.get( "clearAttachmentsCache" ) );
	clearAttachmentsCacheButton.setText( "Clear Cache Now" );
	clearAttachmentsCacheButton.setToolTipText( getToolTip( "clearAttachmentsCacheButton" ) );

	// Logging group
	logLevelLabel.setName( "logLevelLabel" );
	logLevelLabel.setText( "Select Log Level:" );
	logLevelLabel.setHorizontalAlignment( SwingConstants.TRAILING );
	logLevel.setName( "logLevel" );
	logLevel.setToolTipText( getToolTip( "logLevel" ) );

	loggingLabel.setName( "loggingLabel" );
	loggingLabel.setText( "For SMTP troubleshooting, you can optionally log additional SMTP info." );

	openLogsFolderButton.setName( "openLogsFolderButton" );
	openLogsFolderButton.setAction( actionMap.get( "openLogs" ) );
	openLogsFolderButton.setText( "Open Logs Folder" );
	openLogsFolderButton.setToolTipText( getToolTip( "openLogsFolderButton" ) );

	smtpDebugInfoLabel.setName( "smtpDebugInfoLabel" );
	smtpDebugInfoLabel.setText( "Log SMTP Debug Info" );
	smtpDebugInfoLabel.setHorizontalAlignment( SwingConstants.TRAILING );

	smtpDebugInfo.setName( "smtpDebugInfo" );
	smtpDebugInfo.setToolTipText( getToolTip( "smtpDebugInfo" ) );

	licenseTextLabel.setText( "Licensed to:" );
	licenseTextLabel.setHorizontalAlignment( SwingConstants.TRAILING );
	licenseText.setName( "licenseText" );
	licenseStatusLabel.setText( "Status:" );
	licenseStatusLabel.setHorizontalAlignment( SwingConstants.TRAILING );
	licenseStatus.setName( "licenseStatus" );

	openPrefsFolderButton.setName( "openPrefsFolderButton" );
	openPrefsFolderButton.setAction( actionMap.get( "openPrefs" ) );
	openPrefsFolderButton.setText( "Open Prefs Folder" );
	openPrefsFolderButton.setToolTipText( getToolTip( "openPrefsFolderButton" ) );

	// add (sub) panels to their parent widgets:
	sourceDetailPanel.setName( "sourceDetailPanel" );
	sourceDetailPanel.addTab( "Connection Info", connectionInfoPanel );
	sourceDetailPanel.addTab( "SMTP server", smtpServerPanel );
	sourceDetailPanel.addTab( "Fields", fieldsPanel );

	mainTabbedPane.setName( "sourceDetailPanel" );
	mainTabbedPane.addTab( "Sources", sourcesPanel );
	mainTabbedPane.addTab( "Preferences", preferencesPanel );

	checkingMailPanel.setName( "checkingMailPanel" );
	checkingMailPanel.setBorder( BorderFactory.createTitledBorder( "Checking Mail" ) );

	daemonInfoPanel.setName( "daemonInfoPanel" );
	if( Preferences.isMacintosh() )
	    daemonInfoPanel.setBorder( BorderFactory.createTitledBorder( "Daemon" ) );
	else
	    daemonInfoPanel.setBorder( BorderFactory.createTitledBorder( "Service" ) );

	attachmentsPanel.setName( "attachmentsPanel" );
	attachmentsPanel.setBorder( BorderFactory.createTitledBorder( "Attachments" ) );

	loggingPanel.setName( "loggingPanel" );
	loggingPanel.setBorder( BorderFactory.createTitledBorder( "Logging" ) );

	licensePanel.setName( "licensePanel" );
	licensePanel.setBorder( BorderFactory.createTitledBorder( "License Information" ) );

	saveButton.setName( "saveButton" );
	saveButton.setAction( actionMap.get( "save" ) );
	saveButton.setText( "Save Changes" );
	saveButton.setToolTipText( getToolTip( "saveButton" ) );

	// <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
	org.jdesktop.layout.GroupLayout fmConnectionInfoLayout = new org.jdesktop.layout.GroupLayout( connectionInfoPanel );
	connectionInfoPanel.setLayout( fmConnectionInfoLayout );
	// Two columns: labels in a parallel group at a fixed kLabelWidth of 150 pixels, then fields
	// that stretch up to Short.MAX_VALUE, with the three radio buttons side by side in one
	// sequential group inside the field column.
	fmConnectionInfoLayout.setHorizontalGroup(
		    fmConnectionInfoLayout.createSequentialGroup()
		    .addContainerGap()
		    .add( fmConnectionInfoLayout.createParallelGroup()
		    .add( fmUsernameLabel, kLabelWidth, kLabelWidth, kLabelWidth )
		    .add( fmPasswordLabel, kLabelWidth, kLabelWidth, kLabelWidth )
		    .add( fmServerLabel, kLabelWidth, kLabelWidth, kLabelWidth )
		    .add( fmPortLabel, kLabelWidth, kLabelWidth, kLabelWidth )
		    .add( fmDatasourceLabel, kLabelWidth, kLabelWidth, kLabelWidth )
		    .add( fmOccurrenceLabel, kLabelWidth, kLabelWidth, kLabelWidth )
		    .add( fmProtocolLabel, kLabelWidth, kLabelWidth, kLabelWidth )
		    .add( fmActiveLabel, kLabelWidth, kLabelWidth, kLabelWidth ) )
		    .addPreferredGap( org.jdesktop.layout.LayoutStyle.RELATED )
		    .add( fmConnectionInfoLayout.createParallelGroup( GroupLayout.LEADING )
		    .add( fmOccurrence, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE )
		    .add( fmDatasource, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE )
		    .add( fmActive, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE )
		    .add( fmConnectionInfoLayout.createSequentialGroup()
		    .add( fmProtocolJDBC )
		    .add( fmProtocolHTTP )
		    .add( fmProtocolHTTPS ) )
		    .add( fmServer, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE )
		    .add( fmPort, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE )
		    .add( fmPassword, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE )
		    .add( fmUsername, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE ) )
		    .addContainerGap() );
	// Rows from the top are Active, Protocol, Server, Port, Data source, Occurrence, User name and
	// Password; rows holding a checkbox or radio buttons are centred, text rows are
	// baseline-aligned.
	fmConnectionInfoLayout.setVerticalGroup(
		    fmConnectionInfoLayout.createSequentialGroup()
		    .addContainerGap()
		    .add( fmConnectionInfoLayout.createParallelGroup( GroupLayout.CENTER )
		    .add( fmActiveLabel )
		    .add( fmActive ) )
		    .addPreferredGap( org.jdesktop.layout.LayoutStyle.RELATED )
		    .add( fmConnectionInfoLayout.createParallelGroup( GroupLayout.CENTER )
		    .add( fmProtocolLabel )
		    .add( fmProtocolJDBC )
		    .add( fmProtocolHTTP )
		    .add( fmProtocolHTTPS ) )
		    .addPreferredGap( org.jdesktop.layout.LayoutStyle.RELATED )
		    .add( fmConnectionInfoLayout.createParallelGroup( GroupLayout.BASELINE )
		    .add( fmServerLabel )
		    .add( fmServer ) )
		    .addPreferredGap( org.jdesktop.layout.LayoutStyle.RELATED )
		    .add( fmConnectionInfoLayout.createParallelGroup( GroupLayout.BASELINE )
		    .add( fmPortLabel )
		    .add( fmPort ) )
		    .addPreferredGap( org.jdesktop.layout.LayoutStyle.RELATED )
		    .add( fmConnectionInfoLayout.createParallelGroup( GroupLayout.BASELINE )
		    .add( fmDatasourceLabel )
		    .add( fmDatasource ) )
		    .addPreferredGap( org.jdesktop.layout.LayoutStyle.RELATED )
		    .add( fmConnectionInfoLayout.createParallelGroup( GroupLayout.BASELINE )
		    .add( fmOccurrenceLabel )
		    .add( fmOccurrence ) )
		    .addPreferredGap( org.jdesktop.layout.LayoutStyle.RELATED )
		    .add( fmConnectionInfoLayout.createParallelGroup( GroupLayout.BASELINE )
		    .add( fmUsernameLabel )
		    .add( fmUsername ) )
		    .addPreferredGap( org.jdesktop.layout.LayoutStyle.RELATED )
		    .add( fmConnectionInfoLayout.createParallelGroup( GroupLayout.BASELINE )
		    .add( fmPasswordLabel )
		    .add( fmPassword ) )
		    .addContainerGap() );

	org.jdesktop.layout.GroupLayout fmSmtpServerLayout = new org.jdesktop.layout.GroupLayout( smtpServerPanel );
	smtpServerPanel.setLayout( fmSmtpServerLayout );
	// The SMTP tab uses the same label and field columns plus a second horizontal row in which a
	// stretchable leading gap pushes the busy indicator and test button to the right.
	fmSmtpServerLayout.setHorizontalGroup(
		    fmSmtpServerLayout.createParallelGroup()
		    .add( fmSmtpServerLayout.createSequentialGroup()
		    .addContainerGap()
		    .add( fmSmtpServerLayout.createParallelGroup()
		    .add( smtpServerLabel, kLabelWidth, kLabelWidth, kLabelWidth )
		    .add( smtpPortLabel, kLabelWidth, kLabelWidth, kLabelWidth )
		    .add( smtpUsernameLabel, kLabelWidth, kLabelWidth, kLabelWidth )
		    .add( smtpPasswordLabel, kLabelWidth, kLabelWidth, kLabelWidth )
		    .add( smtpUseSslLabel, kLabelWidth, kLabelWidth, kLabelWidth ) )
		    .addPreferredGap( org.jdesktop.layout.LayoutStyle.RELATED )
		    .add( fmSmtpServerLayout.createParallelGroup( GroupLayout.LEADING )
		    .add( smtpServer, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE )
		    .add( smtpPort, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE )
		    .add( smtpPassword, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE )
		    .add( smtpUsername, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE )
		    .add( smtpUseSsl, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE ) )
		    .addContainerGap() )
		    .add( fmSmtpServerLayout.createSequentialGroup()
		    .addContainerGap( GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE )
		    .add( smtpBusyIndicator, kBusyIndicatorSize, kBusyIndicatorSize, kBusyIndicatorSize )
		    .add( testSMTP )
		    .addContainerGap() ) );
	// An unrelated-size gap separates the Use SSL row from the busy indicator and test button row
	// below it.
	fmSmtpServerLayout.setVerticalGroup(
		    fmSmtpServerLayout.createSequentialGroup()
		    .addContainerGap()
		    .add( fmSmtpServerLayout.createParallelGroup( GroupLayout.BASELINE )
		    .add( smtpServerLabel )
		    .add( smtpServer ) )
		    .addPreferredGap( org.jdesktop.layout.LayoutStyle.RELATED )
		    .add( fmSmtpServerLayout.createParallelGroup( GroupLayout.BASELINE )
		    .add( smtpPortLabel )
		    .add( smtpPort ) )
		    .addPreferredGap( org.jdesktop.layout.LayoutStyle.RELATED )
		    .add( fmSmtpServerLayout.createParallelGroup( GroupLayout.BASELINE )
		    .add( smtpUsernameLabel )
		    .add( smtpUsername ) )
		    .addPreferredGap( org.jdesktop.layout.LayoutStyle.RELATED )
		    .add( fmSmtpServerLayout.createParallelGroup( GroupLayout.BASELINE )
		    .add( smtpPasswordLabel )
		    .add( smtpPassword ) )
		    .addPreferredGap( org.jdesktop.layout.LayoutStyle.RELATED )
		    .add( fmSmtpServerLayout.createParallelGroup( GroupLayout.CENTER )
		    .add( smtpUseSslLabel )
		    .add( smtpUseSsl ) )
		    .addPreferredGap( org.jdesktop.layout.LayoutStyle.UNRELATED )
		    .add( fmSmtpServerLayout.createParallelGroup( GroupLayout.CENTER )
		    .add( smtpBusyIndicator, kBusyIndicatorSize, kBusyIndicatorSize, kBusyIndicatorSize )
		    .add( testSMTP ) )
		    .addContainerGap() );

	org.jdesktop.layout.GroupLayout fmFieldsLayout = new org.jdesktop.layout.GroupLayout( fieldsPanel );
	fieldsPanel.setLayout( fmFieldsLayout );
	// The explanatory note gets its own full-width row; the eleven fields then use the label and
	// field columns like the other tabs.
	fmFieldsLayout.setHorizontalGroup(
		    fmFieldsLayout.createParallelGroup()
		    .add( fmFieldsLayout.createSequentialGroup()
		    .addContainerGap()
		    .add( requiredFieldsInfo, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE )
		    .addContainerGap() )
		    .add( fmFieldsLayout.createSequentialGroup()
		    .addContainerGap()
		    .add( fmFieldsLayout.createParallelGroup()
		    .add( attachmentLabel, kLabelWidth, kLabelWidth, kLabelWidth )
		    .add( bodyLabel, kLabelWidth, kLabelWidth, kLabelWidth )
		    .add( htmlBodyLabel, kLabelWidth, kLabelWidth, kLabelWidth )
		    .add( fromLabel, kLabelWidth, kLabelWidth, kLabelWidth )
		    .add( replyToLabel, kLabelWidth, kLabelWidth, kLabelWidth )
		    .add( toLabel, kLabelWidth, kLabelWidth, kLabelWidth )
		    .add( statusLabel, kLabelWidth, kLabelWidth, kLabelWidth )
		    .add( idLabel, kLabelWidth, kLabelWidth, kLabelWidth )
		    .add( bccLabel, kLabelWidth, kLabelWidth, kLabelWidth )
		    .add( ccLabel, kLabelWidth, kLabelWidth, kLabelWidth )
		    .add( subjectLabel, kLabelWidth, kLabelWidth, kLabelWidth ) )
		    .addPreferredGap( org.jdesktop.layout.LayoutStyle.RELATED )
		    .add( fmFieldsLayout.createParallelGroup()
		    .add( status, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE )
		    .add( attachment, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE )
		    .add( body, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE )
		    .add( htmlBody, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE )
		    .add( subject, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE )
		    .add( cc, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE )
		    .add( to, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE )
		    .add( from, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE )
		    .add( replyTo, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE )
		    .add( id, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE )
		    .add( bcc, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE ) )
		    .addContainerGap() ) );
	// Vertical order is id, from, reply to, to, cc, bcc, subject, body, HTML body, status and
	// attachments, followed by the note at the bottom.
	fmFieldsLayout.setVerticalGroup(
		    fmFieldsLayout.createSequentialGroup()
		    .addContainerGap()
		    .add( fmFieldsLayout.createParallelGroup( GroupLayout.BASELINE )
		    .add( idLabel )
		    .add( id ) )
		    .addPreferredGap( org.jdesktop.layout.LayoutStyle.RELATED )
		    .add( fmFieldsLayout.createParallelGroup( GroupLayout.BASELINE )
		    .add( fromLabel )
		    .add( from ) )
		    .addPreferredGap( org.jdesktop.layout.LayoutStyle.RELATED )
		    .add( fmFieldsLayout.createParallelGroup( GroupLayout.BASELINE )
		    .add( replyToLabel )
		    .add( replyTo ) )
		    .addPreferredGap( org.jdesktop.layout.LayoutStyle.RELATED )
		    .add( fmFieldsLayout.createParallelGroup( GroupLayout.BASELINE )
		    .add( toLabel )
		    .add( to ) )
		    .addPreferredGap( org.jdesktop.layout.LayoutStyle.RELATED )
		    .add( fmFieldsLayout.createParallelGroup( GroupLayout.BASELINE )
		    .add( ccLabel )
		    .add( cc ) )
		    .addPreferredGap( org.jdesktop.layout.LayoutStyle.RELATED )
		    .add( fmFieldsLayout.createParallelGroup( GroupLayout.BASELINE )
		    .add( bccLabel )
		    .add( bcc ) )
		    .addPreferredGap( org.jdesktop.layout.LayoutStyle.RELATED )
		    .add( fmFieldsLayout.createParallelGroup( GroupLayout.BASELINE )
		    .add( subjectLabel )
		    .add( subject ) )
		    .addPreferredGap( org.jdesktop.layout.LayoutStyle.RELATED )
		    .add( fmFieldsLayout.createParallelGroup( GroupLayout.BASELINE )
		    .add( bodyLabel )
		    .add( body ) )
		    .addPreferredGap( org.jdesktop.layout.LayoutStyle.RELATED )
		    .add( fmFieldsLayout.createParallelGroup( GroupLayout.BASELINE )
		    .add( htmlBodyLabel )
		    .add( htmlBody ) )
		    .addPreferredGap( org.jdesktop.layout.LayoutStyle.RELATED )
		    .add( fmFieldsLayout.createParallelGroup( GroupLayout.BASELINE )
		    .add( statusLabel )
		    .add( status ) )
		    .addPreferredGap( org.jdesktop.layout.LayoutStyle.RELATED )
		    .add( fmFieldsLayout.createParallelGroup( GroupLayout.BASELINE )
		    .add( attachmentLabel )
		    .add( attachment ) )
		    .add( requiredFieldsInfo ) );

	org.jdesktop.layout.GroupLayout sourcesPanelLayout = new org.jdesktop.layout.GroupLayout( sourcesPanel );
	sourcesPanel.setLayout( sourcesPanelLayout );
	// Buttons, table, separator and detail tabs share one column; the button row carries its own
	// container gaps inside that column.
	sourcesPanelLayout.setHorizontalGroup(
		    sourcesPanelLayout.createSequentialGroup()
		    .addContainerGap()
		    .add( sourcesPanelLayout.createParallelGroup()
		    .add( sourcesPanelLayout.createSequentialGroup()
		    .addContainerGap()
		    .add( newSourceButton )
		    .addPreferredGap( org.jdesktop.layout.LayoutStyle.RELATED )
		    .add( duplicateSourceButton )
		    .addPreferredGap( org.jdesktop.layout.LayoutStyle.RELATED )
		    .add( deleteSourceButton )
		    .addContainerGap() )
		    .add( sourceTablePanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE )
		    .add( sourcePanelSeparator, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE )
		    .add( sourceDetailPanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE ) )
		    .addContainerGap() );
	// Only the table's scroll pane gets a preferred height, kSourceTableHeight of 100 pixels, and
	// room to grow; the detail tabs take their natural height.
	sourcesPanelLayout.setVerticalGroup(
		    sourcesPanelLayout.createSequentialGroup()
		    .addContainerGap()
		    .add( sourcesPanelLayout.createParallelGroup( GroupLayout.BASELINE )
		    .add( newSourceButton )
		    .add( duplicateSourceButton )
		    .add( deleteSourceButton ) )
		    .addPreferredGap( org.jdesktop.layout.LayoutStyle.UNRELATED )
		    .add( sourceTablePanel, GroupLayout.PREFERRED_SIZE, kSourceTableHeight, Short.MAX_VALUE )
		    .addPreferredGap( org.jdesktop.layout.LayoutStyle.UNRELATED )
		    .add( sourcePanelSeparator )
		    .addPreferredGap( org.jdesktop.layout.LayoutStyle.UNRELATED )
		    .add( sourceDetailPanel )
		    .addContainerGap() );

	// Checking mail group
	org.jdesktop.layout.GroupLayout checkingMailPanelLayout = new org.jdesktop.layout.GroupLayout( checkingMailPanel );
	checkingMailPanel.setLayout( checkingMailPanelLayout );
	// The info text has a preferred width of kCheckingMailPanelWidth - 30, that is 270 pixels, and
	// the loop-time field is fixed at 40 pixels.
	checkingMailPanelLayout.setHorizontalGroup(
		    checkingMailPanelLayout.createParallelGroup()
		    .add( checkingMailPanelLayout.createSequentialGroup()
		    .addContainerGap()
		    .add( checkingMailInfo, GroupLayout.PREFERRED_SIZE, kCheckingMailPanelWidth - 30, Short.MAX_VALUE )
		    .addContainerGap() )
		    .add( checkingMailPanelLayout.createSequentialGroup()
		    .addContainerGap()
		    .add( loopTimeSecondsLabel, kLabelWidth, kLabelWidth, kLabelWidth )
		    .addPreferredGap( org.jdesktop.layout.LayoutStyle.RELATED )
		    .add( loopTimeSeconds, kCheckingMailLoopTimeFieldWidth, kCheckingMailLoopTimeFieldWidth, kCheckingMailLoopTimeFieldWidth )
		    .addPreferredGap( org.jdesktop.layout.LayoutStyle.RELATED )
		    .add( loopTimeSecondsSuffix )
		    .addContainerGap() ) );
	checkingMailPanelLayout.setVerticalGroup(
		    checkingMailPanelLayout.createSequentialGroup()
		    .addContainerGap()
		    .add( checkingMailInfo )
		    .addPreferredGap( org.jdesktop.layout.LayoutStyle.UNRELATED )
		    .add( checkingMailPanelLayout.createParallelGroup()
		    .add( checkingMailPanelLayout.createParallelGroup( GroupLayout.BASELINE )
		    .add( loopTimeSecondsLabel )
		    .add( loopTimeSeconds )
		    .add( loopTimeSecondsSuffix ) ) )
		    .addContainerGap() );

	// Service panel
	org.jdesktop.layout.GroupLayout daemonPanelLayout = new org.jdesktop.layout.GroupLayout( daemonInfoPanel );
	daemonInfoPanel.setLayout( daemonPanelLayout );
	// The first row holds the busy indicator, status light and two 120-pixel service buttons; the
	// second holds the auto-start label and its checkbox, which is also given 120 pixels.
	daemonPanelLayout.setHorizontalGroup(
		    daemonPanelLayout.createParallelGroup()
		    .add( daemonPanelLayout.createSequentialGroup()
		    .addContainerGap()
		    .add( serviceBusyIndicator, kBusyIndicatorSize, kBusyIndicatorSize, kBusyIndicatorSize )
		    .addPreferredGap( org.jdesktop.layout.LayoutStyle.RELATED )
		    .add( serviceStatusLight, kStatusLightSize, kStatusLightSize, kStatusLightSize )
		    .addPreferredGap( org.jdesktop.layout.LayoutStyle.RELATED )
		    .add( startServiceButton, kServiceButtonsWidth, kServiceButtonsWidth, kServiceButtonsWidth )
		    .addPreferredGap( org.jdesktop.layout.LayoutStyle.RELATED )
		    .add( stopServiceButton, kServiceButtonsWidth, kServiceButtonsWidth, kServiceButtonsWidth )
		    .addContainerGap() )
		    .add( daemonPanelLayout.createSequentialGroup()
		    .addContainerGap()
		    .add( autoStartLabel, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE )
		    .addPreferredGap( org.jdesktop.layout.LayoutStyle.RELATED )
		    .add( autoStart, kServiceButtonsWidth, kServiceButtonsWidth, kServiceButtonsWidth )
		    .addContainerGap() ) );
	daemonPanelLayout.setVerticalGroup(
		    daemonPanelLayout.createSequentialGroup()
		    .addContainerGap()
		    .add( daemonPanelLayout.createParallelGroup( GroupLayout.CENTER )
		    .add( serviceBusyIndicator, kBusyIndicatorSize, kBusyIndicatorSize, kBusyIndicatorSize )
		    .add( serviceStatusLight, kStatusLightSize, kStatusLightSize, kStatusLightSize )
		    .add( startServiceButton )
		    .add( stopServiceButton ) )
		    .addPreferredGap( org.jdesktop.layout.LayoutStyle.UNRELATED )
		    .add( daemonPanelLayout.createParallelGroup( GroupLayout.CENTER )
		    .add( autoStartLabel )
		    .add( autoStart ) )
		    .addContainerGap() );

	// Attachments panel
	org.jdesktop.layout.GroupLayout attachmentsPanelLayout = new org.jdesktop.layout.GroupLayout( attachmentsPanel );
	attachmentsPanel.setLayout( attachmentsPanelLayout );
	// Four rows: the missing-attachment choice, the cache checkbox, the cleanup days, hours and
	// minutes with 40-pixel fields, and the path with its 100-pixel Browse and 150-pixel Clear
	// buttons.
	attachmentsPanelLayout.setHorizontalGroup(
		    attachmentsPanelLayout.createParallelGroup()
		    .add( attachmentsPanelLayout.createSequentialGroup()
		    .addContainerGap()
		    .add( attachmentMissingActionLabel, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE )
		    .addPreferredGap( org.jdesktop.layout.LayoutStyle.RELATED )
		    .add( attachmentsPanelLayout.createParallelGroup()
		    .add( attachmentMissingIgnore, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE )
		    .add( attachmentMissingError, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE ) )
		    .addContainerGap() )
		    .add( attachmentsPanelLayout.createSequentialGroup()
		    .addContainerGap()
		    .add( cacheAttachmentsLabel, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE )
		    .add( cacheAttachments, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE )
		    .addContainerGap() )
		    .add( attachmentsPanelLayout.createSequentialGroup()
		    .addContainerGap()
		    .add( clearAttachmentsLabel, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE )
		    .addPreferredGap( org.jdesktop.layout.LayoutStyle.RELATED )
		    .add( cacheCleanupDays, kDayHourMinuteFieldWidth, kDayHourMinuteFieldWidth, kDayHourMinuteFieldWidth )
		    .addPreferredGap( org.jdesktop.layout.LayoutStyle.RELATED )
		    .add( clearAttachmentsDaysLabel, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE )
		    .addPreferredGap( org.jdesktop.layout.LayoutStyle.RELATED )
		    .add( cacheCleanupHours, kDayHourMinuteFieldWidth, kDayHourMinuteFieldWidth, kDayHourMinuteFieldWidth )
		    .addPreferredGap( org.jdesktop.layout.LayoutStyle.RELATED )
		    .add( clearAttachmentsHoursLabel, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE )
		    .addPreferredGap( org.jdesktop.layout.LayoutStyle.RELATED )
		    .add( cacheCleanupMinutes, kDayHourMinuteFieldWidth, kDayHourMinuteFieldWidth, kDayHourMinuteFieldWidth )
		    .addPreferredGap( org.jdesktop.layout.LayoutStyle.RELATED )
		    .add( clearAttachmentsMinutesLabel, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE )
		    .addContainerGap() )
		    .add( attachmentsPanelLayout.createSequentialGroup()
		    .addContainerGap()
		    .add( attachmentsCachePathLabel, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, kLabelWidth, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE )
		    .addPreferredGap( org.jdesktop.layout.LayoutStyle.RELATED )
		    .add( attachmentsCachePath, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE )
		    .addPreferredGap( org.jdesktop.layout.LayoutStyle.RELATED )
		    .add( browseAttachmentsCacheButton, kBrowseButtonWidth, kBrowseButtonWidth, kBrowseButtonWidth )
		    .addPreferredGap( org.jdesktop.layout.LayoutStyle.RELATED )
		    .add( clearAttachmentsCacheButton, kClearCacheButtonWidth, kClearCacheButtonWidth, kClearCacheButtonWidth )
		    .addContainerGap() ) );
	attachmentsPanelLayout.setVerticalGroup(
		    attachmentsPanelLayout.createSequentialGroup()
		    .addContainerGap()
		    .add( attachmentsPanelLayout.createParallelGroup( GroupLayout.CENTER )
		    .add( attachmentMissingActionLabel )
		    .add( attachmentsPanelLayout.createSequentialGroup()
		    .add( attachmentMissingIgnore )
		    .addPreferredGap( org.jdesktop.layout.LayoutStyle.RELATED )
		    .add( attachmentMissingError ) ) )
		    .addPreferredGap( org.jdesktop.layout.LayoutStyle.UNRELATED )
		    .add( attachmentsPanelLayout.createParallelGroup( GroupLayout.BASELINE )
		    .add( cacheAttachmentsLabel )
		    .add( cacheAttachments ) )
		    .addPreferredGap( org.jdesktop.layout.LayoutStyle.UNRELATED )
		    .add( attachmentsPanelLayout.createParallelGroup( GroupLayout.BASELINE )
		    .add( clearAttachmentsLabel )
		    .add( cacheCleanupDays )
		    .add( clearAttachmentsDaysLabel )
		    .add( cacheCleanupHours )
		    .add( clearAttachmentsHoursLabel )
		    .add( cacheCleanupMinutes )
		    .add( clearAttachmentsMinutesLabel ) )
		    .addPreferredGap( org.jdesktop.layout.LayoutStyle.RELATED )
		    .add( attachmentsPanelLayout.createParallelGroup( GroupLayout.BASELINE )
		    .add( attachmentsCachePathLabel )
		    .add( attachmentsCachePath )
		    .add( browseAttachmentsCacheButton )
		    .add( clearAttachmentsCacheButton ) )
		    .addContainerGap() );

	// Logging group
	org.jdesktop.layout.GroupLayout loggingPanelLayout = new org.jdesktop.layout.GroupLayout( loggingPanel );
	loggingPanel.setLayout( loggingPanelLayout );
	// A stretchable gap after the debug checkbox pushes the open-logs button to the right edge; it
	// and the prefs-folder button share kOpenFolderButtonWidth of 180 pixels.
	loggingPanelLayout.setHorizontalGroup(
		    loggingPanelLayout.createParallelGroup()
		    .add( loggingPanelLayout.createSequentialGroup()
		    .addContainerGap()
		    .add( logLevelLabel, kLabelWidth, kLabelWidth, kLabelWidth )
		    .addPreferredGap( org.jdesktop.layout.LayoutStyle.RELATED )
		    .add( logLevel, kLogLevelWidth, kLogLevelWidth, kLogLevelWidth )
		    .addContainerGap() )
		    .add( loggingPanelLayout.createSequentialGroup()
		    .addContainerGap()
		    .add( loggingLabel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE )
		    .addContainerGap() )
		    .add( loggingPanelLayout.createSequentialGroup()
		    .addContainerGap()
		    .add( smtpDebugInfoLabel, kLabelWidth, kLabelWidth, kLabelWidth )
		    .addPreferredGap( org.jdesktop.layout.LayoutStyle.RELATED )
		    .add( smtpDebugInfo )
		    .addContainerGap( GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE )
		    .add( openLogsFolderButton, kOpenFolderButtonWidth, kOpenFolderButtonWidth, kOpenFolderButtonWidth )
		    .addContainerGap() ) );
	loggingPanelLayout.setVerticalGroup(
		    loggingPanelLayout.createSequentialGroup()
		    .addContainerGap()
		    .add( loggingPanelLayout.createParallelGroup( GroupLayout.BASELINE )
		    .add( logLevelLabel )
		    .add( logLevel ) )
		    .addPreferredGap( org.jdesktop.layout.LayoutStyle.UNRELATED )
		    .add( loggingLabel )
		    .addPreferredGap( org.jdesktop.layout.LayoutStyle.UNRELATED )
		    .add( loggingPanelLayout.createParallelGroup( GroupLayout.CENTER )
		    .add( smtpDebugInfoLabel )
		    .add( smtpDebugInfo )
		    .add( openLogsFolderButton ) )
		    .addContainerGap() );

	// License group
	org.jdesktop.layout.GroupLayout licensePanelLayout = new org.jdesktop.layout.GroupLayout( licensePanel );
	licensePanel.setLayout( licensePanelLayout );
	// License text and status each take a stretchable column beside a 150-pixel label, and the
	// prefs-folder button ends the status row.
	licensePanelLayout.setHorizontalGroup(
		    licensePanelLayout.createParallelGroup()
		    .add( licensePanelLayout.createSequentialGroup()
		    .addContainerGap()
		    .add( licenseTextLabel, kLabelWidth, kLabelWidth, kLabelWidth )
		    .addPreferredGap( org.jdesktop.layout.LayoutStyle.RELATED )
		    .add( licenseText, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE )
		    .addContainerGap() )
		    .add( licensePanelLayout.createSequentialGroup()
		    .addContainerGap()
		    .add( licenseStatusLabel, kLabelWidth, kLabelWidth, kLabelWidth )
		    .addPreferredGap( org.jdesktop.layout.LayoutStyle.RELATED )
		    .add( licenseStatus, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE )
		    .addPreferredGap( org.jdesktop.layout.LayoutStyle.UNRELATED )
		    .add( openPrefsFolderButton, kOpenFolderButtonWidth, kOpenFolderButtonWidth, kOpenFolderButtonWidth )
		    .addContainerGap() ) );
	licensePanelLayout.setVerticalGroup(
		    licensePanelLayout.createSequentialGroup()
		    .addContainerGap()
		    .add( licensePanelLayout.createParallelGroup( GroupLayout.TRAILING )
		    .add( licenseTextLabel )
		    .add( licenseText ) )
		    .addPreferredGap( org.jdesktop.layout.LayoutStyle.RELATED )
		    .add( licensePanelLayout.createParallelGroup( GroupLayout.BASELINE )
		    .add( licenseStatusLabel )
		    .add( licenseStatus )
		    .add( openPrefsFolderButton ) )
		    .addContainerGap() );

	// Preferences group
	org.jdesktop.layout.GroupLayout preferencesPanelLayout = new org.jdesktop.layout.GroupLayout( preferencesPanel );
	preferencesPanel.setLayout( preferencesPanelLayout );
	// Checking Mail and the service panel sit side by side at the top; the attachments, logging
	// and license panels follow below.
	preferencesPanelLayout.setHorizontalGroup(
		    preferencesPanelLayout.createParallelGroup()
		    .add( preferencesPanelLayout.createSequentialGroup()
		    .add( checkingMailPanel )
		    .addPreferredGap( org.jdesktop.layout.LayoutStyle.RELATED )
		    .add( daemonInfoPanel ) )
		    .add( attachmentsPanel )
		    .add( loggingPanel )
		    .add( licensePanel ) );
	// Both top panels may stretch within their parallel group, so the two bordered boxes take the
	// same height.
	preferencesPanelLayout.setVerticalGroup(
		    preferencesPanelLayout.createSequentialGroup()
		    .add( preferencesPanelLayout.createParallelGroup()
		    .add( checkingMailPanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE )
		    .add( daemonInfoPanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE ) )
		    .addPreferredGap( org.jdesktop.layout.LayoutStyle.RELATED )
		    .add( attachmentsPanel )
		    .addPreferredGap( org.jdesktop.layout.LayoutStyle.RELATED )
		    .add( loggingPanel )
		    .addPreferredGap( org.jdesktop.layout.LayoutStyle.RELATED )
		    .add( licensePanel ) );

	org.jdesktop.layout.GroupLayout fmBottomLayout = new org.jdesktop.layout.GroupLayout( bottomPanel );
	bottomPanel.setLayout( fmBottomLayout );
	// A stretchable leading gap pushes the save button to the right edge.
	fmBottomLayout.setHorizontalGroup(
		    fmBottomLayout.createSequentialGroup()
		    .addContainerGap( GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE )
		    .add( saveButton )
		    .addContainerGap() );
	fmBottomLayout.setVerticalGroup(
		    fmBottomLayout.createSequentialGroup()
		    .add( saveButton ) );

	org.jdesktop.layout.GroupLayout fmTopLayout = new org.jdesktop.layout.GroupLayout( topPanel );
	topPanel.setLayout( fmTopLayout );
	fmTopLayout.setHorizontalGroup(
		    fmTopLayout.createParallelGroup()
		    .add( mainTabbedPane )
		    .add( bottomPanel ) );
	fmTopLayout.setVerticalGroup(
		    fmTopLayout.createSequentialGroup()
		    .addContainerGap()
		    .add( mainTabbedPane )
		    .addPreferredGap( org.jdesktop.layout.LayoutStyle.RELATED )
		    .add( bottomPanel )
		    .addContainerGap() );

	setContentPane( topPanel );
	setMinimumSize( topPanel.getSize() );
	// pack() sizes the frame from its preferred size, which was set to screenDim earlier in this
	// method.
	pack();
    }// </editor-fold>//GEN-END:initComponents

    /**
     * Content pane of the frame, holding the main tab pane above the bottom panel with the save
     * button.
     */
    protected final JPanel topPanel					= new JPanel();
    protected final JTabbedPane mainTabbedPane			= new JTabbedPane();

    // source table & detail panel on the source tab
    protected final JPanel		sourcesPanel			= new JPanel();
    protected final JButton		newSourceButton			= new JButton();
    protected final JButton		duplicateSourceButton		= new JButton();
    protected final JButton		deleteSourceButton		= new JButton();
    protected final JScrollPane sourceTablePanel		= new JScrollPane();
    /**
     * Displays sourceTableModel once initComponents installs it; its selected row decides which
     * source the detail tabs are bound to.
     */
    protected final JTable		sourceTable				= new JTable();
    protected final JSeparator sourcePanelSeparator		= new JSeparator();
    protected final JTabbedPane sourceDetailPanel		= new JTabbedPane();

    // Source details panel(s)
    protected final JPanel		connectionInfoPanel				= new JPanel();
    protected final JLabel		fmActiveLabel					= new JLabel();
    protected final JLabel		fmProtocolLabel					= new JLabel();
    // jdbc fields
    protected final JLabel		fmServerLabel					= new JLabel();
    protected final JLabel		fmPortLabel						= new JLabel();
    protected final JLabel		fmDatasourceLabel				= new JLabel();
    protected final JLabel		fmOccurrenceLabel				= new JLabel();
    protected final JLabel		fmUsernameLabel					= new JLabel();
    protected final JLabel		fmPasswordLabel					= new JLabel();

    protected final JCheckBox	fmActive							= new JCheckBox();
    protected final JRadioButton fmProtocolJDBC						= new JRadioButton();
    protected final JRadioButton fmProtocolHTTP						= new JRadioButton();
    protected final JRadioButton fmProtocolHTTPS						= new JRadioButton();
    /**
     * Radio button group exposed to Beans Binding as a protocol string property.
     */
    protected final StringButtonGroup fmProtocolGroup					= new StringButtonGroup();
    protected final JTextField	fmServer						= new JTextField();
    protected final JTextField	fmPort							= new JTextField();
    protected final JTextField	fmDatasource					= new JTextField();
    protected final JTextField	fmOccurrence						= new JTextField();
    protected final JTextField	fmUsername						= new JTextField();
    protected final JTextField	fmPassword						= new JTextField();

    protected final JPanel		smtpServerPanel					= new JPanel();
    protected final JLabel		smtpServerLabel					= new JLabel();
    protected final JLabel		smtpPortLabel					= new JLabel();
    protected final JLabel		smtpUsernameLabel				= new JLabel();
    protected final JLabel		smtpPasswordLabel				= new JLabel();
    protected final JLabel		smtpUseSslLabel					= new JLabel();

    protected final JTextField	smtpServer						= new JTextField();
    protected final JTextField	smtpPort						= new JTextField();
    protected final JTextField	smtpUsername					= new JTextField();
    protected final JTextField	smtpPassword					= new JTextField();
    protected final JCheckBox	smtpUseSsl						= new JCheckBox();
    protected final BusyIndicator smtpBusyIndicator				= new BusyIndicator();
    protected final JButton		testSMTP							= new JButton();

    protected final JPanel		fieldsPanel						= new JPanel();
    protected final JLabel idLabel							= new JLabel();
    protected final JLabel fromLabel							= new JLabel();
    protected final JLabel replyToLabel						= new JLabel();
    protected final JLabel toLabel							= new JLabel();
    protected final JLabel ccLabel							= new JLabel();
    protected final JLabel bccLabel							= new JLabel();
    protected final JLabel subjectLabel						= new JLabel();
    protected final JLabel bodyLabel							= new JLabel();
    protected final JLabel htmlBodyLabel						= new JLabel();
    protected final JLabel statusLabel						= new JLabel();
    protected final JLabel attachmentLabel					= new JLabel();
    protected final JLabel requiredFieldsInfo				= new JLabel();

    protected final JTextField	id								= new JTextField();
    protected final JTextField	from							= new JTextField();
    protected final JTextField	replyTo							= new JTextField();
    protected final JTextField	to								= new JTextField();
    protected final JTextField	cc								= new JTextField();
    protected final JTextField	bcc								= new JTextField();
    protected final JTextField	subject							= new JTextField();
    protected final JTextField	body							= new JTextField();
    protected final JTextField	htmlBody						= new JTextField();
    protected final JTextField	status							= new JTextField();
    protected final JTextField	attachment						= new JTextField();

    // Preferences panel and sub panels
    protected final JPanel		preferencesPanel					= new JPanel();

    // checking mail
    protected final JPanel		checkingMailPanel					= new JPanel();
    protected final JPanel		daemonInfoPanel						= new JPanel();
    protected final JLabel		checkingMailInfo					= new JLabel();
    protected final JLabel		loopTimeSecondsLabel			= new JLabel();
    protected final JTextField	loopTimeSeconds					= new JTextField();
    protected final JLabel		loopTimeSecondsSuffix			= new JLabel();

    protected final BusyIndicator serviceBusyIndicator		= new BusyIndicator();
    protected final ServiceStatusLight serviceStatusLight				= new ServiceStatusLight( this, 10 );
    protected final JButton		startServiceButton				= new JButton();
    protected final JButton		stopServiceButton				= new JButton();
    protected final JLabel		autoStartLabel					= new JLabel();
    protected final JCheckBox	autoStart							= new JCheckBox();

    // Attachments
    protected final JPanel		attachmentsPanel				= new JPanel();
    protected final JLabel		attachmentMissingActionLabel	= new JLabel();
    protected final JRadioButton	attachmentMissingIgnore			= new JRadioButton();
    protected final JRadioButton	attachmentMissingError			= new JRadioButton();
    /**
     * Exposes the Ignore and Error pair as one boolean for the ignoreAttachmentErrors binding.
     */
    protected final BooleanButtonGroup	attachmentMissingGroup			= new BooleanButtonGroup();
    protected final JLabel		cacheAttachmentsLabel			= new JLabel();
    protected final JCheckBox	cacheAttachments					= new JCheckBox();
    protected final JLabel		clearAttachmentsLabel			= new JLabel();
    protected final JTextField	cacheCleanupDays					= new JTextField();
    protected final JLabel		clearAttachmentsDaysLabel		= new JLabel();
    protected final JTextField	cacheCleanupHours				= new JTextField();
    protected final JLabel		clearAttachmentsHoursLabel		= new JLabel();
    protected final JTextField	cacheCleanupMinutes				= new JTextField();
    protected final JLabel		clearAttachmentsMinutesLabel	= new JLabel();
    protected final JLabel		attachmentsCachePathLabel		= new JLabel();
    protected final JTextField	attachmentsCachePath				= new JTextField();
    protected final JButton		browseAttachmentsCacheButton		= new JButton();
    protected final JButton		clearAttachmentsCacheButton		= new JButton();

    // Logging
    protected final JPanel		loggingPanel						= new JPanel();
    protected final JLabel logLevelLabel									= new JLabel();
    /**
     * The position in this array is the stored log level, from 0 'Fatal Errors' to 5 'Chatty';
     * adding or reordering names changes what stored levels mean.
     */
    String[] logLevelNames											= { "Fatal Errors", "Errors", "Warnings", "Info", "Verbose", "Chatty" };
    /**
     * Declared after logLevelNames because field initializers run in textual order, and the array
     * must exist when this combo box is created.
     */
    protected final JIndexedComboBox logLevel										= new JIndexedComboBox( logLevelNames );
    protected final JLabel loggingLabel									= new JLabel();
    protected final JButton		openLogsFolderButton				= new JButton();

    protected final JLabel		smtpDebugInfoLabel				= new JLabel();
    protected final JCheckBox	smtpDebugInfo						= new JCheckBox();

    // license
    protected final JPanel		licensePanel						= new JPanel();
    protected final JLabel		licenseTextLabel							= new JLabel();
    /**
     * Written once a second by the license refresh thread through invokeLater.
     */
    protected final JLabel		licenseText							= new JLabel();
    protected final JLabel		licenseStatusLabel						= new JLabel();
    protected final JLabel		licenseStatus						= new JLabel();
    protected final JButton		openPrefsFolderButton				= new JButton();

    // bottom panel and stuff
    protected final JPanel		bottomPanel						= new JPanel();
    protected final JButton		saveButton						= new JButton();

    /**
     * Button group with a protocol property: each button's component name is the value it stands
     * for, which lets the group be bound to a string in the document.
     */
    public class StringButtonGroup extends javax.swing.ButtonGroup
    {

	private static final long serialVersionUID = -8563681564642659989L;

	public void setProtocol(String name)
	{
	    // Selects every button whose name matches; with no match, for example an unknown or null
	    // protocol, the previous selection stays.
	    for (int loop = 0; loop < this.getButtonCount(); loop++)
	    {
		if( this.buttons.get( loop ).getName().equals( name ) )
		{
		    this.buttons.get( loop ).setSelected( true );
		}
	    }
	}

	public String getProtocol()
	{
	    String selected = null;

	    // Returns the name of the first selected button, or null when none is selected, as before
	    // any protocol has been set.
	    for (int loop = 0; selected == null && loop < this.getButtonCount(); loop++)
	    {
		if( this.buttons.get( loop ).isSelected() )
		{
		    selected = this.buttons.get( loop ).getName();
		}
	    }

	    return selected;
	}
    }

    /**
     * Maps a two-button group to a boolean: the button at index 0 means true and the one at index
     * 1 false. It needs at least two buttons, since both methods index into the button list
     * directly and throw when the entry is missing.
     */
    public class BooleanButtonGroup extends javax.swing.ButtonGroup
    {

	private static final long serialVersionUID = -1352302357083900469L;

	// the first button stands for true, the second for false
	public void setBoolean(boolean value)
	{
	    if( value )
	    {
		this.buttons.get( 0 ).setSelected( true );
	    }
	    else
	    {
		this.buttons.get( 1 ).setSelected( true );
	    }
	}

	/**
	 * True only while the first button is selected; when neither button is selected it reads
	 * false, the same as the second.
	 */
	public boolean getBoolean()
	{
	    return this.buttons.get( 0 ).isSelected();
	}
    }

    /**
     * Combo box exposing its selected index as a bindable "index" property.
     */
    public class JIndexedComboBox extends javax.swing.JComboBox
    {

	private static final long serialVersionUID = -9016275571410636701L;

	/**
	 * Last index reported to listeners; lets the action listener fire an index change only when
	 * the selection really moved.
	 */
	private long curValue;

	JIndexedComboBox(String[] items)
	{
	    super( items );

	    // JComboBox fires action events both for user picks and for setSelectedIndex, so comparing
	    // with curValue filters out repeats.
	    this.addActionListener( new java.awt.event.ActionListener()
	    {
		public void actionPerformed(ActionEvent evt)
		{
		    JIndexedComboBox thisObject = (JIndexedComboBox)evt.getSource();
		    long newValue = thisObject.getSelectedIndex();

		    if( newValue != curValue )
		    {
			// Example: with curValue 3, the user picks 'Errors' at index 1, so an index change
			// from 3 to 1 is fired and curValue becomes 1; picking 'Errors' again fires nothing.
			firePropertyChange( "index", curValue, newValue );
			curValue = newValue;
		    }
		}
	    } );
	}

	/**
	 * Updates curValue before selecting, so the action event caused by setSelectedIndex finds no
	 * change and does not echo back to the binding. The long is narrowed to int, and an index
	 * below -1 or at least the item count makes setSelectedIndex throw IllegalArgumentException.
	 */
	public void setIndex(long newValue)
	{
	    curValue = newValue;
	    this.setSelectedIndex( (int)newValue );
	}

	/**
	 * Reads the combo box directly, giving -1 when nothing is selected.
	 */
	public long getIndex()
    {
	    return this.getSelectedIndex();
	}
    }
}
