/*
 * Opens the workspace file behind an IAIFile in the workbench's default editor for that file's
 * name. There are two guards first. A missing wrapper or file handle tells the user to create an
 * agent so the AI project exists. A handle whose resource is absent gets a plain "File not
 * found!". Both log a warning and show a message through CodeRallyEclipseUtil, and a failure to
 * open the editor is only logged.
 */
package com.ibm.coderallyplugin.view.action;

import com.ibm.coderallyplugin.view.content.IAIFile;
import com.ibm.coderallyplugin.web.CodeRallyEclipseUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.jface.action.Action;
import org.eclipse.ui.IEditorDescriptor;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.FileEditorInput;

public class OpenFileInEditorAction extends Action
{
	public final static String copyrightStatement = "[Restricted Materials of IBM] - Use restricted, please refer to the \"SOURCE\nCOMPONENTS AND SAMPLE MATERIALS\" and the \"PROHIBITED USES\" terms and\nconditions in the IBM International License Agreement for non warranted IBM\nsoftware (ILA).\n\nCode Rally\n\n\u00a9 Copyright IBM Corporation 2012.\n\nU.S. Government Users Restricted Rights:  Use, duplication or disclosurerestricted by GSA ADP Schedule Contract with IBM Corp.\nFrom the ILA for non warranted IBM software:\n\nSOURCE COMPONENTS AND SAMPLE MATERIALS\n\nThe Program may include some components in source code form (\"Source\nComponents\") and other materials identified as Sample Materials. Licensee\nmay copy and modify Source Components and Sample Materials for internal use\nonly provided such use is within the limits of the license rights under this\nAgreement, provided however that Licensee may not alter or delete any\ncopyright information or notices contained in the Source Components or Sample\nMaterials. IBM provides the Source Components and Sample Materials without\nobligation of support and \"AS IS\", WITH NO WARRANTY OF ANY KIND, EITHER\nEXPRESS OR IMPLIED, INCLUDING THE WARRANTY OF TITLE, NON-INFRINGEMENT OR\nNON-INTERFERENCE AND THE IMPLIED WARRANTIES AND CONDITIONS OF MERCHANTABILITY\nAND FITNESS FOR A PARTICULAR PURPOSE.\n\nPROHIBITED USES\n\nLicensee may not use or authorize others to use the Program or any part of\nthe Program, alone or in combination with other products, in support of any\nof the following High Risk Activities: design, construction, control, or\nmaintenance of nuclear facilities, mass transit systems, air traffic control\nsystems, weapons systems, or aircraft navigation or communications, or any\nother activity where program failure could give rise to a material threat of\ndeath or serious personal injury.\n";
	private static final Logger log = Logger.getLogger("coderally");
	/**
	 * May be null. run() checks it before any use.
	 */
	IAIFile ai;
	
	public OpenFileInEditorAction(IAIFile file)
	{
		ai=file;
	}
	
	@Override
	public void run()
	{
		// Covers both a null wrapper and a wrapper with no file. In either case no editor lookup
		// happens.
		if(ai==null || ai.getFile()==null)
		{
			log.log(Level.WARNING, "Attempting to open AI class - file does not exist!");
			CodeRallyEclipseUtil.showMessage("The AI could not be found in the workspace. Create a new agent in the workspace in order to ensure the AI project is created.");
			return;
		}

		// A file handle can exist without its resource, and exists() tells the two apart.
		if(!ai.getFile().exists())
		{
			log.log(Level.WARNING, "Attempting to open AI class - file does not exist!");
			CodeRallyEclipseUtil.showMessage("File not found!");
			return;
		}
		
		try
		{
			// Assumes an active workbench window and page. The editor is picked from the registry
			// by file name, so a name ending ".java" opens whichever editor is registered as the
			// default for that extension.
			IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
			IEditorDescriptor desc = PlatformUI.getWorkbench().getEditorRegistry().getDefaultEditor(ai.getFile().getName());
			page.openEditor(new FileEditorInput(ai.getFile()), desc.getId());
		}
		catch (PartInitException e)
		{
			// An editor that fails to start is only logged with the AI's name. Unlike the guards
			// above, the user sees no message.
			log.log(Level.WARNING, "Unable to open AI class: " + ai.getName(), e);
			return;
		}
	}
}
