/*
 * Builds a JFace title-area dialog that edits two preferences: a workspace folder kept in node
 * "brilato.workspace" and a problems-view mode kept in node "brilato.workspace.gui". Injected
 * preference values fill a map of current values, user edits fill a map of pending changes, and
 * any pending change equal to its current value is dropped, so Apply is enabled only when
 * something differs and the folder is valid. Each edit of the folder text is checked against the
 * file system, which sets a field decoration, the dialog error message and the button states. OK
 * and Apply write and flush the pending changes, and Restore clears both nodes and reloads the
 * widgets.
 */
package brilato.workspace.gui.dialog;

import brilato.workspace.gui.icons.Icons;
import brilato.workspace.gui.l10n.Messages;

import java.io.File;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.inject.Inject;
import javax.inject.Named;

import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.e4.core.di.extensions.Preference;
import org.eclipse.e4.core.services.log.ILoggerProvider;
import org.eclipse.e4.core.services.log.Logger;
import org.eclipse.e4.core.services.nls.Translation;
import org.eclipse.e4.ui.services.IServiceConstants;
import org.eclipse.e4.ui.services.IStylingEngine;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.fieldassist.ControlDecoration;
import org.eclipse.jface.fieldassist.FieldDecoration;
import org.eclipse.jface.fieldassist.FieldDecorationRegistry;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.wb.swt.ResourceManager;
import org.osgi.service.prefs.BackingStoreException;

/**
 * Dialog to configure workspace.
 */
@SuppressWarnings("restriction")
public class WorkspacePreferencesDialog extends TitleAreaDialog {
	private static final String PLUGIN_ID = "brilato.workspace.gui";
	private static final String DIALOG_CLASS_SHELL = "DialogClassShell";
	public static final String LINUX_FILE_SEPARATOR = "/";

	private static final int BUTTON_OK = OK;
	private static final int BUTTON_CANCEL = CANCEL;
	/**
	 * Custom button ids, kept apart from OK and CANCEL so buttonPressed can route each press to
	 * its own handler.
	 */
	private static final int BUTTON_RESTORE = 7;
	private static final int BUTTON_APPLY = 10;

	/**
	 * Results of discoverFolderType, kept in folderType; only FOLDER_NORMAL and FOLDER_READ_ONLY
	 * count as valid.
	 */
	private static final int FOLDER_NORMAL = 0;
	private static final int FOLDER_READ_ONLY = 1;
	private static final int FOLDER_NOT_READABLE = 2;
	private static final int FOLDER_INEXISTENT = 3;
	private static final int DECORATOR_MARGIN = 2;

	private Composite container;
	private Text folderText;
	private Button folderButton;
	/**
	 * Holds the result of the latest folder check; validFolder, the decoration and the button
	 * states all read it, so checkFolderType must run before them.
	 */
	private int folderType;
	private ControlDecoration folderTextControlDecoration;
	private Button normalModeButton;
	private Button collapseModeButton;
	/**
	 * Pending edits keyed by preference key ("folder" or "workspace.problems.view.mode"); Apply
	 * and OK write exactly these entries.
	 */
	private Map<String, Object> changes;
	/**
	 * Values injected from the preference nodes, under the same keys as changes; analizeChanges
	 * compares against them.
	 */
	private Map<String, Object> currentValues;

	@Inject @Translation
	private Messages messages;

	@Inject @Translation
	private Icons icons;

	@Inject
	private IStylingEngine engine;

	@Preference(nodePath = "brilato.workspace")
	@Inject
	private IEclipsePreferences workspacePreferences;

	@Preference(nodePath = "brilato.workspace.gui")
	@Inject
	private IEclipsePreferences workspaceGUIPreferences;

	private Logger logger;

	@Inject
	public void instantiateLogger(ILoggerProvider loggerProvider) {
		this.logger = loggerProvider.getClassLogger(this.getClass());
	}

