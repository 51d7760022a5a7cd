/*
 * Prepares the application when the addon is constructed. It registers a command parameter type
 * whose values are objects, backed by ObjectParameterConverter, and seeds default preferences. It
 * then creates the services through context injection and publishes them in the injected context
 * under their interfaces. The selected perspective's id is written into that same context under
 * ACTIVE_PERSPECTIVE, first from the existing stacks at start and then from later selection
 * events, so handlers can read it there.
 */
package brilato.workspace.gui.addon;

import brilato.ase.service.ASEService;
import brilato.ase.service.IASEService;
import brilato.behavior.service.BehaviorService;
import brilato.behavior.service.IBehaviorService;
import brilato.consensusmodel.service.ConsensusModelService;
import brilato.consensusmodel.service.IConsensusModelService;
import brilato.gdmp.service.GDMPService;
import brilato.gdmp.service.IGDMPService;
import brilato.workspace.gui.preferences.PreferenceConstants;
import brilato.workspace.service.IWorkspaceService;
import brilato.workspace.service.WorkspaceService;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

import org.eclipse.core.commands.CommandManager;
import org.eclipse.core.commands.ParameterType;
import org.eclipse.core.runtime.preferences.DefaultScope;
import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.ui.di.UIEventTopic;
import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.e4.ui.model.application.ui.advanced.MPerspective;
import org.eclipse.e4.ui.model.application.ui.advanced.MPerspectiveStack;
import org.eclipse.e4.ui.workbench.UIEvents;
import org.eclipse.e4.ui.workbench.modeling.EModelService;
import org.osgi.service.event.Event;

/**
 * Starts the program's services: defines the command parameter type whose values are objects,
 * the default workspace folder and problems view mode, puts the services into the application context, and keeps
 * {@value #ACTIVE_PERSPECTIVE} equal to the id of the selected perspective.
 */
public class WorkspaceAddon {

	/** The type of command parameters whose values are objects. */
	public static final String OBJECT_TYPE_ID = "brilato.workspace.gui.object";

	/** The context key of the selected perspective's id. */
	public static final String ACTIVE_PERSPECTIVE = "active.perspective";

	/** The default workspace folder. */
	public static final String DEFAULT_FOLDER = "@user.dir/workspace";

	@Inject
	private IEclipseContext context;

	@PostConstruct
	public void start(CommandManager commandManager, MApplication application, EModelService modelService) {
		// CommandManager hands back an undefined handle for an unknown id, so the type is defined
		// only when no earlier start has done so.
		ParameterType type = commandManager.getParameterType(OBJECT_TYPE_ID);
		if (!type.isDefined()) {
			type.define(Object.class.getName(), new ObjectParameterConverter());
		}
		// DefaultScope values are not persisted and are overridden by any instance-scope value
		// saved for the same key.
		DefaultScope.INSTANCE.getNode(WorkspaceService.NODE).put(WorkspaceService.FOLDER, DEFAULT_FOLDER);
		DefaultScope.INSTANCE.getNode(PreferenceConstants.NODEPATH).put(PreferenceConstants.WORKSPACE_PROBLEMS_VIEW_MODE_KEY,
				PreferenceConstants.WORKSPACE_PROBLEMS_VIEW_MODE_NORMAL);
		// Each service is made with this context after the earlier ones are set, so a service
		// created later can be injected with those already published.
		context.set(IWorkspaceService.class, ContextInjectionFactory.make(WorkspaceService.class, context));
		context.set(IGDMPService.class, ContextInjectionFactory.make(GDMPService.class, context));
		context.set(IConsensusModelService.class, ContextInjectionFactory.make(ConsensusModelService.class, context));
		context.set(IBehaviorService.class, ContextInjectionFactory.make(BehaviorService.class, context));
		context.set(IASEService.class, ContextInjectionFactory.make(ASEService.class, context));
		// A null id with MPerspectiveStack finds every perspective stack. When there are several
		// stacks, the last selection written wins.
		modelService.findElements(application, null, MPerspectiveStack.class, null)
				.forEach(stack -> setActivePerspective(stack.getSelectedElement()));
	}

	@Inject
	@Optional
	private void perspectiveSelected(@UIEventTopic(UIEvents.ElementContainer.TOPIC_SELECTEDELEMENT) Event event) {
		// The selected-element topic fires for any element container, so only perspective stack
		// changes are handled. NEW_VALUE may be null.
		if (event.getProperty(UIEvents.EventTags.ELEMENT) instanceof MPerspectiveStack) {
			setActivePerspective((MPerspective) event.getProperty(UIEvents.EventTags.NEW_VALUE));
		}
	}

	private void setActivePerspective(MPerspective perspective) {
		// A null perspective stores null under the key instead of failing.
		context.set(ACTIVE_PERSPECTIVE, perspective == null ? null : perspective.getElementId());
	}
}
