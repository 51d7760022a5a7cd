/*
 * Asks the user for an attitude name in an input dialog seeded with the name parameter, and
 * returns the trimmed text, or null when the dialog is cancelled. Before the dialog opens, the
 * simple names of all workspace attitude files are collected once into a set. The dialog's
 * validator then rejects, in order, blank input, a name already in that set and any character
 * outside the allowed pattern.
 */
package brilato.workspace.gui.command;

import brilato.behavior.Attitude;
import brilato.workspace.gui.l10n.Messages;
import brilato.workspace.service.IWorkspaceService;

import java.text.MessageFormat;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

import javax.inject.Inject;
import javax.inject.Named;

import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.core.services.log.ILoggerProvider;
import org.eclipse.e4.core.services.log.Logger;
import org.eclipse.e4.core.services.nls.Translation;
import org.eclipse.e4.ui.services.IServiceConstants;
import org.eclipse.jface.dialogs.IInputValidator;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.swt.widgets.Shell;

/**
 * <p>This command is only to request the name for a {@link Attitude}.</p>
 */
public class RequestAttitudeName {

	public static final String ID = "brilato.workspace.gui.command.request_attitude_name";
	
	/**
	 * Key of the command parameter injected as the dialog's initial value.
	 */
	public static final String NAME_PARAMETER = "name";
	
	// Characters allowed in names besides letters, digits and spaces: "-_[]" and accented vowels and ñ
	private static final String SPECIAL_CHARACTERS_PATTERN = "\\-\\_\\[\\]\u00e1\u00e9\u00ed\u00f3\u00fa\u00c1\u00c9\u00cd\u00d3\u00da\u00e0\u00e8\u00ec\u00f2\u00f9\u00c0\u00c8\u00cc\u00d2\u00d9\u00e4\u00eb\u00ef\u00f6\u00fc\u00c4\u00cb\u00cf\u00d6\u00dc\u00e2\u00ea\u00ee\u00f4\u00fb\u00c2\u00ca\u00ce\u00d4\u00db\u00f1\u00d1";
	/**
	 * Negated class: it matches any single character that is not allowed, so one find() hit marks
	 * the whole name invalid.
	 */
	private static final String NAMES_PATTERN = "[^a-zA-Z0-9 " + SPECIAL_CHARACTERS_PATTERN + "]";
	private static final String SPECIAL_CHARACTERS_READABLE = "-_[]";
	
	private Logger logger;
	
	
	@Inject
	@Translation
	private Messages messages;
	
	
	@Inject
	public void instantiateLogger(ILoggerProvider loggerProvider) {
		logger = loggerProvider.getClassLogger(this.getClass());
	}
	
	
	@Execute
	public String execute(
			@Named(IServiceConstants.ACTIVE_SHELL) Shell shell, 
			@Named(NAME_PARAMETER) String name,
			IWorkspaceService workspaceService	
			) {
		logger.info(messages.command_executed, ID);
		return requestName(shell, name, workspaceService);
	}
	
	private String requestName(Shell shell, String name, IWorkspaceService workspaceService) {
		String dialogTitle = messages.request_attitude_file_name_title;
		String initialValue = name;
		String dialogMessage = MessageFormat.format(messages.request_attitude_file_name_message, initialValue);
		IInputValidator validator = createValidatorForInputDialog(workspaceService);
		
		InputDialog dialog = new InputDialog(shell, dialogTitle, dialogMessage, initialValue, validator);
		// OK returns the trimmed value; any other dialog result returns null, so callers must
		// handle null.
		return (dialog.open() == InputDialog.OK ? dialog.getValue().trim() : null);
	}
	
	private IInputValidator createValidatorForInputDialog(IWorkspaceService workspaceService) {
		// Computed once per request, so the duplicate check uses a snapshot taken when the dialog
		// is built.
		Set<String> currentNames = obtainCurrentNames(workspaceService);
		return newText -> {
			// Trimming first makes "  Calm " compare as "Calm", the same value requestName
			// returns.
			newText = newText.trim();
			if (newText.isEmpty())
				return messages.request_attitude_invalid_name_empty;
			else if (currentNames.contains(newText))
				return messages.request_attitude_invalid_name_duplicated;
			else if (Pattern.compile(NAMES_PATTERN).matcher(newText).find())
				return MessageFormat.format(messages.request_attitude_invalid_name_character, SPECIAL_CHARACTERS_READABLE);
			else
				return null;
		};	
	}
	
	private Set<String> obtainCurrentNames(IWorkspaceService workspaceService) {
		Set<String> result = new HashSet<>();
		workspaceService.listWorkspaceAttitudesFiles()
			.forEach(file -> result.add(Attitude.getSimpleName(file)));
		return result;
	}
	
}
