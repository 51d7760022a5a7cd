/*
 * Runs a one-page wizard that gathers experts, criteria and alternatives into one shared
 * Properties object, and returns a GDMP built from it when the user finishes. Each text field
 * writes its key on every change, then builds a throwaway GDMP to check that all three lists have
 * at least one entry; only then is Finish enabled. The returned GDMP has no file set.
 */
package brilato.gdmp.gui.command;

import brilato.gdmp.GDMP;
import brilato.workspace.gui.l10n.Messages;

import java.util.Properties;

import javax.inject.Named;

import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.core.services.nls.Translation;
import org.eclipse.e4.ui.services.IServiceConstants;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.window.Window;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Creates a GDMP with a wizard that asks for its experts, criteria and alternatives, each a comma
 * separated list.
 */
public class CreateGDMPWizard {

	/** The command unique identifier. */
	public static final String ID = "brilato.gdmp.gui.command.create_gdmp_wizard";

	/**
	 * @return the new GDMP, or <code>null</code> when the user cancels.
	 */
	@Execute
	public GDMP execute(@Named(IServiceConstants.ACTIVE_SHELL) Shell shell, @Translation Messages messages) {
		// The field listeners and the final GDMP share this object; a key appears in it only once
		// its field has been edited.
		Properties properties = new Properties();
		WizardPage page = new WizardPage(ID) {
			@Override
			public void createControl(Composite parent) {
				Composite composite = new Composite(parent, SWT.NONE);
				GridLayoutFactory.swtDefaults().numColumns(2).applyTo(composite);
				addField(composite, messages.gdmp_experts, GDMP.EXPERTS);
				addField(composite, messages.gdmp_criteria, GDMP.CRITERIA);
				addField(composite, messages.gdmp_alternatives, GDMP.ALTERNATIVES);
				setControl(composite);
				// All fields start empty, so Finish stays disabled until every list has an entry.
				setPageComplete(false);
			}

			private void addField(Composite composite, String label, String key) {
				new Label(composite, SWT.NONE).setText(label);
				Text text = new Text(composite, SWT.BORDER);
				GridDataFactory.fillDefaults().grab(true, false).applyTo(text);
				text.addModifyListener(e -> {
					properties.setProperty(key, text.getText());
					GDMP gdmp = new GDMP(properties);
					// getList trims entries and drops blank ones, so "a, ,b" counts as two
					// experts, while " , " counts as none and keeps the page incomplete.
					setPageComplete(!gdmp.getExperts().isEmpty() && !gdmp.getCriteria().isEmpty()
							&& !gdmp.getAlternatives().isEmpty());
				});
			}
		};
		page.setTitle(messages.gdmp_wizard_title);
		page.setDescription(messages.gdmp_wizard_description);
		Wizard wizard = new Wizard() {
			@Override
			public boolean performFinish() {
				// The values are already in properties as the user types, so finishing has nothing
				// left to do.
				return true;
			}
		};
		wizard.setWindowTitle(messages.gdmp_wizard_title);
		wizard.addPage(page);
		// Only Finish gives Window.OK; cancelling or closing the dialog returns null.
		return new WizardDialog(shell, wizard).open() == Window.OK ? new GDMP(properties) : null;
	}
}
