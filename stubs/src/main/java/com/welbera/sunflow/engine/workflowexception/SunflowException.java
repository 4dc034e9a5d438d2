// Stand-in for the workflow engine's client: the error every engine call reports.
package com.welbera.sunflow.engine.workflowexception;

public class SunflowException extends Exception {

	public SunflowException(String message) {
		super(message);
	}

	public SunflowException(String message, Throwable cause) {
		super(message, cause);
	}
}
