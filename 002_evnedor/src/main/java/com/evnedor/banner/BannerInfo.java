/*
 * Holds one banner's image address, link target and link description as a serializable record that
 * is read from and written to XML, and whose equality depends on the image address alone.
 */
package com.evnedor.banner;

import com.evnedor.utils.AddressUtils;
import com.evnedor.utils.Utils;

import java.io.FileWriter;
import java.io.IOException;
import java.io.Serializable;

public class BannerInfo implements Serializable {

	private String imageAddress = null;
	private String linkAddress = null;
	private String linkDescription = null;
	
	public BannerInfo() {
	}
	
	public BannerInfo(String imageAddress, String linkAddress,
			String linkDescription) {
		super();
		this.imageAddress = imageAddress;
		this.linkAddress = linkAddress;
		this.linkDescription = linkDescription;
	}

	public String getImageAddress() {
		return imageAddress;
	}
	public void setImageAddress(String imageAddress) {
		this.imageAddress = imageAddress;
	}
	public String getLinkAddress() {
		return linkAddress;
	}
	public void setLinkAddress(String linkAddress) {
		this.linkAddress = linkAddress;
	}
	public String getLinkDescription() {
		return linkDescription;
	}
	public void setLinkDescription(String linkDescription) {
		this.linkDescription = linkDescription;
	}

	/**
	 * Only image addresses are compared, so a record whose link or description changed but whose
	 * image stays the same counts as equal, and BannerManager then keeps using the cached image
	 * file.
	 */
	@Override
	public boolean equals(Object obj) {
		if (obj instanceof BannerInfo) {
			return getImageAddress().equals(((BannerInfo) obj).getImageAddress());
		}
		return false;
	}
	
	/**
	 * Builds a sample record and writes it as XML to a file named by AddressUtils.bannerInfo, the
	 * same name BannerManager requests from the files site.
	 */
	public static void main(String[] args) {
		BannerInfo bannerInfo = new BannerInfo("http://banner-host.example/images/logo/banner.jpg", "http://banner-host.example/", "Настоящий Хостинг Сайтов");
		try (FileWriter writer = new FileWriter("C:\\ExampleVendor\\Image Upload\\" + AddressUtils.bannerInfo)) {
			Utils.getXStream().toXML(bannerInfo, writer);
		} catch (IOException e) {
		}
	}

}
