/*
 * Opens a window with an embedded browser on the server's login page, with the user name in the
 * query string. A location listener notes which sign-in provider the page passes through. It also
 * picks up the user and id from the final redirect, the one whose URL contains "end=true". Once
 * that window is disposed, a GET to the server's LoginServlet checks the name and id pair. On a
 * 201 reply with a non-empty id, the Server stores the id, each registered IServerUpdateListener
 * gets the user name, and ServerContentProvider marshals. All of this runs later on the UI thread,
 * posted there by run().
 */
package com.ibm.coderallyplugin.view.action;

import com.ibm.coderallyplugin.model.Server;
import com.ibm.coderallyplugin.shell.IServerUpdateListener;
import com.ibm.coderallyplugin.view.content.ServerContentProvider;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.logging.Logger;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTError;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.LocationEvent;
import org.eclipse.swt.browser.LocationListener;
import org.eclipse.swt.browser.TitleEvent;
import org.eclipse.swt.browser.TitleListener;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;

public class LoginAction extends Action
{
	public static final String copyrightStatement = "[Restricted Materials of IBM] - Use restricted, please refer to the \"SOURCE\nCOMPONENTS AND SAMPLE MATERIALS\" and the \"PROHIBITED USES\" terms and\nconditions in the IBM International License Agreement for non warranted IBM\nsoftware (ILA).\n\nCode Rally\n\n\u00a9 Copyright IBM Corporation 2012, 2015.\n\nU.S. Government Users Restricted Rights:  Use, duplication or disclosurerestricted by GSA ADP Schedule Contract with IBM Corp.\nFrom the ILA for non warranted IBM software:\n\nSOURCE COMPONENTS AND SAMPLE MATERIALS\n\nThe Program may include some components in source code form (\"Source\nComponents\") and other materials identified as Sample Materials. Licensee\nmay copy and modify Source Components and Sample Materials for internal use\nonly provided such use is within the limits of the license rights under this\nAgreement, provided however that Licensee may not alter or delete any\ncopyright information or notices contained in the Source Components or Sample\nMaterials. IBM provides the Source Components and Sample Materials without\nobligation of support and \"AS IS\", WITH NO WARRANTY OF ANY KIND, EITHER\nEXPRESS OR IMPLIED, INCLUDING THE WARRANTY OF TITLE, NON-INFRINGEMENT OR\nNON-INTERFERENCE AND THE IMPLIED WARRANTIES AND CONDITIONS OF MERCHANTABILITY\nAND FITNESS FOR A PARTICULAR PURPOSE.\n\nPROHIBITED USES\n\nLicensee may not use or authorize others to use the Program or any part of\nthe Program, alone or in combination with other products, in support of any\nof the following High Risk Activities: design, construction, control, or\nmaintenance of nuclear facilities, mass transit systems, air traffic control\nsystems, weapons systems, or aircraft navigation or communications, or any\nother activity where program failure could give rise to a material threat of\ndeath or serious personal injury.\n";
	private final static Logger log = Logger.getLogger("coderally");
	private final Server server;
	/**
	 * Listeners are kept in the order they were added, and one added twice is called twice.
	 */
	ArrayList<IServerUpdateListener> listeners = new ArrayList<IServerUpdateListener>();
	/**
	 * Parent of the login window, and of the error dialog shown when the server cannot be reached.
	 */
	protected Shell shell;
	
	public LoginAction(Shell shell,Server server)
	{
		this.server = server;
		this.shell=shell;
		setText("Login");
		setToolTipText("Login to this server to be able to race");
		setImageDescriptor(PlatformUI.getWorkbench().getSharedImages().getImageDescriptor(ISharedImages.IMG_OBJS_BKMRK_TSK));		
	}

