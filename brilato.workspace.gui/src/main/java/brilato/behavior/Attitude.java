package brilato.behavior;

import brilato.workspace.WorkspaceItem;

import java.util.Properties;

/**
 * An attitude of an expert behaviour: the behaviour's id under {@link #BEHAVIOR} and the values of
 * its parameters under the other keys.
 */
public class Attitude extends WorkspaceItem {

	/** Key of the behaviour. */
	public static final String BEHAVIOR = "behavior";

	/**
	 * Creates an attitude.
	 *
	 * @param properties the behaviour and the values of its parameters.
	 */
	public Attitude(Properties properties) {
		super(properties);
	}

	/** @return the behaviour this attitude belongs to, a dotted id such as "a.b.Walk". */
	public String getBehavior() {
		return get(BEHAVIOR);
	}
}
