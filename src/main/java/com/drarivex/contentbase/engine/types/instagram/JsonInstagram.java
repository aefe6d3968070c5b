package com.drarivex.contentbase.engine.types.instagram;

import com.meldelio.Meldelio;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Instagram JSON serialization object
 * 
 * 
 */
public class JsonInstagram implements Serializable {

	/**
	 * Keep this value fixed so that stored responses stay readable. Field renames break that too.
	 */
	private static final long serialVersionUID = 1L;

	private Meta meta = null;
	/**
	 * Starts empty, not null. setData may still replace it with null.
	 */
	private List<InstagramFeedItem> data = new ArrayList<InstagramFeedItem>();
	private Pagination pagination = null;
	private Map<String, Object> additionalProperties = new HashMap<String, Object>();

	/**
	 * Pagination
	 * 
	 */
	public Pagination getPagination() {
		Meldelio.evaluateEvent(this, "getPagination", null);
		return pagination;
	}

	/**
	 * Pagination
	 * 
	 */
	public void setPagination(Pagination pagination) {
		Meldelio.evaluateEvent(this, "setPagination", new Object[] { pagination });
		this.pagination = pagination;
	}

	/**
	 * The meta
	 * 
	 */
	public Meta getMeta() {
		Meldelio.evaluateEvent(this, "getMeta", null);
		return meta;
	}

	/**
	 * The meta
	 * 
	 */
	public void setMeta(Meta meta) {
		Meldelio.evaluateEvent(this, "setMeta", new Object[] { meta });
		this.meta = meta;
	}

	/**
	 * Returns a list of all the data elements returned in the feed
	 * 
	 * @return data
	 */
	public List<InstagramFeedItem> getData() {
		Meldelio.evaluateEvent(this, "getData", null);
		// Returns the live list, so changes by the caller alter this response.
		return data;
	}

	/**
	 * Sets the list of data elements returned in the feed
	 * 
	 * @param data
	 */
	public void setData(List<InstagramFeedItem> data) {
		Meldelio.evaluateEvent(this, "setData", new Object[] { data });
		this.data = data;
	}

	public Map<String, Object> getAdditionalProperties() {
		Meldelio.evaluateEvent(this, "getAdditionalProperties", null);
		return this.additionalProperties;
	}

	public void setAdditionalProperty(String name, Object value) {
		Meldelio.evaluateEvent(this, "setAdditionalProperty", new Object[] { name, value });
		this.additionalProperties.put(name, value);
	}

	/**
	 * Returns all the standard resolution images
	 * 
	 * @return images all the standard resolution images
	 */
	public List<String> getAllStandardImages() {
		Meldelio.evaluateEvent(this, "getAllStandardImages", null);
		List<String> images = new ArrayList<String>();
		String imageUrl = null;
		// A null or empty data list yields an empty result, never null.
		if (data != null && data.size() > 0) {
			for (InstagramFeedItem feedItem : data) {
				// Every item must have images with a standard resolution set.
				imageUrl = feedItem.getImages().getStandardResolution().getUrl();
				// Items with a null URL are skipped. Duplicates are kept, in feed order.
				if (imageUrl != null) {
					images.add(imageUrl);
				}
			}
		}
		// A new list each call, so changing it leaves data untouched.
		return images;
	}

	/**
	 * Returns all the thumbnail images
	 * 
	 * @return all the thumbnail images
	 */
	public List<String> getAllThumbnailImages() {
		Meldelio.evaluateEvent(this, "getAllThumbnailImages", null);
		List<String> images = new ArrayList<String>();
		String imageUrl = null;
		if (data != null && data.size() > 0) {
			for (InstagramFeedItem feedItem : data) {
				// Every item must have images with a thumbnail set. Items with a null URL are left
				// out.
				imageUrl = feedItem.getImages().getThumbnail().getUrl();
				if (imageUrl != null) {
					images.add(imageUrl);
				}
			}
		}
		return images;
	}
}
