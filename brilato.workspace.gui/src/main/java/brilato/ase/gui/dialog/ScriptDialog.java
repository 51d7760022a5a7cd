package brilato.ase.gui.dialog;

import brilato.workspace.WorkspaceItem;
import brilato.workspace.gui.l10n.Messages;

import java.util.HashSet;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Function;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Asks for the values of a category (its name) or of a script (its name, its category and its
 * text). A name among the reserved ones is refused; a dialog that is not editable only shows the
 * values and returns nothing.
 */
public class ScriptDialog extends TitleAreaDialog {

	/** Keys of the name, in every category and script, and of a script's text. */
	private static final String NAME = "name", TEXT = "text";

	private final Messages messages;
	private final String title;
	private final Set<String> reserved;
	private final String ownerKey, ownerLabel;
	private final Set<String> owners;
	private final boolean editable;
	private final Properties properties;

	private Text name, text;
	private Combo owner;

	private ScriptDialog(Shell shell, Messages messages, String title, Set<String> reserved, String ownerKey,
			String ownerLabel, Set<String> owners, boolean editable, Properties properties) {
		super(shell);
		this.messages = messages;
		this.title = title;
		this.reserved = reserved;
		this.ownerKey = ownerKey;
		this.ownerLabel = ownerLabel;
		this.owners = owners;
		this.editable = editable;
		this.properties = properties;
	}

	/**
	 * Asks for a new item, or for the changes of the selected one when <code>editable</code> is given.
	 *
	 * @param ownerKey   the key of the script's category, or <code>null</code> for a category.
	 * @param owners     the names of the categories a script may belong to.
	 * @param editable   <code>null</code> for a new item; otherwise whether the selected one may be
	 *                   changed.
	 * @param selected   the selected item, edited when <code>editable</code> is given.
	 * @param factory    makes the item from its values.
	 * @return the new or edited item, with the selected item's file, or <code>null</code>.
	 */
	public static <T extends WorkspaceItem> T open(Shell shell, Messages messages, String title,
			Set<String> reserved, String ownerKey, String ownerLabel, Set<String> owners, Boolean editable,
			T selected, Function<Properties, T> factory) {
		T edited = editable == null ? null : selected;
		Properties properties = new Properties();
		Set<String> names = new HashSet<>(reserved);
		if (edited != null) {
			properties.putAll(edited.getProperties());
			names.remove(edited.getProperties().getProperty(NAME));
		}
		ScriptDialog dialog = new ScriptDialog(shell, messages, title, names, ownerKey, ownerLabel, owners,
				editable == null || editable, properties);
		if (dialog.open() != Window.OK) {
			return null;
		}
		T item = factory.apply(properties);
		item.setFile(edited == null ? null : edited.getFile());
		return item;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);
		Composite container = new Composite(area, SWT.NONE);
		GridDataFactory.fillDefaults().grab(true, true).applyTo(container);
		GridLayoutFactory.swtDefaults().numColumns(2).applyTo(container);
		getShell().setText(title);
		setTitle(title);
		name = new Text(addLabel(container, messages.script_name), SWT.BORDER);
		name.setText(properties.getProperty(NAME, ""));
		GridDataFactory.fillDefaults().grab(true, false).applyTo(name);
		name.setEnabled(editable);
		if (ownerKey != null) {
			owner = new Combo(addLabel(container, ownerLabel), SWT.READ_ONLY);
			owner.setItems(new TreeSet<>(owners).toArray(new String[0]));
			owner.setText(properties.getProperty(ownerKey, ""));
			if (owner.getSelectionIndex() < 0 && owner.getItemCount() > 0) {
				owner.select(0);
			}
			owner.setEnabled(editable);
			text = new Text(addLabel(container, messages.script_text), SWT.BORDER | SWT.MULTI | SWT.V_SCROLL);
			text.setText(properties.getProperty(TEXT, ""));
			GridDataFactory.fillDefaults().grab(true, true).hint(400, 200).applyTo(text);
			text.setEditable(editable);
		}
		name.addModifyListener(e -> validate());
		return area;
	}

	private Composite addLabel(Composite container, String label) {
		new Label(container, SWT.NONE).setText(label);
		return container;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		if (editable) {
			createButton(parent, IDialogConstants.OK_ID, messages.button_ok, true);
		}
		createButton(parent, IDialogConstants.CANCEL_ID, messages.button_cancel, !editable);
		if (editable) {
			validate();
		}
	}

	private void validate() {
		String value = name.getText().trim();
		String error = value.isEmpty() ? messages.script_invalid_name_empty
				: reserved.contains(value) ? messages.script_invalid_name_duplicated : null;
		setErrorMessage(error);
		if (getButton(IDialogConstants.OK_ID) != null) {
			getButton(IDialogConstants.OK_ID).setEnabled(error == null);
		}
	}

	@Override
	protected void okPressed() {
		properties.setProperty(NAME, name.getText().trim());
		if (owner != null) {
			properties.setProperty(ownerKey, owner.getText());
			properties.setProperty(TEXT, text.getText());
		}
		super.okPressed();
	}
}
