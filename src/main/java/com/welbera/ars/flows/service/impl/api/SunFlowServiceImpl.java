/*
 * Wraps a workflow engine client so callers can create and start process instances in batches,
 * query work items with their attribute data, and claim, check in, suspend, resume, release,
 * reassign or terminate work. Every public method makes its own client and connects as the given
 * user with the shared PASSWORD. It then makes one or a few client calls and disconnects in a
 * finally block, so no connection outlives a call and no state beyond the two constants is shared.
 * Failures do not propagate: they are logged and turned into null, false, or a partly filled
 * result. Query filters are built from caller input, quoting text through escapeSql and passing
 * numbers through Long.parseLong or numberList.
 */
package com.welbera.ars.flows.service.impl.api;

import com.welbera.ars.flows.service.api.SunFlowService;
import com.welbera.ars.flows.service.api.WorkItemInfo;
import com.welbera.sunflow.client.FlowClient;
import com.welbera.sunflow.client.ISunflowClient;
import com.welbera.sunflow.engine.context.ProcessInstanceContext;
import com.welbera.sunflow.engine.context.WorkItemContext;
import com.welbera.sunflow.engine.context.WorkItemContextCollection;
import com.welbera.sunflow.engine.dataclass.WMTAttribute;
import com.welbera.sunflow.engine.dataclass.WMTWflParticipant;
import com.welbera.sunflow.engine.workflowexception.SunflowException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Holds no instance fields; each call builds and discards its own client, and a SunflowException
 * from disconnect is only logged and does not change the method's result.
 */
public class SunFlowServiceImpl implements SunFlowService {

	private static final Logger LOG = Logger.getLogger(SunFlowService.class);

	// The password every call connects with: the sunflow.password system property, else "000000".
	private static final String PASSWORD = System.getProperty("sunflow.password", "000000");

	// 转义条件字符串中的单引号
	private static String escapeSql(String value) {
		// Doubling each single quote keeps the value inside the quoted literal of the filter, so
		// O'Neil becomes O''Neil. A null argument returns null, which string concatenation then
		// writes out as the text null.
		return value == null ? null : value.replace("'", "''");
	}

	// 解析形如 (2,4) 的数值列表
	private static String numberList(String value) {
		// Accepts only text whose first '(' and last ')' enclose the list, with nothing but
		// whitespace outside them. The rebuilt string holds only parentheses, commas and parsed
		// longs, so other text in the input cannot reach the filter.
		int start = value.indexOf('(');
		int end = value.lastIndexOf(')');
		if (start < 0 || end < start || !"".equals(value.substring(0, start).trim())
				|| !"".equals(value.substring(end + 1).trim())) {
			// Also thrown for "2,4" with no parentheses or for "(2)x" with trailing text;
			// sqlCondition catches it and falls back to an empty condition.
			throw new IllegalArgumentException("invalid list: " + value);
		}
		StringBuilder list = new StringBuilder("(");
		// Example: " (2, 4 ) " gives items "2" and " 4 ", each trimmed and parsed, and returns
		// "(2,4)". An empty list "()" splits to one empty item, so Long.parseLong throws
		// NumberFormatException.
		String[] items = value.substring(start + 1, end).split(",");
		for (int i = 0; i < items.length; i++) {
			// A separator goes before every item except the first, so there is no trailing comma.
			if (i > 0) {
				list.append(",");
			}
			list.append(Long.parseLong(items[i].trim()));
		}
		return list.append(")").toString();
	}

	@Override
	public Map<String, Long> createBatchFlow(String createUser, String flowIdentify, String descInfo, List<WorkItemInfo> arsWorkItemInfo) {

		// Declared outside try so the finally block can disconnect it; it stays null if the
		// constructor throws, which the null check below covers.
		ISunflowClient client = null;
		// Keyed by each item's batchId attribute and valued by the new instance id. It is returned
		// even on failure, holding only the batches started before the failure.
		Map<String, Long> flowIdMap = new HashMap<String, Long>();
		try {
			client = new FlowClient();
			// One connection serves the whole batch, and every instance is created as createUser.
			client.connect(createUser, PASSWORD);
			String areaCode = null;
			for (WorkItemInfo workItemInfo : arsWorkItemInfo) {
				// The area code is taken per item, so instances of one batch may be created in
				// different areas.
				areaCode = workItemInfo.getAreaCode();
				// The start time both names the instance and times the create-and-fill step logged
				// below. Example: flowIdentify "flowX" at millis 123 gives the name "flowX_123".
				// Two items handled in the same millisecond get the same name.
				long startTime=System.currentTimeMillis();
				// 创建流程
				long flowId = client.createProcessInstanceByName(flowIdentify, flowIdentify + "_" + startTime, descInfo, 0, 50, areaCode);

				// 获取属性
				Map<String, String> workItemAttris = workItemInfo.getWorkItemAttris();
				// Reads the instance's own attribute list first. Only attributes already defined
				// there receive values, and caller keys with no matching attribute are dropped.
				WMTAttribute[] attrs = client.getProcessRelevantData(flowId, null, areaCode);

				for (int i = 0; i < attrs.length; i++) {
					// An absent key or a null value in the caller map leaves that attribute's
					// existing value untouched.
					if (null != workItemAttris.get(attrs[i].getAttributeName())) {
						attrs[i].setStringValue(workItemAttris.get(attrs[i].getAttributeName()));
					}
				}
				// 更新属性
				client.modifyProcessInstanceRelevantData(flowId, attrs, areaCode);
				
				long endTime=System.currentTimeMillis();
				LOG.debug("ARSFlowServiceImpl-创建流程实例-" + flowId+" 耗时："+(endTime-startTime));
				// 启动流程
				client.startProcess(flowId, areaCode);
				// A repeated batchId overwrites the earlier entry, so the map can hold fewer
				// entries than instances started; a missing batchId is stored under the null key.
				flowIdMap.put(workItemAttris.get("batchId"), flowId);
				LOG.info("ARSFlowServiceImpl-启动流程实例-" + flowId);
			}

		} catch (SunflowException e) {
			LOG.error("ARSFlowServiceImpl-流程实例创建或初始化异常", e);
			// Returning here still runs the finally block, so the client is disconnected before
			// the partial map reaches the caller.
			return flowIdMap;
		} catch (Exception e) {
			LOG.error("ARSFlowServiceImpl-流程实例创建或初始化异常", e);
			return flowIdMap;
		} finally {
			// Skipped when the FlowClient constructor itself failed.
			if (client != null) {
				try {
					client.disconnect();
				} catch (SunflowException e) {
					LOG.error("ARSFlowServiceImpl-流程客户端关闭异常", e);
				}
			}
		}
		// With an empty input list no instance is created and an empty map is returned.
		return flowIdMap;
	}

