/*
 * Drives the functions and snippets trees of the ASE perspective in the running workbench. Each
 * test starts in a new workspace folder with no module or repository selected. Items are made
 * either through commands whose dialogs are answered beforehand by when and answer, or directly
 * through the workspace service with store. The test then waits until shown renders the expected
 * tree, and checks the stored property files, the ASE service's selections and which commands can
 * run. The trees show categories (modules or repositories, including the preloaded Core and
 * Examples) with their scripts as children. click selects an element and sends the Selection event
 * a user's click would.
 */
package brilato.workspace.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import brilato.ase.Function;
import brilato.ase.Module;
import brilato.ase.ModuleBinding;
import brilato.ase.Repository;
import brilato.ase.Snippet;
import brilato.ase.service.IASEService;
import brilato.workspace.Workspace;
import brilato.workspace.WorkspaceItem;
import brilato.workspace.service.IWorkspaceService;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.workbench.modeling.EModelService;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The scripts of the ASE perspective: modules, functions and module bindings in the
 * functions view, repositories and snippets in the snippets view, made, edited, removed and pasted
 * through the workspace commands.
 */
class ScriptsTest {

	/**
	 * Prefix of the command ids; run and can add the verb.
	 */
	private static final String CMD = "brilato.workspace.gui.command.";

	static Workbench workbench;
	static IWorkspaceService workspace;
	static IASEService ase;
	static File folder;

	@BeforeAll
	static void start() throws Exception {
		workbench = Workbench.get();
		workspace = workbench.workspaceService();
		ase = workbench.get(IASEService.class);
		// The ASE perspective holds both trees.
		switchTo("brilato.ase.perspective");
	}

	@AfterAll
	static void stop() throws Exception {
		switchTo("brilato.rcp.gdmp.perspective");
	}

	@BeforeEach
	void newWorkspace() throws Exception {
		folder = workbench.useNewWorkspaceFolder();
		workbench.ui(() -> {
			// Cleared so that a selection left by an earlier test does not decide which commands
			// are enabled.
			ase.setSelectedModule(null);
			ase.setSelectedRepository(null);
		});
	}

	static void switchTo(String perspective) throws Exception {
		workbench.ui(() -> {
			workbench.execute(CMD + "switch_perspective", Map.of("perspective", perspective));
			// Handles pending UI events so the switch has taken effect before the next step.
			workbench.processEvents();
		});
	}

	static Tree tree(String part) {
		MPart found = (MPart) workbench.get(EModelService.class).find(part, workbench.application);
		return Workbench.find((Composite) found.getWidget(), Tree.class);
	}

	static Tree functions() { return tree("brilato.workspace.functions.part"); }

	static Tree snippets() { return tree("brilato.workspace.snippets.part"); }

	/** @return the tree as "category[script, ...]" entries. */
	static String shown(Tree tree) {
		// For example, "Core[core binding, mean] M[b, f]": each top item's text followed by the
		// list of its children's texts, with entries joined by spaces.
		return Arrays.stream(tree.getItems()).map(c -> c.getText() + Arrays.stream(c.getItems())
				.map(TreeItem::getText).collect(Collectors.toList())).collect(Collectors.joining(" "));
	}

	static void waitShown(Tree tree, String expected) {
		workbench.waitUntil(() -> expected.equals(shown(tree)));
	}

	/** @return the fields of a dialog, its message and error texts left out. */
	static Text[] texts(Shell shell) {
		// Fields are told apart by the SWT.BORDER style bit, which the message and error texts
		// lack.
		return Arrays.stream(Workbench.findAll(shell, Text.class)).filter(t -> (t.getStyle() & SWT.BORDER) != 0)
				.toArray(Text[]::new);
	}

	/** Answers the next dialog; an answer that fails closes it, so that the test fails instead of hanging. */
	static void when(Consumer<Shell> answer) {
		workbench.whenDialogOpens(shell -> {
			try {
				answer.accept(shell);
			} catch (RuntimeException | Error e) {
				shell.close();
				// Thrown again after closing, so the error still reaches whoever called the
				// handler.
				throw e;
			}
		});
	}

