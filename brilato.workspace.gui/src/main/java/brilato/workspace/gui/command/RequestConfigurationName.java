/*
 * Asks the user for a new configuration name in an input dialog and returns it trimmed, or null if
 * the dialog is cancelled. execute logs the command and passes control to requestName, which
 * builds a validator from the names of the configuration files already in the workspace. That set
 * is gathered once, before the dialog opens, and the validator checks every edit against it. An
 * empty name, a name already in use, or a disallowed character each produce an error text, and
 * null means the name is valid.
 */
package brilato.workspace.gui.command;

import brilato.consensusmodel.Configuration;
import brilato.workspace.gui.l10n.Messages;
import brilato.workspace.service.IWorkspaceService;

import java.text.MessageFormat;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.inject.Inject;
import javax.inject.Named;

import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.core.services.log.ILoggerProvider;
import org.eclipse.e4.core.services.log.Logger;
import org.eclipse.e4.core.services.nls.Translation;
import org.eclipse.e4.ui.services.IServiceConstants;
import org.eclipse.jface.dialogs.IInputValidator;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Shell;

/**
 * To rename a configuration.
 */
public class RequestConfigurationName {
  public static final String ID = "brilato.workspace.gui.command.request_configuration_name";
  public static final String NAME_PARAMETER = "name";
  
  /**
   * The hyphen, underscore and brackets are escaped because this text is placed inside a regex
   * character class, where -, [ and ] have special meaning. The accented vowels and ñ/Ñ are
   * allowed as they are.
   */
  private static final String SPECIAL_CHARACTERS_PATTERN = "\\-\\_\\[\\]" +
       "áéíóúÁÉÍÓÚàèìòùÀÈÌÒÙäëïöüÄËÏÖÜâêîôûÂÊÎÔÛñÑ";
  /**
   * A negated class that matches any single character other than an ASCII letter, digit, space or
   * one of the special characters, so a single find() is enough to reject a name.
   */
  private static final String NAMES_PATTERN =
       "[^a-zA-Z0-9 " + SPECIAL_CHARACTERS_PATTERN + "]";
  /**
   * The same symbols without escapes, inserted into the error message to show the user which
   * punctuation is allowed.
   */
  private static final String SPECIAL_CHARACTERS_READABLE = "-_[]";
  
  private Logger logger;
  @Inject @Translation private Messages messages;
  
  @Inject
  public void instantiateLogger(final ILoggerProvider loggerProvider) {
    // Runs by injection when the handler is created, so logger is set before execute uses it.
    logger = loggerProvider.getClassLogger(getClass());
  }
  
  @Execute
  public String execute(@Named(IServiceConstants.ACTIVE_SHELL) final Shell shell,
                        @Named(NAME_PARAMETER) final String name,
                        final IWorkspaceService workspaceService) {
    logger.info(messages.command_executed, ID);
    
    return requestName(shell, name, workspaceService);
  }
  
  private String requestName(final Shell shell, final String name,
                             final IWorkspaceService workspaceService) {
    final String dialogTitle = messages.request_configuration_file_name_title;
    final String initialValue = name;
    final String dialogMessage = MessageFormat.format(
      messages.request_configuration_file_name_message, initialValue);
    
    final IInputValidator validator = createValidatorForInputDialog(workspaceService);
    
    final InputDialog dialog = new InputDialog(shell, dialogTitle, dialogMessage,
                                               initialValue, validator);
    
    // OK can only be pressed while the validator returns null, so the value returned here has
    // passed every check. Trimming it matches the trimmed text that the validator tested.
    return (dialog.open() == Window.OK)
      ? dialog.getValue().trim() : null;
  }
  
  private IInputValidator createValidatorForInputDialog(final IWorkspaceService workspaceService) {
    final Set<String> currentNames = obtainCurrentNames(workspaceService);
    
    return newText -> {
      // Trimming first means "  plan  " is checked as "plan", and text made only of spaces counts
      // as empty.
      newText = newText.trim();
      if (newText.isEmpty()) {
        return messages.request_configuration_invalid_name_empty;
      }
      
      // An exact, case-sensitive lookup, so "Plan" and "plan" count as different names.
      if (currentNames.contains(newText)) {
        return messages.request_configuration_invalid_name_duplicated;
      }
      
      final Pattern p = Pattern.compile(NAMES_PATTERN);
      final Matcher m = p.matcher(newText);
      // For example, "plan.v2" fails on the '.', while "Plan [v2]-b" passes.
      return (m.find()) ? MessageFormat.format(
               messages.request_configuration_invalid_name_character,
               SPECIAL_CHARACTERS_READABLE)
             : null;
    };
  }
  
  private Set<String> obtainCurrentNames(final IWorkspaceService workspaceService) {
    final Set<String> result = new HashSet<>();
    workspaceService.listWorkspaceConfigurationsFiles()
                    .forEach(file -> result.add(Configuration.getSimpleName(file)));
    return result;
  }
}