	@Override
	public List<WorkItemInfo> getWorksByUserId(String userId, String wkName, String areaCode, int listCount) {
		ISunflowClient client = null;

		List<WorkItemInfo> works = null;
		try {
			client = new FlowClient();
			client.connect(userId, PASSWORD);
			// Matches items named wkName in state 2 whose WKA_APPLYMAN text holds the user id
			// between commas. With ",u1,u2," stored, user u2 matches through ",u2,", but u does
			// not, since ",u," appears nowhere.
			WorkItemContextCollection workItemContextCollection = client.listWorkItems(
					"WKI_NAME='" + escapeSql(wkName) + "' AND (WKI_STATE =2 and WKA_APPLYMAN like '%," + escapeSql(userId) + ",%')", listCount, areaCode);

			List<WorkItemInfo> unProcessWorks = new ArrayList<WorkItemInfo>();

			int size = workItemContextCollection.size();
			// An empty result yields null, not an empty list, so callers must null-check.
			if (size == 0) {
				return null;
			}
			for (int i = 0; i < size; i++) {
				WorkItemContext workItemContext = workItemContextCollection.get(i);
				long workItemId = workItemContext.getWorkItemID();
				WorkItemInfo arsWorkItemInfo = new WorkItemInfo();
				arsWorkItemInfo.setWorkItemId(workItemId);
				arsWorkItemInfo.setProcinstId(workItemContext.getProInstanceID());

				// Attributes are read per work item, which costs one extra client call for each
				// result.
				WMTAttribute[] attributes = client.getWorkItemRelevantData(workItemId, null, areaCode);
				Map<String, String> attriMap = new HashMap<String, String>();
				// When an item has no attributes, setWorkItemAttris is not called and the info
				// keeps the map WorkItemInfo starts with.
				if (null != attributes && attributes.length > 0) {
					for (WMTAttribute wmtAttribute : attributes) {
						// A repeated attribute name keeps the last value read.
						attriMap.put(wmtAttribute.getAttributeName(), wmtAttribute.getStringValue());
					}
					arsWorkItemInfo.setWorkItemAttris(attriMap);
				}
				unProcessWorks.add(arsWorkItemInfo);
			}
			works = unProcessWorks;
		} catch (SunflowException e) {
			LOG.error("ARSFlowServiceImpl-流程实例获取工作项信息异常", e);
			// Errors also yield null, so a null return does not tell a failure apart from an empty
			// result.
			return null;
		} catch (Exception e) {
			LOG.error("ARSFlowServiceImpl-流程实例获取工作项信息异常", e);
			return null;
		} finally {
			if (client != null) {
				try {
					client.disconnect();
				} catch (SunflowException e) {
					LOG.error("ARSFlowServiceImpl-流程客户端关闭异常", e);
				}
			}
		}
		return works;
	}

