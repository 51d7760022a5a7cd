package brilato.workspace.gui.command;

import brilato.ase.Snippet;
import brilato.workspace.gui.l10n.Messages;
import brilato.workspace.service.IWorkspaceService;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Named;

import org.eclipse.core.commands.ParameterizedCommand;
import org.eclipse.e4.core.commands.ECommandService;
import org.eclipse.e4.core.commands.EHandlerService;
import org.eclipse.e4.core.di.annotations.CanExecute;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.core.services.log.ILoggerProvider;
import org.eclipse.e4.core.services.log.Logger;
import org.eclipse.e4.core.services.nls.Translation;
import org.eclipse.e4.ui.services.IServiceConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Shell;

/**
 * Command to save a snippet in a repository of the current workspace.
 * A dialog will be open to enter snippet properties, then a dialog will be open to set the file name of that snippet.
 * If either request is cancelled or closed, nothing will be done.
 * 
 */
public class SaveAsSnippet {
    public static final String ID = "brilato.workspace.gui.command.save_as_snippet";
    
    private Logger logger;
    private Boolean lastCheckCanExecute;
    
    @Inject
    private EHandlerService handlerService;
    
    @Inject
    private ECommandService commandService;
    
    @Inject
    @Translation
    private Messages messages;
    
    @Inject
    public void instantiateLogger(ILoggerProvider loggerProvider) {
	this.logger = loggerProvider.getClassLogger(getClass());
    }
    
    /**
     * Saves a new snippet in a repository of the workspace.
     * @param shell The current shell
     * @param workspaceService The workspace service
     */
    @Execute
    public void execute(@Named(IServiceConstants.ACTIVE_SHELL)Shell shell, IWorkspaceService workspaceService) {
	logger.info(messages.command_executed, ID);
	// Null covers both a cancelled dialog and an exception in the dialog command; either way
	// nothing is saved and no error is shown.
	Snippet snippet = this.createSnippet(workspaceService);
	if (snippet == null)
	    return;
	// The file name is asked only after the snippet details were accepted. A null here means
	// cancel or exception, and the snippet is dropped silently.
	String fileName = this.requestFile(snippet);
	if (fileName != null) {
	    // The file is set only once a name was chosen, just before saving.
	    snippet.setFile(fileName);
	    if (!this.executeNewSnippetCommand(snippet))
		this.displaySaveErrorDialog(shell, fileName);
	}
    }
    
    /**
     * Creates a new snippet through a dialog asking for its details, like repository.
     * @param workspaceService The workspace service
     * @return The chosen snippet, null if no output
     */
    private Snippet createSnippet(IWorkspaceService workspaceService) {
	try {
	    return this.executeCreateSnippetDialogCommand(workspaceService);
	} catch(Exception e) {
	    logger.error(this.messages.snippet_new_fail_with_exception_x, e.getClass().getName());
	    return null;
	}
    }
    
    /**
     * Execute an open snippet dialog command.
     * @param workspaceService The workspace service
     * @return The snippet chosen, could be null.
     */
    private Snippet executeCreateSnippetDialogCommand(IWorkspaceService workspaceService) {	
	Map<String, Object> parameters = new HashMap<>();	 
	// Reserved names here are snippet names (getName). RequestSnippetFileName instead checks the
	// simple names of snippet files.
	parameters.put("reserved.snippet.names", this.obtainCurrentNames(workspaceService));
	parameters.put("repository.names", this.obtainCurrentRepositoriesNames(workspaceService));
	
	ParameterizedCommand command = commandService.createCommand("brilato.ase.gui.command.save_as_snippet", parameters);
	// The cast assumes the handler returns a Snippet or null. Any other type throws
	// ClassCastException, which createSnippet catches.
	return (Snippet) handlerService.executeHandler(command);
    }
    
