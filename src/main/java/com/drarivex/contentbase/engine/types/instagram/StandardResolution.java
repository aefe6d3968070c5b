/*
 * Describes the standard resolution rendition by its url and its nullable width and height, plus
 * extra named properties. InstagramFeedItem reads it through Videos to decide hasVideoUrl and
 * showAudioIcon. JsonInstagram reads it through Images to collect image urls.
 */
package com.drarivex.contentbase.engine.types.instagram;

import com.meldelio.Meldelio;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * StandardResolution
 * 
 * 
 */
public class StandardResolution implements Serializable {

	/**
	 * Kept fixed so that older serialized forms still load.
	 */
	private static final long serialVersionUID = 1L;
	
	private String url = null;
	/**
	 * showAudioIcon unboxes width and height, so for a video whose url is non-empty both must be
	 * set.
	 */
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
	 * Returns the live map, so changes made by a caller show up in this object.
	 */
	public Map<String, Object> getAdditionalProperties() {
		Meldelio.evaluateEvent(this, "getAdditionalProperties", null);
		return this.additionalProperties;
	}

	public void setAdditionalProperty(String name, Object value) {
		Meldelio.evaluateEvent(this, "setAdditionalProperty", new Object[] { name, value });
		// A name that is already present has its value overwritten.
		this.additionalProperties.put(name, value);
	}

}
