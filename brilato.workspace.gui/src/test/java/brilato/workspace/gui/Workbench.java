package brilato.workspace.gui;

import static org.junit.jupiter.api.Assertions.assertTrue;

import brilato.workspace.service.IWorkspaceService;
import brilato.workspace.service.WorkspaceService;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.eclipse.core.commands.ParameterizedCommand;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.e4.core.commands.ECommandService;
import org.eclipse.e4.core.commands.EHandlerService;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.ui.internal.workbench.E4Workbench;
import org.eclipse.e4.ui.internal.workbench.swt.E4Application;
import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.eclipse.e4.ui.model.application.ui.basic.MWindow;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/**
 * The program, started as a user starts it: E4Application with the real Application.e4xmi, on a
 * thread of its own that runs the UI. Tests run their UI steps on that thread through
 * {@link #ui(Step)}, commands through the model's handlers, and wait with {@link #waitUntil}. The
 * workspace folder is a temporary folder.
 */
public final class Workbench {

	private static Workbench instance;

	public final Display display;
	public final MApplication application;
	public final IEclipseContext context;
	public final MWindow window;

	/** A step of a test, run on the UI thread. */
	public interface Step {
		void run() throws Exception;
	}

	private Workbench() throws Exception {
		useNewWorkspaceFolder();
		Map<String, Object> arguments = Map.of(IApplicationContext.APPLICATION_ARGS, new String[] {
				"-applicationXMI", "brilato.workspace.gui/Application.e4xmi", "-clearPersistedState" });
		IApplicationContext applicationContext = (IApplicationContext) Proxy.newProxyInstance(
				getClass().getClassLoader(), new Class<?>[] { IApplicationContext.class },
				(proxy, method, args) -> "getArguments".equals(method.getName()) ? arguments : null);
		Thread thread = new Thread(() -> {
			try {
				new E4Application().start(applicationContext);
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}, "UI");
		thread.setDaemon(true);
		thread.start();
		long end = System.currentTimeMillis() + 60000;
		MApplication started = null;
		while (started == null || started.getChildren().isEmpty() || started.getChildren().get(0).getWidget() == null) {
			assertTrue(System.currentTimeMillis() < end, "the program did not start");
			Thread.sleep(100);
			started = E4Workbench.getServiceContext().get(MApplication.class);
		}
		application = started;
		context = application.getContext();
		window = application.getChildren().get(0);
		display = ((Shell) window.getWidget()).getDisplay();
		ui(this::processEvents);
	}

	/**
	 * Runs a step on the UI thread; what it throws is thrown here.
	 */
	public void ui(Step step) throws Exception {
		Exception[] failure = new Exception[1];
		Error[] error = new Error[1];
		display.syncExec(() -> {
			try {
				step.run();
			} catch (Exception e) {
				failure[0] = e;
			} catch (Error e) {
				error[0] = e;
			}
		});
		if (error[0] != null) {
			throw error[0];
		}
		if (failure[0] != null) {
			throw failure[0];
		}
	}

	/** @return the program, started on first use. */
	public static Workbench get() throws Exception {
		if (instance == null) {
			instance = new Workbench();
		}
		return instance;
	}

	/**
	 * Points the workspace preference at a new temporary folder.
	 *
	 * @return the folder.
	 */
	public File useNewWorkspaceFolder() throws Exception {
		File folder = Files.createTempDirectory("workspace").toFile();
		InstanceScope.INSTANCE.getNode(WorkspaceService.NODE).put(WorkspaceService.FOLDER, folder.getPath());
		if (instance != null) {
			ui(() -> waitUntil(() -> folder.equals(workspaceService().getWorkspace().getFolder())));
		}
		return folder;
	}

	public IWorkspaceService workspaceService() {
		return context.get(IWorkspaceService.class);
	}

	public <T> T get(Class<T> type) {
		return context.get(type);
	}

	/**
	 * Runs a command through the handler service, as a menu item does.
	 *
	 * @return the handler's result, or <code>null</code> when it cannot execute.
	 */
	public Object execute(String id, Map<String, Object> parameters) {
		ParameterizedCommand command = get(ECommandService.class).createCommand(id, parameters);
		EHandlerService handlerService = get(EHandlerService.class);
		return handlerService.canExecute(command) ? handlerService.executeHandler(command) : null;
	}

	/** @return whether a command can execute now. */
	public boolean canExecute(String id) {
		return get(EHandlerService.class).canExecute(get(ECommandService.class).createCommand(id, null));
	}

	/** Runs the UI until nothing is left to do. */
	public void processEvents() {
		while (display.readAndDispatch()) {
			// dispatch
		}
	}

	/** Runs the UI, background jobs included, until the condition holds; fails after 10 seconds. */
	public void waitUntil(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			assertTrue(System.currentTimeMillis() < end, "timed out");
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
	}

	/**
	 * Answers the next dialog that opens: once it is shown, the answer runs on its shell.
	 *
	 * @param answer what the user does in the dialog.
	 */
	public void whenDialogOpens(Consumer<Shell> answer) {
		Shell main = (Shell) window.getWidget();
		Runnable poll = new Runnable() {
			@Override
			public void run() {
				Shell dialog = Arrays.stream(display.getShells()).filter(s -> s != main && s.isVisible())
						.reduce((a, b) -> b).orElse(null);
				if (dialog == null) {
					display.timerExec(50, this);
				} else {
					answer.accept(dialog);
				}
			}
		};
		display.timerExec(50, poll);
	}

	/** @return the first control of a type under a composite, depth first. */
	public static <T extends Control> T find(Composite composite, Class<T> type) {
		return findAll(composite, type).length > 0 ? findAll(composite, type)[0] : null;
	}

	/** @return the controls of a type under a composite, depth first. */
	@SuppressWarnings("unchecked")
	public static <T extends Control> T[] findAll(Composite composite, Class<T> type) {
		java.util.List<T> found = new java.util.ArrayList<>();
		for (Control child : composite.getChildren()) {
			if (type.isInstance(child)) {
				found.add((T) child);
			}
			if (child instanceof Composite) {
				found.addAll(Arrays.asList(findAll((Composite) child, type)));
			}
		}
		return found.toArray((T[]) java.lang.reflect.Array.newInstance(type, 0));
	}

	/** Presses the button of a dialog with the given text. */
	public static void press(Shell shell, String text) {
		Button button = Arrays.stream(findAll(shell, Button.class)).filter(b -> text.equals(b.getText()))
				.findFirst().orElseThrow();
		button.notifyListeners(org.eclipse.swt.SWT.Selection, new org.eclipse.swt.widgets.Event());
	}
}
