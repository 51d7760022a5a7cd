package brilato.ase.gui.command;

import brilato.ase.ModuleBinding;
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
 * Asks for a new module binding, or, when "editable" is given, for the changes of the selected one.
 */
public class EditModuleBinding {

	/**
	 * @return the new or edited module binding, or <code>null</code> when the user cancels.
	 */
	@Execute
	public ModuleBinding execute(@Named(IServiceConstants.ACTIVE_SHELL) Shell shell, @Translation Messages messages,
			@Named("reserved.module.binding.names") Set<String> reserved,
			@Named("module.names") Set<String> owners,
			@Optional @Named("editable") Boolean editable, @Optional ModuleBinding selected) {
		return ScriptDialog.open(shell, messages, messages.kind_module_binding, reserved, ModuleBinding.MODULE, messages.kind_module, owners, editable, selected,
				ModuleBinding::new);
	}
}