	/** Types a name, and for a script its owner and text, into a script dialog, then the file-name dialog's file. */
	static void answer(String file, String... values) {
		when(dialog -> {
			texts(dialog)[0].setText(values[0]);
			// A script's values are its name, owner and text; the owner is chosen in the combo by
			// its text.
			if (values.length > 1) {
				Combo owner = Workbench.find(dialog, Combo.class);
				owner.select(owner.indexOf(values[1]));
				texts(dialog)[1].setText(values[2]);
			}
			// When a file name is given, its answer is registered before OK is pressed, since OK
			// opens the file-name dialog; edits pass null because they ask for no file name.
			if (file != null) {
				when(input -> {
					texts(input)[0].setText(file);
					Workbench.press(input, "OK");
				});
			}
			Workbench.press(dialog, "OK");
		});
	}

	static void confirm() {
		when(shell -> Workbench.press(shell, "OK"));
	}

	static Properties stored(String kind, String file) {
		// For example, stored("function", "f file") reads <folder>/function/f file.properties.
		return Workspace.read(new File(new File(folder, kind), file + ".properties").getPath());
	}

	/** The user clicks an element of a tree. */
	static void click(Tree tree, String category, int script) {
		TreeItem item = Arrays.stream(tree.getItems()).filter(i -> category.equals(i.getText())).findFirst().orElseThrow();
		// A negative index selects the category itself rather than one of its scripts.
		item = script < 0 ? item : item.getItem(script);
		tree.setSelection(item);
		Event event = new Event();
		// The clicked element is set on the event, so the listeners know which item was clicked.
		event.item = item;
		tree.notifyListeners(SWT.Selection, event);
	}

	@Test
	void newModuleFunctionAndBindingShowInTheModuleAndFollowTheSelection() throws Exception {
		workbench.ui(() -> {
			answer("M file", "M");
			run("new_module");
			answer("f file", "f", "M", "return 1;");
			run("new_function");
			answer("b file", "b", "M", "bind();");
			run("new_module_binding");
			Tree tree = functions();
			// Workspace modules follow the preloaded Core, and within M the binding b is listed
			// before the function f.
			waitShown(tree, "Core[core binding, mean] M[b, f]");
			// A Properties object equals a Map with the same entries, because Properties is a
			// Hashtable.
			assertEquals(Map.of("name", "f", "module", "M", "text", "return 1;"), stored("function", "f file"));
			assertEquals(Map.of("name", "b", "module", "M", "text", "bind();"), stored("module_binding", "b file"));

			// Nothing is selected yet, so edit is disabled.
			assertFalse(can("edit_function"));
			// Index 1 is f, because the binding comes first.
			click(tree, "M", 1);
			assertEquals("f", ase.getSelectedFunction().getName());
			assertTrue(can("edit_function") && can("remove_function"));
			click(tree, "M", 0);
			assertEquals("b", ase.getSelectedModuleBinding().getName());
			// Selecting a binding clears the function selection.
			assertTrue(ase.getSelectedFunction() == null && can("remove_module_binding"));

			// Setting the second listed module in the service selects its row, M, in the tree.
			ase.setSelectedModule(workspace.listWorkspaceModules().get(1));
			workbench.waitUntil(() -> tree.getSelection().length == 1 && "M".equals(tree.getSelection()[0].getText()));
		});
	}

	@Test
	void editFunctionStoresItsValuesAndTheNextEditStartsFromThem() throws Exception {
		workbench.ui(() -> {
			store(Module::new, "M", "name", "M");
			store(Function::new, "f", "name", "f", "module", "M", "text", "1");
			Tree tree = functions();
			waitShown(tree, "Core[core binding, mean] M[f]");
			click(tree, "M", 0);
			// No file name for an edit; the function is renamed g and its text becomes 2.
			answer(null, "g", "M", "2");
			run("edit_function");
			// The edit is written back into the same file, f.
			assertEquals(Map.of("name", "g", "module", "M", "text", "2"), stored("function", "f"));
			waitShown(tree, "Core[core binding, mean] M[g]");
			workbench.waitUntil(() -> "2".equals(ase.getSelectedFunction().getText()));
		});
	}

	@Test
	void removeFunctionBindingAndModuleAfterConfirming() throws Exception {
		workbench.ui(() -> {
			store(Module::new, "M", "name", "M");
			store(Function::new, "f", "name", "f", "module", "M", "text", "");
			store(ModuleBinding::new, "b", "name", "b", "module", "M", "text", "");
			Tree tree = functions();
			waitShown(tree, "Core[core binding, mean] M[b, f]");
			click(tree, "M", 1);
			// Cancel keeps the function, as the count of 1 shows.
			when(shell -> Workbench.press(shell, "Cancel"));
			run("remove_function");
			assertEquals(1, workspace.listWorkspaceFunctions("M").size());
			confirm();
			run("remove_function");
			waitShown(tree, "Core[core binding, mean] M[b]");
			// After the removal, no function is selected and remove_function is disabled.
			assertTrue(ase.getSelectedFunction() == null && !can("remove_function"));
			click(tree, "M", 0);
			confirm();
			run("remove_module_binding");
			waitShown(tree, "Core[core binding, mean] M[]");
			// -1 selects the module category itself.
			click(tree, "M", -1);
			confirm();
			run("remove_module");
			waitShown(tree, "Core[core binding, mean]");
			// Removing the module leaves its folder empty.
			assertEquals(List.of(), Arrays.asList(new File(folder, "module").list()));
		});
	}

