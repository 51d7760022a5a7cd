package brilato.consensusmodel.gui.part;

import brilato.consensusmodel.Configuration;
import brilato.consensusmodel.service.IConsensusModelService;
import brilato.consensusmodel.gui.part.ModelValuesPart;
import brilato.workspace.WorkspaceItem;

import java.util.List;
import java.util.Map;

import javax.inject.Inject;

import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.ui.di.UIEventTopic;

/**
 * STAND-IN for the consensus models view of another plug-in; see {@link ModelValuesPart}.
 */
public class ConsensusModelsPart extends ModelValuesPart {

	@Inject
	private IConsensusModelService service;

	@Override
	protected List<String> getModels() {
		return workspaceService.getWorkspace().getConsensusModels();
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
		return service.getConfiguration();
	}

	@Override
	protected void setItem(WorkspaceItem item) {
		service.setConfiguration((Configuration) item);
	}

	@Override
	protected String getModelKey() {
		return Configuration.CONSENSUS_MODEL;
	}

	@Inject
	@Optional
	private void selectionChanged(@UIEventTopic("CONSENSUS_MODELS/CONSENSUS_MODEL/*") Map<String, String> event) {
		update();
	}
}
