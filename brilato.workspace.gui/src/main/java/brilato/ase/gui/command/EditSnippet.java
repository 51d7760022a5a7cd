package brilato.ase.gui.command;

import brilato.ase.Snippet;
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
 * Asks for a new snippet, or, when "editable" is given, for the changes of the selected one.
 */
public class EditSnippet {

	/**
	 * @return the new or edited snippet, or <code>null</code> when the user cancels.
	 */
	@Execute
	public Snippet execute(@Named(IServiceConstants.ACTIVE_SHELL) Shell shell, @Translation Messages messages,
			@Named("reserved.snippet.names") Set<String> reserved,
			@Named("repository.names") Set<String> owners,
			@Optional @Named("editable") Boolean editable, @Optional Snippet selected) {
		return ScriptDialog.open(shell, messages, messages.kind_snippet, reserved, Snippet.REPOSITORY, messages.kind_repository, owners, editable, selected,
				Snippet::new);
	}
}
