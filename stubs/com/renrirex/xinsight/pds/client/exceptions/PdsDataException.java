// Stand-in for the PDS client library, which can't be had here: only the members this project calls.
package com.renrirex.xinsight.pds.client.exceptions;

public class PdsDataException extends Exception {

	private static final long serialVersionUID = 1L;

	public PdsDataException(String message) {
		super(message);
	}
}
