/*
 * Holds the selected behaviour id and its attitude, publishing the attitude to the context and
 * both changes on the event broker. After injection it selects the workspace's first behaviour, if
 * there is one.
 */
package brilato.behavior.service;

import brilato.behavior.Attitude;
import brilato.workspace.service.IWorkspaceService;
import brilato.workspace.service.WorkspaceService;

import java.util.List;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.services.events.IEventBroker;

/**
 * Holds the selected behaviour, at first the first one the workspace knows, and its selected attitude.
 */
public class BehaviorService implements IBehaviorService {

	@Inject
	private IEclipseContext context;

	@Inject
	private IEventBroker eventBroker;

	@Inject
	private IWorkspaceService workspaceService;

	private String selection;

	private Attitude attitude;

	@PostConstruct
	public void selectFirst() {
		List<String> known = workspaceService.getWorkspace().getBehaviors();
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
		// The default attitude is stored, and its own event posted, before the selection event, so
		// that event already carries the new attitude's file.
		setAttitude(workspaceService.getWorkspace().getDefaultAttitude(selection));
		post("BEHAVIORS/BEHAVIOR/SELECTION");
	}

	@Override
	public Attitude getAttitude() {
		return attitude;
	}

	@Override
	public void setAttitude(Attitude attitude) {
		this.attitude = attitude;
		context.set(Attitude.class, attitude);
		post("BEHAVIORS/BEHAVIOR/ATTITUDE");
	}

	private void post(String topic) {
		// Both topics carry the current attitude's file, or null when there is none.
		eventBroker.post(topic, WorkspaceService.event(attitude == null ? null : attitude.getFile()));
	}
}
