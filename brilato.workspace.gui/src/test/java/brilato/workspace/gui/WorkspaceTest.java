/*
 * Tests the workspace preferences dialog, the workspace service and the preloaded items against
 * one running program, which all tests share through the static Workbench from Workbench.get().
 * Each test starts in a fresh temporary workspace folder, and afterwards the folder preference and
 * the problems view mode are put back, so tests do not depend on their order. Dialog tests open
 * the dialog through its command and drive it from a timer poll on the UI thread. Preferences are
 * changed directly through InstanceScope, and the tests check what the service and the UI show
 * afterwards.
 */
package brilato.workspace.gui;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import brilato.workspace.Workspace;
import brilato.workspace.WorkspaceItem;
import brilato.workspace.gui.command.ModifyWorkspacePreferences;
import brilato.workspace.gui.part.WorkspaceProblemsPart;
import brilato.workspace.service.WorkspaceService;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.e4.core.services.events.IEventBroker;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.workbench.modeling.EModelService;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.fieldassist.ControlDecoration;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.osgi.service.event.EventHandler;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The workspace preferences dialog and the workspace's rules. */
class WorkspaceTest {

	/**
	 * The preference node of this plug-in, the key of the problems view mode in it, and the id of
	 * a command that writes to the workspace.
	 */
	static final String GUI = "brilato.workspace.gui", MODE = "workspace.problems.view.mode",
			NEW_GDMP = "brilato.workspace.gui.command.new_gdmp";

	static Workbench workbench;

	/**
	 * The workspace folder of the running test; useNewWorkspaceFolder only returns after the
	 * service has switched to it.
	 */
	File folder;

	@BeforeAll
	static void start() throws Exception {
		workbench = Workbench.get();
	}

	@BeforeEach
	void newFolder() throws Exception {
		folder = workbench.useNewWorkspaceFolder();
	}

	@AfterEach
	void backToTheFolderAndNormalMode() throws Exception {
		// Preference changes run on the UI thread, as the tests' own do. Removing MODE brings back
		// normal mode, which the restore test treats as having no mode set.
		workbench.ui(() -> {
			InstanceScope.INSTANCE.getNode(GUI).remove(MODE);
			setFolder(folder.getPath());
		});
	}

	@Test
	void theDialogAppliesTheFolderAndTheProblemsViewMode() throws Exception {
		File other = tempFolder();
		inDialog(shell -> {
			// The Table is taken before Apply, so the wait below watches the same widget while the
			// folder and mode change.
			Table problems = Workbench.find((Composite) ((MPart) workbench.get(EModelService.class)
					.find(WorkspaceProblemsPart.ID, workbench.application)).getWidget(), Table.class);
			folderText(shell).setText(other.getPath());
			select(radios(shell)[1]);
			Workbench.press(shell, "Apply");
			assertEquals(other.getPath(), folderPreference());
			assertEquals(other, workbench.workspaceService().getWorkspace().getFolder());
			assertFalse(button(shell, "Apply").isEnabled());
			// waitUntil keeps dispatching events, so the view's updates after Apply can happen
			// while the test waits.
			workbench.waitUntil(() -> problems.getItemCount() == 1 && "Choosing a car".equals(problems.getItem(0).getText()));
			Workbench.press(shell, "OK");
		});
		// Checked after the dialog is closed, so OK has stored the mode that Apply set.
		assertEquals("collapse", InstanceScope.INSTANCE.getNode(GUI).get(MODE, null));
	}

	@Test
	void theFolderTypeDecidesOkApplyTheDecorationAndTheMessage() throws Exception {
		File readOnly = readOnlyFolder(), plainFile = File.createTempFile("plain", "");
		String other = tempFolder().getPath(), invalid = "The workspace folder is not valid";
		inDialog(shell -> {
			// Each case types into the folder field and checks together OK and Apply, the title
			// area error and the decoration text; a null error means no error message is shown.
			expect(shell, other, true, "@user.dir = " + System.getProperty("user.dir"), null);
			expect(shell, other + "/missing", false, "The folder does not exist", invalid);
			// A plain file counts as a missing folder, with the same decoration and error as a
			// path that does not exist.
			expect(shell, plainFile.getPath(), false, "The folder does not exist", invalid);
			if (readOnly != null) {
				// Skipped when no folder can be made that cannot be written, for example when
				// running as root.
				expect(shell, readOnly.getPath(), true, "The folder is read-only", null);
			}
			Workbench.press(shell, "Cancel");
		});
		// Cancel keeps the workspace on the test's folder, even though several other paths were
		// typed.
		assertEquals(folder, workbench.workspaceService().getWorkspace().getFolder());
	}

