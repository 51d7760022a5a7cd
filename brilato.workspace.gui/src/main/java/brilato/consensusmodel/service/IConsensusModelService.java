package brilato.consensusmodel.service;

import brilato.consensusmodel.Configuration;

/**
 * The selected consensus model and its selected configuration.
 */
public interface IConsensusModelService {

	/** @return the selected consensus model, or <code>null</code>. */
	String getSelection();

	/**
	 * Selects a consensus model and its default configuration; posts CONSENSUS_MODELS/CONSENSUS_MODEL/SELECTION.
	 *
	 * @param selection the consensus model.
	 */
	void setSelection(String selection);

	/** @return the selected configuration, or <code>null</code>. */
	Configuration getConfiguration();

	/**
	 * Selects a configuration: puts it into the application context by its class and posts
	 * CONSENSUS_MODELS/CONSENSUS_MODEL/CONFIGURATION.
	 *
	 * @param configuration the configuration, or <code>null</code>.
	 */
	void setConfiguration(Configuration configuration);
}
