package brilato.workspace.gui.part;

import brilato.ase.ICategory;
import brilato.ase.Repository;
import brilato.ase.Snippet;
import brilato.ase.gui.part.ScriptsPart;
import brilato.workspace.service.IWorkspaceService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.inject.Inject;

import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.ui.di.UIEventTopic;

/**
 * Snippets view for the workspace. Each repository is a category holding its snippets, and the
 * selection is forwarded to aseService.
 */
public class WorkspaceSnippetsPart extends ScriptsPart {

	public static final String ID = "brilato.workspace.snippets.part";
	
	public static final String PLUGIN_ID = "brilato.workspace.gui";
	
	private static final String POPUP_MENU_ID = "brilato.workspace.snippets.part.popupmenu.table";
	
	/**
	 * Service used to interact with workspace
	 */
	@Inject
	private IWorkspaceService workspaceService;

	@Override
	protected void select(Object selection) {
		// A repository or snippet becomes the selection. Anything else, including null, clears each
		// existing selection, the repository first.
		if (selection instanceof Repository) {
			aseService.setSelectedRepository((Repository) selection);
		} else if (selection instanceof Snippet) {
			aseService.setSelectedSnippet((Snippet) selection);
		} else {
			if (aseService.getSelectedRepository() != null) {
				aseService.setSelectedRepository(null);
			}
			if (aseService.getSelectedSnippet() != null) {
				aseService.setSelectedSnippet(null);
			}
		}
	}
	
	@Override
	protected String getPasteCommandId() {
		return "brilato.ase.gui.command.paste_snippet";
	}
	
	@Override
	protected String getPopupMenuId() {
		return POPUP_MENU_ID;
	}
	
	@Override
	protected Map<ICategory, List<Object>> getInput() {
		Map<ICategory, List<Object>> input = new HashMap<>();
		// One entry per repository, keyed by the repository object. Its snippets are looked up by
		// name.
		workspaceService.listWorkspaceRepositories().forEach(category -> {
			String name = category.getName();
			List<Snippet> snippets = workspaceService.listWorkspaceSnippets(name);
			List<Object> elements = asObjectsList(snippets);
			input.put(category, elements);
		});
		return input;
	}
	
	private static List<Object> asObjectsList(List<?> list) {
		// sorted() uses natural ordering, so the elements must be mutually Comparable; otherwise a
		// ClassCastException is thrown.
		return list.stream().sorted().collect(Collectors.toList());
	}
	
	/**
	 * Method that responds to repositories updated topic by reloading repositories in viewer
	 */
	@Inject @Optional
	private void subscribeTopicWorkspaceRepositoriesUpdated(@UIEventTopic("WORKSPACE/REPOSITORY/*") Map<String, String> event) {
		// Any repository, snippet or workspace change rebuilds the whole input.
		setInput();
	}
	
	/**
	 * Method that responds to snippets updated topic by reloading snippets in viewer.
	 */
	@Inject @Optional
	private void subscribeTopicWorkspaceSnippetsUpdated(@UIEventTopic("WORKSPACE/SNIPPET/*") Map<String, String> event) {
		setInput();
	}
	
	@Inject @Optional
	private void subscribeTopicWorkspaceChanged(@UIEventTopic("WORKSPACE/CHANGED") Map<String, String> event) {
		setInput();
	}
	
	/**
	 * Method that responds to repository selection updated topic by reloading selection in viewer
	 */
	@Inject @Optional
	private void subscribeTopicRepositorySelectionUpdated(@UIEventTopic("ASE/REPOSITORY/SELECTION") Map<String, String> event) {
		setSelection();
	}
	
	/**
	 * Method that responds to snippet selection updated topic by reloading selection in viewer
	 */
	@Inject @Optional
	private void subscribeTopicSnippetSelectionUpdated(@UIEventTopic("ASE/SNIPPET/SELECTION") Map<String, String> event) {
		setSelection();
	}
	
	@Override
	protected Object getSelection() {
		Snippet snippet = aseService.getSelectedSnippet();
		// A selected snippet takes precedence over a selected repository.
		return snippet != null ? snippet : aseService.getSelectedRepository();
	}
	
}
