/*
 * Lists the workspace configurations that belong to the consensus model service's current
 * selection in a single-column table, and keeps the table's selection in step with the service's
 * current configuration. createControls builds the table and a label beneath it, binds the table
 * to an observable list filled from the workspace service, selects the service's configuration and
 * registers the context menu. Picking a row pushes that configuration into the service. Event-bus
 * topics either refill the list, keeping the chosen configuration across the refill, or move the
 * table selection to the service's configuration. Configurations are compared by their file rather
 * than by identity.
 */
package brilato.workspace.gui.part;

import brilato.consensusmodel.Configuration;
import brilato.consensusmodel.service.IConsensusModelService;
import brilato.workspace.gui.icons.Icons;
import brilato.workspace.gui.l10n.Messages;
import brilato.workspace.service.IWorkspaceService;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

import org.eclipse.core.databinding.DataBindingContext;
import org.eclipse.core.databinding.UpdateValueStrategy;
import org.eclipse.core.databinding.beans.BeanProperties;
import org.eclipse.core.databinding.conversion.IConverter;
import org.eclipse.core.databinding.observable.list.IObservableList;
import org.eclipse.core.databinding.observable.value.IObservableValue;
import org.eclipse.core.databinding.property.Properties;
import org.eclipse.core.databinding.property.list.IListProperty;
import org.eclipse.core.runtime.Platform;
import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.core.services.nls.Translation;
import org.eclipse.e4.ui.di.Focus;
import org.eclipse.e4.ui.di.UIEventTopic;
import org.eclipse.e4.ui.services.EMenuService;
import org.eclipse.jface.databinding.swt.WidgetProperties;
import org.eclipse.jface.databinding.viewers.IViewerObservableValue;
import org.eclipse.jface.databinding.viewers.ObservableListContentProvider;
import org.eclipse.jface.databinding.viewers.ViewerProperties;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.layout.TableColumnLayout;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.wb.swt.ResourceManager;

public class WorkspaceConfigurationsPart {

	private static final String PLUGIN_ID = "brilato.workspace.gui";
	public static final String ID = "brilato.workspace.configurations.part";

	/**
	 * Derived from ID, so it reads "brilato.workspace.configurations.part.popupmenu.table".
	 */
	private static final String POPUP_MENU_ID = ID + ".popupmenu.table";

	/**
	 * Static, so the two icons are created once by the lazy getters below and shared by every
	 * instance of this part.
	 */
	private static Image configurationIcon = null;
	private static Image nativeConfigurationIcon = null;

	private Composite parent;
	private TableViewer viewer;
	private TableColumnLayout tableLayout;
	private Label selectionLabel;

	private IObservableList<Configuration> observableList;

	/**
	 * Set only inside reloadConfiguration, between reading the service's configuration and
	 * restoring it after the refill; it is null at all other times.
	 */
	private Configuration preserved = null;
	
	@Inject
	private EMenuService menuService;

	@Inject
	private IConsensusModelService consensusModelService;
	
	@Inject
	private IWorkspaceService workspaceService;

	@Inject
	@Translation
	protected Messages messages;
	
	@Inject
	@Translation
	private Icons icons;
	
	/**
	 * The order matters: the label must exist before makeBindings binds its text, and
	 * observableList must be the viewer input before setSelection, because validViewerElement
	 * reads it.
	 */
	@PostConstruct
	public void createControls(Composite parent) {
		this.parent = parent;
		
		GridLayoutFactory.fillDefaults().applyTo(parent);
		
		createWorkspaceViewer();
		createSelectionLabel();
		
		makeBindings();
		setSelection();
		
		registerContextMenu();
	}

