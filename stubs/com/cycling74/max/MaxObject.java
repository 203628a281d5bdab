// Stand-in for Max's Java API (max.jar, which no registry serves): outlets, post and error print
// to standard output, one line each.
package com.cycling74.max;

public class MaxObject
{
	protected void declareIO(int inlets, int outlets) {
	}

	protected void createInfoOutlet(boolean flag) {
	}

	public static void post(String message) {
		System.out.println(message);
	}

	public static void error(String message) {
		System.out.println("error: " + message);
	}

	public void outlet(int index, String message) {
		System.out.println("outlet " + index + ": " + message);
	}

	public void outlet(int index, int value) {
		outlet(index, Integer.toString(value));
	}
}
