// Stand-in for the workflow engine's client: a user that a work item can be given to.
package com.welbera.sunflow.engine.dataclass;

public class WMTWflParticipant {
	private String participantID;

	public String getParticipantID() {
		return participantID;
	}

	public void setParticipantID(String participantID) {
		this.participantID = participantID;
	}
}
