package brilato.workspace.gui.preferences;

/**
 * Preference constants of the brilato.workspace.gui, including a node of the
 * workspace.
 * 
 */
public interface PreferenceConstants {

	/** The node of workspace */
	String NODEPATH = "brilato.workspace.gui";

	/** The problems view mode normal or collapse */
	String WORKSPACE_PROBLEMS_VIEW_MODE_NORMAL = "normal";
	String WORKSPACE_PROBLEMS_VIEW_MODE_COLLAPSE = "collapse";
	/**
	 * Preference key under which the problems view mode, normal or collapse, is stored.
	 */
	String WORKSPACE_PROBLEMS_VIEW_MODE_KEY = "workspace.problems.view.mode";

}
