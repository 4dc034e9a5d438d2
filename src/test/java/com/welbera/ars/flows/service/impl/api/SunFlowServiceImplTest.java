/*
 * Drives SunFlowServiceImpl through each of its jobs against FlowClient, whose H2 connection and
 * tables are static and so shared by every test in the JVM. Each test starts instances of the
 * ARSFlow template, moves their work items through the service, then reads the state back through
 * the service and checks it against FlowClient's state constants. Tests stay apart by area code:
 * every item is built by item() under the running test's method name, and the area-filtered
 * listings and applyWork see only that area. The helpers start and waiting find the instance id
 * and the single item an instance is waiting on.
 */
package com.welbera.ars.flows.service.impl.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.welbera.ars.flows.service.api.WorkItemInfo;
import com.welbera.sunflow.client.FlowClient;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestName;

/**
 * Each job of the service against the engine client stand-in; every test works in an area code of
 * its own, its method name.
 */
public class SunFlowServiceImplTest {

	/**
	 * TestName fills in the current test method's name before each test runs, which area() then
	 * returns.
	 */
	@Rule
	public TestName name = new TestName();

	/**
	 * JUnit makes a new test object for each test, so each test gets its own service, but the
	 * database behind FlowClient outlives it.
	 */
	private final SunFlowServiceImpl service = new SunFlowServiceImpl();

	/**
	 * Nothing is ever deleted from the shared tables, so a separate area per test keeps applyWork
	 * and the area-filtered listings from picking up items left by earlier tests.
	 */
	private String area() {
		return name.getMethodName();
	}

	// 启动一个流程实例，返回其ID
	private long start(String batchId) {
		// createBatchFlow maps each item's batchId to its new process instance id; if the instance
		// was not created, unboxing the missing entry throws NullPointerException and fails the
		// test at once.
		return service.createBatchFlow("u1", "ARSFlow", "test", Arrays.asList(item(batchId))).get(batchId);
	}

	/**
	 * The customer value "c-" + batchId shows whose data reached which instance, e.g. batch "B"
	 * reads back "c-B".
	 */
	private WorkItemInfo item(String batchId) {
		Map<String, String> data = new HashMap<String, String>();
		data.put("batchId", batchId);
		data.put("customer", "c-" + batchId);
		WorkItemInfo item = new WorkItemInfo(data, 0);
		item.setAreaCode(area());
		return item;
	}

	/**
	 * Asserts the instance has exactly one item of that activity in the getWorksByPriIdandWname
	 * listing, which holds waiting items only, and returns that item.
	 */
	private WorkItemInfo waiting(long procInstId, String activity) {
		List<WorkItemInfo> works = service.getWorksByPriIdandWname("u1", activity, procInstId, area(), 10);
		assertEquals(1, works.size());
		return works.get(0);
	}

	/**
	 * Every condition carries userId u1 plus one filter; tests that need more keys add them to the
	 * returned map.
	 */
	private HashMap<String, String> condition(String key, String value) {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("userId", "u1");
		map.put(key, value);
		return map;
	}

	@Test
	public void createBatchFlowStartsOneFilledInstancePerItem() {
		Map<String, Long> ids = service.createBatchFlow("u1", "ARSFlow", "test", Arrays.asList(item("A"), item("B")));
		assertEquals(2, ids.size());
		// Reading "c-B" from B's instance shows each instance got its own item's data, not the
		// first item's.
		assertEquals("c-B", waiting(ids.get("B"), "input").getWorkItemAttris().get("customer"));
	}

	@Test
	public void getWorksByUserIdListsWhatACandidateMayTake() {
		long id = start("A");
		// u2 is a candidate on input and u3 is not, so the same listing gives u2 the instance and
		// u3 null rather than an empty list.
		List<WorkItemInfo> works = service.getWorksByUserId("u2", "input", area(), 10);
		assertEquals(id, works.get(0).getProcinstId());
		assertEquals("A", works.get(0).getWorkItemAttris().get("batchId"));
		assertNull(service.getWorksByUserId("u3", "input", area(), 10));
	}

	@Test
	public void getWorkItemByUserListsWhatTheUserHolds() {
		long id = start("A");
		service.applyWork("u1", area(), "input");
		assertEquals(id, service.getWorkItemByUser("u1", "input", area(), 10).get(0).getProcinstId());
		// u2 may take input items but holds none, so the holder listing gives null.
		assertNull(service.getWorkItemByUser("u2", "input", area(), 10));
	}

