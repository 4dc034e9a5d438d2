// Stand-in for the workflow engine's client: the calls the service makes on it.
package com.welbera.sunflow.client;

import com.welbera.sunflow.engine.context.ProcessInstanceContext;
import com.welbera.sunflow.engine.context.WorkItemContext;
import com.welbera.sunflow.engine.context.WorkItemContextCollection;
import com.welbera.sunflow.engine.dataclass.WMTAttribute;
import com.welbera.sunflow.engine.dataclass.WMTWflParticipant;
import com.welbera.sunflow.engine.workflowexception.SunflowException;

import java.util.List;
import java.util.Map;

public interface ISunflowClient {

	void connect(String user, String password) throws SunflowException;

	void disconnect() throws SunflowException;

	long createProcessInstanceByName(String template, String name, String desc, int flag, int priority, String areaCode) throws SunflowException;

	WMTAttribute[] getProcessRelevantData(long procInstId, String[] names, String areaCode) throws SunflowException;

	WMTAttribute[] getWorkItemRelevantData(long workItemId, String[] names, String areaCode) throws SunflowException;

	void modifyProcessInstanceRelevantData(long procInstId, WMTAttribute[] attributes, String areaCode) throws SunflowException;

	void modifyWorkItemRelevantData(long workItemId, WMTAttribute[] attributes, String areaCode) throws SunflowException;

	void startProcess(long procInstId, String areaCode) throws SunflowException;

	WorkItemContextCollection listWorkItems(String condition, int count, String areaCode) throws SunflowException;

	WorkItemContextCollection listWorkitemByProInstID(long procInstId) throws SunflowException;

	WorkItemContext applyWorkItem(String areaCode, String activity) throws SunflowException;

	void applyWorkItem(long workItemId) throws SunflowException;

	void checkInWorkItem(long workItemId) throws SunflowException;

	void checkInWorkItemAndJumpByActName(long workItemId, String activity, boolean flag1, boolean flag2, String areaCode) throws SunflowException;

	void releaseWorkItem(long workItemId) throws SunflowException;

	void suspendWorkItem(long workItemId) throws SunflowException;

	void resumeWorkItem(long workItemId) throws SunflowException;

	void suspendProcessInstance(long procInstId, String areaCode) throws SunflowException;

	void resumeProcessInstance(long procInstId, String areaCode) throws SunflowException;

	void terminateProcessInstance(long procInstId, String areaCode) throws SunflowException;

	void reActiveProcessInstance(long procInstId, boolean flag, Map<String, Map<String, String>> nextWorkItems) throws SunflowException;

	void modifyProcessInstancePrio(long procInstId, int priority, String areaCode) throws SunflowException;

	boolean addApplyMan(long workItemId, List<String> users) throws SunflowException;

	String[] getApplyExecutor(long workItemId) throws SunflowException;

	void modifyWorkItemExecutor(long workItemId, WMTWflParticipant participant) throws SunflowException;

	ProcessInstanceContext findProcessInstance(long procInstId) throws SunflowException;
}
