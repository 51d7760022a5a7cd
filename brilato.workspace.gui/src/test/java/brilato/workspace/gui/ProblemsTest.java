/*
 * Drives the problems view of the GDMP perspective in the running workbench. Each test starts in a
 * new workspace folder whose view lists only the preloaded problem. It then runs the new, clone,
 * remove or name command, or the workspace import command, with the dialogs answered beforehand
 * through answer. It checks the rows, the stored property files, the editor part and the popup
 * menu. An assertion that fails inside a dialog answer is kept in failure and the dialog is
 * closed; noFailureInDialogs throws it again after the test. store writes a GDMP through the
 * workspace service, so rows can be set up without dialogs.
 */
package brilato.workspace.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import brilato.gdmp.GDMP;
import brilato.gdmp.service.IGDMPService;
import brilato.workspace.Workspace;

import java.io.File;
import java.io.FileWriter;
import java.io.Writer;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.workbench.modeling.EModelService;
import org.eclipse.e4.ui.workbench.modeling.EPartService;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Problems (GDMPs) in the GDMP perspective: new, import, clone, remove and the problems view,
 * then the rules they rest on.
 */
class ProblemsTest {

	/**
	 * The preloaded problem's name and the command ids used by several tests.
	 */
	static final String PRELOADED = "Choosing a car", REQUEST_NAME = "brilato.workspace.gui.command.request_gdmp_name",
			REMOVE = "brilato.workspace.gui.command.remove_gdmp", CLONE = "brilato.workspace.gui.command.clone_gdmp";

	static Workbench workbench;

	/**
	 * Per-test instance field, set by newWorkspace.
	 */
	File folder;

	@BeforeAll
	static void start() throws Exception {
		workbench = Workbench.get();
		workbench.ui(() -> workbench.execute("brilato.workspace.gui.command.switch_perspective",
				Map.of("perspective", "brilato.rcp.gdmp.perspective")));
	}

	@BeforeEach
	void newWorkspace() throws Exception {
		workbench.ui(() -> {
			// Clears the GDMP selection, so nothing selected by an earlier test carries over.
			workbench.get(IGDMPService.class).setSelection(null);
			// The view reloads once for the new folder; a reload clears the selection. A reload for an
			// earlier folder may come first, so the test starts once the rows have stayed for half a second.
			Object[] shown = { table().getItem(0).getData() };
			// Starting at Long.MAX_VALUE makes the elapsed time negative, so the wait cannot end
			// before the first row's object has changed at least once.
			long[] since = { Long.MAX_VALUE };
			folder = workbench.useNewWorkspaceFolder();
			workbench.waitUntil(() -> {
				// A 50 ms timer gives the UI loop an event to wake up for, so the condition is
				// checked again even when nothing else happens.
				workbench.display.timerExec(50, () -> {});
				// Compared by identity, so any reload that puts a different object in the first
				// row restarts the half-second count.
				if (table().getItem(0).getData() != shown[0]) {
					shown[0] = table().getItem(0).getData();
					since[0] = System.currentTimeMillis();
				}
				return System.currentTimeMillis() - since[0] > 500;
			});
		});
		// Once the rows are stable, only the preloaded problem is listed.
		workbench.ui(() -> assertEquals(List.of(PRELOADED), rows()));
	}

	/** What failed while answering a dialog; the dialog is then closed, so the test goes on to fail. */
	static Throwable failure;

	@AfterEach
	void noFailureInDialogs() throws Throwable {
		// Reset before it is thrown again, so one failure does not also fail the next test.
		Throwable thrown = failure;
		failure = null;
		if (thrown != null) {
			throw thrown;
		}
	}

	static void answer(Consumer<Shell> answer) {
		workbench.whenDialogOpens(shell -> {
			try {
				answer.accept(shell);
			} catch (Throwable t) {
				failure = t;
				shell.close();
			}
		});
	}

	static MPart part(String id) {
		return (MPart) workbench.get(EModelService.class).find(id, workbench.application);
	}

	static Composite view() {
		return (Composite) part("brilato.workspace.problems.part").getWidget();
	}

	static Table table() {
		return Workbench.find(view(), Table.class);
	}

	static List<String> rows() {
		// Rows are the simple names of the GDMP objects held as item data, not the items' texts.
		return Arrays.stream(table().getItems()).map(i -> ((GDMP) i.getData()).getSimpleName())
				.collect(Collectors.toList());
	}

	/** Selects a row as a click does. */
	static void select(String name) {
		table().setSelection(rows().indexOf(name));
		// setSelection sends no event, so the Selection listeners are notified by hand.
		table().notifyListeners(SWT.Selection, new Event());
	}

	/** @return the items of the view's popup menu, as it shows them: text and whether enabled. */
	static Map<String, Boolean> popup() {
		Menu menu = table().getMenu();
		// Show lets the menu's listeners set which items are enabled, as opening the menu would;
		// Hide is sent afterwards.
		menu.notifyListeners(SWT.Show, new Event());
		// LinkedHashMap keeps the menu's order, which the tests compare as lists.
		Map<String, Boolean> items = new LinkedHashMap<>();
		Arrays.stream(menu.getItems()).forEach(i -> items.put(i.getText(), i.isEnabled()));
		menu.notifyListeners(SWT.Hide, new Event());
		return items;
	}

