/*
 * Keeps the selected consensus model and its configuration, and publishes both through the
 * injected context and event broker. After injection, selectFirst picks the first model the
 * workspace knows. setSelection then loads that model's default configuration through
 * setConfiguration, so one change of selection posts a CONFIGURATION event first and a SELECTION
 * event after it. Each event carries the file of the current configuration, or null when there is
 * none.
 */
package brilato.consensusmodel.service;

import brilato.consensusmodel.Configuration;
import brilato.workspace.service.IWorkspaceService;
import brilato.workspace.service.WorkspaceService;

import java.util.List;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.services.events.IEventBroker;

/**
 * Holds the selected consensus model, at first the first one the workspace knows, and its selected configuration.
 */
public class ConsensusModelService implements IConsensusModelService {

	@Inject
	private IEclipseContext context;

	@Inject
	private IEventBroker eventBroker;

	@Inject
	private IWorkspaceService workspaceService;

	private String selection;

	private Configuration configuration;

	@PostConstruct
	public void selectFirst() {
		// The list comes out of a TreeSet, so it is sorted and has no duplicates, and the first
		// entry is the smallest name; with no models known, nothing is selected and both fields
		// stay null.
		List<String> known = workspaceService.getWorkspace().getConsensusModels();
		if (!known.isEmpty()) {
			setSelection(known.get(0));
		}
	}

	@Override
	public String getSelection() {
		return selection;
	}

	@Override
	public void setSelection(String selection) {
		this.selection = selection;
		// For a model without a matching preloaded configuration this is null, which also puts
		// null into the context.
		setConfiguration(workspaceService.getWorkspace().getDefaultConfiguration(selection));
		post("CONSENSUS_MODELS/CONSENSUS_MODEL/SELECTION");
	}

	@Override
	public Configuration getConfiguration() {
		return configuration;
	}

	@Override
	public void setConfiguration(Configuration configuration) {
		this.configuration = configuration;
		context.set(Configuration.class, configuration);
		post("CONSENSUS_MODELS/CONSENSUS_MODEL/CONFIGURATION");
	}

	private void post(String topic) {
		// Both topics carry the same payload, built from the configuration's file rather than from
		// the selection.
		eventBroker.post(topic, WorkspaceService.event(configuration == null ? null : configuration.getFile()));
	}
}
