/*
 * Holds icon path strings filled in by @Translation injection; the attitudes part passes attitude
 * and native_attitude to ResourceManager.getPluginImage as plugin-relative image paths.
 */
package brilato.workspace.gui.icons;

public class Icons {

	public String reduced_logo_native;
	public String logo_native;
	public String reduced_logo;
	public String logo;

	public String native_attitude;
	public String attitude;
	
	public String native_configuration;
    public String configuration;
    
    public String normal_mode;
    public String collapse_mode;
	
	public String tooltip;
	
	public String modify_workspace_preferences;
}
