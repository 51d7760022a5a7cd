package brilato.workspace.gui.part;

import brilato.gdmp.GDMP;
import brilato.gdmp.gui.manager.GDMPSelectionEditorManager;
import brilato.gdmp.service.IGDMPService;
import brilato.workspace.gui.l10n.Messages;
import brilato.workspace.gui.part.provider.GDMPColumnLabelProvider;
import brilato.workspace.gui.part.provider.GDMPOwnerDrawLabelProvider;
import brilato.workspace.service.IWorkspaceService;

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
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.core.di.extensions.Preference;
import org.eclipse.e4.core.services.log.ILoggerProvider;
import org.eclipse.e4.core.services.log.Logger;
import org.eclipse.e4.core.services.nls.Translation;
import org.eclipse.e4.ui.di.Focus;
import org.eclipse.e4.ui.di.UIEventTopic;
import org.eclipse.e4.ui.di.UISynchronize;
import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.services.EMenuService;
import org.eclipse.e4.ui.workbench.modeling.EModelService;
import org.eclipse.e4.ui.workbench.modeling.EPartService;
import org.eclipse.jface.databinding.swt.WidgetProperties;
import org.eclipse.jface.databinding.viewers.IViewerObservableValue;
import org.eclipse.jface.databinding.viewers.ObservableListContentProvider;
import org.eclipse.jface.databinding.viewers.ViewerProperties;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.layout.TableColumnLayout;
import org.eclipse.jface.viewers.CellLabelProvider;
import org.eclipse.jface.viewers.ColumnViewerToolTipSupport;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.Text;

/**
 * Workspace problems view: a search box, a single-column table of the workspace GDMPs and a label
 * showing the selected GDMP's simple name. The table rows are drawn by one of two label providers,
 * chosen by the view mode preference.
 */
public class WorkspaceProblemsPart {

	public static final String ID = "brilato.workspace.problems.part";
	
	private static final String POPUP_MENU_ID = "brilato.workspace.problems.part.popupmenu.table";
	
	// Composite required for layout manipulation
	private Composite parent;
	
	private Text searchText;
	// Field that keeps the string for filter
	private String searchString = "";
	
	private TableViewer viewer;
	private TableColumnLayout tableLayout;
	private TableViewerColumn tableViewerColumn;
	private Label selectionLabel;
	private IObservableList<GDMP> observableList;
	// Field that indicates the provider instance of GDMP label provider on collapse mode used
	private GDMPColumnLabelProvider collapseModeProvider;
	// Field that indicates the provider instance of GDMP label provider on normal mode used
	private GDMPOwnerDrawLabelProvider normalModeProvider;
	
	// Field for GDMP preservation to maintain the selection upon input refresh
	private GDMP preserved = null;
	
	private GDMPSelectionEditorManager gdmpSelectionEditorManager;
	
	private Control focused;
	
	// Magic number that indicates 26px for collapse mode of GDMP label provider
	private static final int COLLAPSE_ROW_HEIGHT = 26;
	
	@Inject
	private UISynchronize sync;
	
	@Inject
	private IEclipseContext context;
	
	@Inject
	private IGDMPService gdmpService;
	
	@Inject
	private IWorkspaceService workspaceService;
	
	@Inject
	private EMenuService menuService;

	@Inject
	private EPartService partService;

	@Inject
	private EModelService modelService;

	@Inject
	private MApplication application;
	
	@Inject
	@Translation
	private Messages messages;
	
	// Field that keeps the current view mode of this part
	private String mode;
	
	// Field that contains the logger instance to manage the logging in this class
	private Logger logger;
	
	@Inject
	public void instantiateLogger(ILoggerProvider loggerProvider) {
		logger = loggerProvider.getClassLogger(this.getClass());
	}
	
