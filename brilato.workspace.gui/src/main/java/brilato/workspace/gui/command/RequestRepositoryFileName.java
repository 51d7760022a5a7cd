package brilato.workspace.gui.command;

import brilato.ase.ICategory;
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
 * Command to request a file name for a Repository of the workspace.
 * If the request is cancelled or closed, nothing will be done.
 * 
 */
public class RequestRepositoryFileName {
    public static final String ID = "brilato.workspace.gui.command.request_repository_file_name";
    
    public static final String FILE_PARAMETER = "file";
    public static final String NAME_PARAMETER = "name";
    
    private static final String SPECIAL_CHARACTERS_PATTERN = "\\-\\_\\[\\]áéíóúÁÉÍÓÚàèìòùÀÈÌÒÙäëïöüÄËÏÖÜâêîôûÂÊÎÔÛñÑ";
    /**
     * Negated character class: any character other than ASCII letters, digits, space, the listed
     * symbols and the accented vowels or ñ makes find() succeed. One such character rejects the
     * name, so "my.repo" fails on the dot.
     */
    private static final String FILES_PATTERN = "[^a-zA-Z0-9 " + SPECIAL_CHARACTERS_PATTERN + "]";
    /**
     * Only these ASCII symbols are named in the error message. The accented letters are also
     * accepted but are not listed.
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
     * @param name The repository name, shown in the dialog message
     * @param workspaceService The workspace service
     * @return The chosen file name, null if no output
     */
    @Execute
    public String execute(@Named(IServiceConstants.ACTIVE_SHELL)Shell shell, @Named(FILE_PARAMETER)String file, @Named(NAME_PARAMETER)String name, IWorkspaceService workspaceService) {
	// Logged on every run, before the dialog opens.
	logger.info(messages.command_executed, ID);
	return this.requestFileName(shell, file, name, workspaceService);
    }
    
    /**
     * Displays and input dialog to request repository file name
     * @param shell The current shell
     * @param file A initial suggestion for the file name
     * @param name The repository name, shown in the dialog message
     * @param workspaceService The workspace service
     * @return The text inserted in the dialog, null if cancel
     */
    private String requestFileName(Shell shell, String file, String name, IWorkspaceService workspaceService) {
	String dialogTitle = this.messages.request_repository_file_name_title;
	String initialValue = file;
	String dialogMessage = MessageFormat.format(this.messages.request_repository_file_name_message, name);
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
	// Existing names are read once, when the validator is built. Repository files that appear
	// while the dialog is open are not seen.
	Set<String> currentNames = this.obtainCurrentNames(workspaceService);
	
	return newText -> {
	    // Trimming first makes an all-blank entry count as empty and lets " a" clash with an
	    // existing "a". The value returned on OK is trimmed the same way, so the checked text is
	    // the text returned.
	    newText = newText.trim();
	    if (newText.isEmpty()) return this.messages.request_repository_invalid_name_empty;
	    // Exact, case-sensitive match against the simple names of existing repository files.
	    if (currentNames.contains(newText)) return this.messages.request_repository_invalid_name_duplicated;
	    if (Pattern.compile(FILES_PATTERN).matcher(newText).find())
		return MessageFormat.format(this.messages.request_repository_invalid_name_character, SPECIAL_CHARACTERS_READABLE);
	    return null;
	};
    }
    
    /**
     * Get a set of current repositories' names
     * @param workspaceService The workspace service
     * @return A set of repositories' names
     */
    private Set<String> obtainCurrentNames(IWorkspaceService workspaceService) {	
	Set<String> result = new HashSet<>();
	workspaceService.listWorkspaceRepositoryFiles().forEach(file -> result.add(ICategory.getSimpleName(file)));
	return result;
    }
}
