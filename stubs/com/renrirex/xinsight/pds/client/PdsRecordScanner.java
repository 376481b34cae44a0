// Stand-in for the PDS client library, which can't be had here: only the members this project calls.
package com.renrirex.xinsight.pds.client;

import com.renrirex.xinsight.pds.client.model.PdsRecordValue;

import java.util.Iterator;
import java.util.List;

/** The records a getRecords call read, in time order. */
public class PdsRecordScanner {

	private final List<PdsRecordValue> records;

	PdsRecordScanner(List<PdsRecordValue> records) {
		this.records = records;
	}

	public Iterator<PdsRecordValue> iterator() {
		return records.iterator();
	}

	public void close() {
	}
}