	@PostConstruct
	public void createControls(Composite parent) {
		// Must be set before anything else. setGDMPProvider does nothing while parent is null, so
		// a preference injected before this method only stores the mode.
		this.parent = parent;
		GridLayoutFactory.fillDefaults().applyTo(parent);
		// Widgets go into the one-column grid in creation order, so this order gives search box,
		// table, label from top to bottom.
		createTextSearch();
		createWorkspaceViewer();
		createSelectionLabel();
		createGDMPSelectionEditorManager();
		// Must follow createWorkspaceViewer. The viewer's first reload, posted there, runs later
		// on the UI thread and needs observableList, which is created here.
		makeBindings();
		layoutTableColumns();
		gdmpSelectionEditorManager.layout();
	}
	
	/**
	 * Method that catches and analyzes the GDMP viewer view mode preference and sets the GDMP label provider
	 * @param mode The preference of view mode traversed
	 */
	@Inject
	@Optional
	public void setViewerMode(@Preference(nodePath = "brilato.workspace.gui", value = "workspace.problems.view.mode") String mode) {
		// Injected again whenever the preference changes. A null mode (preference unset) means
		// normal mode.
		this.mode = mode;
		setGDMPProvider();
	}
	
	/**
	 * Method that sets GDMP label provider corresponding to the view mode catched by preference if Workspace problems part has been built
	 */
	private void setGDMPProvider() {
		// Before createControls only the mode is kept. createGDMPViewerColumns applies it once the
		// table exists.
		if (parent != null && !parent.isDisposed()) {
			disposeViewerProvider();
			setViewerProvider();
			// The row layout changes with the provider, so the list is reloaded and the current
			// selection kept.
			reloadGDMP(true);
			if (mode != null) {
				logger.info(messages.view_mode_x_setted,
					"collapse".equals(mode) ?
						messages.view_mode_collapse :
						messages.view_mode_normal
				);
			} else {
				logger.info(messages.view_mode_not_defined_used_mode_x, messages.view_mode_normal);
			}
		}
	}
	
	/**
	 * Method that disposes the GDMP label provider resources currently used
	 */
	private void disposeViewerProvider() {
		// At most one provider exists at a time, because every switch disposes the old one first.
		// The field must also be nulled: the getters only create a provider when it is null, and
		// the MeasureItem listener treats a non-null collapseModeProvider as "collapse mode is
		// on".
		if (normalModeProvider != null) {
			normalModeProvider.dispose();
			normalModeProvider = null;
		} else if (collapseModeProvider != null){
			collapseModeProvider.dispose();
			collapseModeProvider = null;
		}
	}
	
	/**
	 * Method that sets specific provider component of viewer depending on the GDMP view mode used
	 */
	private void setViewerProvider() {
		// Any other value, including null, selects normal mode.
		if ("collapse".equals(mode)) {
			setCollapseModeProvider();
		} else {
			setNormalModeProvider();
		}
	}
	
	/**
	 * Method that sets the GDMP label provider corresponding to collapse mode in workspace problems view
	 */
	private void setCollapseModeProvider() {
		tableViewerColumn.setLabelProvider(getCollapseModeProvider());
	}
	
	/**
	 * Method that returns the GDMP label provider corresponding to collapse mode in workspace problems view, creating it if needed
	 * @return The label provider for GDMP in collapse mode
	 */
	private CellLabelProvider getCollapseModeProvider() {
		if (collapseModeProvider == null) {
			// Built through the part context so the provider's own injected fields are filled.
			collapseModeProvider = ContextInjectionFactory.make(GDMPColumnLabelProvider.class, context);
		}
		return collapseModeProvider;
	}
	
	/**
	 * Method that sets the GDMP label provider corresponding to normal mode in workspace problems view
	 */
	private void setNormalModeProvider() {
		tableViewerColumn.setLabelProvider(getNormalModeProvider());
	}
	
	/**
	 * Method that returns the GDMP label provider corresponding to normal mode in workspace problems view, creating it if needed
	 * @return The label provider for GDMP in normal mode
	 */
	private CellLabelProvider getNormalModeProvider() {
		if (normalModeProvider == null) {
			normalModeProvider = ContextInjectionFactory.make(GDMPOwnerDrawLabelProvider.class, context);
		}
		return normalModeProvider;
	}
	