	/**
	 * Builds each item the same way as getWorksByUserId; only the filter differs.
	 */
	@Override
	public List<WorkItemInfo> getWorkItemByUser(String userId, String wkName, String areaCode, int listCount) {
		ISunflowClient client = null;

		List<WorkItemInfo> works = null;
		try {
			client = new FlowClient();
			client.connect(userId, PASSWORD);
			// Selects items in state 4 whose WKI_USER equals the user exactly, with no comma
			// pattern as in getWorksByUserId.
			WorkItemContextCollection workItemContextCollection =
					client.listWorkItems("WKI_NAME='" + escapeSql(wkName) + "' AND (WKI_STATE=4 AND WKI_USER='" + escapeSql(userId) + "')", listCount, areaCode);

			List<WorkItemInfo> processWorks = new ArrayList<WorkItemInfo>();

			int size = workItemContextCollection.size();
			// Null on no match, as in the other list queries.
			if (size == 0) {
				return null;
			}
			for (int i = 0; i < size; i++) {
				WorkItemContext workItemContext = workItemContextCollection.get(i);
				long workItemId = workItemContext.getWorkItemID();
				WorkItemInfo arsWorkItemInfo = new WorkItemInfo();
				arsWorkItemInfo.setWorkItemId(workItemId);
				arsWorkItemInfo.setProcinstId(workItemContext.getProInstanceID());

				WMTAttribute[] attributes = client.getWorkItemRelevantData(workItemId, null, areaCode);
				Map<String, String> attriMap = new HashMap<String, String>();
				if (null != attributes && attributes.length > 0) {
					for (WMTAttribute wmtAttribute : attributes) {
						attriMap.put(wmtAttribute.getAttributeName(), wmtAttribute.getStringValue());
					}
					arsWorkItemInfo.setWorkItemAttris(attriMap);
				}
				processWorks.add(arsWorkItemInfo);
			}
			works = processWorks;
		} catch (SunflowException e) {
			LOG.error("ARSFlowServiceImpl-流程实例获取工作项信息异常", e);
			return null;
		} catch (Exception e) {
			LOG.error("ARSFlowServiceImpl-流程实例获取工作项信息异常", e);
			return null;
		} finally {
			if (client != null) {
				try {
					client.disconnect();
				} catch (SunflowException e) {
					LOG.error("ARSFlowServiceImpl-流程客户端关闭异常", e);
				}
			}
		}
		return works;
	}

	@Override
	public List<WorkItemInfo> getWorksByPriId(String userId, Long priId, String areaCode, int listCount) {
		ISunflowClient client = null;

		List<WorkItemInfo> works = null;
		try {
			client = new FlowClient();
			client.connect(userId, PASSWORD);
			// Selects state-2 items of one process instance, and userId serves only to connect.
			// priId is concatenated as a number, so a null priId writes the text null into the
			// filter.
			WorkItemContextCollection workItemContextCollection = client.listWorkItems("WKI_PRIID=" + priId + " AND WKI_STATE = 2 ", listCount, areaCode);

			List<WorkItemInfo> unProcessWorks = new ArrayList<WorkItemInfo>();

			int size = workItemContextCollection.size();
			// Null again when nothing matches.
			if (size == 0) {
				return null;
			}
			for (int i = 0; i < size; i++) {
				WorkItemContext workItemContext = workItemContextCollection.get(i);
				long workItemId = workItemContext.getWorkItemID();
				WorkItemInfo arsWorkItemInfo = new WorkItemInfo();
				arsWorkItemInfo.setWorkItemId(workItemId);
				arsWorkItemInfo.setProcinstId(workItemContext.getProInstanceID());

				WMTAttribute[] attributes = client.getWorkItemRelevantData(workItemId, null, areaCode);
				Map<String, String> attriMap = new HashMap<String, String>();
				if (null != attributes && attributes.length > 0) {
					for (WMTAttribute wmtAttribute : attributes) {
						attriMap.put(wmtAttribute.getAttributeName(), wmtAttribute.getStringValue());
					}
					arsWorkItemInfo.setWorkItemAttris(attriMap);
				}
				unProcessWorks.add(arsWorkItemInfo);
			}
			works = unProcessWorks;
		} catch (SunflowException e) {
			LOG.error("ARSFlowServiceImpl-流程实例获取工作项信息异常", e);
			return null;
		} catch (Exception e) {
			LOG.error("ARSFlowServiceImpl-流程实例获取工作项信息异常", e);
			return null;
		} finally {
			if (client != null) {
				try {
					client.disconnect();
				} catch (SunflowException e) {
					LOG.error("ARSFlowServiceImpl-流程客户端关闭异常", e);
				}
			}
		}
		return works;
	}

	
	@Override
	public List<WorkItemInfo> getWorksByPriIdandWname(String userId, String wkiName, Long priId, String areaCode, int listCount) {
		ISunflowClient client = null;

		List<WorkItemInfo> works = null;
		try {
			client = new FlowClient();
			client.connect(userId, PASSWORD);
			// Adds a quoted, escaped item name to the instance and state filter. Example: priId 7
			// and name A give "WKI_PRIID =7 AND WKI_NAME ='A' AND WKI_STATE = 2 ".
			WorkItemContextCollection workItemContextCollection = client.listWorkItems("WKI_PRIID =" +
			                                                                           priId+" AND WKI_NAME ='" + escapeSql(wkiName) + "' AND WKI_STATE = 2 ",
					listCount, areaCode);

			List<WorkItemInfo> unProcessWorks = new ArrayList<WorkItemInfo>();

			int size = workItemContextCollection.size();
			if (size == 0) {
				return null;
			}
			for (int i = 0; i < size; i++) {
				WorkItemContext workItemContext = workItemContextCollection.get(i);
				long workItemId = workItemContext.getWorkItemID();
				WorkItemInfo arsWorkItemInfo = new WorkItemInfo();
				arsWorkItemInfo.setWorkItemId(workItemId);
				arsWorkItemInfo.setProcinstId(workItemContext.getProInstanceID());

				WMTAttribute[] attributes = client.getWorkItemRelevantData(workItemId, null, areaCode);
				Map<String, String> attriMap = new HashMap<String, String>();
				if (null != attributes && attributes.length > 0) {
					for (WMTAttribute wmtAttribute : attributes) {
						attriMap.put(wmtAttribute.getAttributeName(), wmtAttribute.getStringValue());
					}
					arsWorkItemInfo.setWorkItemAttris(attriMap);
				}
				unProcessWorks.add(arsWorkItemInfo);
			}
			works = unProcessWorks;
		} catch (SunflowException e) {
			LOG.error("ARSFlowServiceImpl-流程实例获取工作项信息异常", e);
			return null;
		} catch (Exception e) {
			LOG.error("ARSFlowServiceImpl-流程实例获取工作项信息异常", e);
			return null;
		} finally {
			if (client != null) {
				try {
					client.disconnect();
				} catch (SunflowException e) {
					LOG.error("ARSFlowServiceImpl-流程客户端关闭异常", e);
				}
			}
		}
		return works;
	}
	
