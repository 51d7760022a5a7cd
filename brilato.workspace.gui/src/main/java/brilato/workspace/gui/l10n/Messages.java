/*
 * Holds the user-facing texts of the workspace GUI as plain String fields, one per key, with no
 * methods or logic of its own. A consumer such as WorkspaceAttitudesPart declares a Messages field
 * with @Inject and @Translation, and the Eclipse e4 translation support fills each field from the
 * bundle entry whose key matches the field name. No field has an initializer, so every text comes
 * only from the bundle, and a Messages built without injection holds null in every field. Fields
 * are grouped by the kind of object and the action they describe.
 */
package brilato.workspace.gui.l10n;

/**
 * Callers read the fields directly, as in messages.loading; renaming a field changes the key it is
 * filled from, so the bundle entries must be renamed with it.
 */
public class Messages {

    /**
     * Fields must stay public and non-final, because the injector writes them after construction.
     */
    public String loading;
    
    /**
     * Each folder condition has its own field, so adding a new folder condition needs both a new
     * field here and a new bundle entry.
     */
    public String invalid_workspace_folder;

    public String read_only_folder;

    public String not_readable_folder;

    public String invalid_folder;
    
    // X experts, X criterias and x alternatives
    public String x_experts;
    public String x_criteria;
    public String x_alternatives;
    
    public String select;
    public String filter;
    public String folder;
    
    /**
     * These two are separate from view_mode_normal and view_mode_collapse further down; each pair
     * is filled from its own keys, so editing one pair's texts leaves the other unchanged.
     */
    public String normal_mode;
    public String collapse_mode;
    
    /**
     * The configuration, attitude, gdmp, repository, module, function, module_binding and snippet
     * groups repeat one key pattern; a new kind needs its own copy of every key.
     */
    public String overwrite_current_configuration_title;

    public String overwrite_current_configuration_message;

    
    /**
     * Empty, bad character and duplicate name are three separate checks, each with its own text.
     */
    public String request_configuration_invalid_name_empty;

    public String request_configuration_invalid_name_character;

    public String request_configuration_invalid_name_duplicated;

    /**
     * The configuration, attitude and gdmp groups name this key
     * request_<kind>_name_fail_with_exception_x, while the repository, module, function,
     * module_binding and snippet groups use request_<kind>_file_name_fail_with_exception_x.
     */
    public String request_configuration_name_fail_with_exception_x;

    public String restore_configuration_confirm_title;

    public String restore_configuration_confirm_body;

    public String remove_configuration_confirm_title;

    public String remove_configuration_confirm_body;

    /**
     * The configuration and gdmp groups declare both a default name and an x_copy name, while the
     * attitude group declares only attitude_default_name.
     */
    public String configuration_default_name;
    
    public String configuration_x_copy_name;

    public String request_configuration_file_name_title;

    public String request_configuration_file_name_message;

    
    public String clone_gdmp_x_fail;
    
    public String clone_gdmp_fail;
    
    public String command_can_executed_result;
    
    public String command_executed; 

    
    public String view_mode_collapse;
    
    public String view_mode_not_defined_used_mode_x;

    public String view_mode_normal;
    
    public String view_mode_x_setted;
    
    public String restore_configuration_fail;

    public String restore_configuration_x_fail;
    
    public String remove_configuration_fail;

    public String remove_configuration_x_fail;

    public String record_configuration_fail;

    public String record_configuration_x_fail;
    
    
    /**
     * The attitude group continues further down: its restore, remove and record failure texts
     * follow configure_workspace_description.
     */
    public String overwrite_current_attitude_title;

    public String overwrite_current_attitude_message;

    
    public String request_attitude_invalid_name_empty;

    public String request_attitude_invalid_name_character;

    public String request_attitude_invalid_name_duplicated;

    public String request_attitude_name_fail_with_exception_x;

    public String restore_attitude_confirm_title;

    public String restore_attitude_confirm_body;

    public String remove_attitude_confirm_title;

    public String remove_attitude_confirm_body;

    public String attitude_default_name;

    public String request_attitude_file_name_title;

    public String request_attitude_file_name_message;

   
    /**
     * The gdmp name checks are declared further down, after workspace_files, and still follow the
     * same empty, character and duplicated split.
     */
    public String new_gdmp_x_fail;
    
    public String new_gdmp_fail;
    
    public String remove_gdmp_confirm_title;

    public String remove_gdmp_confirm_body;
    
    public String remove_gdmp_x_fail;
    
    public String remove_gdmp_fail;
    
    public String gdmp_default_name;
    
    public String gdmp_x_copy_name;
    
    public String request_gdmp_file_name_title;

    public String request_gdmp_file_name_message;
    
    /**
     * New and open failures of a gdmp each have their own key, so the text shown tells which of
     * the two steps failed.
     */
    public String gdmp_new_fail_with_exception_x;
    
    public String gdmp_open_fail_with_exception_x;
    
    public String workspace_problems_view_mode;

    
    /**
     * Button labels are shared by all dialogs, so editing one changes every dialog that uses it.
     */
    public String button_apply;

    public String button_ok;

    public String button_cancel;

    public String button_restore;

    
    /**
     * Title and description are separate keys for the workspace configuration, so each can be
     * changed alone.
     */
    public String configure_workspace;

    public String configure_workspace_description;
    
    
    public String restore_attitude_fail;

    public String restore_attitude_x_fail;
    
    public String remove_attitude_fail;

    public String remove_attitude_x_fail;

    public String record_attitude_fail;

    public String record_attitude_x_fail;
    
    public String workspace_files;
    
    public String request_gdmp_invalid_name_empty;

    public String request_gdmp_invalid_name_character;

    public String request_gdmp_invalid_name_duplicated;

