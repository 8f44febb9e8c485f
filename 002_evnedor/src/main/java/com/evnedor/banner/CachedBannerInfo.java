/*
 * Pairs a BannerInfo with a string for its cached image in a serializable holder; it is built
 * empty or through the two-argument constructor, then read and changed through getters and
 * setters.
 */
package com.evnedor.banner;

import java.io.Serializable;

public class CachedBannerInfo implements Serializable {
	
	private BannerInfo bannerInfo = null;
	private String cachedImage = null;

	/**
	 * Leaves both fields null, so callers must use the setters before relying on either getter.
	 */
	public CachedBannerInfo() {
	}
	
	public CachedBannerInfo(BannerInfo bannerInfo, String cachedImage) {
		super();
		this.bannerInfo = bannerInfo;
		this.cachedImage = cachedImage;
	}
	
	public BannerInfo getBannerInfo() {
		return bannerInfo;
	}
	public void setBannerInfo(BannerInfo bannerInfo) {
		this.bannerInfo = bannerInfo;
	}
	public String getCachedImage() {
		return cachedImage;
	}
	public void setCachedImage(String cachedImage) {
		this.cachedImage = cachedImage;
	}

}
