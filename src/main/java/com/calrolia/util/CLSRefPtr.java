/*
 * Holds a value that a called method hands back to its caller.
 */
package com.calrolia.util;

public class CLSRefPtr<T> {

	private T value;

	public CLSRefPtr(T value) {
		this.value = value;
	}

	public T get() {
		return this.value;
	}

	public void set(T value) {
		this.value = value;
	}

}
