package brilato.gdmp.service;

import brilato.gdmp.GDMP;

/**
 * The selected GDMP of the program.
 */
public interface IGDMPService {

	/** @return the selected GDMP, or <code>null</code>. */
	GDMP getSelection();

	/**
	 * Selects a GDMP: puts it into the application context by its class and posts GDMP/SELECTION.
	 *
	 * @param gdmp the GDMP, or <code>null</code>.
	 */
	void setSelection(GDMP gdmp);
}
