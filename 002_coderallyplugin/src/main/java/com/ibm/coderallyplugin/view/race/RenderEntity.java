/*
 * One drawable item in a race frame: id, position, rotation, opacity, user name and damage, built
 * by Jackson from a frame's JSON. The image, scale and lerp behaviour are not read from JSON and
 * are set later through setters; every other field can also be updated after construction.
 */
package com.ibm.coderallyplugin.view.race;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

public class RenderEntity
{
	public static final String copyrightStatement = civ.CodeRallyCommon.copyrightStatement;
	
	//	these are only needed internally
	//	- we ask the JSON serializer to ignore them when we come through here
	public static enum LerpBehaviour {
		STANDARD,
		LIMITED_LERP
	}
	
	/**
	 * Excluded from JSON mapping so parsed entities always start with STANDARD.
	 */
	@JsonIgnore
	private LerpBehaviour lerpBehaviour = LerpBehaviour.STANDARD;

	/**
	 * Fixed at construction; the other fields can change later.
	 */
	private final int id;
	private double x, y, radians;
	private ImageEntity image;
	private float opacity, scale;
	private String user;
	private int damage;
	
	@JsonCreator
	public RenderEntity(@JsonProperty("id") int id, @JsonProperty("x") double x, @JsonProperty("y") double y, @JsonProperty("rot") double rads, @JsonProperty("opacity") float opacity, @JsonProperty("username") String user, @JsonProperty("damage") int damage) {
		this.id = id;
		this.x = x;
		this.y = y;
		this.radians = rads;
		setOpacity(opacity);
		setScale(scale); 
		this.user = user;
		this.damage = damage;
	}
	
	public int getId() {
		return id;
	}
	public double getX() {
		return x;
	}
	public void setX(double x) {
		this.x = x;
	}
	public double getY() {
		return y;
	}
	public void setY(double y) {
		this.y = y;
	}
	public double getRadians() {
		return radians;
	}
	public void setRadians(double radians) {
		this.radians = radians;
	}
	public ImageEntity getImage() {
		return image;
	}
	public void setImage(ImageEntity image) {
		this.image = image;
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

	public void setScale(float scale) {
		this.scale = scale;
	}

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public LerpBehaviour getLerpBehaviour() {
		return lerpBehaviour;
	}

	public void setLerpBehaviour(LerpBehaviour lerpBehaviour) {
		this.lerpBehaviour = lerpBehaviour;
	}
	
	
	public void setDamage(int damage) {
		this.damage = damage;
	}

	public int getDamage() {
		return damage;
	}
	
}
