package brilato.gdmp.gui.part;

import brilato.gdmp.GDMP;
import brilato.gdmp.service.IGDMPService;
import brilato.workspace.gui.l10n.Messages;

import java.util.Map;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.core.services.nls.Translation;
import org.eclipse.e4.ui.di.UIEventTopic;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

/**
 * STAND-IN for the GDMP editor of another plug-in: shows the selected GDMP's name, experts,
 * criteria and alternatives, read-only.
 */
public class GDMPEditorPart {

	@Inject
	private IGDMPService gdmpService;

	@Inject
	@Translation
	private Messages messages;

	private Text text;

	@PostConstruct
	public void createControls(Composite parent) {
		parent.setLayout(new FillLayout());
		text = new Text(parent, SWT.MULTI | SWT.READ_ONLY | SWT.WRAP);
		show();
	}

	@Inject
	@Optional
	private void selectionChanged(@UIEventTopic("GDMP/SELECTION") Map<String, String> event) {
		show();
	}

	private void show() {
		GDMP gdmp = gdmpService.getSelection();
		if (text != null && !text.isDisposed() && gdmp != null) {
			text.setText(String.join("\n", gdmp.getSimpleName(), "", messages.gdmp_experts + ": " + gdmp.getExperts(),
					messages.gdmp_criteria + ": " + gdmp.getCriteria(),
					messages.gdmp_alternatives + ": " + gdmp.getAlternatives()));
		}
	}
}
