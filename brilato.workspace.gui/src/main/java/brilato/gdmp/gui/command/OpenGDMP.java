package brilato.gdmp.gui.command;

import brilato.gdmp.GDMP;
import brilato.workspace.Workspace;
import brilato.workspace.WorkspaceItem;

import javax.inject.Named;

import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.ui.services.IServiceConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Shell;

/**
 * Reads a GDMP file chosen by the user.
 */
public class OpenGDMP {

	/** The command unique identifier. */
	public static final String ID = "brilato.gdmp.gui.command.open_gdmp";

	/**
	 * @return the GDMP read, or <code>null</code> when the user cancels.
	 */
	@Execute
	public GDMP execute(@Named(IServiceConstants.ACTIVE_SHELL) Shell shell) {
		FileDialog dialog = new FileDialog(shell, SWT.OPEN);
		dialog.setFilterExtensions(new String[] { "*" + WorkspaceItem.EXTENSION });
		String file = dialog.open();
		return file == null ? null : Workspace.read(file, GDMP::new);
	}
}
