package brilato.workspace;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Properties;
import java.util.stream.Collectors;

/**
 * An item of the workspace: one file of one kind, holding its values as properties. The file is a
 * bean property ("file"), so views can bind to it; two items are equal when they have the same
 * class and file.
 */
public abstract class WorkspaceItem {

	/** Extension of every workspace file. */
	public static final String EXTENSION = ".properties";

	/** Separator of the values of a list property. */
	private static final String LIST_SEPARATOR = ",";

	private final PropertyChangeSupport support = new PropertyChangeSupport(this);

	/** The values of the item, as they are stored. */
	protected final Properties properties;

	private String file;

	/**
	 * Creates an item.
	 *
	 * @param properties the values of the item.
	 */
	protected WorkspaceItem(Properties properties) {
		this.properties = properties;
	}

	/**
	 * Returns the simple name of a file: its name without folder and extension.
	 *
	 * @param file the file, or <code>null</code>.
	 * @return the simple name, or <code>null</code> for a <code>null</code> file.
	 */
	public static String getSimpleName(String file) {
		if (file == null) {
			return null;
		}
		String name = new File(file).getName();
		return name.endsWith(EXTENSION) ? name.substring(0, name.length() - EXTENSION.length()) : name;
	}

	/** @return the values of the item, as they are stored. */
	public Properties getProperties() {
		return properties;
	}

	/** @return the file of the item. */
	public String getFile() {
		return file;
	}

	/** @param file the new file of the item. */
	public void setFile(String file) {
		support.firePropertyChange("file", this.file, this.file = file);
	}

	/** @return the simple name of the item's file. */
	public String getSimpleName() {
		return getSimpleName(file);
	}

	/** @param listener the listener to add. */
	public void addPropertyChangeListener(PropertyChangeListener listener) {
		support.addPropertyChangeListener(listener);
	}

	/** @param listener the listener to remove. */
	public void removePropertyChangeListener(PropertyChangeListener listener) {
		support.removePropertyChangeListener(listener);
	}

	/**
	 * @param key the key of a value.
	 * @return the value, or an empty text when it is missing.
	 */
	protected String get(String key) {
		return properties.getProperty(key, "");
	}

	/**
	 * @param key the key of a list value.
	 * @return the elements of the list, without blanks.
	 */
	protected List<String> getList(String key) {
		return Arrays.stream(get(key).split(LIST_SEPARATOR)).map(String::trim).filter(e -> !e.isEmpty())
				.collect(Collectors.toList());
	}

	@Override
	public boolean equals(Object object) {
		return object != null && object.getClass() == getClass() && Objects.equals(file, ((WorkspaceItem) object).file);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(file);
	}

	@Override
	public String toString() {
		return getSimpleName();
	}
}
