/*
 * Drives the configuration and attitude views of the running workbench once for each Kind. Each
 * test selects a model in the consensus-model or behavior service, changes a property in memory,
 * and runs the save, restore or remove command with its dialogs answered beforehand. It then
 * checks the table rows, the selected row and the property files in a fresh workspace folder. Kind
 * holds each kind's strings and sends item and selection calls to the matching service, so forBoth
 * can run every test body for both kinds on the UI thread. Any change must be followed by settle,
 * so the views' event handlers have run before rows are read. An error logged during a test fails
 * it afterwards.
 */
package brilato.workspace.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import brilato.behavior.Attitude;
import brilato.behavior.service.IBehaviorService;
import brilato.consensusmodel.Configuration;
import brilato.consensusmodel.service.IConsensusModelService;
import brilato.workspace.Workspace;
import brilato.workspace.WorkspaceItem;
import brilato.workspace.service.WorkspaceService;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import org.eclipse.core.runtime.ILogListener;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.e4.core.services.events.IEventBroker;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.workbench.modeling.EModelService;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.osgi.service.event.EventHandler;

/**
 * The configurations and attitudes views and their save, restore and remove commands,
 * each test for both kinds; then the rules they rest on.
 */
class ConfigurationsTest {

	/** A kind: its view, commands, models and selection service. */
	enum Kind {
		/**
		 * The five values are, in order: the name used in part ids, command ids and folders; the
		 * model selected before each test; a model whose view lists only its default item; the
		 * preloaded item, which is the first row; and the property the tests change.
		 */
		CONFIGURATION("configuration", "Basic", "Adaptive", "Basic strict", "consensus.threshold"),
		ATTITUDE("attitude", "behavior.Patient", "behavior.Stubborn", "Patient calm", "concession");

		final String name, model, otherModel, preloaded, key;

		/**
		 * Values are taken by position, so their order in each constant must match these
		 * assignments.
		 */
		Kind(String... values) {
			name = values[0];
			model = values[1];
			otherModel = values[2];
			preloaded = values[3];
			key = values[4];
		}

		/**
		 * The default item's row text, e.g. "Basic" passed through Workspace.getReadableName.
		 */
		String defaultName() {
			return Workspace.getReadableName(model);
		}

		/**
		 * For example, CONFIGURATION.command("save") gives
		 * "brilato.workspace.gui.command.save_configuration".
		 */
		String command(String verb) {
			return "brilato.workspace.gui.command." + verb + "_" + name;
		}

		/**
		 * A new model selection makes the view list other items, so callers settle afterwards.
		 */
		void selectModel(String selection) {
			if (this == CONFIGURATION) {
				models().setSelection(selection);
			} else {
				behaviors().setSelection(selection);
			}
		}

		/**
		 * The item now selected in the kind's service; it is null after a removal.
		 */
		WorkspaceItem item() {
			return this == CONFIGURATION ? models().getConfiguration() : behaviors().getAttitude();
		}

		/** Selects an item in the service, as the stand-in does after a change. */
		void select(WorkspaceItem item) {
			if (this == CONFIGURATION) {
				models().setConfiguration((Configuration) item);
			} else {
				behaviors().setAttitude((Attitude) item);
			}
		}

		/** Stores a copy of the selected item under a name, and selects it. */
		void own(String name) {
			// The import must report success, and settle lets the view show the new item and its
			// selection before anything is asserted.
			assertTrue(this == CONFIGURATION ? workbench.workspaceService().importConfiguration((Configuration) item(), name)
					: workbench.workspaceService().importAttitude((Attitude) item(), name));
			settle();
		}

		Table table() {
			// For example, "brilato.workspace.configurations.part"; the table is looked up again
			// on every call.
			String id = "brilato.workspace." + name + "s.part";
			MPart part = (MPart) workbench.get(EModelService.class).find(id, workbench.application);
			return Workbench.find((Composite) part.getWidget(), Table.class);
		}

