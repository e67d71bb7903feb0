package com.lantetix.meta;

import java.io.Serializable;

/**
 * One answer of the wall's server: its code ("0" is success, see SdkUtils.errorMessageForCode),
 * the points of a query or consume, the wall page address, the points server address and an
 * optional Base64 image.
 */
public class ConfigItem implements Serializable {
	private static final long serialVersionUID = 1L;

	private String code;
	private String points;
	private String url;
	private String itglAddress;
	private String image;

	public final String getCode() {
		return code;
	}

	public final void setCode(String code) {
		this.code = code;
	}

	public final String getPoints() {
		return points;
	}

	public final void setPoints(String points) {
		this.points = points;
	}

	public final String getUrl() {
		return url;
	}

	public final void setUrl(String url) {
		this.url = url;
	}

	public final String getItglAddress() {
		return itglAddress;
	}

	public final void setItglAddress(String itglAddress) {
		this.itglAddress = itglAddress;
	}

	public final String getImage() {
		return image;
	}

	public final void setImage(String image) {
		this.image = image;
	}
}
