// Stand-in for Max's Java API (max.jar, which no registry serves): paths are native here, and a
// dialog reads its answer from the console host's standard input.
package com.cycling74.max;

import java.io.File;
import java.io.IOException;

public class MaxSystem
{
	/** The path when that file exists, absolute or relative to the working folder, else null. */
	public static String locateFile(String filename) {
		return new File(filename).exists() ? filename : null;
	}

	public static String maxPathToNativePath(String path) {
		return path;
	}

	/** Prints the prompt and reads a path from the next line; an empty line (or none) cancels. */
	public static String openDialog(String prompt) {
		System.out.println(prompt);
		try {
			String answer = host.Max.input.readLine();
			return answer == null || answer.trim().isEmpty() ? null : answer.trim();
		} catch (IOException e) {
			return null;
		}
	}
}