		File file(String simpleName) {
			// Items live at <folder>/<name>/<simpleName>.properties, e.g. attitude/own.properties.
			return new File(folder, name + "/" + simpleName + ".properties");
		}
	}

	static Workbench workbench;

	static IConsensusModelService models() {
		return workbench.get(IConsensusModelService.class);
	}

	static IBehaviorService behaviors() {
		return workbench.get(IBehaviorService.class);
	}

	/**
	 * The workspace folder of the running test, replaced before each test.
	 */
	static File folder;

	/** Errors logged, e.g. by the views' event handlers. */
	static final List<String> errors = new CopyOnWriteArrayList<>();

	/**
	 * Only ERROR statuses are kept; the listener is added in start and removed in stop.
	 */
	static final ILogListener logListener = (status, plugin) -> {
		if (status.getSeverity() == IStatus.ERROR) {
			errors.add(status.toString());
		}
	};

	@BeforeAll
	static void start() throws Exception {
		workbench = Workbench.get();
		Platform.addLogListener(logListener);
		// This perspective holds both views, which table() looks up by part id.
		switchPerspective("brilato.rcp.cm.perspective");
	}

	static void switchPerspective(String id) throws Exception {
		workbench.ui(() -> workbench.execute("brilato.workspace.gui.command.switch_perspective", Map.of("perspective", id)));
	}

	@AfterEach
	void noErrorLogged() {
		// Fails the test if anything was logged during it, after its body has run.
		assertEquals(List.of(), errors);
	}

	@AfterAll
	static void stop() throws Exception {
		Platform.removeLogListener(logListener);
		workbench.useNewWorkspaceFolder();
		// Without a window manager, closing a dialog leaves no window active.
		workbench.ui(() -> workbench.window.getContext().activate());
		// Leaves the GDMP perspective active once the class is done.
		switchPerspective("brilato.rcp.gdmp.perspective");
	}

	@BeforeEach
	void newWorkspace() throws Exception {
		// Cleared before the folder switch, so errors logged while switching count against this
		// test.
		errors.clear();
		folder = workbench.useNewWorkspaceFolder();
		forBoth(kind -> {
			// Selecting the base model leaves its default item selected, which is the state every
			// test starts from.
			kind.selectModel(kind.model);
			settle();
		});
	}

	/** Runs a step for each kind, on the UI thread. */
	static void forBoth(Consumer<Kind> step) throws Exception {
		workbench.ui(() -> Arrays.stream(Kind.values()).forEach(step));
	}

	/** Runs the UI until the events posted so far, and theirs, are delivered. */
	static void settle() {
		IEventBroker broker = workbench.get(IEventBroker.class);
		// Each round waits for a marker posted behind everything posted so far; repeating lets
		// events posted by handlers in an earlier round be delivered too.
		for (int round = 0; round < 3; round++) {
			// A one-element array, so the handler lambda can set it.
			boolean[] delivered = { false };
			EventHandler handler = event -> delivered[0] = true;
			broker.subscribe("TEST/SETTLED", handler);
			broker.post("TEST/SETTLED", "");
			workbench.waitUntil(() -> delivered[0]);
			// Unsubscribed every round, so handlers do not pile up on the topic.
			broker.unsubscribe(handler);
		}
	}

	static List<String> rows(Kind kind) {
		return Arrays.stream(kind.table().getItems()).map(TableItem::getText).toList();
	}

	static String selectedRow(Kind kind) {
		TableItem[] selection = kind.table().getSelection();
		// Gives null when no row, or more than one row, is selected.
		return selection.length == 1 ? selection[0].getText() : null;
	}

	/** Changes a value in memory, as the stand-in does. */
	static void change(Kind kind, String value) {
		WorkspaceItem item = kind.item();
		// Only the in-memory properties change while the file keeps its old value, and that
		// difference is what marks the item as changed.
		item.getProperties().setProperty(kind.key, value);
		// Selecting the item again lets the service tell the view about the change.
		kind.select(item);
		settle();
	}

