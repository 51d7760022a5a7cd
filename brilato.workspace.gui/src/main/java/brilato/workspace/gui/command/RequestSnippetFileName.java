package brilato.workspace.gui.command;

import brilato.ase.IScript;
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
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Shell;

/**
 * Command to request a file name for a Snippet of the workspace.
 * If the request is cancelled or closed, nothing will be done.
 * 
 */
public class RequestSnippetFileName {
    public static final String ID = "brilato.workspace.gui.command.request_snippet_file_name";
    
    public static final String FILE_PARAMETER = "file";
    public static final String NAME_PARAMETER = "name";
    
    /**
     * Same set of accepted characters as for repository file names. A name containing, for
     * example, "." or "/" is rejected.
     */
    private static final String SPECIAL_CHARACTERS_PATTERN = "\\-\\_\\[\\]áéíóúÁÉÍÓÚàèìòùÀÈÌÒÙäëïöüÄËÏÖÜâêîôûÂÊÎÔÛñÑ";
    private static final String FILES_PATTERN = "[^a-zA-Z0-9 " + SPECIAL_CHARACTERS_PATTERN + "]";
    /**
     * Only these ASCII symbols appear in the error message. Accented letters are accepted without
     * being listed.
     */
    private static final String SPECIAL_CHARACTERS_READABLE = "-_[]";
    
    private Logger logger;
    
    @Inject
    @Translation
    private Messages messages;
    
    @Inject
    public void instantiateLogger(ILoggerProvider loggerProvider) {
	this.logger = loggerProvider.getClassLogger(getClass());
    }
    
    /**
     * Creates and ask a file name
     * @param shell The current shell
     * @param file A initial suggestion for the file name
     * @param name The snippet name, shown in the dialog message
     * @param workspaceService The workspace service
     * @return The chosen file name, null if no output
     */
    @Execute
    public String execute(@Named(IServiceConstants.ACTIVE_SHELL)Shell shell, @Named(FILE_PARAMETER)String file, @Named(NAME_PARAMETER)String name, IWorkspaceService workspaceService) {
	logger.info(messages.command_executed, ID);
	return this.requestFileName(shell, file, name, workspaceService);
    }
    
    /**
     * Displays and input dialog to request snippet file name
     * @param shell The current shell
     * @param file A initial suggestion for the file name
     * @param name The snippet name, shown in the dialog message
     * @param workspaceService The workspace service
     * @return The text inserted in the dialog, null if cancel
     */
    private String requestFileName(Shell shell, String file, String name, IWorkspaceService workspaceService) {
	String dialogTitle = this.messages.request_snippet_file_name_title;
	String initialValue = file;
	String dialogMessage = MessageFormat.format(this.messages.request_snippet_file_name_message, name);
	IInputValidator validator = this.createValidatorForInputDialog(workspaceService);
	
	InputDialog dialog = new InputDialog(shell, dialogTitle, dialogMessage, initialValue, validator);

	String result = null;
	if (dialog.open() == Window.OK)
	    result = dialog.getValue().trim();
	
	return result;
    }
    
    /**
     * Creates an IInputValidator for attaching to an InputDialog.
     * @param workspaceService The workspace service
     * @return An IInputValidator for a InputDialog
     */
    private IInputValidator createValidatorForInputDialog(IWorkspaceService workspaceService) {
	// Snippet file names are gathered once per dialog, so the duplicate check reflects the
	// workspace as it was at opening.
	Set<String> currentNames = this.obtainCurrentNames(workspaceService);
	
	return newText -> {
	    // Trimmed before checking so blank input is empty and surrounding spaces cannot slip past
	    // the duplicate check. The result is trimmed identically.
	    newText = newText.trim();
	    if (newText.isEmpty()) return this.messages.request_snippet_invalid_name_empty;
	    // Compared exactly, case-sensitive, with the simple names of existing snippet files.
	    if (currentNames.contains(newText)) return this.messages.request_snippet_invalid_name_duplicated;
	    if (Pattern.compile(FILES_PATTERN).matcher(newText).find())
		return MessageFormat.format(this.messages.request_snippet_invalid_name_character, SPECIAL_CHARACTERS_READABLE);
	    return null;
	};
    }
    
    /**
     * Get a set of current snippets' names
     * @param workspaceService The workspace service
     * @return A set of snippets' names
     */
    private Set<String> obtainCurrentNames(IWorkspaceService workspaceService) {	
	Set<String> result = new HashSet<>();
	workspaceService.listWorkspaceSnippetFiles().forEach(file -> result.add(IScript.getSimpleName(file)));
	return result;
    }
}