	private void createWorkspaceViewer() {
		Composite viewerComposite = new Composite(parent, SWT.NONE);
		
		GridDataFactory.fillDefaults().grab(true, true).applyTo(viewerComposite);
		
		tableLayout = new TableColumnLayout();
		viewerComposite.setLayout(tableLayout);
		
		viewer = new TableViewer(viewerComposite, SWT.LEFT | SWT.FULL_SELECTION | SWT.BORDER);
		// The listener is installed before any selection is made, so programmatic selections from
		// setSelection and recoverSelection also reach it.
		setConfigurationsViewerSelectionListener();

		viewer.setContentProvider(new ObservableListContentProvider());
	
		TableViewerColumn tableViewerColumn = new TableViewerColumn(viewer, SWT.LEFT);
		TableColumn tableColumn = tableViewerColumn.getColumn();
		// The column's width comes from the TableColumnLayout weight set in layoutTableColumns,
		// not from the user.
		tableColumn.setResizable(false);
		
		tableViewerColumn.setLabelProvider(new ColumnLabelProvider() {
			
			@Override
            public Image getImage(Object element) {
              return getConfigurationIcon((Configuration) element);
            }

			@Override
			public String getText(Object element) {
				// A row is prefixed with "* " when its simple name equals that of the service's
				// current configuration and the workspace service reports changes for it, so
				// "base" is shown as "* base". Matching here is by simple name, not by file.
				Configuration selectedConfiguration = consensusModelService.getConfiguration();
				String simpleName = ((Configuration) element).getSimpleName();

				if (selectedConfiguration != null) {
					if (simpleName.equals(selectedConfiguration.getSimpleName())) {
						if (workspaceService.selectedConfigurationHasChanges()) {
							simpleName = MessageFormat.format("* {0}", simpleName);
						}
					}
				}

				return simpleName;
			}
		});
	}
	
	private void setConfigurationsViewerSelectionListener() {
		viewer.addSelectionChangedListener(event -> {
			// The first element is null for an empty selection. The configuration goes to the
			// service only when its file differs, so re-selecting the service's own configuration
			// causes no update. An empty selection while the service holds a configuration sets
			// null.
			Configuration serviceConfiguration = consensusModelService.getConfiguration();
			Configuration eventConfiguration = (Configuration) ((StructuredSelection) event.getSelection()).getFirstElement();
			
			if (isDifferentConfiguration(serviceConfiguration, eventConfiguration)) {
				consensusModelService.setConfiguration(eventConfiguration);
			}
		});
	}

	private Image getConfigurationIcon(Configuration configuration) {
		// A configuration whose file appears in the workspace's preloaded list gets the native
		// icon; any other gets the plain icon.
		return workspaceService.getWorkspace().getPreloadedConfigurations().contains(configuration.getFile()) ? getNativeConfigurationIcon()
				: getConfigurationIcon();
	}

	private Image getConfigurationIcon() {
		if (configurationIcon == null) {
			configurationIcon = ResourceManager.getPluginImage(PLUGIN_ID, icons.configuration);
		}
		return configurationIcon;
	}

	private Image getNativeConfigurationIcon() {
		if (nativeConfigurationIcon == null) {
			nativeConfigurationIcon = ResourceManager.getPluginImage(PLUGIN_ID, icons.native_configuration);
		}
		return nativeConfigurationIcon;
	}

	private boolean isDifferentConfiguration(Configuration currentConfiguration, Configuration newConfiguration) {
		// A null configuration is treated as having a null file, so the check below also covers an
		// empty selection.
		String currentConfigurationFile = (currentConfiguration != null) ? currentConfiguration.getFile() : null;
		String newConfigurationFile = (newConfiguration != null) ? newConfiguration.getFile() : null;

		return isDifferentConfigurationFile(currentConfigurationFile, newConfigurationFile);
	}

	private boolean isDifferentConfigurationFile(String currentConfigurationFile, String newConfigurationFile) {
		// Two nulls are not different, and exactly one null is different. Otherwise string
		// equality decides, so "a.xml" against "a.xml" gives false.
		if (currentConfigurationFile == null && newConfigurationFile == null) {
			return false;
		} else if (currentConfigurationFile != null && newConfigurationFile != null) { 
			return !currentConfigurationFile.equals(newConfigurationFile);
		} else {
			return true;
		}
	}

