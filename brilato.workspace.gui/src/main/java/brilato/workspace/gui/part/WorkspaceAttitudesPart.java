/*
 * Shows the attitudes of the behavior selected in the behavior service as a one-column table,
 * keeps the table selection in step with the service's current attitude, and shows the selected
 * attitude's simple name in a label below the table. createControls builds the viewer, the label,
 * the bindings, the first selection and the context menu in that order, because the bindings need
 * both widgets and the first selection needs the filled observableList. Behavior and workspace
 * event handlers refill the shared observableList in place and reselect the previous attitude,
 * while the selection listener sends user picks back to the behavior service. Attitudes listed as
 * preloaded by the workspace get the native icon, and both icons are cached in static fields.
 */
package brilato.workspace.gui.part;

import brilato.behavior.Attitude;
import brilato.behavior.service.IBehaviorService;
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

public class WorkspaceAttitudesPart {

    private static final String PLUGIN_ID = "brilato.workspace.gui";
    public static final String ID = "brilato.workspace.attitudes.part";
    /**
     * Builds "brilato.workspace.attitudes.part.popupmenu.table" from the part ID;
     * registerContextMenu attaches this menu to the table control.
     */
    private static final String POPUP_MENU_ID = ID + ".popupmenu.table";

    /**
     * Static, so every instance of this part shares the icon; it is loaded on first use and never
     * reset here.
     */
    private static Image attitudeIcon = null;
    private static Image nativeAttitudeIcon = null;

    private Composite parent;

    private TableViewer viewer;
    private TableColumnLayout tableLayout;
    private Label selectionLabel;

    /**
     * Viewer input; reloadAttitude clears and refills this same list, so the viewer and the
     * selection binding keep observing one object.
     */
    private IObservableList<Attitude> observableList;

    /**
     * Attitude kept across a reload so recoverSelection can reselect it; it is null outside
     * reloadAttitude.
     */
    private Attitude preserved = null;

    @Inject
    private EMenuService menuService;

    @Inject
    private IBehaviorService behaviorService;

    @Inject
    private IWorkspaceService workspaceService;

    @Inject
    @Translation
    protected Messages messages;

    @Inject
    @Translation
    private Icons icons;

    @PostConstruct
    public void createControls(Composite parent) {
        // Stored first because createWorkspaceViewer and createSelectionLabel read this.parent.
        this.parent = parent;

        GridLayoutFactory.fillDefaults().applyTo(parent);

        // makeBindings observes the viewer and the label, so both must exist first, and
        // setSelection looks up observableList, which bindingWorkspace fills.
        createWorkspaceViewer();
        createSelectionLabel();
        makeBindings();
        setSelection();    
        registerContextMenu();
    }

    private void createWorkspaceViewer() {

        Composite viewerComposite = new Composite(parent, SWT.NONE);

        GridDataFactory.fillDefaults().grab(true, true).applyTo(viewerComposite);

        this.tableLayout = new TableColumnLayout();
        viewerComposite.setLayout(this.tableLayout);

        viewer = new TableViewer(viewerComposite, SWT.LEFT | SWT.BORDER | SWT.FULL_SELECTION);
        // The listener is added before any input is set, so the first setSelection also reaches
        // it; it calls the service only when the file differs.
        setAttitudesViewerSelectionListener();

        viewer.setContentProvider(new ObservableListContentProvider());

        TableViewerColumn tableViewerColumn = new TableViewerColumn(viewer, SWT.LEFT);

        TableColumn tableColumn = tableViewerColumn.getColumn();
        // The table has only this one column; layoutTableColumns gives it weight 100, so it takes
        // the full table width.
        tableColumn.setResizable(false);

        tableViewerColumn.setLabelProvider(new ColumnLabelProvider() {
            @Override
            public Image getImage(Object element) {
                return getAttitudeIcon((Attitude) element);
            }

            @Override
            public String getText(Object element) {

                // Marks the service's current attitude with "* " when the workspace reports
                // unsaved changes, so "calm" is shown as "* calm". The match is by simple name,
                // not by object.
                Attitude selectedAttitude = behaviorService.getAttitude();

                String simpleName = ((Attitude) element).getSimpleName();

                if (selectedAttitude != null && simpleName.equals(selectedAttitude.getSimpleName())
                        && workspaceService.selectedAttitudeHasChanges()) {
                    simpleName = MessageFormat.format("* {0}", simpleName);
                }

                return simpleName;
            }
        });
    }

    private void setAttitudesViewerSelectionListener() {
        // Sends a user pick to the behavior service only when its file differs from the service's
        // attitude, so a selection that setSelection makes from the service's own attitude is not
        // sent back. An empty selection gives a null eventAttitude, which clears a set service
        // attitude.
        viewer.addSelectionChangedListener(event -> {

            // Current selection through behavior service
            Attitude serviceAttitude = behaviorService.getAttitude();

            // Recover current selected attitude at viewer
            Attitude eventAttitude = (Attitude) ((StructuredSelection) event.getSelection()).getFirstElement();

            // Apply selection
            if (isDifferentAttitude(serviceAttitude, eventAttitude)) {
                behaviorService.setAttitude(eventAttitude);
            }
        });
    }