	/**
	 * Method that creates the text widget in this view
	 */
	private void createTextSearch() {
		searchText = new Text(parent, SWT.SEARCH | SWT.ICON_CANCEL | SWT.ICON_SEARCH);
		GridDataFactory.swtDefaults().align(SWT.FILL, SWT.BOTTOM).grab(true, false).applyTo(searchText);
		searchText.setMessage(messages.filter);
		setGDMPSearchTextModifyListener();
		setGDMPSearchTextSelectionListener();
		setGDMPSearchTextFocusListener();
	}
	
	/**
	 * Method that sets the text widget modify listener in workspace problems view
	 */
	private void setGDMPSearchTextModifyListener() {
		// Every keystroke refilters the whole table and repacks the column, since the visible rows
		// change.
		searchText.addModifyListener(e -> {
			Text source = (Text) e.getSource();
			searchString = source.getText();
			viewer.refresh();
			layoutTableColumns();
		});
	}
	
	/**
	 * Method that sets the text widget selection listener in workspace problems view to set the text box free
	 */
	private void setGDMPSearchTextSelectionListener() {
		searchText.addSelectionListener(new SelectionAdapter() {
			public void widgetDefaultSelected(SelectionEvent e) {
				// Clearing the text fires the modify listener, which resets the filter and shows
				// all rows.
				if (e.detail == SWT.ICON_CANCEL) {
					Text text = (Text) e.getSource();
					text.setText("");
				}
			};
		});
	}
	
	/**
	 * Method that sets the text widget focus listener in workspace problems view to set the focus on this part
	 */
	private void setGDMPSearchTextFocusListener() {
		searchText.addFocusListener(new FocusAdapter() {
			public void focusGained(FocusEvent e) {
				// Remembers the last focused control so onFocus can restore it.
				focused = searchText;
			};
		});
	}
	
	/**
	 * Method that creates the workspace problems viewer
	 */
	private void createWorkspaceViewer() {
		Composite viewerComposite = new Composite(parent, SWT.NONE);
		GridDataFactory.fillDefaults().grab(true, true).applyTo(viewerComposite);
		tableLayout = new TableColumnLayout();
		viewerComposite.setLayout(tableLayout);
		
		// SWT.SINGLE keeps the selection to at most one element, which the getFirstElement calls
		// rely on.
		viewer = new TableViewer(viewerComposite, SWT.SINGLE | SWT.BORDER | SWT.FULL_SELECTION);
		createGDMPViewerColumns();
		setGDMPViewerDesign();
		setGDMPViewerFilter();
		setGDMPViewerSelectionListener();
		setGDMPViewerFocusListener();
		setGDMPViewerMeasureListener();
		viewer.setContentProvider(new ObservableListContentProvider());
		registerContextMenu();
		ColumnViewerToolTipSupport.enableFor(viewer);
	}
	
	/**
	 * Method that creates the columns of GDMP viewer
	 */
	private void createGDMPViewerColumns() {
		tableViewerColumn = new TableViewerColumn(viewer, SWT.LEFT);
		TableColumn tableColumn = tableViewerColumn.getColumn();
		tableColumn.setResizable(false);
		// The column must exist before the provider is set. This is the first call with parent
		// non-null, so it applies a mode injected earlier.
		setGDMPProvider();
	}
	
	/**
	 * Method that sets the design of workspace problems viewer
	 */
	private void setGDMPViewerDesign() {
		Table table = viewer.getTable();
		table.setLinesVisible(true);
		table.setHeaderVisible(false);
	}
	