	private void createSelectionLabel() {
		selectionLabel = new Label(parent, SWT.LEFT);
		
		// The label fills the width at the bottom without grabbing vertical space, which leaves
		// the viewer composite to take the rest.
		GridDataFactory.swtDefaults().align(SWT.FILL, SWT.BOTTOM).grab(true, false).applyTo(selectionLabel);
	}

	private void makeBindings() {
		bindingWorkspace();
		bindingSelectionLabel();
	}
	
	private void bindingWorkspace() {
		List<Configuration> configurations = workspaceService.listWorkspaceConfigurations(consensusModelService.getSelection());
		// A self list property observes the returned list itself, so the clear and addAll calls in
		// reloadConfiguration work through this observable.
		IListProperty<List<Configuration>, Configuration> propertyList = Properties.selfList(Configuration.class);
		
		observableList = propertyList.observe(configurations);
		
		viewer.setInput(observableList);
		
		layoutTableColumns();
	}
	
	private void layoutTableColumns() {
		TableColumn[] columns = viewer.getTable().getColumns();
		
		// First, columns will be packed and then the first column will get
		// the whole weight
		Arrays.stream(columns).forEach(TableColumn::pack);

		// columns[0] relies on the single column added in createWorkspaceViewer. A weight of 100
		// with a minimum of 0 gives that column the whole table width after packing.
		tableLayout.setColumnData(columns[0], new ColumnWeightData(100, 0));
	}

	private void bindingSelectionLabel() {
		DataBindingContext dbc = new DataBindingContext();

		// The label shows the selected row's simple name. The viewer's single selection is
		// observed, its "file" property is followed as a detail, and the file is converted through
		// Configuration.getSimpleName.
		IObservableValue target = WidgetProperties.text().observe(selectionLabel);
		
		IViewerObservableValue selectedConfiguration = ViewerProperties.singleSelection().observe(viewer);
		IObservableValue observableValue = BeanProperties.value("file", String.class).observeDetail(selectedConfiguration);

		// Property label must be the simple name, not the full name (file)
		IConverter convertToSimpleName = IConverter.create(String.class, String.class, (file) -> Configuration.getSimpleName((String) file));

		UpdateValueStrategy updateStrategy = UpdateValueStrategy.create(convertToSimpleName);
		// The converter is passed only as the model-to-label strategy; the label-to-model strategy
		// is left null.
		dbc.bindValue(target, observableValue, null, updateStrategy);
	}
	
	private void setSelection() {
		setSelection(consensusModelService.getConfiguration());
	}

	private void registerContextMenu() {
		menuService.registerContextMenu(viewer.getControl(), POPUP_MENU_ID);
	}
	
	@Focus
	public void onFocus() {
		// A disposed control is skipped. On Linux, focus is taken only while the table has a
		// selection, as canSetFocus decides.
		if (!viewer.getControl().isDisposed() && canSetFocus()) {
			viewer.getControl().setFocus();
		}
	}

	private boolean canSetFocus() {
		return !"linux".equals(Platform.getOS()) || !viewer.getSelection().isEmpty();
	}

	@Inject
	@Optional
	private void subscribeTopicConsensusModelSelectionUpdated(@UIEventTopic("CONSENSUS_MODELS/CONSENSUS_MODEL/SELECTION") Map<String,String> event) {
		// The event payload is ignored. availablePart drops events that arrive before
		// createControls has built the viewer or after the control is disposed.
		if (availablePart()) {
			reloadConfiguration(true);
		}
	}

	@Inject
	@Optional
	private void subscribeTopicWorkspaceConfigurationUpdated(@UIEventTopic("WORKSPACE/CONFIGURATION/UPDATED") Map<String, String> event) {
		if (availablePart()) {
			reloadConfiguration(true);
		}
	}
	
