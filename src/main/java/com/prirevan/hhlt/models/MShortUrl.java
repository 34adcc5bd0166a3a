/*
 * Holds one share link record for a location: the link type, related record and creator ids,
 * address, URL parameters, the link itself, the share start, end and share times as strings, a
 * time-span value and a JSON detail string. Each field is read and written through a plain getter
 * and setter, with nothing checked or converted on set. The class is serializable and can also
 * produce a random six-digit numeric code on request.
 */
package com.prirevan.hhlt.models;

import com.prirevan.hhlt.data.ShortUrlTimeSpan;
import com.prirevan.hhlt.data.ShortUrlType;

import java.io.Serializable;

/**
 * 记录该地点分享链接实体类
 * Entity class recording the share links of a location
 */
public class MShortUrl implements Serializable {
	private int ShortUrlId;
	private ShortUrlType UrlType;
	private int RelatedId;
	private int CreatorId;
	private String Address;
	private String UrlParams;
	private String ShortUrl1;
	private String ShareStartTime;
	private String ShareEndTime;
	private String ShareTime;
	private ShortUrlTimeSpan ShareTimeSpan;
	
	/**
	 * Kept as raw JSON text; no parsing happens in this class.
	 */
	private String RelatedDetailJson;
	
	public int getShortUrlId() {
		return ShortUrlId;
	}


	public void setShortUrlId(int shortUrlId) {
		ShortUrlId = shortUrlId;
	}


	public ShortUrlType getUrlType() {
		return UrlType;
	}


	public void setUrlType(ShortUrlType urlType) {
		UrlType = urlType;
	}


	public int getRelatedId() {
		return RelatedId;
	}


	public void setRelatedId(int relatedId) {
		RelatedId = relatedId;
	}


	public int getCreatorId() {
		return CreatorId;
	}


	public void setCreatorId(int creatorId) {
		CreatorId = creatorId;
	}


	public String getAddress() {
		return Address;
	}


	public void setAddress(String address) {
		Address = address;
	}


	public String getUrlParams() {
		return UrlParams;
	}


	public void setUrlParams(String urlParams) {
		UrlParams = urlParams;
	}


	public String getShortUrl1() {
		return ShortUrl1;
	}


	public void setShortUrl1(String shortUrl1) {
		ShortUrl1 = shortUrl1;
	}


	public String getShareStartTime() {
		return ShareStartTime;
	}


	public void setShareStartTime(String shareStartTime) {
		ShareStartTime = shareStartTime;
	}


	public String getShareEndTime() {
		return ShareEndTime;
	}


	public void setShareEndTime(String shareEndTime) {
		ShareEndTime = shareEndTime;
	}


	public String getShareTime() {
		return ShareTime;
	}


	public void setShareTime(String shareTime) {
		ShareTime = shareTime;
	}


	public ShortUrlTimeSpan getShareTimeSpan() {
		return ShareTimeSpan;
	}


	public void setShareTimeSpan(ShortUrlTimeSpan shareTimeSpan) {
		ShareTimeSpan = shareTimeSpan;
	}
	


	/**
	 * 随机数生成
	 */
	public String genRandomCode() {
	   // Math.random() lies in [0, 1), so the sum spans 100000 to just under 999999, and rounding
	   // keeps the result within 100000..999999, always six digits; for example 0.5 gives 449999.5
	   // + 100000 = 549999.5, which rounds to 550000.
	   int randomCode=(int) Math.round(Math.random()*(999999-100000) + 100000);
	   return String.valueOf(randomCode);
	   
	}


	public String getRelatedDetailJson() {
		return RelatedDetailJson;
	}


	public void setRelatedDetailJson(String relatedDetailJson) {
		RelatedDetailJson = relatedDetailJson;
	}
}
