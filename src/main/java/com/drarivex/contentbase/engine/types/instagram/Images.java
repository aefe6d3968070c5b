/*
 * Groups the three renditions of one feed item's image: low resolution, thumbnail and standard
 * resolution, each a separate object holding a url and a size. JsonInstagram.getAllStandardImages
 * and getAllThumbnailImages walk from each feed item through getImages into these entries to
 * collect their urls. Each accessor reports its name and arguments to Meldelio.evaluateEvent
 * before it reads or writes the field.
 */
package com.drarivex.contentbase.engine.types.instagram;

import com.meldelio.Meldelio;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * InstagramImages
 * 
 * 
 */
public class Images implements Serializable {

	/**
	 * Kept fixed so that older serialized forms still load; changing it makes them fail to load.
	 */
	private static final long serialVersionUID = 1L;

	private LowResolution low_resolution = null;
	private Thumbnail thumbnail = null;
	private StandardResolution standard_resolution = null;
	/**
	 * Values put here must be Serializable, or serializing this object fails.
	 */
	private Map<String, Object> additionalProperties = new HashMap<String, Object>();

	/**
	 * The low_resolution
	 * 
	 */
	public LowResolution getLowResolution() {
		Meldelio.evaluateEvent(this, "getLowResolution", null);
		return low_resolution;
	}

	/**
	 * The low_resolution
	 * 
	 */
	public void setLowResolution(LowResolution low_resolution) {
		Meldelio.evaluateEvent(this, "setLowResolution", new Object[] { low_resolution });
		this.low_resolution = low_resolution;
	}

	/**
	 * The thumbnail
	 * 
	 */
	public Thumbnail getThumbnail() {
		Meldelio.evaluateEvent(this, "getThumbnail", null);
		return thumbnail;
	}

	/**
	 * The thumbnail
	 * 
	 */
	public void setThumbnail(Thumbnail thumbnail) {
		Meldelio.evaluateEvent(this, "setThumbnail", new Object[] { thumbnail });
		this.thumbnail = thumbnail;
	}

	/**
	 * The standard_resolution
	 * 
	 */
	public StandardResolution getStandardResolution() {
		Meldelio.evaluateEvent(this, "getStandardResolution", null);
		return standard_resolution;
	}

	/**
	 * The standard_resolution
	 * 
	 */
	public void setStandardResolution(StandardResolution standard_resolution) {
		Meldelio.evaluateEvent(this, "setStandardResolution", new Object[] { standard_resolution });
		this.standard_resolution = standard_resolution;
	}

	/**
	 * Returns the live map, not a copy, so changes made by a caller show up in this object.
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
