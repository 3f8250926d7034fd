/*
 * Plain data holder for one comment. It keeps ids for the item, battle, comment and image, the
 * comment text, the author User and two date strings, plus an open map for extra named values.
 */
package com.tordenor.pojo;

import java.util.HashMap;
import java.util.Map;

public class Comment {

	private String itemId;
	private String battleId;
	private String commentId;
	private String commentDetail;
	private String imgId;
	/**
	 * Both date fields are stored exactly as given; nothing in this class parses or compares them.
	 */
	private String dateAdded;
	private User commentUser;
	private String dateNow;
	/**
	 * Created empty for each instance, so it is never null. setAdditionalProperty overwrites an
	 * existing name, and getAdditionalProperties returns this same live map, so a caller's changes
	 * to it show up here.
	 */
	private Map<String, Object> additionalProperties = new HashMap<String, Object>();

	public String getItemId() {
		return itemId;
	}

	public void setItemId(String itemId) {
		this.itemId = itemId;
	}

	public String getBattleId() {
		return battleId;
	}

	public void setBattleId(String battleId) {
		this.battleId = battleId;
	}

	public String getCommentId() {
		return commentId;
	}

	public void setCommentId(String commentId) {
		this.commentId = commentId;
	}

	public String getCommentDetail() {
		return commentDetail;
	}

	public void setCommentDetail(String commentDetail) {
		this.commentDetail = commentDetail;
	}

	public String getImgId() {
		return imgId;
	}

	public void setImgId(String imgId) {
		this.imgId = imgId;
	}

	public String getDateAdded() {
		return dateAdded;
	}

	public void setDateAdded(String dateAdded) {
		this.dateAdded = dateAdded;
	}

	public User getCommentUser() {
		return commentUser;
	}

	public void setCommentUser(User commentUser) {
		this.commentUser = commentUser;
	}

	public String getDateNow() {
		return dateNow;
	}

	public void setDateNow(String dateNow) {
		this.dateNow = dateNow;
	}

	public Map<String, Object> getAdditionalProperties() {
		return this.additionalProperties;
	}

	public void setAdditionalProperty(String name, Object value) {
		this.additionalProperties.put(name, value);
	}

}
