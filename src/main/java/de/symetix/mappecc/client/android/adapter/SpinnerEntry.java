package de.symetix.mappecc.client.android.adapter;

/**
 * One drop-down entry: the key is sent to the server, the value is shown.
 */
public class SpinnerEntry {

	private String key;
	private String value;

	public SpinnerEntry(String key, String value) {
		this.key = key;
		this.value = value;
	}

	public String getKey() {
		return key;
	}

	@Override
	public String toString() {
		return value;
	}
}
