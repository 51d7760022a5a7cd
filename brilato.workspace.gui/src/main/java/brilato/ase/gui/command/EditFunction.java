package brilato.ase.gui.command;

import brilato.ase.Function;
import brilato.ase.gui.dialog.ScriptDialog;
import brilato.workspace.gui.l10n.Messages;

import java.util.Set;

import javax.inject.Named;

import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.core.services.nls.Translation;
import org.eclipse.e4.ui.services.IServiceConstants;
import org.eclipse.swt.widgets.Shell;

/**
 * Asks for a new function, or, when "editable" is given, for the changes of the selected one.
 */
public class EditFunction {

	/**
	 * @return the new or edited function, or <code>null</code> when the user cancels.
	 */
	@Execute
	public Function execute(@Named(IServiceConstants.ACTIVE_SHELL) Shell shell, @Translation Messages messages,
			@Named("reserved.function.names") Set<String> reserved,
			@Named("module.names") Set<String> owners,
			@Optional @Named("editable") Boolean editable, @Optional Function selected) {
		return ScriptDialog.open(shell, messages, messages.kind_function, reserved, Function.MODULE, messages.kind_module, owners, editable, selected,
				Function::new);
	}
}
