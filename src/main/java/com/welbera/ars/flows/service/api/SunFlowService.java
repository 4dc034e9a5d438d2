package com.welbera.ars.flows.service.api;

import com.welbera.sunflow.engine.context.ProcessInstanceContext;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Priority comes before the area code here but after it in getWorksByPriIdandWname; dealerId and
 * areaCode are both String, so swapping them still compiles.
 */
public interface SunFlowService {
    /**
     * 创建流程实例，输入参数：系统id,userID,流程ID，工单属性list
     */
    public Map<String, Long> createBatchFlow(String dealerId,String userId,String processTemplateId, List<WorkItemInfo> workItemAttrList);

    /***
     * 根据用户获取序列，sunPM底层操作为序列获取一条
     */
    public List<WorkItemInfo> getWorksByUserId(String dealerId, String areaCode, String userId, int resultCount);

    /***
     * 获取当前用户参与的任务
     */
    public List<WorkItemInfo> getWorkItemByUser(String dealerId, String areaCode, String userId, int i);
    /*** 根据条件获取任务(属性搜索)
     */
    public List<WorkItemInfo> getWorkItemByCondition(HashMap<String, String> wheresAttrMap, String areaCode, int count);

    /***获取下一条序列
     */
    public WorkItemInfo applyWork(String dealerId, String areaCode, String userId);

    public boolean updateWorkItemInfo(String areaCode, WorkItemInfo item, String userId);

    public boolean checkInWork(String areaCode,long workItemId);

    /***释放序列
     * @param workItemId
     */
    boolean release(String areaCode,long workItemId);

    boolean suspendWorkItem(String areaCode, long workItemId);

    boolean suspendProcessInstance(String areaCode, long procinstId, String userId);

    boolean resumeProcessInstance(String areaCode, long procinstIds,String userId);

    boolean resumeWorkItem(String areaCode, long workItemId);

    boolean terminateProcessInstance(String areaCode, long procinstId,String userId);

    boolean modifyProcessInstancePrio(String areaCode, long procinstId, int prio,String userId);

    boolean addApplyMan(String areaCode, Long id, List<String> users);

    /**
     * Priority comes before the area code here but after it in getWorksByPriIdandWname. dealerId
     * and areaCode are both String, so swapping them still compiles.
     */
    public List<WorkItemInfo> getWorksByPriId(String dealerId, Long priority, String areaCode, int resultCount);

    public List<WorkItemInfo> getWorksByPriIdandWname(String dealerId, String areaCode, Long priority, String wname, int resultCount);

    boolean checkInWorkItemAndJump(String dealerId, String areaCode, WorkItemInfo workItem, String userId);

    boolean reActiveProcessInstance(String userId, long workItemId, Map<String, Map<String, String>> datasMap);

    boolean modifyWorkItemExecutor(String areaCode, Long workItemId);

    boolean applyWorkItem(String areaCode, Long workItemId);

    ProcessInstanceContext getProIns(String userId, Long instanceId);

    /**
     * This overload takes no result count. Its Long is named workItemId rather than priority, so
     * only the argument count tells it apart from the other getWorksByPriId.
     */
    List<WorkItemInfo> getWorksByPriId(String dealerId, Long workItemId, String areaCode);
    String[] getApplyExecutor(long workItemId, String areaCode);
}