	@Test
	void onlyRealChangesEnableApplyAndRestoreBringsBackTheDefaults() throws Exception {
		File other = tempFolder();
		inDialog(shell -> {
			assertFalse(button(shell, "Apply").isEnabled());
			assertTrue(radios(shell)[0].getSelection(), "no mode is normal mode");
			folderText(shell).setText(other.getPath());
			// Apply depends on a real difference from the stored value: typing the current folder
			// back disables it again.
			assertTrue(button(shell, "Apply").isEnabled());
			folderText(shell).setText(folder.getPath());
			assertFalse(button(shell, "Apply").isEnabled());
			select(radios(shell)[1]);
			Workbench.press(shell, "Restore defaults");
			File defaultFolder = new File(System.getProperty("user.dir"), "workspace");
			assertEquals(defaultFolder.getPath(), folderText(shell).getText());
			// Restore defaults takes effect at once: the service moves to user.dir/workspace and
			// the folder preference is removed, without Apply.
			assertEquals(defaultFolder, workbench.workspaceService().getWorkspace().getFolder());
			assertNull(folderPreference());
			assertTrue(radios(shell)[0].getSelection());
			assertFalse(button(shell, "Apply").isEnabled(), "Restore drops pending changes");
			Workbench.press(shell, "OK");
		});
		assertNull(InstanceScope.INSTANCE.getNode(GUI).get(MODE, null));
		new File(System.getProperty("user.dir"), "workspace").delete(); // only when empty
	}

	@Test
	void theServiceCreatesFollowsAndAnnouncesANewFolder() throws Exception {
		List<Object> announced = new CopyOnWriteArrayList<>();
		// The event's DATA is a map, and the changed folder's path is stored under "file".
		EventHandler handler = e -> announced.add(((Map<?, ?>) e.getProperty(IEventBroker.DATA)).get("file"));
		IEventBroker broker = workbench.get(IEventBroker.class);
		// A thread-safe list is used because the handler adds to it while the condition below
		// reads it.
		broker.subscribe("WORKSPACE/CHANGED", null, handler, false);
		try {
			File missing = new File(folder, "not/yet");
			workbench.ui(() -> {
				setFolder(missing.getPath());
				// waitUntil runs inside ui() because it dispatches events of the display, which
				// only the UI thread may do.
				workbench.waitUntil(() -> announced.contains(missing.getPath()));
			});
			assertEquals(missing, workbench.workspaceService().getWorkspace().getFolder());
			// The folder was two levels deep and did not exist, so this checks that the service
			// created it and can write to it.
			assertTrue(missing.isDirectory() && workbench.workspaceService().writableWorkspace());
		} finally {
			// Unsubscribing keeps later tests' folder changes from reaching this handler.
			broker.unsubscribe(handler);
		}
	}

	@Test
	void preloadedItemsAreListedAndDefaultsFound() throws Exception {
		Workspace workspace = workbench.workspaceService().getWorkspace();
		// The names are sorted as plain Strings, so upper case comes before lower case: "Stubborn"
		// sorts before "core binding" because 'S' is 83 and 'c' is 99.
		assertEquals(List.of("Adaptive", "Basic", "Basic strict", "Choosing a car", "Core", "Examples", "Patient",
				"Patient calm", "Stubborn", "core binding", "hello", "mean"), names(Stream.of(
				workspace.getPreloadedProblems(), workspace.getPreloadedConfigurations(), workspace.getPreloadedAttitudes(),
				workspace.getPreloadedModules(), workspace.getPreloadedFunctions(), workspace.getPreloadedModuleBindings(),
				workspace.getPreloadedRepositories(), workspace.getPreloadedSnippets()).flatMap(List::stream)));
		assertEquals("Basic", workspace.getDefaultConfiguration("Basic").getSimpleName());
		assertEquals("Patient", workspace.getDefaultAttitude("behavior.Patient").getSimpleName());
		assertNull(workspace.getDefaultConfiguration("Unknown"));
	}

