/*
 * Defines the connector contract for social and store platforms. A subclass returns its platform
 * number and overrides only the calls it supports; ConnectContainer forwards activity lifecycle
 * events to every connector through the empty hooks.
 */
package com.welmelin.social;

import android.content.Intent;

/**
 * Base of every connector kept in a ConnectContainer. A connector overrides only what its platform
 * offers; the rest does nothing and answers false or null.
 */
public abstract class BaseConnect {

	/**
	 * The key the connector is kept under in ConnectContainer and the type in listener calls.
	 */
	public abstract int platform();

	public void login() {
	}

	public void logout() {
	}

	/**
	 * False by default, so a platform without sign-in always reads as signed out.
	 */
	public boolean isLogined() {
		return false;
	}

	public void requestProducts(String productReq) {
	}

	/**
	 * Null by default, meaning no price is known for the product.
	 */
	public String resolveProductPrice(String price) {
		return null;
	}

	public void refreshTransaction() {
	}

	public void finishTransaction(String data) {
	}

	public String getUserId() {
		return null;
	}

	public void sharePhoto(String photo) {
	}

	public void shareStory(String category, String action, String actionobj, String title, String summary, String photo) {
	}

	public void shareText(String msg) {
	}

	public void share(String image, String title, String text, String url) {
	}

	public void requestAvatar(String id) {
	}

	public void requestProfile(String id) {
	}

	public void requestFriends(String id) {
	}

	/**
	 * These hooks mirror the Activity callbacks of the same names and are called by
	 * ConnectContainer.
	 */
	public void onResume() {
	}

	public void onPause() {
	}

	public void onNewIntent(Intent intent) {
	}

	public void onStart() {
	}

	public void onStop() {
	}

	public void onDestroy() {
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}
}
