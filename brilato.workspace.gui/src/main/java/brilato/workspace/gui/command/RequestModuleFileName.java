/*
 * Asks the user for a new module file name and returns it trimmed, or null if the dialog is
 * cancelled. execute logs the command and calls requestFileName. That method prefills the dialog
 * with the file parameter and names the module in the prompt using the name parameter. A validator
 * built from the module file names in the workspace, taken once before the dialog opens, runs on
 * every edit. It rejects empty text, taken names, and disallowed characters.
 */
package brilato.workspace.gui.command;

import brilato.ase.ICategory;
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
 * To rename a module.
 */
public class RequestModuleFileName {
  public static final String ID = "brilato.workspace.gui.command.request_module_file_name";
  public static final String FILE_PARAMETER = "file";
  public static final String NAME_PARAMETER = "name";
  
  /**
   * The symbols are escaped to be literal inside a regex character class, where -, [ and ] are
   * otherwise special. The accented vowels and ñ/Ñ are accepted as plain letters.
   */
  private static final String SPECIAL_CHARACTERS_PATTERN = "\\-\\_\\[\\]" +
       "áéíóúÁÉÍÓÚàèìòùÀÈÌÒÙäëïöüÄËÏÖÜâêîôûÂÊÎÔÛñÑ";
  /**
   * A negated class matching one character that is outside ASCII letters, digits, space and the
   * allowed special characters. One occurrence is enough to reject the name.
   */
  private static final String FILES_PATTERN =
       "[^a-zA-Z0-9 " + SPECIAL_CHARACTERS_PATTERN + "]";
  /**
   * The readable version of the allowed symbols, substituted into the error message.
   */
  private static final String SPECIAL_CHARACTERS_READABLE = "-_[]";
  
  private Logger logger;
  @Inject @Translation private Messages messages;
  
  @Inject
  public void instantiateLogger(final ILoggerProvider loggerProvider) {
    // Runs by injection as the handler is created, so logger is available by the time execute is
    // called.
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
    final String dialogTitle = messages.request_module_file_name_title;
    // The dialog's starting text is the file parameter, while the prompt shows the name parameter.
    final String initialValue = file;
    final String dialogMessage = MessageFormat.format(
      messages.request_module_file_name_message, name);
    
    final IInputValidator validator = createValidatorForInputDialog(workspaceService);
    
    final InputDialog dialog = new InputDialog(shell, dialogTitle, dialogMessage,
                                               initialValue, validator);
    
    // OK stays disabled while the validator reports an error, so a returned value has passed every
    // check. Trimming keeps it the same as the text the validator examined.
    return (dialog.open() == Window.OK)
      ? dialog.getValue().trim() : null;
  }
  
  private IInputValidator createValidatorForInputDialog(final IWorkspaceService workspaceService) {
    final Set<String> currentNames = obtainCurrentNames(workspaceService);
    
    return newText -> {
      // "  core  " is checked as "core", and a blank-only entry is treated as empty.
      newText = newText.trim();
      
      if (newText.isEmpty()) {
        return messages.request_module_invalid_name_empty;
      }
      
      if (currentNames.contains(newText)) {
        // A case-sensitive exact match against the snapshot set, so "Core" and "core" do not
        // collide.
        return messages.request_module_invalid_name_duplicated;
      }
      
      final Pattern p = Pattern.compile(FILES_PATTERN);
      final Matcher m = p.matcher(newText);
      // For example, "core.old" fails because of the '.', while "core-old [1]" passes.
      return (m.find())
        ? MessageFormat.format(messages.request_module_invalid_name_character,
                               SPECIAL_CHARACTERS_READABLE)
        : null;
    };
  }
  
  private Set<String> obtainCurrentNames(final IWorkspaceService workspaceService) {
    final Set<String> result = new HashSet<>();
    // ICategory.getSimpleName maps each module file to its simple name, and repeated names are
    // kept once in the set.
    workspaceService.listWorkspaceModuleFiles()
                    .forEach(file -> result.add(ICategory.getSimpleName(file)));
    return result;
  }
}
