package brilato.behavior.service;

import brilato.behavior.Attitude;

/**
 * The selected behaviour and its selected attitude.
 */
public interface IBehaviorService {

	/** @return the selected behaviour, or <code>null</code>. */
	String getSelection();

	/**
	 * Selects a behaviour and its default attitude; posts BEHAVIORS/BEHAVIOR/SELECTION.
	 *
	 * @param selection the behaviour.
	 */
	void setSelection(String selection);

	/** @return the selected attitude, or <code>null</code>. */
	Attitude getAttitude();

	/**
	 * Selects a attitude: puts it into the application context by its class and posts
	 * BEHAVIORS/BEHAVIOR/ATTITUDE.
	 *
	 * @param attitude the attitude, or <code>null</code>.
	 */
	void setAttitude(Attitude attitude);
}
