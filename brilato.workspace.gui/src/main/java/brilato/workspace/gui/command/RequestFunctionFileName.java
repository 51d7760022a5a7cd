/*
 * Asks the user for a new function file name and returns the trimmed text, or null on cancel.
 * execute logs the command and calls requestFileName. That method prefills the dialog with the
 * file parameter and formats the prompt with the name parameter. Before the dialog opens, a
 * validator is built over a snapshot of the function file names already in the workspace. On each
 * edit it rejects empty text, names already taken, and characters outside the allowed set.
 */
package brilato.workspace.gui.command;

import brilato.ase.IScript;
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
 * To request the new file name of an function.
 */
public class RequestFunctionFileName {
  public static final String ID = "brilato.workspace.gui.command.request_function_file_name";
  public static final String FILE_PARAMETER = "file";
  public static final String NAME_PARAMETER = "name";
  
  /**
   * The hyphen, underscore and brackets are escaped because they have meaning inside a regex
   * character class. The accented vowels and ñ/Ñ are added as plain letters.
   */
  private static final String SPECIAL_CHARACTERS_PATTERN = "\\-\\_\\[\\]" +
       "áéíóúÁÉÍÓÚàèìòùÀÈÌÒÙäëïöüÄËÏÖÜâêîôûÂÊÎÔÛñÑ";
  /**
   * Matches one character that is not an ASCII letter, digit, space or allowed special character.
   * Any such character anywhere makes the name invalid.
   */
  private static final String FILES_PATTERN =
       "[^a-zA-Z0-9 " + SPECIAL_CHARACTERS_PATTERN + "]";
  /**
   * The unescaped symbols, used only to fill in the error message.
   */
  private static final String SPECIAL_CHARACTERS_READABLE = "-_[]";
  
  private Logger logger;
  @Inject @Translation private Messages messages;
  
  @Inject
  public void instantiateLogger(final ILoggerProvider loggerProvider) {
    // Set by method injection when the handler is built, which happens before execute is called.
    logger = loggerProvider.getClassLogger(getClass());
  }
  
  @Execute
  public String execute(@Named(IServiceConstants.ACTIVE_SHELL) final Shell shell,
                        @Named(FILE_PARAMETER) final String file,
                        @Named(NAME_PARAMETER) final String name,
                        final IWorkspaceService workspaceService) {
    logger.info(messages.command_executed, ID);
    
    return requestFileName(shell, file, name, workspaceService);
  }
  
  private String requestFileName(final Shell shell, final String file,
                                 final String name,
                                 final IWorkspaceService workspaceService) {
    final String dialogTitle = messages.request_function_file_name_title;
    // The dialog starts with the file parameter, while the prompt below shows the name parameter,
    // so the two values play different roles.
    final String initialValue = file;
    final String dialogMessage = MessageFormat.format(
      messages.request_function_file_name_message, name);
    
    final IInputValidator validator = createValidatorForInputDialog(workspaceService);
    
    final InputDialog dialog = new InputDialog(shell, dialogTitle, dialogMessage,
                                               initialValue, validator);
    
    // An invalid name keeps OK disabled, so any text returned has passed validation. It is trimmed
    // the same way the validator trims it.
    return (dialog.open() == Window.OK)
      ? dialog.getValue().trim() : null;
  }
  
  private IInputValidator createValidatorForInputDialog(final IWorkspaceService workspaceService) {
    final Set<String> currentNames = obtainCurrentNames(workspaceService);
    
    return newText -> {
      // Leading and trailing spaces are ignored, so "  calc  " is tested as "calc", and all-blank
      // input becomes empty.
      newText = newText.trim();
      
      if (newText.isEmpty()) {
        return messages.request_function_invalid_name_empty;
      }
      
      // The set was filled before the dialog opened, and the comparison is case-sensitive, so
      // "Calc" and "calc" are different names.
      if (currentNames.contains(newText)) {
        return messages.request_function_invalid_name_duplicated;
      }
      
      final Pattern p = Pattern.compile(FILES_PATTERN);
      final Matcher m = p.matcher(newText);
      // For example, "calc.v1" is rejected because of the '.', while "calc_v1 [old]" is accepted.
      return (m.find())
        ? MessageFormat.format(messages.request_function_invalid_name_character,
                               SPECIAL_CHARACTERS_READABLE)
        : null;
    };
  }
  
  private Set<String> obtainCurrentNames(final IWorkspaceService workspaceService) {
    final Set<String> result = new HashSet<>();
    // IScript.getSimpleName reduces each function file to its simple name, and repeated names
    // collapse into one entry in the set.
    workspaceService.listWorkspaceFunctionFiles()
                    .forEach(file -> result.add(IScript.getSimpleName(file)));
    return result;
  }
}
