package brilato.consensusmodel;

import brilato.workspace.WorkspaceItem;

import java.util.Properties;

/**
 * A configuration of a consensus model: the model's name under {@link #CONSENSUS_MODEL} and the
 * values of its parameters under the other keys.
 */
public class Configuration extends WorkspaceItem {

	/** Key of the consensus model. */
	public static final String CONSENSUS_MODEL = "consensus.model";

	/**
	 * Creates a configuration.
	 *
	 * @param properties the consensus model and the values of its parameters.
	 */
	public Configuration(Properties properties) {
		super(properties);
	}

	/** @return the consensus model this configuration belongs to. */
	public String getConsensusModel() {
		return get(CONSENSUS_MODEL);
	}
}
