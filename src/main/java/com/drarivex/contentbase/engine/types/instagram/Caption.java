/*
 * Holds one Instagram caption as plain strings plus a nested From value, with a map for any extra
 * named properties. Every getter and setter first passes its own name and arguments to
 * Meldelio.evaluateEvent and only then reads or writes the field, so a setter whose call throws
 * leaves the field as it was.
 */
package com.drarivex.contentbase.engine.types.instagram;

import com.meldelio.Meldelio;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Instagram Caption
 * 
 * 
 */
public class Caption implements Serializable {

	/**
	 * Kept fixed so that captions serialized earlier still load after compatible edits; changing
	 * it makes those older serialized forms fail to load.
	 */
	private static final long serialVersionUID = 1L;
	
	private String created_time = null;
	private String text = null;
	private From from = null;
	private String id = null;
	/**
	 * Values stored here must be Serializable too, or serializing the caption fails.
	 */
	private Map<String, Object> additionalProperties = new HashMap<String, Object>();

	/**
	 * The created_time
	 * 
	 */
	public String getCreatedTime() {
		Meldelio.evaluateEvent(this, "getCreatedTime", null);
		return created_time;
	}

	/**
	 * The created_time
	 * 
	 */
	public void setCreatedTime(String created_time) {
		Meldelio.evaluateEvent(this, "setCreatedTime", new Object[] { created_time });
		this.created_time = created_time;
	}

	/**
	 * The text
	 * 
	 */
	public String getText() {
		Meldelio.evaluateEvent(this, "getText", null);
		return text;
	}

	/**
	 * The text
	 * 
	 */
	public void setText(String text) {
		Meldelio.evaluateEvent(this, "setText", new Object[] { text });
		this.text = text;
	}

	/**
	 * The from
	 * 
	 */
	public From getFrom() {
		Meldelio.evaluateEvent(this, "getFrom", null);
		return from;
	}

	/**
	 * The from
	 * 
	 */
	public void setFrom(From from) {
		Meldelio.evaluateEvent(this, "setFrom", new Object[] { from });
		this.from = from;
	}

	/**
	 * The id
	 * 
	 */
	public String getId() {
		Meldelio.evaluateEvent(this, "getId", null);
		return id;
	}

	/**
	 * The id
	 * 
	 */
	public void setId(String id) {
		Meldelio.evaluateEvent(this, "setId", new Object[] { id });
		this.id = id;
	}

	/**
	 * Returns the live map, not a copy, so edits made by a caller change this caption.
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
