package com.welbera.ars.flows.service;

import com.welbera.ars.flows.service.api.SunFlowService;
import com.welbera.ars.flows.service.api.WorkItemInfo;
import com.welbera.ars.flows.service.impl.api.SunFlowServiceImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Starts a batch of two items, lists what a candidate may take, takes one, saves its data and
 * checks it in, printing what comes back at each step.
 */
public class Example {

	public static void main(String[] args) {
		SunFlowService service = new SunFlowServiceImpl();
		List<WorkItemInfo> batch = new ArrayList<WorkItemInfo>();
		for (String batchId : new String[] { "B-1", "B-2" }) {
			Map<String, String> data = new HashMap<String, String>();
			data.put("batchId", batchId);
			data.put("customer", "customer of " + batchId);
			batch.add(new WorkItemInfo(data, 0));
		}
		System.out.println("createBatchFlow: " + service.createBatchFlow("u1", "ARSFlow", "example", batch));

		String areaCode = batch.get(0).getAreaCode();
		System.out.println("getWorksByUserId(u2, input): " + service.getWorksByUserId("u2", "input", areaCode, 10));

		WorkItemInfo item = service.applyWork("u2", areaCode, "input");
		System.out.println("applyWork(u2, input): " + item);

		item.getWorkItemAttris().put("amount", "120");
		System.out.println("updateWorkItemInfo: " + service.updateWorkItemInfo("u2", item, areaCode));
		System.out.println("getWorksByUserId(u3, check): " + service.getWorksByUserId("u3", "check", areaCode, 10));
	}
}