	@Test
	void newRepositorySnippetsEditAndRemove() throws Exception {
		workbench.ui(() -> {
			answer("R file", "R");
			run("new_repository");
			answer("s file", "s", "R", "one");
			run("new_snippet");
			answer("t file", "t", "R", "two");
			// save_as_snippet asks for a name, repository, text and file, just as new_snippet
			// does.
			run("save_as_snippet");
			Tree tree = snippets();
			waitShown(tree, "Examples[hello] R[s, t]");
			// A repository stores only its name.
			assertEquals(Map.of("name", "R"), stored("repository", "R file"));
			assertEquals(Map.of("name", "t", "repository", "R", "text", "two"), stored("snippet", "t file"));

			click(tree, "R", 0);
			assertEquals("s", ase.getSelectedSnippet().getName());
			// The edit keeps the name s and only changes the text.
			answer(null, "s", "R", "changed");
			run("edit_snippet");
			// Polls the file until it holds the new text.
			workbench.waitUntil(() -> "changed".equals(stored("snippet", "s file").getProperty("text")));

			confirm();
			run("remove_snippet");
			waitShown(tree, "Examples[hello] R[t]");
			click(tree, "R", -1);
			assertEquals("R", ase.getSelectedRepository().getName());
			confirm();
			run("remove_repository");
			waitShown(tree, "Examples[hello]");
		});
	}

	@Test
	void ctrlVPastesTheClipboardIntoTheSelectedModuleOrRepository() throws Exception {
		workbench.ui(() -> {
			store(Module::new, "M", "name", "M");
			store(Repository::new, "R", "name", "R");
			Clipboard clipboard = new Clipboard(workbench.display);
			try {
				// The clipboard belongs to the test and is disposed of in finally.
				clipboard.setContents(new Object[] { "pasted text" }, new Transfer[] { TextTransfer.getInstance() });
				for (Tree tree : List.of(functions(), snippets())) {
					// Pastes into M in the functions tree and into R in the snippets tree.
					String category = tree == functions() ? "M" : "R";
					// Waits until the empty category is shown before clicking it.
					workbench.waitUntil(() -> shown(tree).contains(category + "[]"));
					click(tree, category, -1);
					// The paste asks for a name, which is answered p.
					when(input -> {
						texts(input)[0].setText("p");
						Workbench.press(input, "OK");
					});
					Event key = new Event();
					// MOD1 with 'v' makes the Ctrl+V shortcut (Command+V on macOS), sent to the
					// tree as KeyDown.
					key.stateMask = SWT.MOD1;
					key.keyCode = 'v';
					tree.notifyListeners(SWT.KeyDown, key);
					waitShown(tree, tree == functions() ? "Core[core binding, mean] M[p]" : "Examples[hello] R[p]");
				}
			} finally {
				clipboard.dispose();
			}
			// The pasted text becomes the script's text, owned by the category that was clicked.
			assertEquals(Map.of("name", "p", "module", "M", "text", "pasted text"), stored("function", "p"));
			assertEquals(Map.of("name", "p", "repository", "R", "text", "pasted text"), stored("snippet", "p"));
		});
	}

	@Test
	void categoriesAndScriptsAreOrderedByNameBindingsFirst() throws Exception {
		workbench.ui(() -> {
			// File names and display names are crossed on purpose: sorting goes by the name
			// property, so Alpha comes before Core and Zed.
			store(Module::new, "a", "name", "Zed");
			store(Module::new, "z", "name", "Alpha");
			store(Function::new, "1", "name", "z", "module", "Alpha", "text", "");
			store(Function::new, "2", "name", "a", "module", "Alpha", "text", "");
			store(ModuleBinding::new, "3", "name", "y", "module", "Alpha", "text", "");
			store(ModuleBinding::new, "4", "name", "b", "module", "Alpha", "text", "");
			store(Repository::new, "a", "name", "B");
			store(Snippet::new, "1", "name", "y", "repository", "B", "text", "");
			store(Snippet::new, "2", "name", "x", "repository", "B", "text", "");
			// Alpha lists its bindings b and y first, then its functions a and z, each group
			// sorted by name.
			waitShown(functions(), "Alpha[b, y, a, z] Core[core binding, mean] Zed[]");
			waitShown(snippets(), "B[x, y] Examples[hello]");
		});
	}