	@Override
	public WorkItemInfo applyWork(String userId, String areaCode, String nodeName) {
		ISunflowClient client = null;
		WorkItemInfo workInfo = null;

		try {
			client = new FlowClient();
			client.connect(userId, PASSWORD);
			// The client picks an item by area and node name for this user. A null context means
			// nothing was available and is reported as null, the same as an error.
			WorkItemContext workItemContext = client.applyWorkItem(areaCode, nodeName);

			if (null == workItemContext) {
				LOG.info("ARSFlowServiceImpl-流程工作项拉取-未查询到待处理的任务");
				return null;
			}

			long flowId = workItemContext.getProInstanceID();
			long workItemId = workItemContext.getWorkItemID();

			// Attributes here come from the process instance (flowId), not from the work item as
			// in the list queries.
			WMTAttribute[] attributes = client.getProcessRelevantData(flowId, null, areaCode);

			Map<String, String> attriMap = new HashMap<String, String>();
			// The map is set even when empty, so a successful result always carries a non-null
			// attribute map.
			if (null != attributes && attributes.length > 0) {
				for (WMTAttribute wmtAttribute : attributes) {
					attriMap.put(wmtAttribute.getAttributeName(), wmtAttribute.getStringValue());
				}
			}
			WorkItemInfo arsWorkItemInfo = new WorkItemInfo();
			arsWorkItemInfo.setWorkItemId(workItemId);
			arsWorkItemInfo.setWorkItemAttris(attriMap);
			arsWorkItemInfo.setProcinstId(flowId);

			LOG.info("ARSFlowServiceImpl-流程工作项拉取-" + flowId);
			// Assigned only after the info is fully built, so an exception leaves workInfo null.
			workInfo = arsWorkItemInfo;
		} catch (SunflowException e) {
			LOG.error("ARSFlowServiceImpl-流程工作项拉取异常", e);
			return null;
		} catch (Exception e) {
			LOG.error("ARSFlowServiceImpl-流程工作项拉取异常", e);
			return null;
		} finally {
			if (client != null) {
				try {
					client.disconnect();
				} catch (SunflowException e) {
					LOG.error("ARSFlowServiceImpl-流程客户端关闭异常", e);
				}
			}
		}
		return workInfo;
	}

	@Override
	public boolean updateWorkItemInfo(String userId, WorkItemInfo arsWorkItemInfo, String areaCode) {
		ISunflowClient client = null;
		try {
			client = new FlowClient();
			client.connect(userId, PASSWORD);

			long workItemId = arsWorkItemInfo.getWorkItemId();
			Map<String, String> workItemAttris = arsWorkItemInfo.getWorkItemAttris();

			// Returns false without writing anything when there is nothing to send; the connection
			// made above is still closed by finally.
			if (null == workItemAttris || workItemAttris.isEmpty()) {
				return false;
			}

			Set<String> attriNames = workItemAttris.keySet();

			// The array is sized to the key set, and index walks the same set once, so every slot
			// is filled.
			WMTAttribute[] attributes = new WMTAttribute[attriNames.size()];
			int index = 0;
			for (String attriName : attriNames) {
				// Each fresh attribute carries only a name and a string value, and only names
				// present in the map are sent.
				WMTAttribute wmtAttribute = new WMTAttribute();
				wmtAttribute.setAttributeName(attriName);
				wmtAttribute.setStringValue(workItemAttris.get(attriName));
				attributes[index] = wmtAttribute;
				index++;
			}
			// The write comes before checkInWorkItem; if it throws, the check-in is skipped and
			// false is returned.
			client.modifyWorkItemRelevantData(workItemId, attributes, areaCode);
			// checkInWorkItem takes no area code, unlike the data write above.
			client.checkInWorkItem(workItemId);
			return true;
		} catch (SunflowException e) {
			LOG.error("ARSFlowServiceImpl-流程工作项推送认领异常", e);
			return false;
		} catch (Exception e) {
			LOG.error("ARSFlowServiceImpl-流程工作项推送认领异常", e);
			return false;
		} finally {
			if (client != null) {
				try {
					client.disconnect();
				} catch (SunflowException e) {
					LOG.error("ARSFlowServiceImpl-流程客户端关闭异常", e);
				}
			}
		}
	}