	@Override
	public void run() 
	{
		// Browser and Shell widgets must be created on the UI thread, so the work is posted there
		// and run() returns at once.
		Display.getDefault().asyncExec(new Runnable()
		{
			@Override
			public void run()
			{
				try	
				{
					String url = server.getHost().startsWith("http") ? server.getHost() : "http://" + server.getHost();
					url += ":" + server.getPort() + "/" + "CodeRallyWeb/jsp/login.jsp" + "?user=" + URLEncoder.encode(String.valueOf(server.getUsername()), "UTF-8");
					// Because this runnable runs on the UI thread, getCurrent() returns the
					// display that drives the nested event loop below.
					Display display = Display.getCurrent();
					final Shell finalShell = new Shell(shell,SWT.SHELL_TRIM);
					// With no user name, the new shell is disposed before it is ever opened, and
					// no browser is created.
					if(server.getUsername() == null || server.getUsername().equals(""))
					{
						MessageDialog.openError(finalShell, "Please set username", "Before you can login you need to set your username.");
						finalShell.dispose();
						return;
					}
					finalShell.setLayout(new FillLayout());
					Browser browser = new Browser(finalShell, SWT.NONE);
					browser.addTitleListener(new TitleListener()
					{
						@Override
						public void changed(TitleEvent event)
						{
							finalShell.setText(event.title);
						}
					});
					// A local class, so it can reach finalShell and server. Its username and
					// userid stay null until the final redirect fills them in.
					class CustomListener implements LocationListener
					{
						String username = null;
						String userid = null;
						
						public String getUserid()
						{
							return userid;
						}

						public void setUserid(String userid)
						{
							this.userid = userid;
						}
						
						public String getUsername()
						{
							return username;
						}
						
						public void setUsername(String username)
						{
							this.username=username;
						}
						
						@Override
						public void changed(LocationEvent event)
						{
							// Example: ".../done?end=true&user=bob&id=42" gives
							// "end=true&user=bob&id=42". That sets username "bob", then userid
							// "42", and once both are non-null the shell is disposed, which ends
							// the loop below. A location with no "?" is parsed whole, because
							// indexOf returns -1 and -1 + 1 is 0.
							if(event.location.contains("end=true"))
							{
								String paramString = event.location.substring(event.location.indexOf("?") + 1);
								String[] params = paramString.split("&");
								for(String p : params)
								{
									// A parameter without "=", or with an empty value, leaves entry
									// one long; its value is then empty.
									String[] entry = p.split("=");
									String key = entry[0];
									String val = entry.length > 1 ? entry[1] : "";
									if(key.equals("user"))
									{
										setUsername(val);
									}
									if(key.equals("id"))
									{
										setUserid(val);
										ServerContentProvider.getInstance().marshal();
									}
									if(username != null && userid != null)
									{
										finalShell.dispose();
									}
								}
							}
						}
						
						@Override
						public void changing(LocationEvent event) 
						{
							// Runs before each navigation. The first matching provider wins: its
							// OAuth type and logout URL are stored on the server and marshalled.
							// Any URL containing "twitter" anywhere counts as the third case.
							String urlLocation = event.location;
							if(urlLocation != null)
							{
								if(urlLocation.indexOf("https://accounts.google.com")>=0)
								{
									server.setOAuthType("google");
									server.setLogoutURL("https://accounts.google.com/logout");
									ServerContentProvider.getInstance().marshal();
								}
								else if(urlLocation.indexOf("https://www.facebook.com")>=0)
								{
									server.setOAuthType("facebook");
									server.setLogoutURL("http://facebook.com");
									ServerContentProvider.getInstance().marshal();
								}
								else if(urlLocation.indexOf("twitter")>=0)
								{
									server.setOAuthType("twitter");
									server.setLogoutURL("https://twitter.com/logout");
									ServerContentProvider.getInstance().marshal();
								}
								else if(urlLocation.indexOf("https://api.weibo.com/oauth2/authorize")>=0)
								{
									server.setOAuthType("weibo");
									server.setLogoutURL("http://weibo.com/logout.php");
									ServerContentProvider.getInstance().marshal();
								}
							}
						}
					};
					CustomListener listener = new CustomListener();
					browser.addLocationListener(listener);
					browser.setBounds(0, 0, 950, 600);
					browser.setJavascriptEnabled(true);
					finalShell.pack();
					finalShell.open();
					browser.setFocus();
					
					// The URL is set only after both listeners are attached, so the very first
					// navigation already passes through changing().
					browser.setUrl(url);
					// This nested loop holds the runnable here until the window is disposed,
					// either by the listener or by the user closing it. If the user closes it,
					// userid is still null and the request below carries "id=null".
					while (!finalShell.isDisposed()) 
					{
						if (!display.readAndDispatch()) 
						{
							display.sleep();
						}
					}
					//check auth token
					String responseURL = server.getHost().startsWith("http") ? server.getHost() : "http://" + server.getHost();
					responseURL += ":" + server.getPort() + "/CodeRallyWeb/LoginServlet" + "?user=" + URLEncoder.encode(String.valueOf(server.getUsername()), "UTF-8") + "&id=" + listener.getUserid();
					HttpURLConnection connection = (HttpURLConnection) (new URL(responseURL)).openConnection();
					connection.setRequestMethod("GET");
					connection.connect();
					int code = connection.getResponseCode();
					connection.disconnect();
					// Only 201 and 403 get a reply shown to the user. Any other status code ends
					// without a message.
					if(code==201)
					{
						//server logged in - success
						server.setUniqueUserID(listener.getUserid());
						if(listener.getUserid()!=null && !listener.getUserid().equals(""))
						{
							MessageDialog.openInformation(finalShell, "Logged in", "Welcome " + server.getUsername() + "! You are now logged in.");
							notifyAllListeners(listener.getUsername());
							ServerContentProvider.getInstance().marshal();
						}	
					}
					else if(code==403)
					{
						//auth failed
						MessageDialog.openError(finalShell, "Unable to login", "You could not be logged in as your username and social media ID do not match. Please make " +
								"sure your username (right click on server> edit) is correct and you are logging in with the same social media ID as you used originally.");
					}
					// Clears the browser's session cookies so the next login starts fresh. This is
					// skipped when an exception is thrown before this point.
					Browser.clearSessions();
				}
				catch (SWTError e)
				{
					e.printStackTrace();
				} 
				catch (MalformedURLException e) 
				{
					e.printStackTrace();
				} 
				catch (IOException e) 
				{
					e.printStackTrace();
					// Only an IOException reaches the user, as a dialog. SWTError and
					// MalformedURLException are just printed.
					MessageDialog.openError(shell, "Unable to login", "The server could not be reached: " + e.getMessage());
				}
			}
		}); 
	}
	
	public void addListener(IServerUpdateListener listener)
	{
		listeners.add(listener);
	}
	
	protected void notifyAllListeners(String user)
	{
		// The size is read once, before the loop starts.
		int len = listeners.size();
		for(int i=0;i<len;i++)
		{
			listeners.get(i).update(user);
		}
	}
}
