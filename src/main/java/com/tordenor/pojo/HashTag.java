/*
 * Holds one hashtag and its post count as Gson-mapped Strings, plus a searchString that starts
 * empty.
 */
package com.tordenor.pojo;

import com.google.gson.annotations.SerializedName;

public class HashTag {

	@SerializedName("hashtag")
	private String hashtag;
	@SerializedName("no_of_posts")
	private String no_of_posts;

	/**
	 * Starts as "" so a read before any set returns an empty string rather than null.
	 */
	private String searchString = "";

	public String getSearchString() {
		return searchString;
	}

	public void setSearchString(String searchString) {
		this.searchString = searchString;
	}

	public String getHashtag() {
		return hashtag;
	}

	public void setHashtag(String hashtag) {
		this.hashtag = hashtag;
	}

	public String getNo_of_posts() {
		return no_of_posts;
	}

	public void setNo_of_posts(String no_of_posts) {
		this.no_of_posts = no_of_posts;
	}

}
