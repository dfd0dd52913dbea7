/*
 * Carries the reason of a failed call back to its caller.
 */
package com.calrolia;

public class CLSErrorInfo {

	public String errorText = "";

	@Override
	public String toString() {
		return this.errorText;
	}

}
