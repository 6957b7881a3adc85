/*
 * Loads a picture from the plugin bundle's resources folder and resizes it once, when the object
 * is built. The result is stored as an ARGB BufferedImage. Opacity and scale are kept alongside it
 * for callers to read.
 */
package com.ibm.coderallyplugin.view.race;

import com.ibm.coderallyplugin.Activator;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import javax.imageio.ImageIO;

import org.eclipse.core.runtime.Platform;
import org.osgi.framework.Bundle;

public class ImageEntity
{
	public static final String copyrightStatement = civ.CodeRallyCommon.copyrightStatement;
	private float opacity;
	private float scale;
	private String imageURI;
	private BufferedImage image;

	public ImageEntity(float opacity, float scale, String imageURI) {
		this.opacity = opacity;
		this.scale = scale;
		this.imageURI = imageURI;
		InputStream imageStream = null;
		try {
			Bundle bundle = Platform.getBundle(Activator.getDefault().getBundle().getSymbolicName());
			// The URI is appended to "/resources", so "/car.png" resolves to "/resources/car.png"
			// inside the bundle.
			URL defaultFileURL = bundle.getEntry("/resources" + imageURI);
			imageStream = defaultFileURL.openStream();
			image = ImageIO.read(imageStream);
			// Dimensions are truncated to ints, so a 0.5 scale on a 201x100 image gives 100x50.
			image = createBufferedImage(image.getScaledInstance((int) (scale*image.getWidth()), (int) (scale*image.getHeight()), Image.SCALE_SMOOTH));
		} catch (IOException e) {
			// Read failures surface as unchecked exceptions, so a missing image stops
			// construction.
			throw new RuntimeException(e);
		}finally{
			// Stream close errors are swallowed so they cannot hide the loaded image or an earlier
			// exception.
			if(imageStream != null)
				try {
					imageStream.close();
				} catch (IOException e) {
				}
		}

	}

	public float getOpacity() {
		return opacity;
	}

	public void setOpacity(float opacity) {
		this.opacity = opacity;
	}

	public float getScale() {
		return scale;
	}

	/**
	 * Only updates the stored value; the image already loaded is not resized.
	 */
	public void setScale(float scale) {
		this.scale = scale;
	}

	public BufferedImage getBufferedImage() {
		return image;
	}

	public String getImageURI() {
		return imageURI;
	}
	
	/**
	 * Redraws the scaled AWT Image into a new ARGB buffer so transparency is kept and pixels are
	 * directly accessible.
	 */
	private static BufferedImage createBufferedImage(java.awt.Image i)
	{
		BufferedImage bi = new BufferedImage(i.getWidth(null), i.getHeight(null), BufferedImage.TYPE_INT_ARGB);
		java.awt.Graphics g = bi.createGraphics();
		g.drawImage(i, 0, 0, null);
		g.dispose();
		return bi;
	}
}