	/**
	 * Method that sets the filter of workspace problems viewer using the string typed in the search text
	 */
	private void setGDMPViewerFilter() {
		viewer.addFilter(new ViewerFilter() {
			@Override
			public boolean select(Viewer viewer, Object parentElement, Object element) {
				// Case-sensitive substring match. The initial empty searchString keeps every row.
				return ((GDMP) element).getSimpleName().contains(searchString);
			}
		});
	}
	
	/**
	 * Method that sets the selection listener in workspace problems viewer to set cursor and provide GDMP selection to {@link IGDMPService}
	 */
	private void setGDMPViewerSelectionListener() {
		viewer.addSelectionChangedListener(e -> {
			// A non-null preserved value means a reload is replacing the list. Selection events
			// raised by clearing, refilling and restoring the list are then not forwarded, because
			// the service already holds that selection.
			if (preserved == null) {
				Shell shell = ((TableViewer) e.getSource()).getTable().getShell(); 
				shell.setCursor(shell.getDisplay().getSystemCursor(SWT.CURSOR_WAIT));
				gdmpService.setSelection((GDMP) ((StructuredSelection) e.getSelection()).getFirstElement());
				shell.setCursor(shell.getDisplay().getSystemCursor(SWT.CURSOR_ARROW));
			}
		});
	}
	
	/**
	 * Method that sets the focus listener in workspace problems viewer to set the focus on this part
	 */
	private void setGDMPViewerFocusListener() {
		viewer.getTable().addFocusListener(new FocusAdapter() {
			public void focusGained(FocusEvent e) {
				focused = viewer.getTable();
			};
		});
	}
	
	/**
	 * Method that sets the measure listener in workspace problems viewer on draw event to set the corresponding row height (corresponding for collapse mode)
	 */
	@SuppressWarnings("unchecked")
	private void setGDMPViewerMeasureListener() {
		// The row-height correction below is never registered on Linux.
		if (! "linux".equals(Platform.getOS())) {
			viewer.getTable().addListener(SWT.MeasureItem, event -> {
				// Only rows measured taller than 26px while the collapse provider is active are
				// forced back. The call looks up a declared setItemHeight(int) on the runtime
				// Table class by reflection. If no such method exists, nothing happens. If the
				// call fails, the measured height stays. Accessibility is restored afterwards.
				if (collapseModeProvider != null && event.height > COLLAPSE_ROW_HEIGHT) {
					Arrays.asList(viewer.getTable().getClass().getDeclaredMethods()) 
						.stream()
						.filter(m -> "setItemHeight".equals(m.getName()))
						.filter(m -> m.getParameterTypes().length == 1)
						.filter(m -> m.getParameterTypes()[0] == int.class)
						.findFirst()
						.ifPresent(m -> {
							// Get method accesibility
							boolean accessible = m.isAccessible();
							m.setAccessible(true);
							try {
								// Set itemHeight of this table refreshed due to behavior of MeasureItem event
								m.invoke(viewer.getTable(), COLLAPSE_ROW_HEIGHT);
							} catch (Exception e){
								// Drive along
							}
							// Set the method back to previous accesibility
							m.setAccessible(accessible);
						});
				}
			});
		}
	}
	
	/**
	 * Method that registers the context menu in workspace problems viewer
	 */
	private void registerContextMenu() {
		// The id must match a popup menu defined in the application model.
		menuService.registerContextMenu(viewer.getControl(), POPUP_MENU_ID);
	}
	
	private void createGDMPSelectionEditorManager() {
		gdmpSelectionEditorManager = ContextInjectionFactory.make(GDMPSelectionEditorManager.class, context);
	}
	
	/**
	 * Method that makes the bindings of this part
	 */
	private void makeBindings() {
		bindingWorkspace();
		bindingSelectionLabel();
	}

	/**
	 * Method that binds the viewer with the list of {@link GDMP}
	 */
	private void bindingWorkspace() {
		List<GDMP> gdmps = workspaceService.listWorkspaceGDMPs();
		IListProperty<List<GDMP>, GDMP> propertyList = Properties.selfList(GDMP.class);
		// Later reloads mutate this observable list with clear/addAll instead of replacing the
		// input, so the viewer stays attached to the same list.
		observableList = propertyList.observe(gdmps);
		viewer.setInput(observableList);
	}
	
