/*
 * Data holder for the account, filled by JSON mapping of the sign-in reply and kept by the
 * authorizer. Every field has a getter and setter that do no checks.
 */
package com.ZaldaTo.common;

/**
 * The signed-in account. Field names match the JSON of the sign-in reply's result_data.
 */
public class User {

	private String username;

	private String nick;

	private String password;

	/**
	 * Positive for a signed-in user. SdkAuthorizer.signIn rejects any reply whose uid is 0 or
	 * less, including the default 0 when the JSON has no uid.
	 */
	private int uid;

	private int sex;

	private String openId;

	private String type;

	private String avatars;

	private String desc;

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getNick() {
		return nick;
	}

	public void setNick(String nick) {
		this.nick = nick;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public int getUid() {
		return uid;
	}

	public void setUid(int uid) {
		this.uid = uid;
	}

	public int getSex() {
		return sex;
	}

	public void setSex(int sex) {
		this.sex = sex;
	}

	public String getOpenId() {
		return openId;
	}

	public void setOpenId(String openId) {
		this.openId = openId;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getAvatars() {
		return avatars;
	}

	public void setAvatars(String avatars) {
		this.avatars = avatars;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}
}
