package com.ibm.coderallyplugin.shell.groups;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;

/**
 * A group of widgets that a window builds, throws away and builds again as its choices change.
 */
public interface ReusableGroup {

	/**
	 * Builds the group in the parent, or returns the one already built.
	 */
	Group createGroup(Composite parent);

	/**
	 * Disposes of the group's widgets; the next {@link #createGroup(Composite)} builds new ones.
	 */
	void dispose();
}