	/** @return the editable texts of a dialog (its message areas are read-only texts). */
	static List<Text> inputs(Shell shell) {
		return Arrays.stream(Workbench.findAll(shell, Text.class)).filter(Text::getEditable).collect(Collectors.toList());
	}

	static Button button(Shell shell, String text) {
		return Arrays.stream(Workbench.findAll(shell, Button.class)).filter(b -> text.equals(b.getText())).findFirst()
				.orElseThrow();
	}

	/** Answers the name dialog with a name, after checking the suggested one. */
	static void answerName(String suggested, String name) {
		answer(shell -> {
			// The first editable text holds the suggested name.
			assertEquals(suggested, inputs(shell).get(0).getText());
			inputs(shell).get(0).setText(name);
			Workbench.press(shell, "OK");
		});
	}

	File file(String name) {
		// For example, <folder>/<Workspace.GDMP>/Family car.properties.
		return new File(new File(folder, Workspace.GDMP), name + ".properties");
	}

	void store(String name) {
		Properties properties = new Properties();
		// Only the experts are set; setFile gives the simple name that the view lists.
		properties.setProperty(GDMP.EXPERTS, "E1, E2");
		GDMP gdmp = new GDMP(properties);
		gdmp.setFile(name);
		assertTrue(workbench.workspaceService().store(gdmp));
	}

	@Test
	void newGDMPWithItsWizardAndName() throws Exception {
		workbench.ui(() -> {
			answer(wizard -> {
				List<Text> texts = inputs(wizard);
				// Experts, criteria and alternatives, in that order, as the stored lists checked
				// below show.
				assertEquals(3, texts.size());
				// "Ann,,Bob" is stored as Ann and Bob, because empty entries are dropped.
				texts.get(0).setText("Ann,,Bob");
				texts.get(1).setText(", ,");
				texts.get(2).setText("Car A, Car B");
				// Blank entries don't count: the criteria list has none yet.
				assertFalse(button(wizard, "&Finish").isEnabled());
				texts.get(1).setText("Price");
				assertTrue(button(wizard, "&Finish").isEnabled());
				Workbench.press(wizard, "&Finish");
				// Registers the answer to the name dialog that follows the wizard and checks that
				// it suggests "New GDMP".
				answerName("New GDMP", "Family car");
			});
			workbench.execute("brilato.workspace.gui.command.new_gdmp", null);
			// The new problem is listed after the preloaded one.
			workbench.waitUntil(() -> rows().equals(List.of(PRELOADED, "Family car")));
		});
		GDMP stored = Workspace.read(file("Family car").getPath(), GDMP::new);
		assertEquals(List.of("Ann", "Bob"), stored.getExperts());
		assertEquals(List.of("Price"), stored.getCriteria());
		assertEquals(List.of("Car A", "Car B"), stored.getAlternatives());
	}

	/** The first-commit import opens a native file dialog, so the workspace import command is run on a GDMP read from a file. */
	@Test
	void importGDMP() throws Exception {
		File outside = File.createTempFile("outside", ".properties");
		try (Writer writer = new FileWriter(outside)) {
			// A minimal problem: one expert, one criterion and two alternatives.
			writer.write("experts=X\ncriteria=C\nalternatives=A1, A2\n");
		}
		workbench.ui(() -> {
			GDMP gdmp = Workspace.read(outside.getPath(), GDMP::new);
			// The command returns TRUE on success; its parameters are the GDMP and the simple file
			// name.
			assertEquals(Boolean.TRUE, workbench.execute("brilato.workspace.command.import_gdmp",
					Map.of("gdmp", gdmp, "file", "Imported")));
			workbench.waitUntil(() -> rows().equals(List.of(PRELOADED, "Imported")));
		});
		// The stored copy has the same properties as the outside file, and the outside file is
		// left in place.
		assertEquals(Workspace.read(outside.getPath()), Workspace.read(file("Imported").getPath()));
		assertTrue(outside.exists());
	}

	@Test
	void cloneTheSelectedGDMP() throws Exception {
		workbench.ui(() -> {
			select(PRELOADED);
			// The clone's name dialog suggests the selected name followed by " copy".
			answerName(PRELOADED + " copy", "My car");
			workbench.execute(CLONE, null);
			workbench.waitUntil(() -> rows().equals(List.of(PRELOADED, "My car")));
		});
		// The clone's properties equal those of the preloaded problem's file.
		File preloaded = new File(workbench.workspaceService().getWorkspace().getPreloadedProblems().get(0));
		assertEquals(Workspace.read(preloaded.getPath()), Workspace.read(file("My car").getPath()));
	}

