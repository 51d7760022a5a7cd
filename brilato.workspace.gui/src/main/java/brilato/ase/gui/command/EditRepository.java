package brilato.ase.gui.command;

import brilato.ase.Repository;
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
 * Asks for a new repository, or, when "editable" is given, for the changes of the selected one.
 */
public class EditRepository {

	/**
	 * @return the new or edited repository, or <code>null</code> when the user cancels.
	 */
	@Execute
	public Repository execute(@Named(IServiceConstants.ACTIVE_SHELL) Shell shell, @Translation Messages messages,
			@Named("reserved.repository.names") Set<String> reserved,
			@Optional @Named("editable") Boolean editable, @Optional Repository selected) {
		return ScriptDialog.open(shell, messages, messages.kind_repository, reserved, null, null, null, editable, selected,
				Repository::new);
	}
}