	static void answerName(String name) {
		// Must be set up before the command that opens the dialog; the answer fills the dialog's
		// text and presses OK.
		workbench.whenDialogOpens(shell -> {
			Workbench.find(shell, Text.class).setText(name);
			Workbench.press(shell, "OK");
		});
	}

	/** Answers No, then Cancel, noting the dialogs' titles. */
	static void cancelAll(List<String> titles) {
		workbench.whenDialogOpens(shell -> {
			titles.add(shell.getText());
			// An overwrite question is answered No, which leads on to a name dialog, so another
			// cancelAll is registered first; any other dialog is cancelled. Each dialog adds one
			// title.
			boolean question = shell.getText().startsWith("Overwrite");
			if (question) {
				cancelAll(titles);
			}
			Workbench.press(shell, question ? "&No" : "Cancel");
		});
	}

	/** Runs a command (its dialogs answered as set up before) and waits for its events. */
	static void run(Kind kind, String verb) {
		workbench.execute(kind.command(verb), null);
		settle();
	}

	static void selectRow(Kind kind, int index) {
		kind.table().setSelection(index);
		// setSelection sends no Selection event, so the listeners are notified by hand, as a click
		// would do.
		kind.table().notifyListeners(SWT.Selection, new Event());
	}

	static String value(Kind kind) {
		return kind.item().getProperties().getProperty(kind.key);
	}

	static String stored(Kind kind, String simpleName) {
		// Reads the file on disk, while value reads the item in memory.
		return Workspace.read(kind.file(simpleName).getPath()).getProperty(kind.key);
	}

	@Test
	void viewListsTheSelectedModelsItemsInStepWithTheService() throws Exception {
		forBoth(kind -> {
			// The preloaded item comes first, then the default item, which is selected.
			assertEquals(List.of(kind.preloaded, kind.defaultName()), rows(kind));
			assertEquals(kind.defaultName(), selectedRow(kind));
			kind.own("own");
			Table table = kind.table();
			// The preloaded and default rows share one icon; the third row, stored by own, has a
			// different one.
			assertEquals(table.getItem(0).getImage(), table.getItem(1).getImage(), "native icon");
			assertNotEquals(table.getItem(0).getImage(), table.getItem(2).getImage());
			selectRow(kind, 0);
			change(kind, "0.3");
			// A changed item is shown with a leading "* ".
			assertEquals("* " + kind.preloaded, selectedRow(kind));
			kind.selectModel(kind.otherModel);
			settle();
			// The other model lists only its own default item, which becomes selected.
			assertEquals(List.of(Workspace.getReadableName(kind.otherModel)), rows(kind));
			assertEquals(Workspace.getReadableName(kind.otherModel), selectedRow(kind));
		});
	}

	@Test
	void saveTheDefaultAsANewItem() throws Exception {
		forBoth(kind -> {
			change(kind, "0.3");
			// Only a name dialog is answered: saving the changed default stores a new item,
			// mine.properties, holding 0.3.
			answerName("mine");
			run(kind, "save");
			assertEquals("mine", selectedRow(kind));
			assertEquals("0.3", stored(kind, "mine"));
		});
	}

	@Test
	void overwriteWhenTheAnswerIsYes() throws Exception {
		forBoth(kind -> {
			kind.own("own");
			change(kind, "0.3");
			assertEquals("* own", selectedRow(kind));
			// Yes overwrites own.properties in place, so the kind's folder still holds a single
			// file.
			workbench.whenDialogOpens(shell -> Workbench.press(shell, "&Yes"));
			run(kind, "save");
			assertEquals("own", selectedRow(kind));
			assertEquals("0.3", stored(kind, "own"));
			assertEquals(1, kind.file("own").getParentFile().list().length);
		});
	}

