/*
 * Asks the user for a new GDMP name through a validated input dialog and returns it trimmed, or
 * null if the dialog is cancelled. execute logs the command and calls requestName. That method
 * prefills the dialog with the current name and shows it in the prompt. The validator is built
 * from the GDMP file names in the workspace, read once before the dialog opens. It rejects empty
 * input, names already in use, and characters outside the allowed set.
 */
package brilato.workspace.gui.command;

import brilato.gdmp.GDMP;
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
 * To rename a GDMP.
 */
public class RequestGDMPName {
  public static final String ID = "brilato.workspace.gui.command.request_gdmp_name";
  public static final String NAME_PARAMETER = "name";
  
  /**
   * The symbols are escaped because -, [ and ] are special inside a regex character class. The
   * accented vowels and ñ/Ñ follow unescaped.
   */
  private static final String SPECIAL_CHARACTERS_PATTERN = "\\-\\_\\[\\]" +
       "áéíóúÁÉÍÓÚàèìòùÀÈÌÒÙäëïöüÄËÏÖÜâêîôûÂÊÎÔÛñÑ";
  /**
   * A negated class: find() succeeds as soon as one character is not an ASCII letter, digit, space
   * or allowed special character.
   */
  private static final String NAMES_PATTERN =
       "[^a-zA-Z0-9 " + SPECIAL_CHARACTERS_PATTERN + "]";
  /**
   * The plain-text form of the allowed symbols, shown in the error message.
   */
  private static final String SPECIAL_CHARACTERS_READABLE = "-_[]";
  
  private Logger logger;
  @Inject @Translation private Messages messages;
  
  @Inject
  public void instantiateLogger(final ILoggerProvider loggerProvider) {
    // Runs when the handler is injected, so logger is ready before execute runs.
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
    final String dialogTitle = messages.request_gdmp_file_name_title;
    final String initialValue = name;
    final String dialogMessage = MessageFormat.format(
      messages.request_gdmp_file_name_message, initialValue);
    
    final IInputValidator validator = createValidatorForInputDialog(workspaceService);
    
    final InputDialog dialog = new InputDialog(shell, dialogTitle, dialogMessage,
                                               initialValue, validator);
    
    // The validator keeps OK disabled for invalid text, so a non-null result has passed every
    // check. Trimming matches what the validator tested.
    return (dialog.open() == Window.OK)
      ? dialog.getValue().trim() : null;
  }
  
  private IInputValidator createValidatorForInputDialog(final IWorkspaceService workspaceService) {
    final Set<String> currentNames = obtainCurrentNames(workspaceService);
    
    return newText -> {
      // "  model  " is validated as "model", and input made only of blanks is treated as empty.
      newText = newText.trim();
      if (newText.isEmpty()) {
        return messages.request_gdmp_invalid_name_empty;
      }
      
      // Case-sensitive exact match against the snapshot, so "Model" and "model" are different
      // names.
      if (currentNames.contains(newText)) {
        return messages.request_gdmp_invalid_name_duplicated;
      }
      
      final Pattern p = Pattern.compile(NAMES_PATTERN);
      final Matcher m = p.matcher(newText);
      // For example, "model#1" fails on the '#', while "model-1 [b]" passes.
      return (m.find()) ? MessageFormat.format(
               messages.request_gdmp_invalid_name_character,
               SPECIAL_CHARACTERS_READABLE)
             : null;
    };
  }
  
  private Set<String> obtainCurrentNames(final IWorkspaceService workspaceService) {
    final Set<String> result = new HashSet<>();
    // GDMP.getSimpleName turns each listed GDMP file into a simple name, and repeats merge in the
    // set.
    workspaceService.listWorkspaceGDMPFiles()
                    .forEach(file -> result.add(GDMP.getSimpleName(file)));
    return result;
  }
}
