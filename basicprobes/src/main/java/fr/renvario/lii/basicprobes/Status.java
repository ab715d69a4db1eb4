/*
 * Holds one probe reading, set once through the package-private constructor, and renders it as a
 * flat JSON object.
 */
package fr.renvario.lii.basicprobes;

/**
 * What a ProbeSet read at one moment.
 */
public class Status {
	private String os;
	private int processors;
	private double loadAverage;
	private long freeMemory;
	private long totalMemory;
	private long freeDisk;

	Status(String os, int processors, double loadAverage, long freeMemory, long totalMemory, long freeDisk) {
		this.os = os;
		this.processors = processors;
		this.loadAverage = loadAverage;
		this.freeMemory = freeMemory;
		this.totalMemory = totalMemory;
		this.freeDisk = freeDisk;
	}

	public String toJson() {
		// Numbers use Java's default text, so a load average of 0.5 prints as 0.5 and an
		// unavailable one as a negative value such as -1.0.
		return "{\"os\":\"" + os + "\",\"processors\":" + processors + ",\"loadAverage\":" + loadAverage
				+ ",\"freeMemory\":" + freeMemory + ",\"totalMemory\":" + totalMemory + ",\"freeDisk\":" + freeDisk + "}";
	}

}
