/*
 * Plain holder for two public string fields, userList and tagList.
 */
package com.tordenor.utility;

public class UserPrefrance {
	public String userList;
	public String tagList;

}
