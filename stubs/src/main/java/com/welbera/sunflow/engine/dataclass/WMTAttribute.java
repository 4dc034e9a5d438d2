// Stand-in for the workflow engine's client: one named value of a process instance's data.
package com.welbera.sunflow.engine.dataclass;

public class WMTAttribute {
	private String attributeName;
	private String stringValue;

	public String getAttributeName() {
		return attributeName;
	}

	public void setAttributeName(String attributeName) {
		this.attributeName = attributeName;
	}

	public String getStringValue() {
		return stringValue;
	}

	public void setStringValue(String stringValue) {
		this.stringValue = stringValue;
	}
}