	/**
	 * Injected with the stored view mode so the radio buttons can be initialised and edits
	 * compared against it.
	 */
	@Inject // Configuración vista colapso problemas
	private void setWorkspaceProblemsViewMode(
			@Preference(nodePath = "brilato.workspace.gui", value = "workspace.problems.view.mode") String workspaceProblemsViewMode) {
		getCurrentValues().put("workspace.problems.view.mode", workspaceProblemsViewMode);
	}

	@Inject // Configuración carpeta de trabajo
	private void setWorkspaceFolder(@Preference(nodePath = "brilato.workspace", value = "folder") String workspaceFolder) {
		getCurrentValues().put("folder", workspaceFolder);
	}

	/**
	 * Created lazily because the injected setters can run before any field initialiser would be
	 * useful to them.
	 */
	private Map<String, Object> getCurrentValues() {
		if (currentValues == null) {
			currentValues = new HashMap<String, Object>();
		}
		return currentValues;
	}

	private Map<String, Object> getChanges() {
		if (changes == null) {
			changes = new HashMap<String, Object>();
		}
		return changes;
	}

	@Inject
	public WorkspacePreferencesDialog(@Named(IServiceConstants.ACTIVE_SHELL) Shell shell) {
		super(shell);

	}

	@Override
	protected Control createDialogArea(Composite parent) {
		// Dialog.createContents builds this area before the button bar, so buttons do not exist
		// yet during this method.
		container = (Composite) super.createDialogArea(parent);
		GridLayoutFactory.swtDefaults().applyTo(container);

		styleDialog();

		createFolderGroup();
		createWorkspaceViewModeGroup();

		hookListeners();

		// The decoration must exist before setInput, because setInput sets the folder text, which
		// fires the modify listener that configures this decoration.
		decorateFolderText();

		// Setting the folder text here also runs the first folder check; its configureButtons call
		// returns early because the buttons are not created yet.
		setInput();

		return container;
	}

	private void styleDialog() {
		engine.setClassname(getShell(), DIALOG_CLASS_SHELL);

		getShell().setText(messages.configure_workspace);

		setTitleImage(ResourceManager.getPluginImage(PLUGIN_ID, icons.modify_workspace_preferences));
		setTitle(messages.configure_workspace);
		setMessage(messages.configure_workspace_description, IMessageProvider.NONE);

	}

	private void createFolderGroup() {
		Group folderGroup = new Group(container, SWT.NULL);
		folderGroup.setText(messages.workspace_files);
		GridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).grab(true, false).applyTo(folderGroup);
		// Three columns: label, text field that takes the spare width, and the browse button.
		GridLayoutFactory.swtDefaults().numColumns(3).applyTo(folderGroup);

		Label label = new Label(folderGroup, SWT.NULL);
		label.setText(messages.folder);
		GridDataFactory.swtDefaults().applyTo(label);

