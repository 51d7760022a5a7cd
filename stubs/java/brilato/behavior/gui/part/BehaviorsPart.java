package brilato.behavior.gui.part;

import brilato.behavior.Attitude;
import brilato.behavior.service.IBehaviorService;
import brilato.consensusmodel.gui.part.ModelValuesPart;
import brilato.workspace.WorkspaceItem;

import java.util.List;
import java.util.Map;

import javax.inject.Inject;

import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.ui.di.UIEventTopic;

/**
 * STAND-IN for the behaviours view of another plug-in; see {@link ModelValuesPart}.
 */
public class BehaviorsPart extends ModelValuesPart {

	@Inject
	private IBehaviorService service;

	@Override
	protected List<String> getModels() {
		return workspaceService.getWorkspace().getBehaviors();
	}

	@Override
	protected String getSelectedModel() {
		return service.getSelection();
	}

	@Override
	protected void selectModel(String model) {
		service.setSelection(model);
	}

	@Override
	protected WorkspaceItem getItem() {
		return service.getAttitude();
	}

	@Override
	protected void setItem(WorkspaceItem item) {
		service.setAttitude((Attitude) item);
	}

	@Override
	protected String getModelKey() {
		return Attitude.BEHAVIOR;
	}

	@Inject
	@Optional
	private void selectionChanged(@UIEventTopic("BEHAVIORS/BEHAVIOR/*") Map<String, String> event) {
		update();
	}
}
