/*
 * Holds one connector per platform and passes activity lifecycle calls on to them. Callers add
 * connectors, look them up by platform, and forward each Activity callback here.
 */
package com.welmelin.social;

import android.content.Intent;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Keeps the connectors by platform(); a later connector with the same platform replaces the
 * earlier one. Lifecycle calls go to every connector in the order they were added.
 */
public class ConnectContainer {

	/**
	 * LinkedHashMap keeps insertion order; adding a platform again replaces the connector but
	 * keeps the platform's original place in that order.
	 */
	private final Map<Integer, BaseConnect> m_connects = new LinkedHashMap<Integer, BaseConnect>();

	public void add(BaseConnect connect) {
		// platform() is read once, here, so the key stays the same even if the connector later
		// returns another value.
		m_connects.put(connect.platform(), connect);
	}

	/**
	 * Returns null for a platform that was never added.
	 */
	public BaseConnect get(int platform) {
		return m_connects.get(platform);
	}

	public void onResume() {
		// The loop walks the live map, so adding a connector from inside a callback would throw
		// ConcurrentModificationException.
		for (BaseConnect connect : m_connects.values()) {
			connect.onResume();
		}
	}

	public void onPause() {
		for (BaseConnect connect : m_connects.values()) {
			connect.onPause();
		}
	}

	public void onNewIntent(Intent intent) {
		for (BaseConnect connect : m_connects.values()) {
			connect.onNewIntent(intent);
		}
	}

	public void onStart() {
		for (BaseConnect connect : m_connects.values()) {
			connect.onStart();
		}
	}

	public void onStop() {
		for (BaseConnect connect : m_connects.values()) {
			connect.onStop();
		}
	}

	public void onDestroy() {
		for (BaseConnect connect : m_connects.values()) {
			connect.onDestroy();
		}
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		for (BaseConnect connect : m_connects.values()) {
			connect.onActivityResult(requestCode, resultCode, data);
		}
	}
}
