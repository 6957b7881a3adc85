/*
 * Shows a small borderless, always-on-top card in the bottom-right corner of the primary display,
 * with an information icon, a bold title and one wrapped row per message. Building the card makes
 * it visible at alpha 0 and starts a chain of display timers. fadeIn raises the alpha to
 * FINAL_ALPHA, fadeDelay holds it for DISPLAY_TIME, and fadeOut lowers it to zero and disposes the
 * shell. A mouse click disposes the card at any point, and each timer step checks isDisposed
 * first, so the chain simply stops. A resize listener repaints a gradient background image, and
 * the dispose listener frees the last one.
 */
package com.ibm.coderallyplugin.shell;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.wb.swt.SWTResourceManager;

/**
 * Class to notify the user that something has gone wrong or has happened.
 */
public class NotificationPopup {

	public static final String copyrightStatement = "[Restricted Materials of Example] - Use restricted, please refer to the \"SOURCE\nCOMPONENTS AND SAMPLE MATERIALS\" and the \"PROHIBITED USES\" terms and\nconditions in the Example International License Agreement for non warranted Example\nsoftware (ILA).\n\nCode Rally\n\n\u00a9 Copyright Example Corporation 2012.\n\nU.S. Government Users Restricted Rights:  Use, duplication or disclosurerestricted by GSA ADP Schedule Contract with Example Corp.\nFrom the ILA for non warranted Example software:\n\nSOURCE COMPONENTS AND SAMPLE MATERIALS\n\nThe Program may include some components in source code form (\"Source\nComponents\") and other materials identified as Sample Materials. Licensee\nmay copy and modify Source Components and Sample Materials for internal use\nonly provided such use is within the limits of the license rights under this\nAgreement, provided however that Licensee may not alter or delete any\ncopyright information or notices contained in the Source Components or Sample\nMaterials. Example provides the Source Components and Sample Materials without\nobligation of support and \"AS IS\", WITH NO WARRANTY OF ANY KIND, EITHER\nEXPRESS OR IMPLIED, INCLUDING THE WARRANTY OF TITLE, NON-INFRINGEMENT OR\nNON-INTERFERENCE AND THE IMPLIED WARRANTIES AND CONDITIONS OF MERCHANTABILITY\nAND FITNESS FOR A PARTICULAR PURPOSE.\n\nPROHIBITED USES\n\nLicensee may not use or authorize others to use the Program or any part of\nthe Program, alone or in combination with other products, in support of any\nof the following High Risk Activities: design, construction, control, or\nmaintenance of nuclear facilities, mass transit systems, air traffic control\nsystems, weapons systems, or aircraft navigation or communications, or any\nother activity where program failure could give rise to a material threat of\ndeath or serious personal injury.\n";
		
	/**
	 * Created along with the object and with no parent, so the card is a top-level shell; NO_FOCUS
	 * keeps it from taking keyboard focus when it appears.
	 */
	private Shell shell = new Shell(SWT.NO_FOCUS | SWT.ON_TOP | SWT.NO_TRIM);
	private static final Color GRADIENT_FG = SWTResourceManager.getColor(175, 238, 238);
	private static final Color GRADIENT_BG = SWTResourceManager.getColor(173, 216, 230);
	private static final Color BORDER_COLOR = SWTResourceManager.getColor(95, 158, 160);
	/**
	 * Milliseconds between fade ticks, as passed to timerExec.
	 */
	private static final int FADE_STEP = 10;
	/**
	 * Alpha gained per fade-in tick: from 0 it reaches 224 after 28 ticks, and the 29th would give
	 * 232, which is clamped to FINAL_ALPHA, roughly 290 ms in all.
	 */
	private static final int FADE_IN_ALPHA = 8;
	/**
	 * Alpha lost per fade-out tick: from 225, 112 ticks leave 1 and the 113th goes below zero, so
	 * the fade-out lasts about 1.13 s.
	 */
	private static final int FADE_OUT_ALPHA = 2;
	/**
	 * Milliseconds the card holds at peak opacity before fading out, here 12 s.
	 */
	private static final int DISPLAY_TIME = 12000;
	/**
	 * Peak opacity out of 255, so the card stays slightly see-through.
	 */
	private static final int FINAL_ALPHA = 225;
	
	/**
	 * Construct a new popup card. Takes a title and and one or more strings representing the main body.
	 * 
	 * @param title
	 * 			The title of the popup
	 * @param messages
	 * 			The strings to use for the main body of the popup.
	 */
	public NotificationPopup(String title, String... messages) {
		
		// Child labels inherit the shell background, so the gradient image shows behind them.
		shell.setBackgroundMode(SWT.INHERIT_DEFAULT);
		
		// Registered before setupLayout so that its setSize already paints the first gradient;
		// later resizes repaint it.
		shell.addListener(SWT.Resize, createGradientListener());
		shell.addListener(SWT.Dispose, new Listener() {
			public void handleEvent(Event event) {
				// Null when no resize has painted a gradient yet.
				if (shell.getBackgroundImage() != null) {
					shell.getBackgroundImage().dispose();
				}
			}
		});
		shell.addMouseListener(createMouseListener());
		
		setupLayout(title, messages);
		
		// Fading starts only after setupLayout has made the shell visible at alpha 0.
		fadeIn(shell);
	}

