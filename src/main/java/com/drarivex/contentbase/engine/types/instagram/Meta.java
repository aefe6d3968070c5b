/*
 * Carries the feed's meta-data: a nullable Long code plus a map of extra named properties. Each
 * accessor reports to Meldelio.evaluateEvent first.
 */
package com.drarivex.contentbase.engine.types.instagram;

import com.meldelio.Meldelio;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * General feed meta-data
 * 
 * 
 */
public class Meta implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Stored as given; this class does not interpret the code.
	 */
	private Long code = null;
	private Map<String, Object> additionalProperties = new HashMap<String, Object>();

	/**
	 * The code
	 * 
	 */
	public Long getCode() {
		Meldelio.evaluateEvent(this, "getCode", null);
		return code;
	}

	/**
	 * The code
	 * 
	 */
	public void setCode(Long code) {
		Meldelio.evaluateEvent(this, "setCode", new Object[] { code });
		this.code = code;
	}

	/**
	 * Returns the live map, not a copy, so edits made by a caller change this object.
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
