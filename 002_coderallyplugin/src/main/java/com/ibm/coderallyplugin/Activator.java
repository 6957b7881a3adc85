package com.ibm.coderallyplugin;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * The activator class controls the plug-in life cycle.
 */
public class Activator extends AbstractUIPlugin {

	public static final String PLUGIN_ID = "com.ibm.coderallyplugin";

	private static Activator plugin;

	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);
		// Set only after super.start, and cleared before super.stop, so getDefault is null outside
		// the bundle's active life.
		plugin = this;
	}

	@Override
	public void stop(BundleContext context) throws Exception {
		plugin = null;
		super.stop(context);
	}

	/**
	 * Returns the shared instance.
	 */
	public static Activator getDefault() {
		return plugin;
	}

	/**
	 * Returns an image descriptor for the image file at the given path in this plug-in.
	 * 
	 * @param path the path from the plug-in's root, such as icons/refresh.gif
	 */
	public static ImageDescriptor getImageDescriptor(String path) {
		// The leading "/" makes the path start at the class loader's root rather than at this
		// package.
		return ImageDescriptor.createFromURL(Activator.class.getResource("/" + path));
	}
}
