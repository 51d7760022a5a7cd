/*
 * Stores the clipboard's text as a new snippet of the selected repository. The user first names a
 * file through the RequestSnippetFileName command. That name, the repository's name and the text
 * become a Snippet, which the new_snippet command receives as its snippet parameter. canExecute
 * requires both a repository and text on the clipboard.
 */
package brilato.ase.gui.command;

import brilato.ase.Snippet;
import brilato.ase.Repository;
import brilato.workspace.gui.command.RequestSnippetFileName;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.inject.Named;

import org.eclipse.core.commands.ParameterizedCommand;
import org.eclipse.e4.core.commands.ECommandService;
import org.eclipse.e4.core.commands.EHandlerService;
import org.eclipse.e4.core.di.annotations.CanExecute;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.ui.services.IServiceConstants;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.widgets.Shell;

/**
 * Stores the clipboard's text as a new snippet of the selected repository, named after the file name
 * the user gives.
 */
public class PasteSnippet {

	/** The command unique identifier. */
	public static final String ID = "brilato.ase.gui.command.paste_snippet";

	@Execute
	public void execute(@Named(IServiceConstants.ACTIVE_SHELL) Shell shell, Repository repository,
			ECommandService commandService, EHandlerService handlerService) {
		Map<String, Object> parameters = new HashMap<>();
		parameters.put(RequestSnippetFileName.FILE_PARAMETER, "");
		parameters.put(RequestSnippetFileName.NAME_PARAMETER, "");
		// Empty file and name parameters are passed. A null result means no file name was given,
		// and nothing further happens.
		String file = (String) handlerService.executeHandler(commandService.createCommand(RequestSnippetFileName.ID, parameters));
		if (file != null) {
			Properties properties = new Properties();
			// The snippet is named exactly as its file.
			properties.setProperty(Snippet.NAME, file);
			properties.setProperty(Snippet.REPOSITORY, repository.getName());
			properties.setProperty(Snippet.TEXT, getClipboardText(shell));
			Snippet script = new Snippet(properties);
			// The file is set on the built snippet, apart from its properties, before the command
			// carries it.
			script.setFile(file);
			ParameterizedCommand command = commandService.createCommand("brilato.workspace.command.new_snippet",
					Map.of("snippet", script));
			if (handlerService.canExecute(command)) {
				handlerService.executeHandler(command);
			}
		}
	}

	@CanExecute
	public boolean canExecute(@Optional Repository repository, @Named(IServiceConstants.ACTIVE_SHELL) Shell shell) {
		// This is evaluated whenever the framework checks the command, and it reads the clipboard
		// afresh each time.
		return repository != null && getClipboardText(shell) != null;
	}

	private static String getClipboardText(Shell shell) {
		// Disposing in finally releases the clipboard's native resources on every path. Non-text
		// contents give null.
		Clipboard clipboard = new Clipboard(shell.getDisplay());
		try {
			return (String) clipboard.getContents(TextTransfer.getInstance());
		} finally {
			clipboard.dispose();
		}
	}
}