	@Test
	void preloadedScriptsAreNeverRemovedAndOpenReadOnly() throws Exception {
		workbench.ui(() -> {
			// In a fresh folder, the first item of each list is a preloaded one, and none of them
			// can be removed.
			ase.setSelectedModule(workspace.listWorkspaceModules().get(0));
			assertFalse(can("remove_module"));
			ase.setSelectedModuleBinding(workspace.listWorkspaceModuleBindings().get(0));
			assertFalse(can("remove_module_binding"));
			ase.setSelectedRepository(workspace.listWorkspaceRepositories().get(0));
			assertFalse(can("remove_repository"));
			ase.setSelectedSnippet(workspace.listWorkspaceSnippets().get(0));
			assertFalse(can("remove_snippet"));
			ase.setSelectedFunction(workspace.listWorkspaceFunctions().get(0));
			assertFalse(can("remove_function"));

			boolean[] readOnly = new boolean[1];
			when(dialog -> {
				List<String> buttons = Arrays.stream(Workbench.findAll(dialog, Button.class)).map(Button::getText)
						.collect(Collectors.toList());
				// The dialog counts as read-only when Cancel is its only button, the name field is
				// disabled and the text field cannot be edited.
				readOnly[0] = buttons.equals(List.of("Cancel")) && !texts(dialog)[0].isEnabled() && !texts(dialog)[1].getEditable();
				Workbench.press(dialog, "Cancel");
			});
			run("edit_function");
			assertTrue(readOnly[0]);
			// Cancelling wrote nothing, so no function folder exists.
			assertFalse(new File(folder, "function").exists());
		});
	}

	@Test
	void theFileNameMustBeNewNonEmptyAndOfAllowedCharacters() throws Exception {
		workbench.ui(() -> {
			store(Module::new, "M", "name", "M");
			Map<String, String> refusals = new java.util.LinkedHashMap<>();
			when(dialog -> {
				// Names the function f, then tries several file names in the file-name dialog.
				texts(dialog)[0].setText("f");
				when(input -> {
					// " " is empty once trimmed, "mean" is already used by a function, "a.b"
					// contains a dot, and the last name is accepted.
					for (String file : List.of(" ", "mean", "a.b", "ok name-[1]_é")) {
						texts(input)[0].setText(file);
						// The dialog's second text holds the error message.
						Text error = Workbench.findAll(input, Text.class)[1];
						boolean ok = Arrays.stream(Workbench.findAll(input, Button.class)).anyMatch(b -> b.isEnabled() && "OK".equals(b.getText()));
						// An accepted file name is recorded with an empty message.
						refusals.put(file, ok ? "" : error.getText());
					}
					// Cancel stores nothing, as the missing function folder shows.
					Workbench.press(input, "Cancel");
				});
				Workbench.press(dialog, "OK");
			});
			run("new_function");
			assertEquals(Map.of(" ", "The name cannot be empty", "mean", "A function with this name already exists",
					"a.b", "Only letters, digits, spaces and -_[] are allowed", "ok name-[1]_é", ""), refusals);
			assertFalse(new File(folder, "function").exists());
		});
	}

	/** Stores an item of values given as key, value pairs under a simple name. */
	static void store(java.util.function.Function<Properties, WorkspaceItem> factory, String file, String... pairs) {
		Properties properties = new Properties();
		// pairs alternates key and value; an odd count throws ArrayIndexOutOfBoundsException on
		// pairs[i + 1].
		for (int i = 0; i < pairs.length; i += 2) {
			properties.setProperty(pairs[i], pairs[i + 1]);
		}
		WorkspaceItem item = factory.apply(properties);
		// The file name is separate from the name property, as the ordering test relies on.
		item.setFile(file);
		assertTrue(workspace.store(item));
	}

	static Object run(String command) {
		// Runs the command with no parameters.
		return workbench.execute(CMD + command, null);
	}

	static boolean can(String command) {
		return workbench.canExecute(CMD + command);
	}
}
