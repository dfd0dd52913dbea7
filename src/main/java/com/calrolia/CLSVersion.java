/*
 * A dotted version such as "5.3.18.0", "1.8.0_392" or "17.0.9". Versions order by their numbers
 * from left to right, numerically, and a missing number counts as 0.
 */
package com.calrolia;

public class CLSVersion implements Comparable<CLSVersion> {

	private final String version;
	private final int[] numbers;

	public CLSVersion(String version) {
		this.version = version;
		String[] parts = version.split("\\D+");
		this.numbers = new int[parts.length];
		for (int i = 0; i < parts.length; i++)
			this.numbers[i] = parts[i].isEmpty() ? 0 : Integer.parseInt(parts[i]);
	}

	@Override
	public int compareTo(CLSVersion other) {
		for (int i = 0; i < Math.max(numbers.length, other.numbers.length); i++) {
			int a = i < numbers.length ? numbers[i] : 0;
			int b = i < other.numbers.length ? other.numbers[i] : 0;
			if (a != b)
				return Integer.compare(a, b);
		}
		return 0;
	}

	@Override
	public String toString() {
		return this.version;
	}

}
