// Stand-in for the workflow engine's client: a process instance as the engine finds it.
package com.welbera.sunflow.engine.context;

public class ProcessInstanceContext {
	private final long proInstanceID;
	private final String name;
	private final int state;
	private final int priority;

	public ProcessInstanceContext(long proInstanceID, String name, int state, int priority) {
		this.proInstanceID = proInstanceID;
		this.name = name;
		this.state = state;
		this.priority = priority;
	}

	public long getProInstanceID() {
		return proInstanceID;
	}

	public String getName() {
		return name;
	}

	public int getState() {
		return state;
	}

	public int getPriority() {
		return priority;
	}
}
