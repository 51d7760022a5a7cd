package brilato.ase;

import brilato.workspace.WorkspaceItem;

import java.util.Properties;

/**
 * A snippet: its name, repository and text under {@link #NAME}, {@link #REPOSITORY} and
 * {@link #TEXT}.
 */
public class Snippet extends WorkspaceItem implements IScript {

	/** Keys of the values. */
	public static final String NAME = "name", REPOSITORY = "repository", TEXT = "text";

	/**
	 * Creates a script.
	 *
	 * @param properties the values of the script.
	 */
	public Snippet(Properties properties) {
		super(properties);
	}

	@Override
	public String getName() {
		return get(NAME);
	}

	/** @return the name of the repository the script belongs to. */
	public String getRepository() {
		return get(REPOSITORY);
	}

	@Override
	public String getText() {
		return get(TEXT);
	}
}
