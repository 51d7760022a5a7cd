package brilato.ase.service;

import brilato.ase.Function;
import brilato.ase.Module;
import brilato.ase.ModuleBinding;
import brilato.ase.Repository;
import brilato.ase.Snippet;

/**
 * The selected scripts and categories. A module, a function and a module binding exclude each
 * other, and so do a repository and a snippet. Setting one puts it into the application context by
 * its class and posts ASE/&lt;KIND&gt;/SELECTION.
 */
public interface IASEService {

	Module getSelectedModule();

	void setSelectedModule(Module module);

	Function getSelectedFunction();

	void setSelectedFunction(Function function);

	ModuleBinding getSelectedModuleBinding();

	void setSelectedModuleBinding(ModuleBinding moduleBinding);

	Repository getSelectedRepository();

	void setSelectedRepository(Repository repository);

	Snippet getSelectedSnippet();

	void setSelectedSnippet(Snippet snippet);
}
