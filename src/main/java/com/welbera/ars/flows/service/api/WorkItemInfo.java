/*
 * Holds one work item as a mutable bean passed to and returned from the flow service calls: its
 * attribute map, owning process instance id, work item id, state code, acting user and area code.
 */
package com.welbera.ars.flows.service.api;

import java.util.Map;

public class WorkItemInfo {
    private Map<String,String> workItemAttris;
    private long procinstId;
    private long workItemId;//工单ID
    private int workItemState;//工单状态
    private String workItemUser;//操作人员
    /**
     * Each new instance starts with this area code, from either constructor, until setAreaCode
     * replaces it.
     */
    private String areaCode = "SunARSV1.0";

    public Map<String, String> getWorkItemAttris() {
        return workItemAttris;
    }

    /**
     * Stores the caller's map itself, so later changes to that map show through this object.
     */
    public void setWorkItemAttris(Map<String, String> attributes) {
        this.workItemAttris = attributes;
    }

    public long getWorkItemId() {
        return workItemId;
    }

    public void setWorkItemId(long workItemId) {
        this.workItemId = workItemId;
    }

    @Override
    public String toString() {
        // Shows only the attributes and the work item id, leaving out the process instance id,
        // state, user and area code.
        return "ARSWorkItemInfo [workItemAttris=" + workItemAttris + ", workItemId=" + workItemId + "]";
    }
    public WorkItemInfo(Map<String,String> workItemAttris,long workItemId){
        this.workItemAttris = workItemAttris;
        this.workItemId = workItemId;
    }
    /**
     * Leaves the attribute map and user null, and the ids and state at zero.
     */
    public WorkItemInfo(){

    }
    public String getAreaCode() {
        return areaCode;
    }

    public void setAreaCode(String areaCode) {
        this.areaCode = areaCode;
    }

	public long getProcinstId() {
		return procinstId;
	}

	public void setProcinstId(long procinstId) {
		this.procinstId = procinstId;
	}

	public int getWorkItemState() {
		return workItemState;
	}

	public void setWorkItemState(int workItemState) {
		this.workItemState = workItemState;
	}

	public String getWorkItemUser() {
		return workItemUser;
	}

	public void setWorkItemUser(String workItemUser) {
		this.workItemUser = workItemUser;
	}

}
