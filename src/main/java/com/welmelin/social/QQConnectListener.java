/*
 * Listener type that QQConnect accepts, declaring nothing beyond its base interface.
 */
package com.welmelin.social;

public interface QQConnectListener extends BaseConnectListener{
	
}
