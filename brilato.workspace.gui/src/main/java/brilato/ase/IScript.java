package brilato.ase;

import brilato.workspace.WorkspaceItem;

/**
 * A script (a function, a module binding or a snippet) of a category. Scripts are ordered by name.
 */
public interface IScript extends Comparable<IScript> {

	/**
	 * @param file a script file.
	 * @return its simple name.
	 */
	static String getSimpleName(String file) {
		return WorkspaceItem.getSimpleName(file);
	}

	/** @return the name of the script. */
	String getName();

	/** @return the text of the script. */
	String getText();

	/** @return the file of the script. */
	String getFile();

	/** @param file the new file of the script. */
	void setFile(String file);

	/** @return the simple name of the script's file. */
	String getSimpleName();

	@Override
	default int compareTo(IScript other) {
		int result = getName().compareTo(other.getName());
		return result != 0 ? result : String.valueOf(getFile()).compareTo(String.valueOf(other.getFile()));
	}
}
