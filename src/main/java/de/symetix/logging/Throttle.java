/*
 * Limits how much volume may be recorded within a sliding time window. add stamps each entity with
 * the current time and the volume its converter reports. canAdd first drops expired entries from
 * the queue front, subtracting their volume from the running total, and then tests the new volume
 * against the threshold. add itself never refuses, so callers call canAdd first.
 */
package de.symetix.logging;

import java.util.LinkedList;
import java.util.Queue;

public class Throttle {
	private final long timeWindowSize;
	private final long threshold;
	private final VolumeConverter volumeConverter;
	private final String name;
	private long currentVolume;

	private final Queue<Entry> currentEntries = new LinkedList<Entry>();

	public Throttle(long timeWindowSize, long threshold,
			VolumeConverter volumeConverter, String name) {
		this.timeWindowSize = timeWindowSize;
		this.threshold = threshold;
		this.volumeConverter = volumeConverter;
		this.name = name;
	}

	public boolean canAdd(String entity) {
		removeOldEntries();
		long volume = getVolume(entity);
		return currentVolume + volume <= threshold;
	}

	private void removeOldEntries() {
		long now = System.currentTimeMillis();
		while (true) {
			Entry nextEntry = currentEntries.peek();
			// An entry exactly timeWindowSize ms old counts as expired. Entries are appended in
			// call order, so pruning stops at the first entry that is still young.
			if (nextEntry == null || nextEntry.time > now - timeWindowSize) {
				return;
			}
			currentVolume -= nextEntry.volume;
			currentEntries.poll();
		}
	}

	public void add(String entity) {
		long volume = getVolume(entity);
		currentVolume += volume;
		currentEntries.add(new Entry(System.currentTimeMillis(), volume));
	}

	private long getVolume(String entity) {
		return volumeConverter.getVolume(entity);
	}

	public String getName() {
		return name;
	}

	private static class Entry {
		public long time;
		public long volume;

		public Entry(long time, long volume) {
			this.time = time;
			this.volume = volume;
		}
	}

	public static interface VolumeConverter {
		long getVolume(String entity);
	}
}
