// Stand-in for the PDS client library, which can't be had here: only the members this project calls.
package com.renrirex.xinsight.pds.client.model;

/** A series' name: instance and attribute. */
public class PdsPropertyName {

	private final String instance;
	private final String attribute;

	public PdsPropertyName(String instance, String attribute) {
		this.instance = instance;
		this.attribute = attribute;
	}

	public String getInstance() {
		return instance;
	}

	public String getAttribute() {
		return attribute;
	}

	@Override
	public boolean equals(Object other) {
		if (!(other instanceof PdsPropertyName)) {
			return false;
		}
		PdsPropertyName name = (PdsPropertyName) other;
		return String.valueOf(instance).equals(String.valueOf(name.instance))
				&& String.valueOf(attribute).equals(String.valueOf(name.attribute));
	}

	@Override
	public int hashCode() {
		return String.valueOf(instance).hashCode() * 31 + String.valueOf(attribute).hashCode();
	}
}
