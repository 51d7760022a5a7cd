package brilato.ase;

import brilato.workspace.WorkspaceItem;

import java.util.Properties;

/**
 * A module binding: its name, module and text under {@link #NAME}, {@link #MODULE} and
 * {@link #TEXT}.
 */
public class ModuleBinding extends WorkspaceItem implements IScript {

	/** Keys of the values. */
	public static final String NAME = "name", MODULE = "module", TEXT = "text";

	/**
	 * Creates a script.
	 *
	 * @param properties the values of the script.
	 */
	public ModuleBinding(Properties properties) {
		super(properties);
	}

	@Override
	public String getName() {
		return get(NAME);
	}

	/** @return the name of the module the script belongs to. */
	public String getModule() {
		return get(MODULE);
	}

	@Override
	public String getText() {
		return get(TEXT);
	}
}