	@Test
	void saveAsANewItemWhenTheAnswerIsNo() throws Exception {
		forBoth(kind -> {
			kind.own("own");
			String original = stored(kind, "own");
			change(kind, "0.3");
			// The name answer is registered before No is pressed, so it answers the name dialog
			// that No opens.
			workbench.whenDialogOpens(shell -> {
				answerName("other");
				Workbench.press(shell, "&No");
			});
			run(kind, "save");
			assertEquals("other", selectedRow(kind));
			assertEquals("0.3", stored(kind, "other"));
			// The own file keeps the value it had before the change.
			assertEquals(original, stored(kind, "own"));
		});
	}

	@Test
	void restoreDropsTheChanges() throws Exception {
		forBoth(kind -> {
			String name = kind.defaultName();
			String original = value(kind);
			change(kind, "0.3");
			assertEquals("* " + name, selectedRow(kind));
			// OK confirms dropping the changes, so the value in memory returns to the file's
			// value.
			workbench.whenDialogOpens(shell -> Workbench.press(shell, "OK"));
			run(kind, "restore");
			assertEquals(name, selectedRow(kind));
			assertEquals(original, value(kind));
		});
	}

	@Test
	void removeTheSelectedItem() throws Exception {
		forBoth(kind -> {
			kind.own("own");
			workbench.whenDialogOpens(shell -> Workbench.press(shell, "OK"));
			run(kind, "remove");
			assertFalse(kind.file("own").exists());
			assertFalse(rows(kind).contains("own"));
			// After the removal, nothing is selected in either the view or the service.
			assertNull(selectedRow(kind));
			assertNull(kind.item());
		});
	}

	@Test
	void changesAreTheDifferenceFromTheFile() throws Exception {
		forBoth(kind -> {
			String name = kind.defaultName();
			String original = value(kind);
			change(kind, "0.3");
			assertEquals("* " + name, selectedRow(kind));
			assertTrue(workbench.canExecute(kind.command("restore")));
			// Setting the original value back removes the mark: an item counts as changed when it
			// differs from its file, not when it has been edited.
			change(kind, original);
			assertEquals(name, selectedRow(kind));
			assertFalse(workbench.canExecute(kind.command("restore")));
		});
	}

	@Test
	void savingNeedsASelectionAndAWritableWorkspace() throws Exception {
		forBoth(kind -> {
			WorkspaceItem item = kind.item();
			// Save is disabled with no selection; the item is then selected again so the second
			// part starts from the same state.
			kind.select(null);
			assertFalse(workbench.canExecute(kind.command("save")));
			kind.select(item);
		});
		// A file path given where a folder is expected makes the workspace unwritable.
		String notAFolder = File.createTempFile("workspace", ".txt").getPath();
		InstanceScope.INSTANCE.getNode(WorkspaceService.NODE).put(WorkspaceService.FOLDER, notAFolder);
		forBoth(kind -> {
			// Polls until the service sees the unwritable folder set in the preferences.
			workbench.waitUntil(() -> !workbench.workspaceService().writableWorkspace());
			assertFalse(workbench.canExecute(kind.command("save")));
		});
	}

	@Test
	void defaultAndPreloadedItemsAreNeitherOverwrittenNorRemoved() throws Exception {
		forBoth(kind -> {
			// The default item, selected at the start, cannot be removed.
			assertFalse(workbench.canExecute(kind.command("remove")), "default");
			selectRow(kind, 0);
			assertEquals(kind.preloaded, kind.item().getSimpleName());
			assertFalse(workbench.canExecute(kind.command("remove")), "preloaded");
			change(kind, "0.3");
			List<String> titles = new ArrayList<>();
			// cancelAll records each dialog's title, so the count shows that no overwrite question
			// came up.
			cancelAll(titles);
			run(kind, "save");
			// Only a name is asked, never whether to overwrite; cancelling stores nothing.
			assertEquals(1, titles.size(), "" + titles);
			// The "x" file is used only to reach the kind's folder; since that folder is missing,
			// not even the folder was created.
			assertFalse(kind.file("x").getParentFile().exists());
			assertEquals("* " + kind.preloaded, selectedRow(kind));
			kind.own("own");
			// An item the user stored can be removed.
			assertTrue(workbench.canExecute(kind.command("remove")), "own");
		});
	}
}
