/*
 * Keeps the selected ASE items in the Eclipse context, keyed by their classes, and announces each
 * change on the event broker. Items form two groups: module, function and module binding on one
 * side, and repository and snippet on the other. Every setter goes through select, which empties
 * its group before storing the new item, so each group holds at most one item and the other group
 * is left untouched.
 */
package brilato.ase.service;

import brilato.ase.Function;
import brilato.ase.Module;
import brilato.ase.ModuleBinding;
import brilato.ase.Repository;
import brilato.ase.Snippet;
import brilato.workspace.WorkspaceItem;
import brilato.workspace.service.WorkspaceService;

import java.util.List;

import javax.inject.Inject;

import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.services.events.IEventBroker;

/**
 * Holds the selected scripts and categories in the application context.
 */
public class ASEService implements IASEService {

	/** Selections that exclude each other. */
	private static final List<Class<?>> FUNCTIONS = List.of(Module.class, Function.class, ModuleBinding.class),
			SNIPPETS = List.of(Repository.class, Snippet.class);

	@Inject
	private IEclipseContext context;

	@Inject
	private IEventBroker eventBroker;

	private <T extends WorkspaceItem> void select(Class<T> type, T item, String kind, List<Class<?>> group) {
		// Clears by class name, the key that IEclipseContext.set(Class, value) also uses. The
		// item's own class is in the group, so this must run before the set below. Example:
		// setSelectedFunction(f) empties Module, Function and ModuleBinding, then stores f.
		group.forEach(other -> context.set(other.getName(), null));
		context.set(type, item);
		// The topic is, for example, ASE/FUNCTION/SELECTION; a null item posts a null file.
		eventBroker.post("ASE/" + kind + "/SELECTION", WorkspaceService.event(item == null ? null : item.getFile()));
	}

	@Override
	public Module getSelectedModule() {
		return context.get(Module.class);
	}

	@Override
	public void setSelectedModule(Module module) {
		select(Module.class, module, "MODULE", FUNCTIONS);
	}

	@Override
	public Function getSelectedFunction() {
		return context.get(Function.class);
	}

	@Override
	public void setSelectedFunction(Function function) {
		select(Function.class, function, "FUNCTION", FUNCTIONS);
	}

	@Override
	public ModuleBinding getSelectedModuleBinding() {
		return context.get(ModuleBinding.class);
	}

	@Override
	public void setSelectedModuleBinding(ModuleBinding moduleBinding) {
		select(ModuleBinding.class, moduleBinding, "MODULE_BINDING", FUNCTIONS);
	}

	@Override
	public Repository getSelectedRepository() {
		return context.get(Repository.class);
	}

	@Override
	public void setSelectedRepository(Repository repository) {
		select(Repository.class, repository, "REPOSITORY", SNIPPETS);
	}

	@Override
	public Snippet getSelectedSnippet() {
		return context.get(Snippet.class);
	}

	@Override
	public void setSelectedSnippet(Snippet snippet) {
		select(Snippet.class, snippet, "SNIPPET", SNIPPETS);
	}
}
