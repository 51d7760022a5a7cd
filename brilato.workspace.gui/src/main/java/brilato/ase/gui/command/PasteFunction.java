/*
 * Turns the clipboard's text into a new function of the selected module. execute asks for a file
 * name through the RequestFunctionFileName command, builds a Function from that name, the module's
 * name and the text, and hands it to the new_function command, while canExecute keeps the command
 * off until a module is selected and the clipboard holds text.
 */
package brilato.ase.gui.command;

import brilato.ase.Function;
import brilato.ase.Module;
import brilato.workspace.gui.command.RequestFunctionFileName;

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
 * Stores the clipboard's text as a new function of the selected module, named after the file name
 * the user gives.
 */
public class PasteFunction {

	/** The command unique identifier. */
	public static final String ID = "brilato.ase.gui.command.paste_function";

	@Execute
	public void execute(@Named(IServiceConstants.ACTIVE_SHELL) Shell shell, Module module,
			ECommandService commandService, EHandlerService handlerService) {
		// Both parameters go in as empty strings. The handler's result is taken as the chosen file
		// name, and null ends the paste with nothing stored.
		Map<String, Object> parameters = new HashMap<>();
		parameters.put(RequestFunctionFileName.FILE_PARAMETER, "");
		parameters.put(RequestFunctionFileName.NAME_PARAMETER, "");
		String file = (String) handlerService.executeHandler(commandService.createCommand(RequestFunctionFileName.ID, parameters));
		if (file != null) {
			Properties properties = new Properties();
			// The file name doubles as the function's name.
			properties.setProperty(Function.NAME, file);
			properties.setProperty(Function.MODULE, module.getName());
			properties.setProperty(Function.TEXT, getClipboardText(shell));
			Function script = new Function(properties);
			script.setFile(file);
			ParameterizedCommand command = commandService.createCommand("brilato.workspace.command.new_function",
					Map.of("function", script));
			// new_function runs only when its handler accepts it now; otherwise the built function
			// is dropped without notice.
			if (handlerService.canExecute(command)) {
				handlerService.executeHandler(command);
			}
		}
	}

	@CanExecute
	public boolean canExecute(@Optional Module module, @Named(IServiceConstants.ACTIVE_SHELL) Shell shell) {
		return module != null && getClipboardText(shell) != null;
	}

	private static String getClipboardText(Shell shell) {
		// A new Clipboard is made for each read and disposed in finally, so its native handle is
		// freed even when reading throws. getContents yields null when no text is offered.
		Clipboard clipboard = new Clipboard(shell.getDisplay());
		try {
			return (String) clipboard.getContents(TextTransfer.getInstance());
		} finally {
			clipboard.dispose();
		}
	}
}
