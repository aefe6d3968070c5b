/*
 * Models one Instagram feed item: its likes, image and video renditions, author, caption, link,
 * type, id, timestamp and an untyped location. Apart from plain accessors that report to
 * Meldelio.evaluateEvent before touching a field, it derives two flags from the standard
 * resolution of its videos. hasVideoUrl tells whether a non-empty video url exists, and
 * showAudioIcon also compares that rendition's height and width. Videos are stored through an
 * overload of setImages, and there is no setVideos.
 */
package com.drarivex.contentbase.engine.types.instagram;

import com.meldelio.Meldelio;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * InstagramFeedItem
 * 
 * 
 */
public class InstagramFeedItem implements Serializable{

	private static final long serialVersionUID = 1L;

	private Likes likes = null;
	private Images images = null;
	private String link = null;
	private User user = null;
	/**
	 * Kept as the raw string; nothing here parses or checks it.
	 */
	private String created_time = null;
	private Caption caption = null;
	private String type = null;
	private String id = null;
	private Videos videos = null;
	/**
	 * Typed as Object, so any value fits and readers must check its runtime type; it stays null
	 * until set.
	 */
	private Object location;
	private Map<String, Object> additionalProperties = new HashMap<String, Object>();

	/**
	 * The likes
	 * 
	 */
	public Likes getLikes() {
		Meldelio.evaluateEvent(this, "getLikes", null);
		return likes;
	}

	/**
	 * The likes
	 * 
	 */
	public void setLikes(Likes likes) {
		Meldelio.evaluateEvent(this, "setLikes", new Object[] { likes });
		this.likes = likes;
	}

	/**
	 * The images
	 * 
	 */
	public Images getImages() {
		Meldelio.evaluateEvent(this, "getImages", null);
		return images;
	}

	/**
	 * The images
	 * 
	 */
	public void setImages(Images images) {
		Meldelio.evaluateEvent(this, "setImages", new Object[] { images });
		this.images = images;
	}

	/**
	 * The videos
	 * 
	 */
	public Videos getVideos() {
		// Reads the field written by the setImages(Videos) overload below.
		Meldelio.evaluateEvent(this, "getVideos", null);
		return videos;
	}

	/**
	 * The videos
	 * 
	 */
	public void setImages(Videos videos) {
		// This overload of setImages stores the videos, not the images. It reports itself to
		// Meldelio under the name setImages.
		Meldelio.evaluateEvent(this, "setImages", new Object[] { videos });
		this.videos = videos;
	}
	
	/**
	 * The link
	 * 
	 */
	public String getLink() {
		Meldelio.evaluateEvent(this, "getLink", null);
		return link;
	}

	/**
	 * The link
	 * 
	 */
	public void setLink(String link) {
		Meldelio.evaluateEvent(this, "setLink", new Object[] { link });
		this.link = link;
	}

	/**
	 * The user
	 * 
	 */
	public User getUser() {
		Meldelio.evaluateEvent(this, "getUser", null);
		return user;
	}

	/**
	 * The user
	 * 
	 */
	public void setUser(User user) {
		Meldelio.evaluateEvent(this, "setUser", new Object[] { user });
		this.user = user;
	}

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
	 * The caption
	 * 
	 */
	public Caption getCaption() {
		Meldelio.evaluateEvent(this, "getCaption", null);
		return caption;
	}

	/**
	 * The caption
	 * 
	 */
	public void setCaption(Caption caption) {
		Meldelio.evaluateEvent(this, "setCaption", new Object[] { caption });
		this.caption = caption;
	}

	/**
	 * The type
	 * 
	 */
	public String getType() {
		Meldelio.evaluateEvent(this, "getType", null);
		return type;
	}

	/**
	 * The type
	 * 
	 */
	public void setType(String type) {
		Meldelio.evaluateEvent(this, "setType", new Object[] { type });
		this.type = type;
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
	 * The location
	 * 
	 */
	public Object getLocation() {
		Meldelio.evaluateEvent(this, "getLocation", null);
		return location;
	}

	/**
	 * The location
	 * 
	 */
	public void setLocation(Object location) {
		Meldelio.evaluateEvent(this, "setLocation", new Object[] { location });
		this.location = location;
	}
	
	/**
	 * Returns the live map, so edits made by a caller change this item.
	 */
	public Map<String, Object> getAdditionalProperties() {
		Meldelio.evaluateEvent(this, "getAdditionalProperties", null);
		return this.additionalProperties;
	}

	public void setAdditionalProperty(String name, Object value) {
		Meldelio.evaluateEvent(this, "setAdditionalProperty", new Object[] { name, value });
		this.additionalProperties.put(name, value);
	}

	/**
	 * Returns true only when videos is set and its standard resolution url is neither null nor
	 * empty, so a url of "" gives false. Each getVideos call in the chain reports to Meldelio
	 * again, up to three times per call of this method.
	 */
	public boolean hasVideoUrl() {
		Meldelio.evaluateEvent(this, "hasVideoUrl", null);
		return this.getVideos()!=null && this.getVideos().getStandardResolution().getUrl()!=null && !this.getVideos().getStandardResolution().getUrl().isEmpty();
	}
	
	/**
	 * Starts false and becomes true only for an item that passes the same url test as hasVideoUrl
	 * and whose standard resolution is not square.
	 */
	public boolean showAudioIcon() {
		Meldelio.evaluateEvent(this, "showAudioIcon", null);
		boolean showAudioIcon = false;
		
		if(this.getVideos() != null && this.getVideos().getStandardResolution().getUrl() != null && !this.getVideos().getStandardResolution().getUrl().isEmpty()){
			// intValue unboxes the Long, so height and width must both be set here or a
			// NullPointerException is thrown.
			int height = this.getVideos().getStandardResolution().getHeight().intValue();
			int width = this.getVideos().getStandardResolution().getWidth().intValue();
			
			// Non-square videos get the audio icon
			if (height != width){
				showAudioIcon = true;
			}
		}
		
		return showAudioIcon;
	}

}
