/*
 * Declares the operations callers use against the workflow engine: creating a batch of process
 * instances, listing work items by user, name, attribute condition or process instance id, taking
 * and checking in work items, and suspending, resuming, terminating or reprioritising instances.
 * Work items pass in and out as WorkItemInfo values, and many calls also take an area code. Most
 * state-changing calls report their outcome only as a boolean.
 */
package com.welbera.ars.flows.service.api;

import com.welbera.sunflow.engine.context.ProcessInstanceContext;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public interface SunFlowService {
    /**
     * 创建流程实例，输入参数：系统id,userID,流程ID，工单属性list
     */
    public Map<String, Long> createBatchFlow(String createUser,String flowIdentify,String descInfo, List<WorkItemInfo> arsWorkItemInfo);

    /***
     * 根据用户获取序列，sunPM底层操作为序列获取一条
     */
    public List<WorkItemInfo> getWorksByUserId(String userId, String wkName, String areaCode, int listCount);

    /***
     * 获取当前用户参与的任务
     */
    public List<WorkItemInfo> getWorkItemByUser(String userId, String wkName, String areaCode, int listCount);
    /*** 根据条件获取任务(属性搜索)
     */
    public List<WorkItemInfo> getWorkItemByCondition(HashMap<String, String> map, String areaCode, int listCount);

    /***获取下一条序列
     */
    public WorkItemInfo applyWork(String userId, String areaCode, String nodeName);

    /**
     * Takes the acting user and the area code as well as the work item, which carries its own id
     * and attributes.
     */
    public boolean updateWorkItemInfo(String userId, WorkItemInfo arsWorkItemInfo, String areaCode);

    public boolean checkInWork(String userId,long workItemId);

    /***释放序列
     * @param workItemId
     */
    boolean release(String userId,long workItemId);

    boolean suspendWorkItem(String userId, long workItemId);

    boolean suspendProcessInstance(String userId, long procInstID, String areaCode);

    boolean resumeProcessInstance(String userId, long procInstID,String areaCode);

    boolean resumeWorkItem(String userId, long workItemId);

    boolean terminateProcessInstance(String userId, long flowId,String areaCode);

    boolean modifyProcessInstancePrio(String userId, long flowId, int level,String areaCode);

    boolean addApplyMan(String userId, Long workitemID, List<String> manList);

    public List<WorkItemInfo> getWorksByPriId(String userId, Long priId, String areaCode, int listCount);

    public List<WorkItemInfo> getWorksByPriIdandWname(String userId, String wkiName, Long priId, String areaCode, int listCount);

    /**
     * Besides the work item, names the next activity definition as a plain string.
     */
    boolean checkInWorkItemAndJump(String userId, String nextActDefName, WorkItemInfo arsWorkItemInfo, String areaCode);

    /**
     * nextWorkItemReserves maps each key to a further map of string pairs, and unlike the other
     * instance-level calls this one takes no area code.
     */
    boolean reActiveProcessInstance(String createUser, long procInstID, Map<String, Map<String, String>> nextWorkItemReserves);

    boolean modifyWorkItemExecutor(String userId, Long workitemID);

    boolean applyWorkItem(String userId, Long workitemID);

    ProcessInstanceContext getProIns(String userId, Long priId);

    /**
     * Overload of getWorksByPriId with no listCount argument.
     */
    List<WorkItemInfo> getWorksByPriId(String userId, Long priId, String areaCode);
    /**
     * Unlike the other work item calls, this takes the work item id before the user id.
     */
    String[] getApplyExecutor(long workItemId, String userId);
}