	@Test
	public void getWorkItemByConditionFiltersByNameStateHolderAndInstance() {
		long a = start("A");
		long b = start("B");
		long c = start("C");
		// Leaves a held by u1, b held by u2 and c waiting; the states follow FlowClient, where 2
		// is WI_WAITING and 4 is WI_HELD.
		service.applyWorkItem("u1", waiting(a, "input").getWorkItemId());
		service.applyWorkItem("u2", waiting(b, "input").getWorkItemId());
		HashMap<String, String> map = condition("wkiName", "input");
		// "(2,4)" matches waiting or held, so all three input items count.
		map.put("wkiState", "(2,4)");
		assertEquals(3, service.getWorkItemByCondition(map, area(), 10).size());
		// Held by u2 narrows the three to b alone.
		map.put("wkiState", "4");
		map.put("wkiUser", "u2");
		List<WorkItemInfo> works = service.getWorkItemByCondition(map, area(), 10);
		assertEquals(1, works.size());
		assertEquals(b, works.get(0).getProcinstId());
		map.put("wkiState", "2");
		map.remove("wkiUser");
		// c's item is the only waiting one, so state 2 with c's id finds it.
		map.put("wkiPriid", String.valueOf(c));
		assertEquals(c, service.getWorkItemByCondition(map, area(), 10).get(0).getProcinstId());
		// a's item is held, state 4, so state 2 with a's id matches nothing and the service gives
		// null.
		map.put("wkiPriid", String.valueOf(a));
		assertNull(service.getWorkItemByCondition(map, area(), 10));
	}

	@Test
	public void sqlConditionQuotesNamesAndTakesOnlyNumbers() {
		// Names are quoted with single quotes doubled, state lists lose their spaces and instance
		// ids are trimmed.
		assertTrue(service.sqlCondition(condition("wkiName", "O'Neil")).contains("WKI_NAME ='O''Neil'"));
		assertTrue(service.sqlCondition(condition("wkiState", " ( 2, 4 )")).contains("WKI_STATE IN  (2,4)"));
		assertTrue(service.sqlCondition(condition("wkiPriid", " 7")).contains("WKI_PRIID = 7"));
		// None of these is a number or a parenthesised comma list of numbers, and each empties the
		// whole condition, userId included, rather than dropping just that key.
		for (String state : new String[] { "x", "2 OR 1=1", "()", "(2,,4)", "(2,4) OR 1=1", "2,(4)", "(2,x)" }) {
			assertEquals(state, "", service.sqlCondition(condition("wkiState", state)));
		}
		// An emptied condition makes getWorkItemByCondition give null.
		assertNull(service.getWorkItemByCondition(condition("wkiState", "x"), area(), 10));
	}

	@Test
	public void applyWorkTakesTheNextWaitingItemWithItsData() {
		long id = start("A");
		// applyWork takes the waiting input item of this area for u2 and returns it with the
		// instance data.
		WorkItemInfo work = service.applyWork("u2", area(), "input");
		assertEquals(id, work.getProcinstId());
		assertEquals("c-A", work.getWorkItemAttris().get("customer"));
		assertEquals("u2", service.getWorksByPriId("u1", id, area()).get(0).getWorkItemUser());
		// The only input item is now held, so nothing is left to take.
		assertNull(service.applyWork("u2", area(), "input"));
	}

	@Test
	public void applyWorkItemTakesAGivenItemOnce() {
		long id = start("A");
		long workItemId = waiting(id, "input").getWorkItemId();
		assertTrue(service.applyWorkItem("u2", workItemId));
		// FlowClient lets a user take an item only when it is waiting or already held by that same
		// user, so u1 cannot take u2's item.
		assertFalse(service.applyWorkItem("u1", workItemId));
		assertEquals(workItemId, service.getWorkItemByUser("u2", "input", area(), 10).get(0).getWorkItemId());
	}

	@Test
	public void updateWorkItemInfoSavesTheDataAndMovesTheInstanceOn() {
		long id = start("A");
		WorkItemInfo work = service.applyWork("u1", area(), "input");
		// The data lives on the process instance, not on the item, so the amount saved here is
		// read back from the check item made by the check-in.
		work.getWorkItemAttris().put("amount", "120");
		assertTrue(service.updateWorkItemInfo("u1", work, area()));
		assertEquals("120", waiting(id, "check").getWorkItemAttris().get("amount"));
	}

	@Test
	public void updateWorkItemInfoWithNoDataSavesNothing() {
		long id = start("A");
		WorkItemInfo work = service.applyWork("u1", area(), "input");
		work.setWorkItemAttris(new HashMap<String, String>());
		// With no attributes to save, the item is neither updated nor checked in and stays
		// WI_HELD.
		assertFalse(service.updateWorkItemInfo("u1", work, area()));
		assertEquals(FlowClient.WI_HELD, service.getWorksByPriId("u1", id, area()).get(0).getWorkItemState());
	}

