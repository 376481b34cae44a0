// Stand-in for the PDS client library, which can't be had here: only the members this project calls.
package com.renrirex.xinsight.pds.client.model;

/** The gateway's ids of a series. */
public class PdsRecordKey {

	private final long instId;
	private final long propId;

	public PdsRecordKey(long instId, long propId) {
		this.instId = instId;
		this.propId = propId;
	}

	public long getInstId() {
		return instId;
	}

	public long getPropId() {
		return propId;
	}
}
