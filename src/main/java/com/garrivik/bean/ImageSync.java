package com.garrivik.bean;

/**
 * imageUrl is set only in the constructor and has no setter.
 */
public class ImageSync {
	private String imageUrl;
	
	public ImageSync(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public String getImageUrl() {
		return imageUrl;
	}
	
}
