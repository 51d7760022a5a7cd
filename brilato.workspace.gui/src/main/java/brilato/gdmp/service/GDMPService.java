/*
 * Holds the selected GDMP, puts each new selection into the Eclipse context under the GDMP class,
 * and posts GDMP/SELECTION with the item's file.
 */
package brilato.gdmp.service;

import brilato.gdmp.GDMP;
import brilato.workspace.service.WorkspaceService;

import javax.inject.Inject;

import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.services.events.IEventBroker;

/**
 * Holds the selected GDMP.
 */
public class GDMPService implements IGDMPService {

	@Inject
	private IEclipseContext context;

	@Inject
	private IEventBroker eventBroker;

	private GDMP selection;

	@Override
	public GDMP getSelection() {
		return selection;
	}

	@Override
	public void setSelection(GDMP gdmp) {
		selection = gdmp;
		// A null selection is set into the context too, not removed from it.
		context.set(GDMP.class, gdmp);
		eventBroker.post("GDMP/SELECTION", WorkspaceService.event(gdmp == null ? null : gdmp.getFile()));
	}
}
