package brilato.consensusmodel.gui.part;

import brilato.workspace.WorkspaceItem;
import brilato.workspace.service.IWorkspaceService;

import java.util.List;
import java.util.TreeSet;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * STAND-IN for the GUI of another plug-in (consensus models and behaviours), which the program
 * lacks: chooses among the models the workspace knows, shows the values of the selected
 * configuration (attitude) and lets one be changed in memory.
 */
public abstract class ModelValuesPart {

	@Inject
	protected IWorkspaceService workspaceService;

	private Composite parent;
	private Combo models;
	private WorkspaceItem shown;

	@PostConstruct
	public void createControls(Composite parent) {
		this.parent = parent;
		GridLayoutFactory.swtDefaults().numColumns(2).applyTo(parent);
		models = new Combo(parent, SWT.READ_ONLY);
		GridDataFactory.fillDefaults().span(2, 1).applyTo(models);
		models.addListener(SWT.Selection, e -> selectModel(models.getText()));
		update();
	}

	/** Shows the selected model and the values of the selected item, when the item changed. */
	protected void update() {
		if (parent == null || parent.isDisposed()) {
			return;
		}
		models.setItems(getModels().toArray(new String[0]));
		models.setText(String.valueOf(getSelectedModel()));
		WorkspaceItem item = getItem();
		if (item == shown) {
			return;
		}
		shown = item;
		for (Control control : parent.getChildren()) {
			if (control != models) {
				control.dispose();
			}
		}
		if (item != null) {
			for (String key : new TreeSet<>(item.getProperties().stringPropertyNames())) {
				if (!key.equals(getModelKey())) {
					new Label(parent, SWT.NONE).setText(key);
					Text value = new Text(parent, SWT.BORDER);
					value.setText(item.getProperties().getProperty(key));
					GridDataFactory.fillDefaults().grab(true, false).applyTo(value);
					value.addModifyListener(e -> {
						item.getProperties().setProperty(key, value.getText());
						setItem(item);
					});
				}
			}
		}
		parent.layout(true, true);
	}

	/** @return the models the workspace knows. */
	protected abstract List<String> getModels();

	/** @return the selected model. */
	protected abstract String getSelectedModel();

	/** @param model the model to select. */
	protected abstract void selectModel(String model);

	/** @return the selected configuration (attitude). */
	protected abstract WorkspaceItem getItem();

	/** @param item the configuration (attitude) to select again, after a change. */
	protected abstract void setItem(WorkspaceItem item);

	/** @return the key of the model among the item's values. */
	protected abstract String getModelKey();
}
