/*
 * Lets a connector report results back; type is the reporting connector's platform number, and
 * each connector defines its own state values.
 */
package com.welmelin.social;

/**
 * Callbacks that every connector reports through, each tagged with the connector's platform().
 */
public interface BaseConnectListener {
	void onLogin(int type, int state, String description, String zoneid);

	void onLogout(int type);

	void onGetProfile(int type, String json);

	void onGetFriends(int type, String json);

	void onShareResult(int type, int state);

	void onProductsReady(int type, boolean state);

	void onGetAvatar(int type, String json, String zoneid);
}
