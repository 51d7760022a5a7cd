/*
 * Shows the workspace's modules in the inherited scripts view, each with its module bindings and
 * then its functions, and mirrors the service's selected module, function or binding. Selections
 * made in the view reach the service through select, and getSelection reads the state back. Any
 * workspace module, function, binding or change event rebuilds the whole input. Each of the three
 * selection topics re-applies the selection in the same way.
 */
package brilato.workspace.gui.part;

import brilato.ase.Function;
import brilato.ase.ICategory;
import brilato.ase.ModuleBinding;
import brilato.ase.gui.part.ScriptsPart;
import brilato.workspace.service.IWorkspaceService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import javax.inject.Inject;

import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.ui.di.UIEventTopic;

public class WorkspaceFunctionsPart extends ScriptsPart {

	public static final String ID = "brilato.workspace.functions.part";
	public static final String PLUGIN_ID = "brilato.workspace.gui";

	/**
	 * Derived from ID, so it reads "brilato.workspace.functions.part.popupmenu.table".
	 */
	private static final String POPUP_MENU_ID = ID + ".popupmenu.table";

	@Inject
	private IWorkspaceService workspaceService;

	/**
	 * Anything that is not a module, function or binding clears each non-null one of those, in that
	 * order.
	 */
	protected void select(Object selection) {
		if (selection instanceof brilato.ase.Module) {
			aseService.setSelectedModule((brilato.ase.Module) selection);
		} else if (selection instanceof Function) {
			aseService.setSelectedFunction((Function) selection);
		} else if (selection instanceof ModuleBinding) {
			aseService.setSelectedModuleBinding((ModuleBinding) selection);
		} else {
			if (aseService.getSelectedModule() != null) {
				aseService.setSelectedModule(null);
			}
			if (aseService.getSelectedFunction() != null) {
				aseService.setSelectedFunction(null);
			}
			if (aseService.getSelectedModuleBinding() != null) {
				aseService.setSelectedModuleBinding(null);
			}
		}
	}

	protected String getPasteCommandId() {
		return "brilato.ase.gui.command.paste_function";
	}

	protected String getPopupMenuId() {
		return POPUP_MENU_ID;
	}

	protected Map<ICategory, List<Object>> getInput() {
		// Each module maps to its bindings in sorted order followed by its functions in sorted
		// order. For example, bindings [b2, b1] and function [f1] become [b1, b2, f1]. The TreeMap
		// orders the modules by their natural order, which needs the module keys to be mutually
		// comparable.
		Map<ICategory, List<Object>> input = new HashMap<>();

		workspaceService.listWorkspaceModules().forEach(module -> {
			String name = module.getName();
			List<ModuleBinding> workspaceModuleBindings = workspaceService.listWorkspaceModuleBindings(name);
			List<Object> moduleElements = asObjectsList(workspaceModuleBindings);

			input.put(module, moduleElements);
		});

		// Second pass appends functions after the bindings. input.get(module) relies on the first pass
		// having stored every module, so both listings must yield equal modules.
		workspaceService.listWorkspaceModules().forEach(module -> {
			String name = module.getName();
			List<Function> workspaceFunctions = workspaceService.listWorkspaceFunctions(name);
			List<Object> moduleElements = asObjectsList(workspaceFunctions);

			input.get(module).addAll(moduleElements);
		});

		return new TreeMap<>(input);
	}

	private static List<Object> asObjectsList(List<?> list) {
		// sorted() uses natural ordering, so every element must be Comparable or a
		// ClassCastException is thrown. Sorting happens separately within the bindings and within
		// the functions, never across the two.
		return list.stream().sorted().collect(Collectors.toList());
	}

	@Inject
	@Optional
	private void subscribeTopicWorkspaceModulesAll(@UIEventTopic("WORKSPACE/MODULE/*") Map<String, String> event) {
		setInput();
	}

	@Inject
	@Optional
	private void subscribeTopicWorkspaceFunctionsAll(@UIEventTopic("WORKSPACE/FUNCTION/*") Map<String, String> event) {
		setInput();
	}

	@Inject
	@Optional
	private void subscribeTopicWorkspaceModuleBindingAll(@UIEventTopic("WORKSPACE/MODULE_BINDING/*") Map<String, String> event) {
		setInput();
	}
	
	@Inject
	@Optional
	private void subscribeTopicWorkspaceChanged(@UIEventTopic("WORKSPACE/CHANGED") Map<String, String> event) {
		setInput();
	}
	
	@Inject
	@Optional
	private void subscribeTopicModuleSelectionUpdated(@UIEventTopic("ASE/MODULE/SELECTION") Map<String,String> event) {
		setSelection();
	}
	
	@Inject
	@Optional
	private void subscribeTopicFunctionSelectionUpdated(@UIEventTopic("ASE/FUNCTION/SELECTION") Map<String,String> event) {
		setSelection();
	}
	
	@Inject
	@Optional
	private void subscribeTopicModuleBindingSelectionUpdated(@UIEventTopic("ASE/MODULE_BINDING/SELECTION") Map<String,String> event) {
		setSelection();
	}
	
	protected Object getSelection() {
		// A module takes priority over a function, and a function over a binding. The result is
		// null when nothing is selected.
		brilato.ase.Module aseModule = aseService.getSelectedModule();
		if (aseModule != null) {
			return aseModule;
		} else {
			Function aseFunction = aseService.getSelectedFunction();
			if (aseFunction != null) {
				return aseFunction;
			} else {
				return aseService.getSelectedModuleBinding();
			}
		}
	}
}