	@Override
	public boolean checkInWork(String userId, long workItemId) {
		ISunflowClient client = null;
		try {
			client = new FlowClient();
			client.connect(userId, PASSWORD);
			// Only checks in; no attribute data is written.
			client.checkInWorkItem(workItemId);
		} catch (SunflowException e) {
			LOG.error("ARSFlowServiceImpl-流程CheckIn异常", e);
			return false;
		} catch (Exception e) {
			LOG.error("ARSFlowServiceImpl-流程CheckIn异常", e);
			return false;
		} finally {
			if (client != null) {
				try {
					client.disconnect();
				} catch (SunflowException e) {
					LOG.error("ARSFlowServiceImpl-流程客户端关闭异常", e);
				}
			}
		}
		// Reached only when no exception occurred, since both catch blocks return false.
		return true;

	}

	@Override
	public boolean release(String userId, long workItemId) {
		ISunflowClient client = null;
		try {
			client = new FlowClient();
			client.connect(userId, PASSWORD);
			client.releaseWorkItem(workItemId);
			// Returning true inside try still runs finally; both catch blocks fall through to the
			// false below.
			return true;
		} catch (SunflowException e) {
			LOG.error("ARSFlowServiceImpl-流程超时释放异常", e);
		} catch (Exception e) {
			LOG.error("ARSFlowServiceImpl-流程超时释放异常", e);
		} finally {
			if (client != null) {
				try {
					client.disconnect();
				} catch (SunflowException e) {
					LOG.error("ARSFlowServiceImpl-流程客户端关闭异常", e);
				}
			}
		}
		return false;
	}

	@Override
	public boolean suspendWorkItem(String userId, long workItemId) {
		ISunflowClient client = null;
		try {
			client = new FlowClient();
			client.connect(userId, PASSWORD);
			// The item is applied for as this user before it is suspended. If applying throws,
			// suspendWorkItem is never called and false is returned.
			client.applyWorkItem(workItemId);
			client.suspendWorkItem(workItemId);
			return true;
		} catch (SunflowException e) {
			LOG.error("ARSFlowServiceImpl-流程挂起异常", e);
		} catch (Exception e) {
			LOG.error("ARSFlowServiceImpl-流程挂起异常", e);
		} finally {
			if (client != null) {
				try {
					client.disconnect();
				} catch (SunflowException e) {
					LOG.error("ARSFlowServiceImpl-流程客户端关闭异常", e);
				}
			}
		}
		return false;
	}

	@Override
	public boolean suspendProcessInstance(String userId, long procInstID, String areaCode) {
		ISunflowClient client = null;
		try {
			client = new FlowClient();
			client.connect(userId, PASSWORD);
			// Acts on the whole instance in the given area, unlike suspendWorkItem, which takes no
			// area code.
			client.suspendProcessInstance(procInstID, areaCode);
			return true;
		} catch (SunflowException e) {
			LOG.error("ARSFlowServiceImpl-流程挂起异常", e);
		} catch (Exception e) {
			LOG.error("ARSFlowServiceImpl-流程挂起异常", e);
		} finally {
			if (client != null) {
				try {
					client.disconnect();
				} catch (SunflowException e) {
					LOG.error("ARSFlowServiceImpl-流程客户端关闭异常", e);
				}
			}
		}
		return false;
	}

	@Override
	public boolean resumeProcessInstance(String userId, long procInstID, String areaCode) {
		ISunflowClient client = null;
		try {
			client = new FlowClient();
			client.connect(userId, PASSWORD);
			client.resumeProcessInstance(procInstID, areaCode);
			return true;
		} catch (SunflowException e) {
			LOG.error("ARSFlowServiceImpl-流程恢复异常", e);
		} catch (Exception e) {
			LOG.error("ARSFlowServiceImpl-流程恢复异常", e);
		} finally {
			if (client != null) {
				try {
					client.disconnect();
				} catch (SunflowException e) {
					LOG.error("ARSFlowServiceImpl-流程客户端关闭异常", e);
				}
			}
		}
		return false;
	}

	@Override
	public boolean resumeWorkItem(String userId, long workItemId) {
		ISunflowClient client = null;
		try {
			client = new FlowClient();
			client.connect(userId, PASSWORD);
			// Resumes without applying for the item first, unlike suspendWorkItem.
			client.resumeWorkItem(workItemId);
			return true;
		} catch (SunflowException e) {
			LOG.error("ARSFlowServiceImpl-流程恢复异常", e);
		} catch (Exception e) {
			LOG.error("ARSFlowServiceImpl-流程恢复异常", e);
		} finally {
			if (client != null) {
				try {
					client.disconnect();
				} catch (SunflowException e) {
					LOG.error("ARSFlowServiceImpl-流程客户端关闭异常", e);
				}
			}
		}
		return false;
	}

