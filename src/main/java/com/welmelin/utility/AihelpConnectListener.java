/*
 * Declares a public interface that has no methods or constants.
 */
package com.welmelin.utility;

public interface AihelpConnectListener {

}
