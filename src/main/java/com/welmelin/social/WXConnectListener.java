/*
 * Listener type that WXConnect accepts, declaring nothing beyond its base interface.
 */
package com.welmelin.social;

public interface WXConnectListener extends BaseConnectListener{

}