	/**
	 * Method that layouts the table columns of workspace problems viewer
	 */
	private void layoutTableColumns() {
		TableColumn[] columns = viewer.getTable().getColumns();
		Arrays.stream(columns).forEach(TableColumn::pack);
		// The table has exactly one column, created in createGDMPViewerColumns. Weight 100 with
		// minimum width 0 lets it take the whole table width.
		tableLayout.setColumnData(columns[0], new ColumnWeightData(100, 0));
		viewer.getTable().requestLayout();
	}
	
	/**
	 * Method that binds the selection label with the GDMP selection in workspace problems viewer
	 */
	@SuppressWarnings("unchecked")
	private void bindingSelectionLabel() {
		DataBindingContext dbc = new DataBindingContext();
		IObservableValue<String> target = (IObservableValue<String>) WidgetProperties.text().observe(selectionLabel);
		IViewerObservableValue<Object> selectedGDMP = ViewerProperties.singleSelection().observe(viewer);
		IObservableValue<String> observableValue = BeanProperties.value("file", String.class).observeDetail(selectedGDMP);
		IConverter<String, String> convertToSimpleName = IConverter.create(String.class, String.class, file -> GDMP.getSimpleName(file));
		UpdateValueStrategy<String, String> updateStrategy = UpdateValueStrategy.create(convertToSimpleName);
		dbc.bindValue(target, observableValue, null, updateStrategy);
	}
	
	/**
	 * Method that creates the label where GDMP selection is shown in workspace problems viewer
	 */
	private void createSelectionLabel() {
		selectionLabel = new Label(parent, SWT.NONE);
		GridDataFactory.swtDefaults().align(SWT.FILL, SWT.BOTTOM).grab(true, false).applyTo(selectionLabel);
	}
	
	@Inject @Optional
	private void subscribeTopicWorkspaceGDMPDeletedTopic(@UIEventTopic("WORKSPACE/GDMP/DELETED") Map<String, String> event) {
		gdmpSelectionEditorManager.closeGDMPEditor(event.get("file"));
	}
	
	/**
	 * Method that responds to workspace changed topic by reloading the viewer elements
	 */
	@Inject @Optional
	private void subscribeTopicWorkspaceChanged(@UIEventTopic("WORKSPACE/CHANGED") Map<String, String> event) {
		reloadGDMP(false);
	}
	
	/**
	 * Method that responds to any workspace GDMP topic by reloading the viewer elements
	 */
	@Inject @Optional
	private void subscribeTopicWorkspaceGDMPAllTopics(@UIEventTopic("WORKSPACE/GDMP/*") Map<String, String> event) {
		reloadGDMP(false);
	}
	
	/**
	 * Method that reloads the list of GDMP holden in the viewer
	 * @param preserve True for preserving the current selection
	 */
	private void reloadGDMP(boolean preserve) {
		// The listing runs in a background job. The list update is posted back to the UI thread,
		// where the table may already be disposed, hence the check.
		Job job = new Job(messages.loading) {
			@Override
			protected IStatus run(IProgressMonitor monitor) {
				List<GDMP> gdmps = workspaceService.listWorkspaceGDMPs();
				sync.asyncExec(() -> {
					if (viewer != null && !viewer.getTable().isDisposed()) {
						// Discards any value left over from an earlier reload. With preserve
						// false, selection changes caused by the refill reach the service.
						preserved = null;
						if (preserve) {
							preserveSelection();
						}
						observableList.clear();
						observableList.addAll(gdmps);
						// The selection to keep is read from the service when the update is
						// applied, not when the job started.
						recoverSelection();
					}
				});
				return Status.OK_STATUS;
			}
		};
		job.schedule();
	}
	