	@Test
	public void checkInWorkOnlyByTheHolder() {
		long id = start("A");
		WorkItemInfo work = service.applyWork("u1", area(), "input");
		// Check-in completes an item only for its holder, and the refused call makes no next item.
		assertFalse(service.checkInWork("u2", work.getWorkItemId()));
		assertTrue(service.checkInWork("u1", work.getWorkItemId()));
		// The accepted check-in moved the instance on to check.
		waiting(id, "check");
	}

	@Test
	public void checkInWorkItemAndJumpSendsTheInstanceToTheNamedActivity() {
		long id = start("A");
		WorkItemInfo work = waiting(id, "input");
		work.getWorkItemAttris().put("result", "skip");
		assertTrue(service.checkInWorkItemAndJump("u2", "archive", work, area()));
		assertEquals("skip", waiting(id, "archive").getWorkItemAttris().get("result"));
		// The jump skips check, so no item is made there.
		assertNull(service.getWorksByPriIdandWname("u1", "check", id, area(), 10));
	}

	@Test
	public void releaseGivesAHeldItemBack() {
		start("A");
		WorkItemInfo work = service.applyWork("u1", area(), "input");
		assertTrue(service.release("u1", work.getWorkItemId()));
		// Release clears the holder and puts the item back to waiting, so another candidate can
		// list it.
		assertEquals(work.getWorkItemId(), service.getWorksByUserId("u2", "input", area(), 10).get(0).getWorkItemId());
		// A second release fails because the item is no longer held.
		assertFalse(service.release("u1", work.getWorkItemId()));
	}

	@Test
	public void suspendAndResumeWorkItem() {
		long id = start("A");
		long workItemId = waiting(id, "input").getWorkItemId();
		assertTrue(service.suspendWorkItem("u2", workItemId));
		assertEquals(FlowClient.WI_SUSPENDED, service.getWorksByPriId("u1", id, area()).get(0).getWorkItemState());
		// FlowClient resumes an item to WI_HELD when it has a user and to WI_WAITING when not, so
		// HELD with u2 below shows u2 held the item when it was suspended.
		assertTrue(service.resumeWorkItem("u2", workItemId));
		WorkItemInfo work = service.getWorksByPriId("u1", id, area()).get(0);
		assertEquals(FlowClient.WI_HELD, work.getWorkItemState());
		assertEquals("u2", work.getWorkItemUser());
	}

	@Test
	public void suspendAndResumeProcessInstance() {
		long id = start("A");
		// Suspending the instance also suspends its waiting and held items, so u2 has nothing to
		// list.
		assertTrue(service.suspendProcessInstance("u1", id, area()));
		assertEquals(FlowClient.PI_SUSPENDED, service.getProIns("u1", id).getState());
		assertNull(service.getWorksByUserId("u2", "input", area(), 10));
		// The input item had no user, so resume puts it back in the queue as waiting, which
		// waiting() then finds.
		assertTrue(service.resumeProcessInstance("u1", id, area()));
		assertEquals(FlowClient.PI_RUNNING, service.getProIns("u1", id).getState());
		waiting(id, "input");
	}

	@Test
	public void terminateProcessInstanceEndsItAndItsItems() {
		long id = start("A");
		assertTrue(service.terminateProcessInstance("u1", id, area()));
		assertEquals(FlowClient.PI_TERMINATED, service.getProIns("u1", id).getState());
		// Termination also ends every waiting, held or suspended item of the instance.
		assertEquals(FlowClient.WI_TERMINATED, service.getWorksByPriId("u1", id, area()).get(0).getWorkItemState());
		// An instance already completed or terminated cannot be terminated again.
		assertFalse(service.terminateProcessInstance("u1", id, area()));
	}

	@Test
	public void reActiveProcessInstanceRestartsAnEndedInstance() {
		long id = start("A");
		// Only a completed or terminated instance can be reactivated, so the running one is
		// refused; null asks for no particular next items.
		assertFalse(service.reActiveProcessInstance("u1", id, null));
		service.terminateProcessInstance("u1", id, area());
		Map<String, Map<String, String>> next = new HashMap<String, Map<String, String>>();
		// Each key names an activity to make a waiting item on and its map holds instance data to
		// set, so result becomes "again".
		next.put("check", Collections.singletonMap("result", "again"));
		assertTrue(service.reActiveProcessInstance("u1", id, next));
		assertEquals(FlowClient.PI_RUNNING, service.getProIns("u1", id).getState());
		assertEquals("again", waiting(id, "check").getWorkItemAttris().get("result"));
	}

