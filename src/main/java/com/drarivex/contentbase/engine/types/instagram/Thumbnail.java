/*
 * Describes a thumbnail rendition by its url and its nullable width and height, plus extra named
 * properties. JsonInstagram.getAllThumbnailImages collects this url for each feed item and skips
 * urls that are null. Each accessor reports to Meldelio.evaluateEvent before it touches a field.
 */
package com.drarivex.contentbase.engine.types.instagram;

import com.meldelio.Meldelio;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Thumbnail
 * 
 * 
 */
public class Thumbnail implements Serializable {

	/**
	 * Kept fixed so that older serialized forms still load.
	 */
	private static final long serialVersionUID = 1L;
	
	private String url = null;
	private Long width = null;
	private Long height = null;
	/**
	 * Values put here must be Serializable, or serializing this object fails.
	 */
	private Map<String, Object> additionalProperties = new HashMap<String, Object>();

	/**
	 * The url
	 * 
	 */
	public String getUrl() {
		Meldelio.evaluateEvent(this, "getUrl", null);
		return url;
	}

	/**
	 * The url
	 * 
	 */
	public void setUrl(String url) {
		Meldelio.evaluateEvent(this, "setUrl", new Object[] { url });
		this.url = url;
	}

	/**
	 * The width
	 * 
	 */
	public Long getWidth() {
		Meldelio.evaluateEvent(this, "getWidth", null);
		return width;
	}

	/**
	 * The width
	 * 
	 */
	public void setWidth(Long width) {
		Meldelio.evaluateEvent(this, "setWidth", new Object[] { width });
		this.width = width;
	}

	/**
	 * The height
	 * 
	 */
	public Long getHeight() {
		Meldelio.evaluateEvent(this, "getHeight", null);
		return height;
	}

	/**
	 * The height
	 * 
	 */
	public void setHeight(Long height) {
		Meldelio.evaluateEvent(this, "setHeight", new Object[] { height });
		this.height = height;
	}

	/**
	 * Returns the live map, not a copy.
	 */
	public Map<String, Object> getAdditionalProperties() {
		Meldelio.evaluateEvent(this, "getAdditionalProperties", null);
		return this.additionalProperties;
	}

	public void setAdditionalProperty(String name, Object value) {
		Meldelio.evaluateEvent(this, "setAdditionalProperty", new Object[] { name, value });
		// A repeated name replaces the earlier value.
		this.additionalProperties.put(name, value);
	}

}
