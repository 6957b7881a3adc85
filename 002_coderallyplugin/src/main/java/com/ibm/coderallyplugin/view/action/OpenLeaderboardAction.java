/*
 * Opens the server's leaderboard page in a workbench browser, named after the server's alias and
 * passing the current user name. The URL is built from host, port and user name as in the login
 * action. The difference is that the user name is appended as is, without URL encoding, and a null
 * name becomes "null". Both failure cases tell the user to check the logs and record a warning
 * with the exception.
 */
package com.ibm.coderallyplugin.view.action;

import com.ibm.coderallyplugin.model.Server;
import com.ibm.coderallyplugin.web.CodeRallyEclipseUtil;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.jface.action.Action;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.browser.IWebBrowser;
import org.eclipse.ui.browser.IWorkbenchBrowserSupport;

public class OpenLeaderboardAction extends Action
{
	public static final String copyrightStatement = "[Restricted Materials of IBM] - Use restricted, please refer to the \"SOURCE\nCOMPONENTS AND SAMPLE MATERIALS\" and the \"PROHIBITED USES\" terms and\nconditions in the IBM International License Agreement for non warranted IBM\nsoftware (ILA).\n\nCode Rally\n\n\u00a9 Copyright IBM Corporation 2012.\n\nU.S. Government Users Restricted Rights:  Use, duplication or disclosurerestricted by GSA ADP Schedule Contract with IBM Corp.\nFrom the ILA for non warranted IBM software:\n\nSOURCE COMPONENTS AND SAMPLE MATERIALS\n\nThe Program may include some components in source code form (\"Source\nComponents\") and other materials identified as Sample Materials. Licensee\nmay copy and modify Source Components and Sample Materials for internal use\nonly provided such use is within the limits of the license rights under this\nAgreement, provided however that Licensee may not alter or delete any\ncopyright information or notices contained in the Source Components or Sample\nMaterials. IBM provides the Source Components and Sample Materials without\nobligation of support and \"AS IS\", WITH NO WARRANTY OF ANY KIND, EITHER\nEXPRESS OR IMPLIED, INCLUDING THE WARRANTY OF TITLE, NON-INFRINGEMENT OR\nNON-INTERFERENCE AND THE IMPLIED WARRANTIES AND CONDITIONS OF MERCHANTABILITY\nAND FITNESS FOR A PARTICULAR PURPOSE.\n\nPROHIBITED USES\n\nLicensee may not use or authorize others to use the Program or any part of\nthe Program, alone or in combination with other products, in support of any\nof the following High Risk Activities: design, construction, control, or\nmaintenance of nuclear facilities, mass transit systems, air traffic control\nsystems, weapons systems, or aircraft navigation or communications, or any\nother activity where program failure could give rise to a material threat of\ndeath or serious personal injury.\n";
	private final static Logger log = Logger.getLogger("coderally");
	/**
	 * Supplies host, port, user name and alias each time run() is called, so later edits to the
	 * Server show up on the next click.
	 */
	private Server server;
	
	public OpenLeaderboardAction(Server server)
	{
		this.server = server;
		setText("Leaderboard");
		setToolTipText("View the leaderboards");
		setImageDescriptor(PlatformUI.getWorkbench().getSharedImages().getImageDescriptor(ISharedImages.IMG_OBJS_BKMRK_TSK));		

	}

	@Override
	public void run() 
	{
		try	
		{
			String url = server.getHost().startsWith("http") ? server.getHost() : "http://" + server.getHost();
			url += ":" + server.getPort() + "/" + "CodeRallyWeb/Leaderboard" + "?currUser=" + server.getUsername();
			
			IWorkbenchBrowserSupport support = PlatformUI.getWorkbench().getBrowserSupport();
			// The string is the browser id that the workbench uses to find or create the browser.
			// It is built from the alias, so each server gets its own leaderboard browser.
			IWebBrowser browser = support.createBrowser(server.getAlias() + " Leaderboard");
			
			browser.openURL(new URL(url));
		
		}
		catch (PartInitException e) 
		{
			CodeRallyEclipseUtil.showMessage("Unable to open Leaderboard. Check error logs for more info.");
			log.log(Level.WARNING, "Unable to open leaderboard.", e);
		}
		catch (MalformedURLException e) 
		{
			CodeRallyEclipseUtil.showMessage("Unable to open Leaderboard. Check error logs for more info.");
			log.log(Level.WARNING, "Unable to open leaderboard.", e);
		}
	}
}
