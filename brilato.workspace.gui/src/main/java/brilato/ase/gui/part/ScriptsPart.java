package brilato.ase.gui.part;

import brilato.ase.ICategory;
import brilato.ase.IScript;
import brilato.ase.service.IASEService;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

import org.eclipse.core.commands.ParameterizedCommand;
import org.eclipse.e4.core.commands.ECommandService;
import org.eclipse.e4.core.commands.EHandlerService;
import org.eclipse.e4.ui.di.Focus;
import org.eclipse.e4.ui.services.EMenuService;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;

/**
 * A view of scripts: a tree of the categories of {@link #getInput()}, each with its scripts. Its
 * selection goes to {@link #select(Object)}, the service's to the tree through
 * {@link #setSelection()}, and Ctrl+V runs the command of {@link #getPasteCommandId()}.
 */
public abstract class ScriptsPart {

	@Inject
	protected IASEService aseService;

	@Inject
	private EMenuService menuService;

	@Inject
	private ECommandService commandService;

	@Inject
	private EHandlerService handlerService;

	private TreeViewer viewer;

	/** Whether the tree is being set from the service, whose selection is then not sent back. */
	private boolean updating;

	@PostConstruct
	public void createControls(Composite parent) {
		parent.setLayout(new FillLayout());
		viewer = new TreeViewer(parent, SWT.SINGLE | SWT.BORDER);
		viewer.setContentProvider(new ITreeContentProvider() {
			@Override
			public Object[] getElements(Object input) {
				return new TreeMap<>(getInputMap()).keySet().toArray();
			}

			@Override
			public Object[] getChildren(Object element) {
				List<Object> children = element instanceof ICategory ? getInputMap().get(element) : null;
				return children == null ? new Object[0] : children.toArray();
			}

			@Override
			public Object getParent(Object element) {
				return null;
			}

			@Override
			public boolean hasChildren(Object element) {
				return getChildren(element).length > 0;
			}
		});
		viewer.setLabelProvider(LabelProvider.createTextProvider(
				element -> element instanceof ICategory ? ((ICategory) element).getName() : ((IScript) element).getName()));
		viewer.addSelectionChangedListener(event -> {
			if (!updating) {
				select(event.getStructuredSelection().getFirstElement());
			}
		});
		viewer.getTree().addKeyListener(KeyListener.keyPressedAdapter(event -> {
			if ((event.stateMask & SWT.MOD1) != 0 && event.keyCode == 'v') {
				paste();
			}
		}));
		menuService.registerContextMenu(viewer.getControl(), getPopupMenuId());
		setInput();
	}

	@SuppressWarnings("unchecked")
	private Map<ICategory, List<Object>> getInputMap() {
		return (Map<ICategory, List<Object>>) viewer.getInput();
	}

	private void paste() {
		ParameterizedCommand command = commandService.createCommand(getPasteCommandId(), null);
		if (handlerService.canExecute(command)) {
			handlerService.executeHandler(command);
		}
	}

	/**
	 * Rebuilds the tree from {@link #getInput()}, then shows the service's selection.
	 */
	protected void setInput() {
		if (viewer != null && !viewer.getControl().isDisposed()) {
			updating = true;
			viewer.setInput(getInput());
			viewer.expandAll();
			updating = false;
			setSelection();
		}
	}

	/**
	 * Shows {@link #getSelection()} in the tree. A selection the tree no longer holds is cleared, and
	 * one it holds as read afresh (after an edit) is replaced by the tree's element.
	 */
	protected void setSelection() {
		if (viewer != null && !viewer.getControl().isDisposed()) {
			Object selection = getSelection();
			updating = true;
			viewer.setSelection(selection == null ? StructuredSelection.EMPTY : new StructuredSelection(selection), true);
			updating = false;
			Object shown = viewer.getStructuredSelection().getFirstElement();
			if (shown != selection) {
				select(shown);
			}
		}
	}

	@Focus
	public void onFocus() {
		viewer.getControl().setFocus();
	}

	/** @param selection the element selected in the tree, or <code>null</code>. */
	protected abstract void select(Object selection);

	/** @return the id of the command that pastes into this view. */
	protected abstract String getPasteCommandId();

	/** @return the id of the popup menu of the tree. */
	protected abstract String getPopupMenuId();

	/** @return the categories of the tree, each with its elements. */
	protected abstract Map<ICategory, List<Object>> getInput();

	/** @return the service's selection in this view, or <code>null</code>. */
	protected abstract Object getSelection();
}