	@Test
	void writingCommandsAreDisabledInAReadOnlyWorkspace() throws Exception {
		File readOnly = readOnlyFolder();
		// The test is skipped, not failed, when no folder that cannot be written is found.
		assumeTrue(readOnly != null, "no folder that cannot be written");
		workbench.ui(() -> {
			assertTrue(workbench.canExecute(NEW_GDMP));
			setFolder(readOnly.getPath());
			assertFalse(workbench.workspaceService().writableWorkspace());
			assertFalse(workbench.canExecute(NEW_GDMP));
			setFolder(folder.getPath());
			assertTrue(workbench.canExecute(NEW_GDMP));
		});
	}

	/** Opens the dialog through its command and answers it; it is closed whatever happens. */
	private void inDialog(Consumer<Shell> answer) throws Exception {
		// Whatever the answer throws is stored here instead of being thrown inside the timer,
		// where it would not reach the test; fail() raises it again afterwards.
		Throwable[] failure = new Throwable[1];
		workbench.ui(() -> {
			// The poll is scheduled before the command runs, so it finds the dialog while the
			// command is still running on the UI thread.
			workbench.whenDialogOpens(shell -> {
				try {
					answer.accept(shell);
				} catch (Throwable t) {
					failure[0] = t;
				}
				// Closing the dialog even after a failure keeps later tests from finding a
				// leftover dialog.
				if (!shell.isDisposed()) {
					shell.close();
				}
			});
			workbench.execute(ModifyWorkspacePreferences.ID, null);
		});
		if (failure[0] != null) {
			fail(failure[0]);
		}
	}

	private static void expect(Shell shell, String typed, boolean valid, String decoration, String error) {
		folderText(shell).setText(typed);
		// The typed text is the assertion message, so a failure shows which input broke.
		assertEquals(valid, button(shell, "OK").isEnabled() && button(shell, "Apply").isEnabled(), typed);
		assertEquals(error, ((TitleAreaDialog) shell.getData()).getErrorMessage(), typed);
		try {
			// The decoration is read from a private field of the dialog object kept in the shell's
			// data, by reflection.
			Field field = shell.getData().getClass().getDeclaredField("folderTextControlDecoration");
			field.setAccessible(true);
			assertEquals(decoration, ((ControlDecoration) field.get(shell.getData())).getDescriptionText(), typed);
		} catch (ReflectiveOperationException e) {
			fail(e);
		}
	}

	/** @return a folder that cannot be written, even by root, or null. */
	private static File readOnlyFolder() throws Exception {
		File folder = tempFolder();
		// Write access is removed for all users, but root can still write, so canWrite stays true;
		// then /proc/1 is tried, and null comes back when neither qualifies.
		folder.setWritable(false, false);
		return Stream.of(folder, new File("/proc/1")).filter(f -> f.isDirectory() && !f.canWrite()).findFirst()
				.orElse(null);
	}

	private static File tempFolder() throws Exception {
		return Files.createTempDirectory("other").toFile();
	}

	private static void setFolder(String folder) {
		InstanceScope.INSTANCE.getNode(WorkspaceService.NODE).put(WorkspaceService.FOLDER, folder);
	}

	private static String folderPreference() {
		return InstanceScope.INSTANCE.getNode(WorkspaceService.NODE).get(WorkspaceService.FOLDER, null);
	}

	private static Text folderText(Shell shell) {
		// The folder field is the first Text in the dialog's first Group, both found depth first.
		return Workbench.find(Workbench.find(shell, Group.class), Text.class);
	}

	private static Button button(Shell shell, String text) {
		// Matches the exact button text; orElseThrow throws NoSuchElementException when no button
		// has that text.
		return Stream.of(Workbench.findAll(shell, Button.class)).filter(b -> text.equals(b.getText())).findFirst()
				.orElseThrow();
	}

	/** @return the normal and collapse mode buttons. */
	private static Button[] radios(Shell shell) {
		// Radio buttons come in depth-first order, so index 0 is normal mode and index 1 collapse
		// mode.
		return Stream.of(Workbench.findAll(shell, Button.class)).filter(b -> (b.getStyle() & SWT.RADIO) != 0)
				.toArray(Button[]::new);
	}

	private static void select(Button radio) {
		// SWT's setSelection sends no event, so the other radios are cleared by hand and the
		// Selection event is sent as a click would send it.
		Stream.of(radios(radio.getShell())).forEach(b -> b.setSelection(b == radio));
		radio.notifyListeners(SWT.Selection, new Event());
	}

	private static List<String> names(Stream<String> files) {
		return files.map(WorkspaceItem::getSimpleName).sorted().collect(Collectors.toList());
	}
}
