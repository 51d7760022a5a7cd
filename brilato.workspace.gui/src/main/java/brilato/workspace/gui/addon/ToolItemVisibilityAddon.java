package brilato.workspace.gui.addon;

import java.util.Arrays;

import javax.inject.Inject;
import javax.inject.Named;

import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.e4.ui.model.application.ui.menu.MToolItem;
import org.eclipse.e4.ui.workbench.modeling.EModelService;

/**
 * This addon changes the visibility of the tool items, according the active perspective.
 */
public class ToolItemVisibilityAddon {

	/**
	 * active.perspective property to be resolved.
	 */
	private static final String ACTIVE_PERSPECTIVE_PROPERTY = "active.perspective";
	
	/**
	 * GDMP perspective id.
	 */
	private static final String GDMP_PERSPECTIVE = "brilato.rcp.gdmp.perspective";
	
	/**
	 * Consensus perspective id.
	 */
	private static final String CONSENSUS_PERSPECTIVE = "brilato.rcp.cm.perspective";
	
	/**
	 * ASE perspective id.
	 */
	private static final String ASE_PERSPECTIVE = "brilato.ase.perspective";
	
	// ---------------------------------------------------------------------------------------------
	// Tool items ids.
	// ---------------------------------------------------------------------------------------------
	
	/**
	 * Tool items visible in the GDMP perspective.
	 */
	private static final String [] TOOL_ITEMS_VISIBLES_IN_GDMP_PERSPECTIVE = new String[] 
			{ "brilato.rcp.toolbar.handledtoolitem.new_gdmp" };
	
	/**
	 * Tool items visible in the consensus model perspective.
	 */
	private static final String [] TOOL_ITEMS_VISIBLES_IN_CONSENSUS_MODEL_PERSPECTIVE = new String[] 
			{ "brilato.rcp.toolbar.handledtoolitem.save_configuration", 
			  "brilato.rcp.toolbar.handledtoolitem.save_attitude" };

	/**
	 * Tool items visible in the ASE perspective.
	 */
	private static final String [] TOOL_ITEMS_VISIBLES_IN_ASE_PERSPECTIVE = new String[]
			{ "brilato.rcp.toolbar.handledtoolitem.save_as_snippet",
			  "brilato.rcp.toolbar.handledtoolitem.new_snippet",
			  "brilato.rcp.toolbar.handledtoolitem.new_repository",
			  "brilato.rcp.toolbar.handledtoolitem.new_function",
			  "brilato.rcp.toolbar.handledtoolitem.new_module",
			  "brilato.rcp.toolbar.handledtoolitem.new_module_binding" };
	
	/**
	 * Fields are injected before methods, so application and modelService are set before
	 * setActivePerspectiveProperty first runs.
	 */
	@Inject
	private MApplication application;
	
	@Inject
	private EModelService modelService;
	
	/**
	 * Changes the visibility of the tool items according the active perspective.
	 * 
	 * @param activePerspective the active perspective id.
	 */
	@Inject @Optional
	private void setActivePerspectiveProperty(@Named(ACTIVE_PERSPECTIVE_PROPERTY) String activePerspective) {
			
		// GDMP.
		Arrays.stream(TOOL_ITEMS_VISIBLES_IN_GDMP_PERSPECTIVE).forEach(id -> {
			// This runs again whenever the active.perspective value changes in the context, and
			// each run sets every listed item. An id listed under two perspectives would keep only
			// the visibility set by the last loop.
			final MToolItem toolItem = (MToolItem) modelService.find(id, application);
			// equals is called on the constant, so a null perspective id hides all of these items
			// instead of throwing.
			toolItem.setVisible(GDMP_PERSPECTIVE.equals(activePerspective));
		});
		
		// Consensus.
		Arrays.stream(TOOL_ITEMS_VISIBLES_IN_CONSENSUS_MODEL_PERSPECTIVE).forEach(id -> {
			final MToolItem toolItem = (MToolItem) modelService.find(id, application);
			toolItem.setVisible(CONSENSUS_PERSPECTIVE.equals(activePerspective));
		});
		
		// ASE
		Arrays.stream(TOOL_ITEMS_VISIBLES_IN_ASE_PERSPECTIVE).forEach(id -> {
			final MToolItem toolItem = (MToolItem) modelService.find(id, application);
			toolItem.setVisible(ASE_PERSPECTIVE.equals(activePerspective));
		});
	}
}
