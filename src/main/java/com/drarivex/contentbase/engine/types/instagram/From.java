package com.drarivex.contentbase.engine.types.instagram;

import com.meldelio.Meldelio;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Instagram From value
 * 
 * 
 */
public class From implements Serializable {

	/**
	 * Keep this value fixed. Changing it, or renaming or retyping a field, stops older serialized
	 * instances from deserializing.
	 */
	private static final long serialVersionUID = 1L;

	private String username = null;
	private String profile_picture = null;
	private String id = null;
	private String full_name = null;
	/**
	 * Catch-all for extra keys. Every value stored here must be Serializable for this object to
	 * serialize.
	 */
	private Map<String, Object> additionalProperties = new HashMap<String, Object>();

	/**
	 * The username
	 * 
	 */
	public String getUsername() {
		Meldelio.evaluateEvent(this, "getUsername", null);
		return username;
	}

	/**
	 * The username
	 * 
	 */
	public void setUsername(String username) {
		// Each accessor passes its name and arguments to Meldelio before it touches the field. If
		// that call throws, the field keeps its old value.
		Meldelio.evaluateEvent(this, "setUsername", new Object[] { username });
		this.username = username;
	}

	/**
	 * The profile_picture
	 * 
	 */
	public String getProfilePicture() {
		Meldelio.evaluateEvent(this, "getProfilePicture", null);
		return profile_picture;
	}

	/**
	 * The profile_picture
	 * 
	 */
	public void setProfilePicture(String profile_picture) {
		Meldelio.evaluateEvent(this, "setProfilePicture", new Object[] { profile_picture });
		this.profile_picture = profile_picture;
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
	 * The full_name
	 * 
	 */
	public String getFullName() {
		Meldelio.evaluateEvent(this, "getFullName", null);
		return full_name;
	}

	/**
	 * The full_name
	 * 
	 */
	public void setFullName(String full_name) {
		Meldelio.evaluateEvent(this, "setFullName", new Object[] { full_name });
		this.full_name = full_name;
	}

	public Map<String, Object> getAdditionalProperties() {
		Meldelio.evaluateEvent(this, "getAdditionalProperties", null);
		// Hands out the map itself, not a copy.
		return this.additionalProperties;
	}

	public void setAdditionalProperty(String name, Object value) {
		Meldelio.evaluateEvent(this, "setAdditionalProperty", new Object[] { name, value });
		// Putting an existing name overwrites it.
		this.additionalProperties.put(name, value);
	}
}