	/**
	 * Method that preserves the current selection of viewer for maintaining when updating elements
	 */
	private void preserveSelection() {
		preserved = gdmpService.getSelection();
	}
	
	/**
	 * Method that recovers the preserved selection comming from old viewer for maintaining when updated elements
	 */
	private void recoverSelection() {
		if (preserved != null) {
			viewer.setSelection(new StructuredSelection(preserved));
			// Cleared only after setSelection, so the selection event it fires is not sent back to
			// the service.
			preserved = null;
		}
	}
	
	@Inject @Optional
	private void subscribeTopicGDMPUpdated(@UIEventTopic("GDMP/UPDATED") Map<String, String> event) {
		reloadGDMP(true);
	}
	
	@Inject @Optional
	private void subscribeTopicGDMPSelection(@UIEventTopic("GDMP/SELECTION") Map<String, String> event) {
		if (parent != null && !parent.isDisposed()) {
			if (partService.isPartVisible((MPart) modelService.find(ID, application))) {
				gdmpSelectionEditorManager.layout();
			}
			// Brings the viewer in line with a selection made elsewhere. When both already match,
			// nothing is set, so a selection this part forwarded does not bounce back again.
			GDMP viewerSelection = (GDMP) ((StructuredSelection) viewer.getSelection()).getFirstElement();
			GDMP currentSelection = gdmpService.getSelection();
			if (differentSelection(currentSelection, viewerSelection)) {
				// Clearing the filter first makes sure the selected GDMP is not hidden by the
				// current search text.
				searchText.setText("");
				StructuredSelection selection = currentSelection == null ?
						new StructuredSelection() :
						new StructuredSelection(currentSelection);
				viewer.setSelection(selection);
			}
		}
	}
	
	/**
	 * Null-aware comparison: two nulls are equal, and exactly one null counts as different.
	 */
	private boolean differentSelection(GDMP currentSelection, GDMP newSelection) {
		if (currentSelection == null && newSelection == null) {
			return false;
		} else if (currentSelection != null && newSelection != null) {
			return ! currentSelection.equals(newSelection);
		} else {
			return true;
		}
	}
	
	@Inject @Optional
	private void subscribeTopicGDMPPreferencesUpdated(@UIEventTopic("GDMP/UPDATED/preferences") Map<String, String> event) {
		redrawGDMPProvider();
	}
	
	@Inject @Optional
	private void subscribeTopicGDMPAlternativesUpdated(@UIEventTopic("GDMP/UPDATED/alternatives") Map<String, String> event) {
		redrawGDMPProvider();
	}
	
	@Inject @Optional
	private void subscribeTopicGDMPCriteriaUpdated(@UIEventTopic("GDMP/UPDATED/criteria") Map<String, String> event) {
		redrawGDMPProvider();
	}
	
	@Inject @Optional
	private void subscribeTopicGDMPExpertsUpdated(@UIEventTopic("GDMP/UPDATED/experts") Map<String, String> event) {
		redrawGDMPProvider();
	}
	
	/**
	 * Method that redraws the viewer cells
	 */
	private void redrawGDMPProvider() {
		// Only relabels the existing rows. The list itself is not reloaded.
		Job job = new Job(messages.loading) {
			@Override
			protected IStatus run(IProgressMonitor monitor) {
				sync.asyncExec(() -> {
					if (viewer != null && !viewer.getTable().isDisposed()) {
						viewer.refresh();
						layoutTableColumns();
					}
				});
				return Status.OK_STATUS;
			}
		};
		job.schedule();
	}
	
	/**
	 * Method that puts the focus in workspace problems viewer
	 */
	@Focus
	private void onFocus() {
		// Outside Linux the first focus defaults to the table. On Linux nothing is focused until
		// the user has clicked the search box or the table.
		if (focused == null && !"linux".equals(Platform.getOS())) {
			focused = viewer.getTable();
		}
		if (focused != null) {
			focused.setFocus();
			gdmpSelectionEditorManager.layout();
		}
	}
}