	@Inject
	@Optional
	private void subscribeTopicWorkspaceConfigurationNew(@UIEventTopic("WORKSPACE/CONFIGURATION/NEW") Map<String, String> event) {
		if (availablePart()) {
			reloadConfiguration(true);
		}
	}
	
	@Inject
	@Optional
	private void subscribeTopicWorkspaceConfigurationDelete(@UIEventTopic("WORKSPACE/CONFIGURATION/DELETED") Map<String, String> event) {
		if (availablePart()) {
			reloadConfiguration(true);
		}
	}
	
	@Inject
	@Optional
	private void subscribeTopicWorkspaceChanged(@UIEventTopic("WORKSPACE/CHANGED") Map<String, String> event) {
		if (availablePart()) {
			reloadConfiguration(true);
		}
	}
	
	private boolean availablePart() {
		if (viewer != null && !viewer.getControl().isDisposed()) {
			return true;
		}
		return false;
	}
	private void reloadConfiguration(boolean preserve) {
		// Resetting first means a call with preserve set to false leaves nothing to recover, so
		// recoverSelection does nothing.
		preserved = null;
		if (preserve) {
			preserveSelection();
		}
		observableList.clear();
		// Uses the same source as bindingWorkspace, the service's current selection, so the
		// refilled list matches the one built at startup.
		observableList.addAll(workspaceService.listWorkspaceConfigurations(consensusModelService.getSelection()));
		
		recoverSelection();
	}
	
	private void preserveSelection() {
		preserved = consensusModelService.getConfiguration();
	}
	
	private void recoverSelection() {
		if (preserved != null) {
			Configuration selection = searchOriginalConfiguration(preserved);
			
			// If the preserved configuration's file is no longer listed for its consensus model,
			// the selection is cleared, and the selection listener then passes null to the
			// service.
			viewer.setSelection(selection == null ? new StructuredSelection() : new StructuredSelection(selection));
			preserved = null;
		}
	}
	
	@Inject
	@Optional
	private void subscribeTopicConsensusModelConfigurationUpdated(@UIEventTopic("CONSENSUS_MODELS/CONSENSUS_MODEL/CONFIGURATION") Map<String,String> event) {
		if (availablePart()) {
			// Only the table selection moves here; the list itself is not reloaded.
			setSelection(consensusModelService.getConfiguration());
		}
	}

	private void setSelection(Configuration newConfiguration) {
		// Resolves the target to the listed instance with the same file. Nothing happens when that
		// instance is non-null but missing from observableList. A different file changes the
		// selection, and a null target clears it. Otherwise refresh recomputes the labels,
		// including the "*" marker.
		Configuration currentConfiguration = (Configuration) ((StructuredSelection) viewer.getSelection()).getFirstElement();
		Configuration newConfigurationOriginal = searchOriginalConfiguration(newConfiguration);
		
		if (validViewerElement(newConfigurationOriginal)) {
			if (isDifferentConfiguration(currentConfiguration, newConfigurationOriginal)) {
				StructuredSelection newSelection = (newConfigurationOriginal == null) ? 
						new StructuredSelection() : new StructuredSelection(newConfigurationOriginal); 
						
				viewer.setSelection(newSelection);
			} else {
				viewer.refresh();
			}
		}
	}

	private Configuration searchOriginalConfiguration(Configuration configuration) {
		// Searches the listing for the configuration's own consensus model and returns the first
		// entry with an equal file. It returns null for a null configuration or when no file
		// matches.
		if (configuration != null) {
			String consensusModel = configuration.getConsensusModel();
			String file = configuration.getFile();
			
			List<Configuration> workspaceConfigurations = workspaceService.listWorkspaceConfigurations(consensusModel);
			for(Configuration c : workspaceConfigurations) {
				if (c.getFile().equals(file)) {
					return c;
				}
			}
		} 
		
		return null;
	}
	
	private boolean validViewerElement(Configuration configuration) {
		// A null configuration counts as valid so that setSelection can clear the table.
		return (configuration == null) ? true : observableList.contains(configuration);

	}
}
