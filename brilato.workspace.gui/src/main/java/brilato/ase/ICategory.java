package brilato.ase;

import brilato.workspace.WorkspaceItem;

/**
 * A category of scripts (a module or a repository). Categories are ordered by name.
 */
public interface ICategory extends Comparable<ICategory> {

	/**
	 * @param file a category file.
	 * @return its simple name.
	 */
	static String getSimpleName(String file) {
		return WorkspaceItem.getSimpleName(file);
	}

	/** @return the name of the category. */
	String getName();

	/** @return the file of the category. */
	String getFile();

	/** @param file the new file of the category. */
	void setFile(String file);

	/** @return the simple name of the category's file. */
	String getSimpleName();

	@Override
	default int compareTo(ICategory other) {
		int result = getName().compareTo(other.getName());
		return result != 0 ? result : String.valueOf(getFile()).compareTo(String.valueOf(other.getFile()));
	}
}
