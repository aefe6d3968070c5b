/*
 * Holds the like count of a feed item as a nullable Long, plus a map of extra named properties.
 * Each accessor reports its name and arguments to Meldelio.evaluateEvent before it touches the
 * field.
 */
package com.drarivex.contentbase.engine.types.instagram;

import com.meldelio.Meldelio;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Likes
 * 
 * 
 */
public class Likes implements Serializable {

	private static final long serialVersionUID = 1L;
	
	/**
	 * Null means no count was set, which is not the same as zero.
	 */
	private Long count = null;
	private Map<String, Object> additionalProperties = new HashMap<String, Object>();

	/**
	 * The count
	 * 
	 */
	public Long getCount() {
		Meldelio.evaluateEvent(this, "getCount", null);
		return count;
	}

	/**
	 * The count
	 * 
	 */
	public void setCount(Long count) {
		Meldelio.evaluateEvent(this, "setCount", new Object[] { count });
		this.count = count;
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
		this.additionalProperties.put(name, value);
	}

}
