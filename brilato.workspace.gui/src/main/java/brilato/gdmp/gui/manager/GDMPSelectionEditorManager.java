package brilato.gdmp.gui.manager;

import brilato.gdmp.GDMP;
import brilato.gdmp.service.IGDMPService;

import javax.inject.Inject;

import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.workbench.modeling.EModelService;
import org.eclipse.e4.ui.workbench.modeling.EPartService;
import org.eclipse.e4.ui.workbench.modeling.EPartService.PartState;

/**
 * Shows the GDMP editor while a GDMP is selected, and hides it otherwise.
 */
public class GDMPSelectionEditorManager {

	/** The id of the GDMP editor part. */
	public static final String EDITOR_ID = "brilato.gdmp.gui.part.editor";

	@Inject
	private IGDMPService gdmpService;

	@Inject
	private EPartService partService;

	@Inject
	private EModelService modelService;

	@Inject
	private MApplication application;

	/**
	 * Shows the editor of the selected GDMP, or hides it when none is selected.
	 */
	public void layout() {
		MPart editor = (MPart) modelService.find(EDITOR_ID, application);
		if (gdmpService.getSelection() != null) {
			partService.showPart(editor, PartState.VISIBLE);
		} else {
			partService.hidePart(editor);
		}
	}

	/**
	 * Closes the editor when it shows the given file.
	 *
	 * @param file the file of a GDMP.
	 */
	public void closeGDMPEditor(String file) {
		GDMP selection = gdmpService.getSelection();
		if (selection != null && selection.getFile().equals(file)) {
			partService.hidePart((MPart) modelService.find(EDITOR_ID, application));
		}
	}
}
