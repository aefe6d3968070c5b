/*
 * Has no typed fields, so every pagination value goes into the additional properties map. That map
 * is read and written through accessors that first report to Meldelio.evaluateEvent.
 */
package com.drarivex.contentbase.engine.types.instagram;

import com.meldelio.Meldelio;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Pagination
 * 
 * 
 */
public class Pagination implements Serializable {

	private static final long serialVersionUID = 1L;

	private Map<String, Object> additionalProperties = new HashMap<String, Object>();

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