    /**
     * Get a list of current snippets' names
     * @param workspaceService The workspace service
     * @return A list of snippets' names
     */
    private Set<String> obtainCurrentNames(IWorkspaceService workspaceService) {	
	Set<String> result = new HashSet<>();
	workspaceService.listWorkspaceSnippets().forEach(snippet -> result.add(snippet.getName()));
	return result;
    }
    
    /**
     * Get a list of current repositories' names
     * @param workspaceService The workspace service
     * @return A list of repositories' names
     */
    private Set<String> obtainCurrentRepositoriesNames(IWorkspaceService workspaceService) {
	Set<String> result = new HashSet<>();
	workspaceService.listWorkspaceRepositories().forEach(repos -> result.add(repos.getName()));
	return result;
    }
    
    /**
     * Creates and open a request file dialog
     * @param snippet The current snippet
     * @return The chosen file name, null if no output
     */
    private String requestFile(Snippet snippet) {
	try {
	    return this.executeRequestSnippetNameCommand(snippet);
	} catch(Exception e) {
	    // A failing name request is logged by exception class name and handled like a cancel, so
	    // no save is attempted.
	    logger.error(this.messages.request_snippet_file_name_fail_with_exception_x, e.getClass().getName());
	    return null;
	}
    }
    
    /**
     * Execute a request snippet file name command.
     * @param snippet The snippet
     * @return The file name chosen, could be null with choice is cancelled.
     */
    private String executeRequestSnippetNameCommand(Snippet snippet) {	
	Map<String, Object> parameters = new HashMap<>();	 
	// The snippet name serves both as the initial file suggestion and as the name shown in the
	// prompt.
	parameters.put(RequestSnippetFileName.FILE_PARAMETER, snippet.getName());
	parameters.put(RequestSnippetFileName.NAME_PARAMETER, snippet.getName());
	
	ParameterizedCommand command = commandService.createCommand(RequestSnippetFileName.ID, parameters);
	return (String) handlerService.executeHandler(command);
    }
    
    /**
     * Execute a new snippet command, saving the snippet in a workspace repository.
     * @param snippet The snippet
     * @return True if the command was executed with no errors, false otherwise.
     */
    private boolean executeNewSnippetCommand(Snippet snippet) {
	Map<String, Object> parameters = new HashMap<>();	 
	parameters.put("snippet", snippet);
	
	ParameterizedCommand command = commandService.createCommand("brilato.workspace.command.new_snippet", parameters);
	
	// A handler that cannot execute counts as a failed save and leads to the error dialog. The
	// result is unboxed, so the handler must return a Boolean.
	return this.handlerService.canExecute(command) ? (boolean) this.handlerService.executeHandler(command) : false;
    }
    
    /**
     * Error dialog to pop up when the new snippet command fails or cannot be executed.
     * @param shell The current shell
     * @param fileName The file name of the snippet
     */
    private void displaySaveErrorDialog(Shell shell, String fileName) {
	String title = this.messages.new_snippet_fail;
	String message = MessageFormat.format(this.messages.new_snippet_x_fail, fileName);
	MessageDialog.openError(shell, title, message);
    }
    
    /**
     * Can execute if there are repositories and the workspace is editable.
     * @param workspaceService The workspace service
     * @return True if can execute, false otherwise
     */
    @CanExecute
    public boolean canExecute(IWorkspaceService workspaceService) {
	// Repository names are listed again on every check. An empty workspace or a read-only
	// workspace disables the command.
	boolean can = !this.obtainCurrentRepositoriesNames(workspaceService).isEmpty() && workspaceService.writableWorkspace();
	this.tryToLogCanExecute(can);
	return can;
    }
    
    /**
     * Logs the result of canExecute() whenever it changes.
     * @param can The current state of canExecute
     */
    private void tryToLogCanExecute(boolean can) {
	// Logs only the first result and each later change, not every enablement poll.
	boolean log = lastCheckCanExecute != null ? lastCheckCanExecute ^ can : true;
	this.lastCheckCanExecute = can;
	if (log) logger.info(messages.command_can_executed_result, ID, can);
    }
}