    private Image getAttitudeIcon(Attitude attitude) {
        // The attitude's file is checked against the workspace's preloaded attitude files; a match
        // gives the native icon.
        return workspaceService.getWorkspace().getPreloadedAttitudes().contains(attitude.getFile()) ? getNativeAttitudeIcon()
                : getAttitudeIcon();
    }

    private Image getAttitudeIcon() {
        if (attitudeIcon == null) {
            attitudeIcon = ResourceManager.getPluginImage(PLUGIN_ID, icons.attitude);
        }

        return attitudeIcon;
    }

    private Image getNativeAttitudeIcon() {
        if (nativeAttitudeIcon == null) {
            nativeAttitudeIcon = ResourceManager.getPluginImage(PLUGIN_ID, icons.native_attitude);
        }

        return nativeAttitudeIcon;
    }

    /**
     * Compares by file path, so two distinct Attitude objects for the same file count as the same
     * attitude.
     */
    private boolean isDifferentAttitude(Attitude currentAttitude, Attitude newAttitude) {
        String currentAttitudeFile = currentAttitude != null ? currentAttitude.getFile() : null;
        String newAttitudeFile = newAttitude != null ? newAttitude.getFile() : null;
        return isDifferentAttitudeFile(currentAttitudeFile, newAttitudeFile);
    }

    /**
     * Null-aware: both null gives false, one null gives true, so ("a", null) is true and ("a",
     * "a") is false.
     */
    private boolean isDifferentAttitudeFile(String currentAttitudeFile, String newAttitudeFile) {
        if (currentAttitudeFile == null && newAttitudeFile == null) {
            return false;
        } else if (currentAttitudeFile != null && newAttitudeFile != null) {
            return !currentAttitudeFile.equals(newAttitudeFile);
        } else {
            return true;
        }
    }

    private void createSelectionLabel() {

        selectionLabel = new Label(parent, SWT.LEFT);

        // Fills the width at the bottom without grabbing height, so the table viewer takes the
        // remaining vertical space.
        GridDataFactory.swtDefaults().align(SWT.FILL, SWT.BOTTOM).grab(true, false).applyTo(selectionLabel);
    }

    private void makeBindings() {
        bindingWorkspace();
        bindingSelectionLabel();
    }

    private void bindingWorkspace() {

        // Lists the attitudes of the behavior the service has selected; selfList observes this
        // plain list, so later clear and addAll calls reach the viewer through
        // ObservableListContentProvider.
        List<Attitude> attitudes = workspaceService.listWorkspaceAttitudes(behaviorService.getSelection());

        IListProperty<List<Attitude>, Attitude> propertyList = Properties.selfList(Attitude.class);

        observableList = propertyList.observe(attitudes);

        viewer.setInput(observableList);

        layoutTableColumns();
    }

    private void layoutTableColumns() {
        TableColumn[] columns = viewer.getTable().getColumns();

        // Packs each column, then gives the first column weight 100 and minimum 0; columns[0]
        // exists because createWorkspaceViewer adds one column.
        Arrays.stream(columns).forEach(TableColumn::pack);

        tableLayout.setColumnData(columns[0], // name column
                new ColumnWeightData(100, 0));
    }

    private void bindingSelectionLabel() {

        DataBindingContext dbc = new DataBindingContext();

        IObservableValue<?> target = WidgetProperties.text().observe(selectionLabel);
        IViewerObservableValue selectedAttitude = ViewerProperties.singleSelection().observe(viewer);

        // Follows the "file" property of whichever attitude is selected, so the label updates both
        // when the selection changes and when that attitude's file changes.
        IObservableValue<?> observableValue = BeanProperties.value("file", String.class).observeDetail(selectedAttitude);

        IConverter convertToSimpleName = IConverter.create(String.class, String.class, value -> Attitude.getSimpleName((String) value));
        UpdateValueStrategy updateStrategy = UpdateValueStrategy.create(convertToSimpleName);

        // The fourth argument is the model-to-target strategy, so the converter turns the file
        // into the text shown by Attitude.getSimpleName; no selection gives a null file.
        dbc.bindValue(target, observableValue, null, updateStrategy);
    }

    private void setSelection() {
        // Starts from the attitude the behavior service already holds.
        setSelection(behaviorService.getAttitude());
    }

    private void registerContextMenu() {
        menuService.registerContextMenu(viewer.getControl(), POPUP_MENU_ID);
    }

    @Focus
    public void onFocus() {
        // Focus is skipped once the control is disposed, which can happen when focus is requested
        // after the part closes.
        if (!viewer.getControl().isDisposed() && canSetFocus()) {
            viewer.getControl().setFocus();
        }
    }