	@Override
	public boolean terminateProcessInstance(String userId, long flowId, String areaCode) {
		ISunflowClient client = null;
		try {
			client = new FlowClient();
			client.connect(userId, PASSWORD);
			// flowId is a process instance id of the kind createBatchFlow returns.
			client.terminateProcessInstance(flowId, areaCode);
			return true;
		} catch (SunflowException e) {
			LOG.error("ARSFlowServiceImpl-流程终止异常", e);
		} catch (Exception e) {
			LOG.error("ARSFlowServiceImpl-流程终止异常", e);
		} finally {
			if (client != null) {
				try {
					client.disconnect();
				} catch (SunflowException e) {
					LOG.error("ARSFlowServiceImpl-流程客户端关闭异常", e);
				}
			}
		}
		return false;
	}
	
	@Override
	public boolean modifyProcessInstancePrio(String userId, long flowId,int level, String areaCode) {
		ISunflowClient client = null;
		try {
			client = new FlowClient();
			client.connect(userId, PASSWORD);
			// level is passed to the client unchanged, with no range check here.
			client.modifyProcessInstancePrio(flowId, level, areaCode);
			return true;
		} catch (SunflowException e) {
			LOG.error("ARSFlowServiceImpl-调整流程优先级异常", e);
		} catch (Exception e) {
			LOG.error("ARSFlowServiceImpl-调整流程优先级异常", e);
		} finally {
			if (client != null) {
				try {
					client.disconnect();
				} catch (SunflowException e) {
					LOG.error("ARSFlowServiceImpl-流程客户端关闭异常", e);
				}
			}
		}
		return false;
	}


	@Override
	public boolean addApplyMan(String userId, Long workitemID,List<String> manList) {
		ISunflowClient client = null;
		try {
			client = new FlowClient();
			client.connect(userId, PASSWORD);
			// Returns the client's own result, so false can come from the client or from a caught
			// exception.
			return client.addApplyMan(workitemID, manList);
		} catch (SunflowException e) {
			LOG.error("ARSFlowServiceImpl-调整流程优先级异常", e);
		} catch (Exception e) {
			LOG.error("ARSFlowServiceImpl-调整流程优先级异常", e);
		} finally {
			if (client != null) {
				try {
					client.disconnect();
				} catch (SunflowException e) {
					LOG.error("ARSFlowServiceImpl-流程客户端关闭异常", e);
				}
			}
		}
		return false;
	}
	
	@Override
	public boolean checkInWorkItemAndJump(String userId, String nextActDefName, WorkItemInfo arsWorkItemInfo, String areaCode) {
		ISunflowClient client = null;
		try {
			client = new FlowClient();
			client.connect(userId, PASSWORD);

			Map<String, String> workItemAttris = arsWorkItemInfo.getWorkItemAttris();

			// Returns false without applying for, writing or checking in anything when there are
			// no attributes.
			if (null == workItemAttris || workItemAttris.isEmpty()) {
				return false;
			}

			Set<String> attriNames = workItemAttris.keySet();

			WMTAttribute[] attributes = new WMTAttribute[attriNames.size()];
			int index = 0;
			for (String attriName : attriNames) {
				WMTAttribute wmtAttribute = new WMTAttribute();
				wmtAttribute.setAttributeName(attriName);
				wmtAttribute.setStringValue(workItemAttris.get(attriName));
				attributes[index] = wmtAttribute;
				index++;
			}
			// Apply, write, then check in and jump to nextActDefName, in that order; a failure at
			// any step skips the rest and returns false.
			long workItemId = arsWorkItemInfo.getWorkItemId();
			client.applyWorkItem(workItemId);
			client.modifyWorkItemRelevantData(workItemId, attributes, areaCode);
			client.checkInWorkItemAndJumpByActName(workItemId, nextActDefName, true, false, areaCode);
			return true;
		} catch (SunflowException e) {
			LOG.error("ARSFlowServiceImpl-流程工作项推送认领异常", e);
			return false;
		} catch (Exception e) {
			LOG.error("ARSFlowServiceImpl-流程工作项推送认领异常", e);
			return false;
		} finally {
			if (client != null) {
				try {
					client.disconnect();
				} catch (SunflowException e) {
					LOG.error("ARSFlowServiceImpl-流程客户端关闭异常", e);
				}
			}
		}
	}
	
	@Override
	public boolean reActiveProcessInstance(String createUser, long procInstID,
			Map<String, Map<String, String>> nextWorkItemReserves) {
		ISunflowClient client = null;
		try {
			client = new FlowClient();
			client.connect(createUser, PASSWORD);
			// nextWorkItemReserves is passed to the client unchanged, along with a fixed false.
			client.reActiveProcessInstance(procInstID, false, nextWorkItemReserves);
			return true;
		} catch (SunflowException e) {
			LOG.error("ARSFlowServiceImpl-流程重启异常", e);
		} catch (Exception e) {
			LOG.error("ARSFlowServiceImpl-流程重启异常", e);
		} finally {
			if (client != null) {
				try {
					client.disconnect();
				} catch (SunflowException e) {
					LOG.error("ARSFlowServiceImpl-流程客户端关闭异常", e);
				}
			}
		}
		return false;
	}
	
