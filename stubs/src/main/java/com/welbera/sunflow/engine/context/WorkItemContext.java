// Stand-in for the workflow engine's client: a work item as the engine lists it.
package com.welbera.sunflow.engine.context;

public class WorkItemContext {
	private final long workItemID;
	private final long proInstanceID;
	private final int state;
	private final String executorID;

	public WorkItemContext(long workItemID, long proInstanceID, int state, String executorID) {
		this.workItemID = workItemID;
		this.proInstanceID = proInstanceID;
		this.state = state;
		this.executorID = executorID;
	}

	public long getWorkItemID() {
		return workItemID;
	}

	public long getProInstanceID() {
		return proInstanceID;
	}

	public int getState() {
		return state;
	}

	public String getExecutorID() {
		return executorID;
	}
}
