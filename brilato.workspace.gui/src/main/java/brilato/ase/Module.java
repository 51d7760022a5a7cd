package brilato.ase;

import brilato.workspace.WorkspaceItem;

import java.util.Properties;

/**
 * A module of scripts: its name under {@link #NAME}.
 */
public class Module extends WorkspaceItem implements ICategory {

	/** Key of the name. */
	public static final String NAME = "name";

	/**
	 * Creates a module.
	 *
	 * @param properties the values of the module.
	 */
	public Module(Properties properties) {
		super(properties);
	}

	@Override
	public String getName() {
		return get(NAME);
	}
}
