/*
 * Starts one workbench for the whole class and checks the application model. Every command must
 * have exactly one handler whose contribution the platform's factory can create, and switching
 * perspectives through the switch command must leave exactly the expected tool items visible.
 */
package brilato.workspace.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.eclipse.e4.core.services.contributions.IContributionFactory;
import org.eclipse.e4.ui.model.application.commands.MCommand;
import org.eclipse.e4.ui.model.application.commands.MHandler;
import org.eclipse.e4.ui.model.application.ui.menu.MToolItem;
import org.eclipse.e4.ui.workbench.modeling.EModelService;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The start: every command has a handler the platform makes, and the tool items follow the
 * perspective.
 */
class ApplicationTest {

	/**
	 * Shared by all tests and set once in start.
	 */
	static Workbench workbench;

	@BeforeAll
	static void start() throws Exception {
		workbench = Workbench.get();
	}

	@Test
	void everyCommandHasAHandlerThePlatformMakes() throws Exception {
		IContributionFactory factory = workbench.get(IContributionFactory.class);
		for (MCommand command : workbench.application.getCommands()) {
			List<MHandler> handlers = workbench.application.getHandlers().stream()
					.filter(h -> h.getCommand() == command).collect(Collectors.toList());
			// Handlers are matched by identity with the command object, and the command's element
			// id labels a failure.
			assertEquals(1, handlers.size(), command.getElementId());
			workbench.ui(() -> assertNotNull(factory.create(handlers.get(0).getContributionURI(), workbench.context),
					command.getElementId()));
		}
	}

	@Test
	void toolItemsFollowThePerspective() throws Exception {
		workbench.ui(() -> {
		// Expected visible tool items per perspective id, written as id suffixes.
		Map<String, List<String>> visible = Map.of(
				"brilato.rcp.gdmp.perspective", List.of("modify_workspace_preferences", "new_gdmp"),
				"brilato.rcp.cm.perspective", List.of("modify_workspace_preferences", "save_configuration", "save_attitude"),
				"brilato.ase.perspective", List.of("modify_workspace_preferences", "new_module", "new_function",
						"new_module_binding", "new_repository", "new_snippet", "save_as_snippet"));
		EModelService modelService = workbench.get(EModelService.class);
		visible.forEach((perspective, items) -> {
			// The parameter name matches the one SwitchPerspective reads.
			workbench.execute("brilato.workspace.gui.command.switch_perspective", Map.of("perspective", perspective));
			workbench.processEvents();
			// Only visible items count; the prefix is stripped and the list sorted, so
			// brilato.rcp.toolbar.handledtoolitem.new_gdmp compares as new_gdmp whatever the model
			// order.
			List<String> shown = modelService.findElements(workbench.application, null, MToolItem.class, null).stream()
					.filter(MToolItem::isVisible).map(i -> i.getElementId().replace("brilato.rcp.toolbar.handledtoolitem.", ""))
					.sorted().collect(Collectors.toList());
			assertEquals(items.stream().sorted().collect(Collectors.toList()), shown, perspective);
		});
		// Map.of fixes no iteration order, so the last perspective tested varies; this switch
		// leaves the workbench in the gdmp perspective afterwards.
		workbench.execute("brilato.workspace.gui.command.switch_perspective", Map.of("perspective", "brilato.rcp.gdmp.perspective"));
		});
	}
}
