/*
 * Holds an immutable width and height as doubles, set once by the constructor and read through the
 * getters.
 */
package com.ibm.coderally.geo;

/**
 * A width and height in pixels.
 */
public class Dimension {

	private final double width;
	private final double height;

	public Dimension(double width, double height) {
		this.width = width;
		this.height = height;
	}

	public double getWidth() {
		return width;
	}

	public double getHeight() {
		return height;
	}
}
