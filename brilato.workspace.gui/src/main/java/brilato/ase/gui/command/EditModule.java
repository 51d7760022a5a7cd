package brilato.ase.gui.command;

import brilato.ase.Module;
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
 * Asks for a new module, or, when "editable" is given, for the changes of the selected one.
 */
public class EditModule {

	/**
	 * @return the new or edited module, or <code>null</code> when the user cancels.
	 */
	@Execute
	public Module execute(@Named(IServiceConstants.ACTIVE_SHELL) Shell shell, @Translation Messages messages,
			@Named("reserved.module.names") Set<String> reserved,
			@Optional @Named("editable") Boolean editable, @Optional Module selected) {
		return ScriptDialog.open(shell, messages, messages.kind_module, reserved, null, null, null, editable, selected,
				Module::new);
	}
}
