// Stand-in for Max's Java API (max.jar, which no registry serves): the named buffers that the
// console host has filled, one float array (-1..1) per channel.
package com.cycling74.msp;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MSPBuffer
{
	private static final Map<String, float[][]> buffers = new ConcurrentHashMap<>();

	/** Channels are counted from 1. */
	public static float[] peek(String name, int channel) {
		return buffers.get(name)[channel - 1];
	}

	public static long getFrames(String name) {
		return peek(name, 1).length;
	}

	/** Replaces the buffer's content, as reading a file into it does. */
	public static void poke(String name, float[][] channels) {
		buffers.put(name, channels);
	}
}
