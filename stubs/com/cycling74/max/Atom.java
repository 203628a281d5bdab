// Stand-in for Max's Java API (max.jar, which no registry serves): an atom holds one word of a message.
package com.cycling74.max;

public class Atom
{
	private final String value;

	private Atom(String value) {
		this.value = value;
	}

	public static Atom newAtom(String value) {
		return new Atom(value);
	}

	public String toString() {
		return value;
	}

	/** The atoms joined by single spaces. */
	public static String toOneString(Atom[] atoms) {
		StringBuilder joined = new StringBuilder();
		for (Atom atom : atoms) {
			joined.append(joined.length() == 0 ? "" : " ").append(atom);
		}
		return joined.toString();
	}
}
