/*
 * Checks that the borderless popup card disposes its previous background Image whenever it makes a
 * new one, both on a resize and when the card is disposed, so repeated resizes leave no live
 * images behind.
 */
package com.ibm.coderallyplugin.shell;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;

/**
 * The popup card (needs a display: run under xvfb-run).
 */
class NotificationPopupTest {

	@Test
	void theCardKeepsOneBackgroundAtATime() {
		new NotificationPopup("Spectator mode", "No more races to watch");
		Shell card = null;
		for (Shell shell : Display.getDefault().getShells()) {
			// The test has no handle to the card's Shell, so it takes the last live shell without
			// trim.
			if (!shell.isDisposed() && (shell.getStyle() & SWT.NO_TRIM) != 0) {
				card = shell;
			}
		}
		Image first = card.getBackgroundImage();
		card.setSize(360, 130);
		assertTrue(first.isDisposed());
		Image second = card.getBackgroundImage();
		card.dispose();
		assertTrue(second.isDisposed());
	}
}