	@Test
	public void modifyProcessInstancePrioPutsAnInstanceFirst() {
		start("A");
		long b = start("B");
		// applyWork picks the highest PRI_PRIORITY first and then the lowest item id; A, started
		// first, would win on id, but B at 90 outranks it.
		assertTrue(service.modifyProcessInstancePrio("u1", b, 90, area()));
		assertEquals(90, service.getProIns("u1", b).getPriority());
		assertEquals(b, service.applyWork("u1", area(), "input").getProcinstId());
	}

	@Test
	public void addApplyManAddsCandidates() {
		long id = start("A");
		long workItemId = waiting(id, "input").getWorkItemId();
		List<String> users = new ArrayList<String>(Arrays.asList("u2", "u9"));
		assertTrue(service.addApplyMan("u1", workItemId, users));
		// Candidates are kept as ",u1,u2,"; u2 is skipped as already present and u9 is appended,
		// giving u1, u2, u9.
		assertArrayEquals(new String[] { "u1", "u2", "u9" }, service.getApplyExecutor(workItemId, "u1"));
		// u9 now matches the candidate pattern and can take the item.
		assertEquals(workItemId, service.applyWork("u9", area(), "input").getWorkItemId());
	}

	@Test
	public void modifyWorkItemExecutorGivesTheItemToTheCaller() {
		long id = start("A");
		// The new executor is the calling user, u9, who then holds the item.
		assertTrue(service.modifyWorkItemExecutor("u9", waiting(id, "input").getWorkItemId()));
		assertEquals(id, service.getWorkItemByUser("u9", "input", area(), 10).get(0).getProcinstId());
	}

	@Test
	public void getWorksByPriIdListsTheInstancesWaitingItems() {
		long id = start("A");
		WorkItemInfo work = service.applyWork("u1", area(), "input");
		// The four-argument lookup lists waiting items only, so the held input item gives null.
		assertNull(service.getWorksByPriId("u1", id, area(), 10));
		service.checkInWork("u1", work.getWorkItemId());
		assertEquals(id, service.getWorksByPriId("u1", id, area(), 10).get(0).getProcinstId());
		assertNull(service.getWorksByPriIdandWname("u1", "input", id, area(), 10));
		assertEquals(id, service.getWorksByPriIdandWname("u1", "check", id, area(), 10).get(0).getProcinstId());
	}

	@Test
	public void getWorksByPriIdListsAllItemsWithStateAndHolder() {
		long id = start("A");
		WorkItemInfo work = service.applyWork("u2", area(), "input");
		service.checkInWork("u2", work.getWorkItemId());
		// The three-argument lookup lists every item of the instance in creation order: the
		// completed input item, still naming u2, then the waiting check item.
		List<WorkItemInfo> works = service.getWorksByPriId("u1", id, area());
		assertEquals(2, works.size());
		assertEquals(FlowClient.WI_COMPLETED, works.get(0).getWorkItemState());
		assertEquals("u2", works.get(0).getWorkItemUser());
		assertEquals(FlowClient.WI_WAITING, works.get(1).getWorkItemState());
	}

	@Test
	public void getProInsReadsAnInstance() {
		long id = start("A");
		assertEquals(FlowClient.PI_RUNNING, service.getProIns("u1", id).getState());
		// The service builds the instance name from the template name.
		assertTrue(service.getProIns("u1", id).getName().startsWith("ARSFlow_"));
	}

	@Test
	public void noUserUnknownTemplateOrIdGiveNullOrFalse() {
		long id = start("A");
		// A missing user gives an empty map, not an exception; a blank one is treated alike below.
		assertTrue(service.createBatchFlow(null, "ARSFlow", "test", Arrays.asList(item("B"))).isEmpty());
		assertNull(service.applyWork(" ", area(), "input"));
		assertFalse(service.applyWorkItem(null, waiting(id, "input").getWorkItemId()));
		assertTrue(service.createBatchFlow("u1", "NoSuchFlow", "test", Arrays.asList(item("C"))).isEmpty());
		assertNull(service.getProIns("u1", -1L));
		assertFalse(service.checkInWork("u1", -1L));
		assertNull(service.getWorksByPriId("u1", -1L, area()));
		// The unknown activity is rejected before the item is completed, so the instance keeps its
		// single input item, as the last line checks.
		assertFalse(service.checkInWorkItemAndJump("u1", "nowhere", waiting(id, "input"), area()));
		assertEquals(1, service.getWorksByPriId("u1", id, area()).size());
	}
}
