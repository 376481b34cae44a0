// Stand-in for the PDS client library, which can't be had here: only the members this project calls.
package com.renrirex.xinsight.pds.client.model;

/** One record of a series; quality 192 is good. */
public class PdsRecordValue {

	private final long timestamp;
	private final String value;
	private final int quality;

	public PdsRecordValue(long timestamp, String value, int quality) {
		this.timestamp = timestamp;
		this.value = value;
		this.quality = quality;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public Double getDoubleValue() {
		return value == null ? null : Double.valueOf(value);
	}

	public String getStringValue() {
		return value;
	}

	public int getQuality() {
		return quality;
	}
}