		folderText = new Text(folderGroup, SWT.BORDER);
		GridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).grab(true, false).indent(6, 0).applyTo(folderText);

		folderButton = new Button(folderGroup, SWT.BORDER);
		folderButton.setText(messages.select);
		GridDataFactory.swtDefaults().applyTo(folderButton);
	}

	private void createWorkspaceViewModeGroup() {
		Group workspaceViewModeGroup = new Group(container, SWT.NULL);
		workspaceViewModeGroup.setText(messages.workspace_problems_view_mode);
		GridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).grab(true, false).applyTo(workspaceViewModeGroup);
		// Two equal columns, so the two labels form the first row and the matching radio buttons
		// sit below them.
		GridLayoutFactory.swtDefaults().equalWidth(true).numColumns(2).applyTo(workspaceViewModeGroup);

		Label normalLabel = new Label(workspaceViewModeGroup, SWT.NULL);
		normalLabel.setText(messages.normal_mode);
		GridDataFactory.swtDefaults().align(SWT.CENTER, SWT.CENTER).grab(true, false).applyTo(normalLabel);

		Label collapseLabel = new Label(workspaceViewModeGroup, SWT.NULL);
		collapseLabel.setText(messages.collapse_mode);
		GridDataFactory.swtDefaults().align(SWT.CENTER, SWT.CENTER).grab(true, false).applyTo(collapseLabel);

		normalModeButton = new Button(workspaceViewModeGroup, SWT.RADIO);
		normalModeButton.setImage(ResourceManager.getPluginImage(PLUGIN_ID, icons.normal_mode));
		GridDataFactory.swtDefaults().grab(true, false).applyTo(normalModeButton);

		collapseModeButton = new Button(workspaceViewModeGroup, SWT.RADIO);
		collapseModeButton.setImage(ResourceManager.getPluginImage(PLUGIN_ID, icons.collapse_mode));
		GridDataFactory.swtDefaults().grab(true, false).applyTo(collapseModeButton);
	}

	private void setInput() {
		setWorkspaceFolderInput();
		setWorkspaceProblemsViewModeInput();
	}

	private void setWorkspaceFolderInput() {
		String folder = (String) getCurrentValues().get("folder");
		folderText.setText(readableFolder(folder));
	}

	private String readableFolder(String folder) {
		if (folder.contains("@user.dir")) {
			String userDir = System.getProperty("user.dir");
			folder = folder.replace("@user.dir", userDir);
		}

		if (folder.contains(LINUX_FILE_SEPARATOR)) {
			folder = folder.replace(LINUX_FILE_SEPARATOR, System.getProperty("file.separator"));
		}
		return folder;
	}

	private void setWorkspaceProblemsViewModeInput() {
		// Any stored value other than "normal", including none, selects the collapse button.
		boolean normalModeActive = "normal".equals(getCurrentValues().get("workspace.problems.view.mode"));
		normalModeButton.setSelection(normalModeActive);
		collapseModeButton.setSelection(!normalModeActive);
	}

	private void hookListeners() {
		hookWorkspaceFolderListeners();
		hookWorkspaceViewModeListeners();
	}

	private void hookWorkspaceFolderListeners() {
		// Runs on every change to the text, typed or set in code: validate the folder, drop
		// changes equal to current values, then update the buttons.
		folderText.addModifyListener(e -> {
			String folder = ((Text) e.getSource()).getText();
			checkFolder(folder);
			analizeChanges();
			configureButtons();
		});

		folderButton.addListener(SWT.Selection, e -> {
			// DirectoryDialog returns null when cancelled, leaving the text untouched; a chosen
			// path goes through the modify listener like typed text.
			String folder = requestFolder(getShell());
			if (folder != null)
				folderText.setText(folder);
		});
	}

	private String complexFolder(String folder) {
		String userDir = System.getProperty("user.dir");
		folder = folder.replace(userDir, "@user.dir");
		folder = folder.replace(System.getProperty("file.separator"), LINUX_FILE_SEPARATOR);
		return folder;
	}

	private String requestFolder(Shell shell) {
		DirectoryDialog directoryDialog = new DirectoryDialog(shell);

		return directoryDialog.open();
	}

	private void hookWorkspaceViewModeListeners() {
		SelectionListener viewModeSelectionListener = new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				// One listener serves both radio buttons; the event source decides which mode is
				// recorded.
				getChanges().put("workspace.problems.view.mode",
						e.getSource().equals(normalModeButton) ? "normal" : "collapse");
				analizeChanges();
				configureButtons();
			}

		};

		normalModeButton.addSelectionListener(viewModeSelectionListener);
		collapseModeButton.addSelectionListener(viewModeSelectionListener);
	}

	/**
	 * The order matters: the type is found first, because the change state, the decoration and the
	 * message all read folderType.
	 */
	private void checkFolder(String folder) {
		checkFolderType(folder);
		controlFolderChangeState(folder);
		controlFolderTextDecorationState();
		controlDialogMessage();
	}

	private void checkFolderType(String folder) {
		File file = new File(readableFolder(folder));
		folderType = discoverFolderType(file);
	}

	/**
	 * Write access is tested before read access, so a writable directory is always FOLDER_NORMAL;
	 * a path that exists but is not a directory counts as FOLDER_INEXISTENT.
	 */
	private int discoverFolderType(File file) {
		if (file.exists() && file.isDirectory()) {
			if (file.canWrite())
				return FOLDER_NORMAL;

			if (file.canRead())
				return FOLDER_READ_ONLY;

			return FOLDER_NOT_READABLE;
		}
		return FOLDER_INEXISTENT;
	}

	private void controlFolderChangeState(String folder) {
		// An invalid folder removes any earlier pending folder value, so OK or Apply never write a
		// folder that failed the check.
		if (validFolder()) {
			getChanges().put("folder", complexFolder(folder));
		} else {
			getChanges().remove("folder");
		}
	}

	private boolean validFolder() {
		if (folderType == FOLDER_NORMAL || folderType == FOLDER_READ_ONLY) {
			return true;
		}
		return false;
	}

	private void controlFolderTextDecorationState() {
		String description = null;
		String decorationId = null;
		switch (folderType) {

		case FOLDER_NORMAL:
			// A usable folder gets an information decoration that shows what "@user.dir" expands
			// to, for example "@user.dir = C:\app".
			description = MessageFormat.format("{0} = {1}", "@user.dir",
					System.getProperty("user.dir"));
			decorationId = FieldDecorationRegistry.DEC_INFORMATION;
			break;

		case FOLDER_READ_ONLY:
			description = messages.read_only_folder;
			decorationId = FieldDecorationRegistry.DEC_WARNING;
			break;

		case FOLDER_NOT_READABLE:
			description = messages.not_readable_folder;
			decorationId = FieldDecorationRegistry.DEC_ERROR;
			break;

		case FOLDER_INEXISTENT:
			description = messages.invalid_folder;
			decorationId = FieldDecorationRegistry.DEC_ERROR;
			break;
		}
		configureControlDecoration(folderTextControlDecoration, description, decorationId);

	}

	private static void configureControlDecoration(ControlDecoration controlDecoration, String description,
			String decorationId) {
		controlDecoration.setDescriptionText(description);
		// An empty description hides the decoration instead of showing an icon with no text.
		if (description.isEmpty()) {
			controlDecoration.hide();
		} else {
			FieldDecoration fieldDecoration = FieldDecorationRegistry.getDefault().getFieldDecoration(decorationId);
			controlDecoration.setImage(fieldDecoration.getImage());
			controlDecoration.show();
		}
	}

	private void controlDialogMessage() {
		// A null message clears the error area of the title dialog.
		setErrorMessage(validFolder() ? null : messages.invalid_workspace_folder);
	}

	private void analizeChanges() {
		// Keeps only pending entries whose key has a current value and whose value equals it, then
		// removes those keys; for example, stored mode "normal", clicking collapse then normal
		// again leaves no pending change.
		Stream<java.util.Map.Entry<String, Object>> stream = getChanges().entrySet().stream();
		stream = stream.filter(entry -> getCurrentValues().containsKey(entry.getKey()));
		stream = stream.filter(entry -> areEquals(entry.getValue(), getCurrentValues().get(entry.getKey())));
		List<String> toRemove = stream.map(entry -> entry.getKey()).collect(Collectors.toList());

		// Keys are collected into a list first so the map is not changed while its entry stream is
		// being read.
		toRemove.forEach(getChanges()::remove);
	}

	/**
	 * Null-tolerant equality: two nulls match, one null does not.
	 */
	private boolean areEquals(Object change, Object current) {
		if (change == null && current == null)
			return true;

		if (change == null || current == null)
			return false;

		return change.equals(current);
	}

	private void configureButtons() {
		Button applyButton = getButton(BUTTON_APPLY);
		Button okButton = getButton(BUTTON_OK);

		// Returns early while the button bar is not built yet, as during the first setInput.
		if (applyButton == null || okButton == null)
			return;

		// Apply needs both a valid folder and a pending change; OK only needs a valid folder, so
		// it can close the dialog with nothing to write.
		applyButton.setEnabled(validFolder() && thereAreChanges());
		okButton.setEnabled(validFolder());
	}

	private boolean thereAreChanges() {
		return !getChanges().isEmpty();
	}

	private void decorateFolderText() {
		folderTextControlDecoration = createTextControlDecorator(folderText);
	}

	private static ControlDecoration createTextControlDecorator(Text text) {
		// The icon sits at the top left of the text field, two pixels from its edge.
		ControlDecoration controlDecoration = new ControlDecoration(text, SWT.LEFT | SWT.TOP);
		controlDecoration.setMarginWidth(DECORATOR_MARGIN);

		return controlDecoration;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, BUTTON_OK, messages.button_ok, true);
		createButton(parent, BUTTON_CANCEL, messages.button_cancel, false);
		createButton(parent, BUTTON_RESTORE, messages.button_restore, false);
		createButton(parent, BUTTON_APPLY, messages.button_apply, false);
		// Sets the initial enabled state now that the buttons exist, using the changes recorded
		// during setInput.
		configureButtons();
	}

	@Override
	protected void buttonPressed(int buttonId) {
		if (buttonId == BUTTON_OK) {
			okPressed();

		} else if (BUTTON_CANCEL == buttonId) {
			cancelPressed();

		} else if (BUTTON_RESTORE == buttonId) {
			restorePressed();

		} else if (BUTTON_APPLY == buttonId) {
			applyPressed();
		}
	}

	@Override
	protected void okPressed() {
		// Pending changes are written before the dialog closes.
		applyChanges();
		setReturnCode(OK);
		close();
	}

	private void applyChanges() {
		// Each entry is written and flushed to its own node; keys other than the two known ones
		// are ignored by performChange.
		getChanges().forEach(this::performChange);
		// Clearing afterwards leaves nothing pending, so configureButtons then disables Apply.
		getChanges().clear();
		configureButtons();
	}

	private void performChange(String key, Object change) {
		if ("folder".equals(key)) {
			changeWorkspaceFolder((String) change);
		}
		if ("workspace.problems.view.mode".equals(key)) {
			changeWorkspaceViewMode((String) change);
		}
	}

	private void changeWorkspaceFolder(String folder) {
		workspacePreferences.put("folder", folder);
		try {
			// A failed flush is only logged; the dialog carries on and the pending change is still
			// cleared by applyChanges.
			workspacePreferences.flush();
		} catch (BackingStoreException e) {
			logger.error(MessageFormat.format(messages.preferences_x_flush_fail, "brilato.workspace"));
		}
	}

	private void changeWorkspaceViewMode(String mode) {
		workspaceGUIPreferences.put("workspace.problems.view.mode", mode);
		try {
			workspaceGUIPreferences.flush();
		} catch (BackingStoreException e) {
			logger.error(MessageFormat.format(messages.preferences_x_flush_fail, PLUGIN_ID));
		}
	}

	@Override
	protected void cancelPressed() {
		setReturnCode(CANCEL);
		close();
	}

	private void restorePressed() {
		restoreDefaults();
	}

	/**
	 * Clears both preference nodes, drops the pending changes, then reloads the widgets from the
	 * current values.
	 */
	private void restoreDefaults() {
		try {
			workspaceGUIPreferences.clear();
			workspaceGUIPreferences.flush();
		} catch (BackingStoreException e) {
			logger.error(MessageFormat.format(messages.preferences_x_clear_fail, PLUGIN_ID));
		}

		try {
			workspacePreferences.clear();
			workspacePreferences.flush();
		} catch (BackingStoreException e) {
			logger.error(MessageFormat.format(messages.preferences_x_clear_fail, "brilato.workspace"));
		}

		// Pending changes are dropped before the widgets are reloaded from the current values, and
		// configureButtons then recomputes the buttons from whatever the reload left.
		getChanges().clear();
		setInput();
		configureButtons();
	}

	private void applyPressed() {
		applyChanges();
	}
}