	// Creates the gradient on the card
	private Listener createGradientListener() {
	
		return new Listener() {
			public void handleEvent(Event event) {
				Rectangle rect = shell.getClientArea();
				// Width is clamped to at least 1 because SWT rejects a zero-width image, which a
				// zero-width client area would otherwise request.
				Image img = new Image(Display.getDefault(),  Math.max( 1, rect.width ), rect.height);
				GC gc = new GC(img);
				gc.setForeground(GRADIENT_FG);
				gc.setBackground(GRADIENT_BG);
				// The final true makes the gradient vertical, from the foreground color at the top
				// to the background color at the bottom.
				gc.fillGradientRectangle(rect.x, rect.y, rect.width, rect.height, true);
				gc.setLineWidth(2);
				gc.setForeground(BORDER_COLOR);
				// With a 2 px pen centered on the path, insetting by 1 px and shrinking by 2 keeps
				// the whole border inside the client area.
				gc.drawRectangle(rect.x + 1, rect.y + 1, rect.width - 2, rect.height - 2);
				gc.dispose();
				
				// The image it replaces is disposed, and the last one goes with the shell.
				Image old = shell.getBackgroundImage();
				shell.setBackgroundImage(img);
				if (old != null) {
					old.dispose();
				}
			}
		};
	}

	// Makes it possible to click on the card to get rid of it
	private MouseAdapter createMouseListener() {
		
		return new MouseAdapter() {
			@Override
			public void mouseDown(MouseEvent e) {
				// Disposing directly, instead of fading, also ends any pending fade timer, since
				// each one checks isDisposed before doing anything.
				shell.dispose();
			}
		};
	}

	// Sets up the layout of the popup card, coloring, etc.
	private void setupLayout(String title, String... messages) {
		shell.setLayout(new GridLayout(2, false));
		
		CLabel lblImage = new CLabel(shell, SWT.NONE);
		GridData gd_lblImage = new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING | GridData.VERTICAL_ALIGN_BEGINNING);
		gd_lblImage.horizontalAlignment = SWT.FILL;
		lblImage.setLayoutData(gd_lblImage);
		lblImage.setImage(Display.getDefault().getSystemImage(SWT.ICON_INFORMATION));
		
		CLabel lblTitle = new CLabel(shell, SWT.NONE);
		lblTitle.setFont(SWTResourceManager.getFont("Segoe UI", 11, SWT.BOLD));
		GridData gd_lblTitle = new GridData(GridData.FILL_HORIZONTAL | GridData.VERTICAL_ALIGN_CENTER);
		gd_lblTitle.horizontalAlignment = SWT.CENTER;
		gd_lblTitle.verticalAlignment = SWT.CENTER;
		lblTitle.setLayoutData(gd_lblTitle);
		lblTitle.setText(title);
		
		for (String message : messages) {
			Label lblMessage = new Label(shell, SWT.WRAP);
			// Each message takes its own row spanning both columns and grabs extra space both
			// ways, so several messages share the fixed card height.
			lblMessage.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, true, 2, 1));
			lblMessage.setText(message);
		}
		
		// Fixed size, however many messages were added.
		shell.setSize(350, 125);
		
		Rectangle clientArea = Display.getDefault().getClientArea();
		// 352 and 127 are the card's 350x125 size plus 2, leaving a 2 px gap from the right and
		// bottom edges of the client area.
		int startX = clientArea.x + clientArea.width - 352;
		int startY = clientArea.y + clientArea.height - 127;
		
		shell.setLocation(startX, startY);
		// Made visible fully transparent so fadeIn can raise the alpha from zero.
		shell.setAlpha(0);
		shell.setVisible(true);
	}

	// Creates the fade-in effect when the popup card appears
	private static void fadeIn(final Shell shell) {
		Runnable run = new Runnable() {
			public void run() {
				// A click may have disposed the card between ticks; returning without rescheduling
				// ends the chain.
				if(shell == null || shell.isDisposed())
					return;

				int cur = shell.getAlpha();
				cur += FADE_IN_ALPHA;
				// Overshoot is clamped to FINAL_ALPHA, and only then is the hold timer started, so
				// fadeDelay runs once.
				if(cur > FINAL_ALPHA) {
					shell.setAlpha(FINAL_ALPHA);
					fadeDelay(shell);
				}
				else {
					shell.setAlpha(cur);
					// Reschedules this same runnable, so one instance drives the whole fade-in.
					Display.getDefault().timerExec(FADE_STEP, this);
				}
			}
		};

		Display.getDefault().timerExec(FADE_STEP, run);
	}

	// Delays the popup card from fading out
	private static void fadeDelay(final Shell shell) {
		Runnable run = new Runnable() {
			public void run() {
				if(shell == null || shell.isDisposed())
					return;

				fadeOut(shell);
			}
		};

		// One-shot timer: after DISPLAY_TIME the card starts fading out unless it was disposed
		// meanwhile.
		Display.getDefault().timerExec(DISPLAY_TIME, run);
	}

	// Creates the fade-out effect when the popup card disappears
	private static void fadeOut(final Shell shell) {
		final Runnable run = new Runnable() {
			// Counted here: where the window system cannot show alpha, getAlpha always reports
			// 255, and a value read back each tick would never reach 0.
			private int cur = shell.getAlpha();

			public void run() {
				if(shell == null || shell.isDisposed())
					return;

				cur -= FADE_OUT_ALPHA;
				// Reaching zero or below sets the shell fully transparent and disposes it; this is
				// how the card ends when nobody clicks it.
				if(cur <= 0) {
					shell.setAlpha(0);
					shell.dispose();
				}
				else {
					shell.setAlpha(cur);
					Display.getDefault().timerExec(FADE_STEP, this);
				}
			}
		};

		Display.getDefault().timerExec(FADE_STEP, run);
	}
}
