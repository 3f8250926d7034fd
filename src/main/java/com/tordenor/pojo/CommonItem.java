/*
 * Gson-mapped record of an item that pairs two images. For each image it keeps a thumbnail, URL,
 * title, like and comment counts, and two current-user values. It also keeps tagged user ids,
 * status, date added, winner id and medal. Gson fills each field from the JSON key named in its
 * @SerializedName annotation. Every value, counts included, is kept as a String, so callers parse
 * numbers and flags themselves.
 */
package com.tordenor.pojo;

import com.google.gson.annotations.SerializedName;

public class CommonItem {

	/**
	 * When a key is absent from the JSON, Gson leaves the matching field null, so any getter here
	 * can return null.
	 */
	@SerializedName("thumb1")
	protected String thumb1;
	@SerializedName("thumb2")
	protected String thumb2;
	@SerializedName("image1_url")
	protected String image1Url;
	@SerializedName("image1_title")
	protected String image1Title;
	/**
	 * Gson reads a JSON number into a String field as its literal text, so both "12" and 12 arrive
	 * here as "12".
	 */
	@SerializedName("image1_no_of_like")
	protected String image1NoOfLike;
	@SerializedName("image1_no_of_comment")
	protected String image1NoOfComment;
	/**
	 * Kept as raw text with no value check, so callers decide which strings mean true.
	 */
	@SerializedName("image1_liked_by_curr_user")
	protected String image1LikedByCurrUser;
	@SerializedName("image1_comment_by_curr_user")
	protected String image1CommentByCurrUser;
	@SerializedName("image2_url")
	protected String image2Url;
	@SerializedName("image2_title")
	protected String image2Title;
	@SerializedName("image2_no_of_like")
	protected String image2NoOfLike;
	@SerializedName("image2_no_of_comment")
	protected String image2NoOfComment;
	@SerializedName("image2_liked_by_curr_user")
	protected String image2LikedByCurrUser;
	@SerializedName("image2_comment_by_curr_user")
	protected String image2CommentByCurrUser;
	/**
	 * All tagged ids arrive together in one String rather than a list; splitting them is left to
	 * callers.
	 */
	@SerializedName("tagged_user_ids")
	protected String taggedUserIds;
	/**
	 * status, dateAdded, winnerId and medal are private, unlike the protected fields above.
	 * Subclasses can read the image fields directly but must use accessors for these four.
	 */
	@SerializedName("status")
	private String status;
	/**
	 * Kept as the raw JSON text; no date parsing happens here.
	 */
	@SerializedName("date_added")
	private String dateAdded;
	@SerializedName("winner_id")
	private String winnerId;
	@SerializedName("medal")
	private String medal;

	public String getThumb1() {
		return thumb1;
	}

	public void setThumb1(String thumb1) {
		this.thumb1 = thumb1;
	}

	public String getThumb2() {
		return thumb2;
	}

	public void setThumb2(String thumb2) {
		this.thumb2 = thumb2;
	}

	public String getImage1Title() {
		return image1Title;
	}

	public void setImage1Title(String image1Title) {
		this.image1Title = image1Title;
	}

	public String getImage1Url() {
		return image1Url;
	}

	public void setImage1Url(String image1Url) {
		this.image1Url = image1Url;
	}

	public String getImage1NoOfLike() {
		return image1NoOfLike;
	}

	public void setImage1NoOfLike(String image1NoOfLike) {
		this.image1NoOfLike = image1NoOfLike;
	}

	public String getImage1NoOfComment() {
		return image1NoOfComment;
	}

	public void setImage1NoOfComment(String image1NoOfComment) {
		this.image1NoOfComment = image1NoOfComment;
	}

	public String getImage1LikedByCurrUser() {
		return image1LikedByCurrUser;
	}

	public void setImage1LikedByCurrUser(String image1LikedByCurrUser) {
		this.image1LikedByCurrUser = image1LikedByCurrUser;
	}

	public String getImage1CommentByCurrUser() {
		return image1CommentByCurrUser;
	}

	public void setImage1CommentByCurrUser(String image1CommentByCurrUser) {
		this.image1CommentByCurrUser = image1CommentByCurrUser;
	}

	public String getImage2Title() {
		return image2Title;
	}

	public void setImage2Title(String image2Title) {
		this.image2Title = image2Title;
	}

	public String getImage2Url() {
		return image2Url;
	}

	public void setImage2Url(String image2Url) {
		this.image2Url = image2Url;
	}

	public String getImage2NoOfLike() {
		return image2NoOfLike;
	}

	public void setImage2NoOfLike(String image2NoOfLike) {
		this.image2NoOfLike = image2NoOfLike;
	}

	public String getImage2NoOfComment() {
		return image2NoOfComment;
	}

	public void setImage2NoOfComment(String image2NoOfComment) {
		this.image2NoOfComment = image2NoOfComment;
	}

	public String getImage2LikedByCurrUser() {
		return image2LikedByCurrUser;
	}

	public String getDateAdded() {
		return dateAdded;
	}

	public void setDateAdded(String dateAdded) {
		this.dateAdded = dateAdded;
	}

	public void setImage2LikedByCurrUser(String image2LikedByCurrUser) {
		this.image2LikedByCurrUser = image2LikedByCurrUser;
	}

	public String getImage2CommentByCurrUser() {
		return image2CommentByCurrUser;
	}

	public void setImage2CommentByCurrUser(String image2CommentByCurrUser) {
		this.image2CommentByCurrUser = image2CommentByCurrUser;
	}

	public String getTaggedUserIds() {
		return taggedUserIds;
	}

	public void setTaggedUserIds(String taggedUserIds) {
		this.taggedUserIds = taggedUserIds;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getWinnerId() {
		return winnerId;
	}

	public void setWinnerId(String winnerId) {
		this.winnerId = winnerId;
	}

	public String getMedal() {
		return medal;
	}

	public void setMedal(String medal) {
		this.medal = medal;
	}

}