	@Override
	public boolean modifyWorkItemExecutor(String userId, Long workitemID) {
		ISunflowClient client = null;
		try {
			client = new FlowClient();
			client.connect(userId, PASSWORD);
			WMTWflParticipant wmtWflParticipant = new WMTWflParticipant();
			// The new executor is the connecting user, so the item is reassigned to whoever calls
			// this method.
			wmtWflParticipant.setParticipantID(userId);
			client.modifyWorkItemExecutor(workitemID,wmtWflParticipant);
			return true;
		} catch (SunflowException e) {
			LOG.error("ARSFlowServiceImpl-调整工作项获取人异常", e);
		} catch (Exception e) {
			LOG.error("ARSFlowServiceImpl-调整工作项获取人异常", e);
		} finally {
			if (client != null) {
				try {
					client.disconnect();
				} catch (SunflowException e) {
					LOG.error("ARSFlowServiceImpl-流程客户端关闭异常", e);
				}
			}
		}
		return false;
	}

	@Override
	public boolean applyWorkItem(String userId, Long workitemID) {
		ISunflowClient client = null;
		try {
			client = new FlowClient();
			client.connect(userId, PASSWORD);
			// A single catch covers every Exception; the result is true only when the client call
			// returns normally.
			client.applyWorkItem(workitemID);
			return true;
		} catch (Exception e) {
			LOG.error("ARSFlowServiceImpl-流程工作项推送认领异常", e);
			return false;
		} finally {
			if (client != null) {
				try {
					client.disconnect();
				} catch (SunflowException e) {
					LOG.error("ARSFlowServiceImpl-流程客户端关闭异常", e);
				}
			}
		}
	}

	@Override
	public List<WorkItemInfo> getWorkItemByCondition(HashMap<String, String> map, String areaCode, int listCount) {
		// Built before any connection. An empty string means sqlCondition failed, and the method
		// then returns null without connecting.
		String sqlCondition = sqlCondition(map);
		if (!"".equals(sqlCondition)) {
			ISunflowClient client = null;
			List<WorkItemInfo> works = null;
			try {
				// Connects as the map's userId entry; that entry is not part of the filter, which
				// uses only wkiName, wkiPriid, wkiUser and wkiState.
				String userId =map.get("userId");
				client = new FlowClient();
				client.connect(userId, PASSWORD);
				// A map with none of the filter keys yields " 1 = 1 " and lists any work item, up
				// to listCount.
				WorkItemContextCollection workItemContextCollection = client.listWorkItems(sqlCondition, listCount, areaCode);
				
				List<WorkItemInfo> unProcessWorks = new ArrayList<WorkItemInfo>();
				int size = workItemContextCollection.size();
				if (size == 0) {
					return null;
				}
				for (int i = 0; i < size; i++) {
					WorkItemContext workItemContext = workItemContextCollection.get(i);
					long workItemId = workItemContext.getWorkItemID();
					WorkItemInfo arsWorkItemInfo = new WorkItemInfo();
					arsWorkItemInfo.setWorkItemId(workItemId);
					arsWorkItemInfo.setProcinstId(workItemContext.getProInstanceID());
					
					WMTAttribute[] attributes = client.getWorkItemRelevantData(workItemId, null, areaCode);
					Map<String, String> attriMap = new HashMap<String, String>();
					if (null != attributes && attributes.length > 0) {
						for (WMTAttribute wmtAttribute : attributes) {
							attriMap.put(wmtAttribute.getAttributeName(), wmtAttribute.getStringValue());
						}
						arsWorkItemInfo.setWorkItemAttris(attriMap);
					}
					unProcessWorks.add(arsWorkItemInfo);
				}
				works = unProcessWorks;
			} catch (SunflowException e) {
				LOG.error("ARSFlowServiceImpl-流程实例获取工作项信息异常", e);
				return null;
			} catch (Exception e) {
				LOG.error("ARSFlowServiceImpl-流程实例获取工作项信息异常", e);
				return null;
			} finally {
				if (client != null) {
					try {
						client.disconnect();
					} catch (SunflowException e) {
						LOG.error("ARSFlowServiceImpl-流程客户端关闭异常", e);
					}
				}
			}
			return works;
		}
		// Reached only when the condition came back empty.
		return null;
	}