	@Test
	void removeAfterConfirmClosesItsEditor() throws Exception {
		workbench.ui(() -> {
			store("Old");
			// The view picks up the new file without any command being run.
			workbench.waitUntil(() -> rows().contains("Old"));
			select("Old");
			EPartService partService = workbench.window.getContext().get(EPartService.class);
			MPart editor = part("brilato.gdmp.gui.part.editor");
			// Selecting a problem shows its editor.
			workbench.waitUntil(() -> partService.isPartVisible(editor));
			// Cancel keeps the file, as checked right after.
			answer(shell -> Workbench.press(shell, "Cancel"));
			workbench.execute(REMOVE, null);
			assertTrue(file("Old").exists());
			answer(shell -> Workbench.press(shell, "OK"));
			workbench.execute(REMOVE, null);
			// After OK, the row is dropped and the editor is hidden.
			workbench.waitUntil(() -> rows().equals(List.of(PRELOADED)) && !partService.isPartVisible(editor));
		});
		assertFalse(file("Old").exists());
	}

	@Test
	void theViewListsFiltersAndSelects() throws Exception {
		workbench.ui(() -> {
			store("Beta");
			workbench.waitUntil(() -> rows().contains("Beta"));
			store("Alpha");
			workbench.waitUntil(() -> rows().equals(List.of(PRELOADED, "Alpha", "Beta")));
			Text search = Workbench.find(view(), Text.class);
			// The filter matches a substring and is case-sensitive: "lph" keeps Alpha, while
			// "alpha" keeps nothing.
			search.setText("lph");
			assertEquals(List.of("Alpha"), rows());
			search.setText("alpha");
			assertEquals(List.of(), rows());
			search.setText("");
			assertEquals(List.of(PRELOADED, "Alpha", "Beta"), rows());
			select("Beta");
			GDMP selected = workbench.get(IGDMPService.class).getSelection();
			assertEquals("Beta", selected.getSimpleName());
			// The selection is published both in the service and in the context under GDMP.class.
			assertEquals(selected, workbench.get(GDMP.class));
			assertEquals("Beta", Workbench.find(view(), Label.class).getText());
			MPart editor = part("brilato.gdmp.gui.part.editor");
			workbench.waitUntil(() -> workbench.window.getContext().get(EPartService.class).isPartVisible(editor));
			Text shown = Workbench.find((Composite) editor.getWidget(), Text.class);
			// The editor's first text begins with the problem's name on its own line.
			assertTrue(shown.getText().startsWith("Beta\n"), shown.getText());
			assertEquals(List.of("New GDMP", "Import GDMP", "Clone GDMP", "Remove GDMP"), List.copyOf(popup().keySet()));
		});
	}

	@Test
	void theNameMustBeNewNotEmptyAndOfAllowedCharacters() throws Exception {
		workbench.ui(() -> {
			answer(shell -> {
				Text name = inputs(shell).get(0);
				// The last read-only text of the dialog is taken as its error message.
				Text error = Arrays.stream(Workbench.findAll(shell, Text.class)).filter(t -> !t.getEditable())
						.reduce((a, b) -> b).orElseThrow();
				Button ok = button(shell, "OK");
				// Each bad name shows its message and disables OK: blank, the preloaded problem's
				// name, and a slash.
				Map.of("  ", "The name cannot be empty", PRELOADED, "A GDMP with this name already exists", "a/b",
						"Only letters, digits, spaces and -_[] are allowed").forEach((text, message) -> {
							name.setText(text);
							assertEquals(message, error.getText(), text);
							assertFalse(ok.isEnabled(), text);
						});
				// Leading and trailing spaces are trimmed and ñ counts as a letter, so the command
				// returns "Plan [b]_ñ-".
				name.setText(" Plan [b]_ñ- ");
				assertTrue(ok.isEnabled());
				Workbench.press(shell, "OK");
			});
			// The command returns the name that was entered; "x" is passed as its name parameter.
			assertEquals("Plan [b]_ñ-", workbench.execute(REQUEST_NAME, Map.of("name", "x")));
		});
	}

	/** The popup items New, Import, Clone and Remove are enabled or not by the selection. */
	@Test
	void onlyASelectedWorkspaceGDMPCanBeRemoved() throws Exception {
		workbench.ui(() -> {
			// With nothing selected, New and Import are enabled while Clone and Remove are not, in
			// menu order.
			assertEquals(List.of(true, true, false, false), List.copyOf(popup().values()));
			store("Mine");
			workbench.waitUntil(() -> rows().contains("Mine"));
			select("Mine");
			assertEquals(List.of(true, true, true, true), List.copyOf(popup().values()));
			select(PRELOADED);
			// The preloaded problem can be cloned but not removed.
			assertEquals(List.of(true, true, true, false), List.copyOf(popup().values()));
			// The command returns null and the service's remove returns false for the preloaded
			// problem.
			assertNull(workbench.execute("brilato.workspace.command.remove_gdmp", null));
			assertFalse(workbench.workspaceService().remove(workbench.get(GDMP.class)));
		});
		// The preloaded problem's file is still on disk.
		assertTrue(new File(workbench.workspaceService().getWorkspace().getPreloadedProblems().get(0)).exists());
	}
}