    private boolean canSetFocus() {
        // Off Linux this is always true; on Linux focus is set only when the table has a
        // selection.
        return !"linux".equals(Platform.getOS()) || !viewer.getSelection().isEmpty();
    }

    @Inject
    @Optional
    private void subscribeTopicBehaviorSelectionUpdated(@UIEventTopic("BEHAVIORS/BEHAVIOR/SELECTION") Map<String, String> event) {
        // Every event handler checks availablePart first, because events can arrive before
        // createControls has made the viewer or after its control is disposed.
        if (availablePart()) {
            reloadAttitude(true);
        }
    }

    @Inject
    @Optional
    private void subscribeTopicWorkspaceAttitudeUpdated(@UIEventTopic("WORKSPACE/ATTITUDE/UPDATED") Map<String, String> event) {
        if (availablePart()) {
            reloadAttitude(true);
        }
    }

    @Inject
    @Optional
    private void subscribeTopicWorkspaceAttitudeNew(@UIEventTopic("WORKSPACE/ATTITUDE/NEW") Map<String, String> event) {
        if (availablePart()) {
            reloadAttitude(true);
        }
    }

    @Inject
    @Optional
    private void subscribeTopicWorkspaceAttitudeDelete(@UIEventTopic("WORKSPACE/ATTITUDE/DELETED") Map<String, String> event) {
        if (availablePart()) {
            reloadAttitude(true);
        }
    }

    @Inject
    @Optional
    private void subscribeTopicWorkspaceChanged(@UIEventTopic("WORKSPACE/CHANGED") Map<String, String> event) {
        if (availablePart()) {
            reloadAttitude(true);
        }
    }

    private boolean availablePart() {
        if (viewer == null || viewer.getControl().isDisposed())
            return false;

        return true;
    }

    private void reloadAttitude(boolean preserve) {
        
        // Cleared first so that a call with preserve false never restores a stale attitude from an
        // earlier reload.
        this.preserved = null;
        
        if (preserve) {
            // Read from the behavior service before the list is cleared, so the attitude is
            // captured before the list changes.
            preserveSelection();
        }

        observableList.clear();

        // Refills the list from the behavior selected now, which after a behavior change may hold
        // none of the old attitudes.
        observableList.addAll(this.workspaceService.listWorkspaceAttitudes(behaviorService.getSelection()));

        recoverSelection();
    }

    private void preserveSelection() {
        this.preserved = behaviorService.getAttitude();
    }

    private void recoverSelection() {
        if (this.preserved != null) {
            // Maps the preserved attitude to the instance with the same file in the fresh listing
            // of its own behavior; when that file is gone, the selection is cleared.
            Attitude selection = searchOriginalAttitude(this.preserved);

            viewer.setSelection(selection == null ? new StructuredSelection() : new StructuredSelection(selection));

            this.preserved = null;
        }
    }

    @Inject
    @Optional
    private void subscribeTopicBehaviorAttitudeUpdated(@UIEventTopic("BEHAVIORS/BEHAVIOR/ATTITUDE") Map<String, String> event) {
        if (availablePart()) {
            // Mirrors an attitude change made outside this part into the table selection.
            setSelection(behaviorService.getAttitude());
        }
    }

    private void setSelection(Attitude newAttitude) {

        Attitude currentAttitude = (Attitude) ((StructuredSelection) viewer.getSelection()).getFirstElement();

        // The service's object may not be the one held by observableList, so the matching listed
        // instance is looked up by file.
        Attitude newAttitudeOriginal = searchOriginalAttitude(newAttitude);

        // Acts only on null or an attitude that the table holds; an attitude of another behavior
        // is ignored.
        if (validViewerElement(newAttitudeOriginal)) {

            if (isDifferentAttitude(currentAttitude, newAttitudeOriginal)) {

                StructuredSelection newSelection = newAttitudeOriginal == null ? new StructuredSelection()
                        : new StructuredSelection(newAttitudeOriginal);

                viewer.setSelection(newSelection);
            } else {
                // Same attitude already selected: the refresh still redraws labels so the "* "
                // unsaved-changes mark in getText updates.
                viewer.refresh();
            }
        }
    }

    /**
     * Returns the workspace-listed instance of the attitude's own behavior that has the same file,
     * or null for null input or no match.
     */
    private Attitude searchOriginalAttitude(Attitude attitude) {
        if (attitude != null) {
            String behavior = attitude.getBehavior();
            String file = attitude.getFile();
            for (Attitude a : this.workspaceService.listWorkspaceAttitudes(behavior)) {
                if (a.getFile().equals(file)) {
                    return a;
                }
            }

            return null;
        } else {
            return null;
        }
    }

    private boolean validViewerElement(Attitude attitude) {
        // Null is valid so that an empty selection can be applied; otherwise the instance must be
        // in the current observableList.
        return attitude == null ? true : observableList.contains(attitude);
    }
}
