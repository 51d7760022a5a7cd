package brilato.gdmp;

import brilato.workspace.Workspace;
import brilato.workspace.WorkspaceItem;

import java.util.List;
import java.util.Properties;

/**
 * A group decision making problem (GDMP): its experts, criteria and alternatives.
 */
public class GDMP extends WorkspaceItem {

	/** Keys of the values. */
	public static final String EXPERTS = "experts", CRITERIA = "criteria", ALTERNATIVES = "alternatives";

	/**
	 * Creates a GDMP.
	 *
	 * @param properties the values: comma separated lists under {@link #EXPERTS}, {@link #CRITERIA}
	 *                   and {@link #ALTERNATIVES}.
	 */
	public GDMP(Properties properties) {
		super(properties);
	}

	/**
	 * Whether a GDMP can be removed: one must be given, and not a preloaded one.
	 *
	 * @param gdmp the GDMP, or <code>null</code>.
	 * @return <code>true</code> when it can be removed.
	 */
	public static boolean checkCanRemove(GDMP gdmp) {
		return gdmp != null && !gdmp.hasChanges() && !Workspace.isPreloaded(gdmp.getFile());
	}

	/**
	 * A GDMP is only changed through the workspace, which writes it at once.
	 *
	 * @return whether the GDMP has unsaved changes.
	 */
	public boolean hasChanges() {
		return false;
	}

	/** @return the experts. */
	public List<String> getExperts() {
		return getList(EXPERTS);
	}

	/** @return the criteria. */
	public List<String> getCriteria() {
		return getList(CRITERIA);
	}

	/** @return the alternatives. */
	public List<String> getAlternatives() {
		return getList(ALTERNATIVES);
	}
}
