/*
 * Copies the values of the GDMP from the context into a new GDMP, gives the copy the target file
 * and stores it through the workspace service.
 */
package brilato.workspace.command;

import brilato.gdmp.GDMP;
import brilato.workspace.service.IWorkspaceService;

import java.util.Properties;

import javax.inject.Named;

import org.eclipse.e4.core.di.annotations.CanExecute;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.core.di.annotations.Optional;

/**
 * Stores a copy of the selected GDMP under a new name.
 */
public class CloneGDMP {

	/** The command unique identifier. */
	public static final String ID = "brilato.workspace.command.clone_gdmp";

	@Execute
	public Boolean execute(GDMP gdmp, @Named("file") String file, IWorkspaceService workspaceService) {
		Properties properties = new Properties();
		// The clone gets its own Properties, so later edits to it leave the original's values as
		// they are.
		properties.putAll(gdmp.getProperties());
		GDMP clone = new GDMP(properties);
		// The clone takes the new file while the original keeps its own, so equals, which compares
		// class and file, tells the two apart.
		clone.setFile(file);
		return workspaceService.store(clone);
	}

	@CanExecute
	public boolean canExecute(@Optional GDMP gdmp, IWorkspaceService workspaceService) {
		return gdmp != null && workspaceService.writableWorkspace();
	}
}
