package brilato.ase;

import brilato.workspace.WorkspaceItem;

import java.util.Properties;

/**
 * A repository of scripts: its name under {@link #NAME}.
 */
public class Repository extends WorkspaceItem implements ICategory {

	/** Key of the name. */
	public static final String NAME = "name";

	/**
	 * Creates a repository.
	 *
	 * @param properties the values of the repository.
	 */
	public Repository(Properties properties) {
		super(properties);
	}

	@Override
	public String getName() {
		return get(NAME);
	}
}
