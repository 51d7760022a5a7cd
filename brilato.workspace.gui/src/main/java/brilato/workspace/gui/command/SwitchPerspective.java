/*
 * Handles the perspective switch command: the perspective id arrives as the command's parameter,
 * is looked up in the application model, and the part service switches to that element.
 */
package brilato.workspace.gui.command;

import javax.inject.Named;

import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.e4.ui.model.application.ui.advanced.MPerspective;
import org.eclipse.e4.ui.workbench.modeling.EModelService;
import org.eclipse.e4.ui.workbench.modeling.EPartService;

/**
 * A command to switch to a perspective.
 */
public class SwitchPerspective {

	/** The command unique identifier. */
	public static final String ID = "brilato.workspace.gui.command.switch_perspective";

	/** The parameter holding the perspective id. */
	public static final String PERSPECTIVE_PARAMETER = "perspective";

	@Execute
	public void execute(@Named(PERSPECTIVE_PARAMETER) String perspective, MApplication application,
			EModelService modelService, EPartService partService) {
		// The cast assumes the id names a perspective element of the application.
		partService.switchPerspective((MPerspective) modelService.find(perspective, application));
	}
}