    public String request_gdmp_name_fail_with_exception_x;
    
    /**
     * The flush and clear texts are kept apart so the message tells which preferences step failed.
     */
    public String preferences_x_flush_fail;

    public String preferences_x_clear_fail;
    
    
    /**
     * The repository, module, function, module_binding and snippet groups each declare the same
     * sixteen keys: new, remove and edit each in a plain and an _x form, a confirm title and body
     * for remove, the file name title and message, three name checks, and three
     * fail_with_exception_x texts.
     */
    public String new_repository_fail;

    public String new_repository_x_fail;
    
    public String remove_repository_confirm_title;

    public String remove_repository_confirm_body;
    
    public String remove_repository_fail;

    public String remove_repository_x_fail;
    
    public String edit_repository_fail;

    public String edit_repository_x_fail;
    
    
    /**
     * Order inside the class does not matter to injection; title and message appear in either
     * order here.
     */
    public String request_repository_file_name_message;
    
    public String request_repository_file_name_title;

    public String request_repository_invalid_name_empty;

    public String request_repository_invalid_name_character;

    public String request_repository_invalid_name_duplicated;
    
    /**
     * Unlike the configuration, attitude and gdmp groups, this failure key includes file_name; a
     * new kind copied from this group should follow this form.
     */
    public String request_repository_file_name_fail_with_exception_x;
    

    public String repository_new_fail_with_exception_x;

    public String repository_edit_fail_with_exception_x;

    
    
    
    /**
     * Same sixteen keys as the repository group, with module in place of repository.
     */
    public String new_module_fail;

    public String new_module_x_fail;
    
    public String remove_module_confirm_title;

    public String remove_module_confirm_body;
    
    public String remove_module_fail;

    public String remove_module_x_fail;
    
    public String edit_module_fail;

    public String edit_module_x_fail;
    
    
    public String request_module_file_name_message;
    
    public String request_module_file_name_title;

    public String request_module_invalid_name_empty;

    public String request_module_invalid_name_character;

    public String request_module_invalid_name_duplicated;
    
    public String request_module_file_name_fail_with_exception_x;
    

    public String module_new_fail_with_exception_x;

    public String module_edit_fail_with_exception_x;

    
    
    
    /**
     * Same sixteen keys as the repository group, with function in place of repository.
     */
    public String new_function_fail;

    public String new_function_x_fail;
    
    public String remove_function_confirm_title;

    public String remove_function_confirm_body;
    
    public String remove_function_fail;

    public String remove_function_x_fail;
    
    public String edit_function_fail;

    public String edit_function_x_fail;
    
    
    public String request_function_file_name_title;

    public String request_function_file_name_message;
    
    public String request_function_invalid_name_empty;

    public String request_function_invalid_name_character;

    public String request_function_invalid_name_duplicated;
    
    public String request_function_file_name_fail_with_exception_x;
    

    public String function_new_fail_with_exception_x;

    public String function_edit_fail_with_exception_x;

    
    
    
    /**
     * The kind name itself contains an underscore, so each key here has module_binding in full, as
     * in request_module_binding_file_name_title.
     */
    public String new_module_binding_fail;

    public String new_module_binding_x_fail;
    
    public String remove_module_binding_confirm_title;

    public String remove_module_binding_confirm_body;
    
    public String remove_module_binding_fail;

    public String remove_module_binding_x_fail;
    
    public String edit_module_binding_fail;

    public String edit_module_binding_x_fail;
    
    
    public String request_module_binding_file_name_title;
    
    public String request_module_binding_file_name_message;
    
    public String request_module_binding_invalid_name_empty;

    public String request_module_binding_invalid_name_character;

    public String request_module_binding_invalid_name_duplicated;
    
    public String request_module_binding_file_name_fail_with_exception_x;
    

    public String module_binding_new_fail_with_exception_x;

    public String module_binding_edit_fail_with_exception_x;

    
    

    
    /**
     * Same sixteen keys as the repository group, with snippet in place of repository.
     */
    public String new_snippet_fail;

    public String new_snippet_x_fail;
    
    public String remove_snippet_confirm_title;

    public String remove_snippet_confirm_body;
    
    public String remove_snippet_fail;

    public String remove_snippet_x_fail;
    
    public String edit_snippet_fail;

    public String edit_snippet_x_fail;
    
    
    public String request_snippet_file_name_message;
    
    public String request_snippet_file_name_title;

    public String request_snippet_invalid_name_empty;

    public String request_snippet_invalid_name_character;

    public String request_snippet_invalid_name_duplicated;
    
    public String request_snippet_file_name_fail_with_exception_x;
    

    public String snippet_new_fail_with_exception_x;

    public String snippet_edit_fail_with_exception_x;

    
    /**
     * The import keys for gdmp are only a plain and an _x pair, with no confirm or name-check
     * texts.
     */
    public String import_gdmp_fail;
    
    public String import_gdmp_x_fail;

    // GDMP wizard
    public String gdmp_wizard_title;
    /**
     * The wizard has its own title and description keys, separate from the request_gdmp_file_name
     * title and message.
     */
    public String gdmp_wizard_description;
    public String gdmp_experts;
    public String gdmp_criteria;
    public String gdmp_alternatives;

    // Script dialogs: the kinds of categories and scripts, and the fields
    public String kind_module;
    /**
     * Five kind labels, one for each of the five script groups above.
     */
    public String kind_function;
    public String kind_module_binding;
    public String kind_repository;
    public String kind_snippet;
    public String script_name;
    public String script_text;
    /**
     * The script dialog declares only the empty and duplicated checks, with no character check as
     * in the request_<kind>_invalid_name groups.
     */
    public String script_invalid_name_empty;
    public String script_invalid_name_duplicated;
}