	/**
	 * 根据参数拼接工作项查询条件，异常时返回空串
	 */
	public String sqlCondition(HashMap<String, String> map) {
		// Starts empty, so any exception below leaves the empty string that getWorkItemByCondition
		// treats as failure.
		String condition = "";
		try {
			// 参数
			String wkiName = (null == map.get("wkiName")) ? "" : map.get("wkiName");
			String wkiPriid = (null == map.get("wkiPriid")) ? "" : map.get("wkiPriid");
			String wkiUser = (null == map.get("wkiUser")) ? "" : map.get("wkiUser");
			String wkiState = (null == map.get("wkiState")) ? "" : map.get("wkiState");

			StringBuffer sb = new StringBuffer();
			// " 1 = 1 " lets every later clause start with AND, whatever subset is present.
			// Example: {wkiName "A", wkiState "(2,4)", wkiPriid "7"} gives " 1 = 1  AND WKI_NAME
			// ='A'  AND WKI_STATE IN  (2,4)  AND WKI_PRIID = 7 ".
			sb.append(" 1 = 1 ");
			if (!"".equals(wkiName)) {
				sb.append(" AND WKI_NAME ='" + escapeSql(wkiName) + "' ");
			}
			if (!"".equals(wkiState)) {
				// A value holding "(", as in "(2,4)", is a list, which numberList turns into
				// "IN (2,4)". Any other non-empty value must parse as a single long, e.g. "3" gives
				// "WKI_STATE =  3".
				if (wkiState.length() > 1 && wkiState.indexOf("(") >= 0) {
					sb.append(" AND WKI_STATE IN  " + numberList(wkiState) + " ");
				} else {
					// A lone "(" has length 1 and lands here, where parsing fails and the whole
					// condition becomes empty.
					sb.append(" AND WKI_STATE =  " + Long.parseLong(wkiState.trim()) + " ");
				}

			}
			if (!"".equals(wkiUser)) {
				sb.append(" AND WKI_USER = '" + escapeSql(wkiUser) + "' ");
			}
			if (!"".equals(wkiPriid)) {
				// Parsed as a long, so "7" gives "WKI_PRIID = 7" and "7a" throws, emptying the
				// whole condition.
				sb.append(" AND WKI_PRIID = " + Long.parseLong(wkiPriid.trim()) + " ");
			}
			condition = sb.toString();
		} catch (Exception e) {
			// Printed to standard error, not to LOG; the caller sees the failure only as the empty
			// return.
			e.printStackTrace();
		}
		return condition;
	}

	@Override
	public ProcessInstanceContext getProIns(String userId, Long priId) {
		ISunflowClient client = null;
		ProcessInstanceContext processIns = null;
		try {
			client = new FlowClient();
			client.connect(userId, PASSWORD);
			// Any failure, including connect, is logged and yields null.
			processIns = client.findProcessInstance(priId);
		} catch (Exception e) {
			LOG.error("ARSFlowServiceImpl-流程实例查询异常", e);
		} finally {
			if (client != null) {
				try {
					client.disconnect();
				} catch (SunflowException e) {
					LOG.error("ARSFlowServiceImpl-流程客户端关闭异常", e);
				}
			}
		}
		return processIns;
	}

	/**
	 * Unlike the four-argument overload, lists every item of the instance through
	 * listWorkitemByProInstID with no state or count filter, and also records each item's state
	 * and executor. areaCode is used only for the per-item attribute reads.
	 */
	@Override
	public List<WorkItemInfo> getWorksByPriId(String userId, Long priId, String areaCode) {
		ISunflowClient client = null;

		List<WorkItemInfo> works = null;
		try {
			client = new FlowClient();
			client.connect(userId, PASSWORD);
			//查询实例下的所有工作项状态
			WorkItemContextCollection workItemContextCollection = client.listWorkitemByProInstID(priId);

			List<WorkItemInfo> unProcessWorks = new ArrayList<WorkItemInfo>();

			int size = workItemContextCollection.size();
			// Null when the instance has no work items.
			if (size == 0) {
				return null;
			}
			for (int i = 0; i < size; i++) {
				WorkItemContext workItemContext = workItemContextCollection.get(i);
				long workItemId = workItemContext.getWorkItemID();
				WorkItemInfo arsWorkItemInfo = new WorkItemInfo();
				arsWorkItemInfo.setWorkItemId(workItemId);
				arsWorkItemInfo.setProcinstId(workItemContext.getProInstanceID());
				arsWorkItemInfo.setWorkItemState(workItemContext.getState());
				arsWorkItemInfo.setWorkItemUser(workItemContext.getExecutorID());
				WMTAttribute[] attributes = client.getWorkItemRelevantData(workItemId, null, areaCode);
				Map<String, String> attriMap = new HashMap<String, String>();
				if (null != attributes && attributes.length > 0) {
					for (WMTAttribute wmtAttribute : attributes) {
						attriMap.put(wmtAttribute.getAttributeName(), wmtAttribute.getStringValue());
					}
					arsWorkItemInfo.setWorkItemAttris(attriMap);
				}
				unProcessWorks.add(arsWorkItemInfo);
			}
			works = unProcessWorks;
		} catch (SunflowException e) {
			LOG.error("ARSFlowServiceImpl-流程实例获取工作项信息异常", e);
			return null;
		} catch (Exception e) {
			LOG.error("ARSFlowServiceImpl-流程实例获取工作项信息异常", e);
			return null;
		} finally {
			if (client != null) {
				try {
					client.disconnect();
				} catch (SunflowException e) {
					LOG.error("ARSFlowServiceImpl-流程客户端关闭异常", e);
				}
			}
		}
		return works;
	}

	@Override
	public String[] getApplyExecutor(long workItemId, String userId) {
		ISunflowClient client = null;
		String[] applys = null;
		try {
			client = new FlowClient();
			client.connect(userId, PASSWORD);
			// Returns the client's array as is; applys stays null after any failure.
			applys = client.getApplyExecutor(workItemId);
		} catch (Exception e) {
			LOG.error("ARSFlowServiceImpl-获取参与者信息异常", e);
		} finally {
			if (client != null) {
				try {
					client.disconnect();
				} catch (SunflowException e) {
					LOG.error("ARSFlowServiceImpl-流程客户端关闭异常", e);
				}
			}
		}
		return applys;
	}
 
}
