// Stand-in for the workflow engine's client: the engine can't be had here, so this small working
// replacement keeps processes and work items in an in-memory H2 database shared by every FlowClient
// in the JVM, with the process templates of sunflow-templates.properties. Sign-in is not checked.
package com.welbera.sunflow.client;

import com.welbera.sunflow.engine.context.ProcessInstanceContext;
import com.welbera.sunflow.engine.context.WorkItemContext;
import com.welbera.sunflow.engine.context.WorkItemContextCollection;
import com.welbera.sunflow.engine.dataclass.WMTAttribute;
import com.welbera.sunflow.engine.dataclass.WMTWflParticipant;
import com.welbera.sunflow.engine.workflowexception.SunflowException;

import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class FlowClient implements ISunflowClient {

	// 工作项状态
	public static final int WI_WAITING = 2, WI_HELD = 4, WI_SUSPENDED = 6, WI_COMPLETED = 8, WI_TERMINATED = 10;
	// 流程实例状态
	public static final int PI_CREATED = 1, PI_RUNNING = 2, PI_SUSPENDED = 6, PI_COMPLETED = 8, PI_TERMINATED = 10;

	private static final Properties TEMPLATES = new Properties();
	private static Connection db;
	// A suspended item goes back to its user, or to the queue when it has none.
	private static final String RESUME = "UPDATE WORKITEM SET WKI_STATE = CASE WHEN WKI_USER IS NULL THEN "
			+ WI_WAITING + " ELSE " + WI_HELD + " END";

	static {
		try (InputStream in = FlowClient.class.getResourceAsStream("/sunflow-templates.properties")) {
			TEMPLATES.load(in);
			db = DriverManager.getConnection("jdbc:h2:mem:sunflow");
			db.createStatement().execute("CREATE TABLE PROCINST (PRI_ID BIGINT AUTO_INCREMENT PRIMARY KEY,"
					+ " PRI_TEMPLATE VARCHAR, PRI_NAME VARCHAR, PRI_STATE INT, PRI_PRIORITY INT, PRI_AREA VARCHAR);"
					+ "CREATE TABLE PROCDATA (PRI_ID BIGINT, ORD INT, NAME VARCHAR, VAL VARCHAR, PRIMARY KEY (PRI_ID, NAME));"
					+ "CREATE TABLE WORKITEM (WKI_ID BIGINT AUTO_INCREMENT PRIMARY KEY, WKI_PRIID BIGINT, WKI_NAME VARCHAR,"
					+ " WKI_STATE INT, WKI_USER VARCHAR, WKA_APPLYMAN VARCHAR, WKI_AREA VARCHAR)");
		} catch (Exception e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	private String user;

	@Override
	public void connect(String user, String password) throws SunflowException {
		if (user == null || user.trim().isEmpty()) {
			throw new SunflowException("no user to connect as");
		}
		this.user = user;
	}

	@Override
	public void disconnect() throws SunflowException {
		user = null;
	}

	@Override
	public long createProcessInstanceByName(String template, String name, String desc, int flag, int priority, String areaCode) throws SunflowException {
		String attributes = TEMPLATES.getProperty(template + ".attributes");
		if (attributes == null) {
			throw new SunflowException("unknown process template " + template);
		}
		long id = id(query(1, "SELECT PRI_ID FROM FINAL TABLE (INSERT INTO PROCINST (PRI_TEMPLATE, PRI_NAME, PRI_STATE,"
				+ " PRI_PRIORITY, PRI_AREA) VALUES (?, ?, ?, ?, ?))", template, name, PI_CREATED, priority, areaCode).get(0)[0]);
		String[] names = attributes.split(",");
		for (int i = 0; i < names.length; i++) {
			update("INSERT INTO PROCDATA (PRI_ID, ORD, NAME) VALUES (?, ?, ?)", id, i, names[i]);
		}
		return id;
	}

	@Override
	public WMTAttribute[] getProcessRelevantData(long procInstId, String[] names, String areaCode) throws SunflowException {
		instance(procInstId);
		List<WMTAttribute> attributes = new ArrayList<WMTAttribute>();
		for (Object[] row : query(0, "SELECT NAME, VAL FROM PROCDATA WHERE PRI_ID = ? ORDER BY ORD", procInstId)) {
			if (names == null || Arrays.asList(names).contains(row[0])) {
				WMTAttribute attribute = new WMTAttribute();
				attribute.setAttributeName((String) row[0]);
				attribute.setStringValue((String) row[1]);
				attributes.add(attribute);
			}
		}
		return attributes.toArray(new WMTAttribute[0]);
	}

	@Override
	public WMTAttribute[] getWorkItemRelevantData(long workItemId, String[] names, String areaCode) throws SunflowException {
		return getProcessRelevantData(id(item(workItemId)[0]), names, areaCode);
	}

	@Override
	public void modifyProcessInstanceRelevantData(long procInstId, WMTAttribute[] attributes, String areaCode) throws SunflowException {
		for (WMTAttribute attribute : attributes) {
			setValue(procInstId, attribute.getAttributeName(), attribute.getStringValue());
		}
	}

	@Override
	public void modifyWorkItemRelevantData(long workItemId, WMTAttribute[] attributes, String areaCode) throws SunflowException {
		modifyProcessInstanceRelevantData(id(item(workItemId)[0]), attributes, areaCode);
	}

	@Override
	public void startProcess(long procInstId, String areaCode) throws SunflowException {
		must("not a created process instance: " + procInstId, "UPDATE PROCINST SET PRI_STATE = ? WHERE PRI_ID = ? AND PRI_STATE = ?",
				PI_RUNNING, procInstId, PI_CREATED);
		makeItem(procInstId, activities(procInstId).get(0));
	}

	@Override
	public WorkItemContextCollection listWorkItems(String condition, int count, String areaCode) throws SunflowException {
		return items(count, "WKI_AREA = ? AND (" + condition + ")", areaCode);
	}

	@Override
	public WorkItemContextCollection listWorkitemByProInstID(long procInstId) throws SunflowException {
		instance(procInstId);
		return items(0, "WKI_PRIID = ?", procInstId);
	}

	@Override
	public WorkItemContext applyWorkItem(String areaCode, String activity) throws SunflowException {
		List<Object[]> rows = query(1, "SELECT W.WKI_ID, W.WKI_PRIID FROM WORKITEM W JOIN PROCINST P ON P.PRI_ID = W.WKI_PRIID"
				+ " WHERE W.WKI_AREA = ? AND W.WKI_NAME = ? AND W.WKI_STATE = ? AND W.WKA_APPLYMAN LIKE ?"
				+ " ORDER BY P.PRI_PRIORITY DESC, W.WKI_ID", areaCode, activity, WI_WAITING, "%," + user + ",%");
		if (rows.isEmpty()) {
			return null;
		}
		long workItemId = id(rows.get(0)[0]);
		applyWorkItem(workItemId);
		return new WorkItemContext(workItemId, id(rows.get(0)[1]), WI_HELD, user);
	}

	@Override
	public void applyWorkItem(long workItemId) throws SunflowException {
		must("work item " + workItemId + " can't be taken by " + user, "UPDATE WORKITEM SET WKI_STATE = ?, WKI_USER = ?"
				+ " WHERE WKI_ID = ? AND (WKI_STATE = ? OR WKI_STATE = ? AND WKI_USER = ?)", WI_HELD, user, workItemId, WI_WAITING, WI_HELD, user);
	}

	@Override
	public void checkInWorkItem(long workItemId) throws SunflowException {
		checkIn(workItemId, null);
	}

	@Override
	public void checkInWorkItemAndJumpByActName(long workItemId, String activity, boolean flag1, boolean flag2, String areaCode) throws SunflowException {
		checkIn(workItemId, activity);
	}

	@Override
	public void releaseWorkItem(long workItemId) throws SunflowException {
		must("work item " + workItemId + " is not held", "UPDATE WORKITEM SET WKI_STATE = ?, WKI_USER = NULL WHERE WKI_ID = ? AND WKI_STATE = ?",
				WI_WAITING, workItemId, WI_HELD);
	}

	@Override
	public void suspendWorkItem(long workItemId) throws SunflowException {
		must("work item " + workItemId + " is not held", "UPDATE WORKITEM SET WKI_STATE = ? WHERE WKI_ID = ? AND WKI_STATE = ?",
				WI_SUSPENDED, workItemId, WI_HELD);
	}

	@Override
	public void resumeWorkItem(long workItemId) throws SunflowException {
		must("work item " + workItemId + " is not suspended", RESUME + " WHERE WKI_ID = ? AND WKI_STATE = ?", workItemId, WI_SUSPENDED);
	}

	@Override
	public void suspendProcessInstance(long procInstId, String areaCode) throws SunflowException {
		must("not a running process instance: " + procInstId, "UPDATE PROCINST SET PRI_STATE = ? WHERE PRI_ID = ? AND PRI_STATE = ?",
				PI_SUSPENDED, procInstId, PI_RUNNING);
		update("UPDATE WORKITEM SET WKI_STATE = ? WHERE WKI_PRIID = ? AND WKI_STATE IN (?, ?)", WI_SUSPENDED, procInstId, WI_WAITING, WI_HELD);
	}

	@Override
	public void resumeProcessInstance(long procInstId, String areaCode) throws SunflowException {
		must("not a suspended process instance: " + procInstId, "UPDATE PROCINST SET PRI_STATE = ? WHERE PRI_ID = ? AND PRI_STATE = ?",
				PI_RUNNING, procInstId, PI_SUSPENDED);
		update(RESUME + " WHERE WKI_PRIID = ? AND WKI_STATE = ?", procInstId, WI_SUSPENDED);
	}

	@Override
	public void terminateProcessInstance(long procInstId, String areaCode) throws SunflowException {
		must("not an open process instance: " + procInstId, "UPDATE PROCINST SET PRI_STATE = ? WHERE PRI_ID = ? AND PRI_STATE NOT IN (?, ?)",
				PI_TERMINATED, procInstId, PI_COMPLETED, PI_TERMINATED);
		update("UPDATE WORKITEM SET WKI_STATE = ? WHERE WKI_PRIID = ? AND WKI_STATE IN (?, ?, ?)",
				WI_TERMINATED, procInstId, WI_WAITING, WI_HELD, WI_SUSPENDED);
	}

	@Override
	public void reActiveProcessInstance(long procInstId, boolean flag, Map<String, Map<String, String>> nextWorkItems) throws SunflowException {
		List<String> activities = activities(procInstId);
		if (nextWorkItems != null) {
			for (String activity : nextWorkItems.keySet()) {
				known(activities, activity);
			}
		}
		must("not a completed or terminated process instance: " + procInstId, "UPDATE PROCINST SET PRI_STATE = ?"
				+ " WHERE PRI_ID = ? AND PRI_STATE IN (?, ?)", PI_RUNNING, procInstId, PI_COMPLETED, PI_TERMINATED);
		if (nextWorkItems == null || nextWorkItems.isEmpty()) {
			makeItem(procInstId, activities.get(0));
			return;
		}
		for (Map.Entry<String, Map<String, String>> next : nextWorkItems.entrySet()) {
			makeItem(procInstId, next.getKey());
			for (Map.Entry<String, String> value : next.getValue().entrySet()) {
				setValue(procInstId, value.getKey(), value.getValue());
			}
		}
	}

	@Override
	public void modifyProcessInstancePrio(long procInstId, int priority, String areaCode) throws SunflowException {
		must("unknown process instance " + procInstId, "UPDATE PROCINST SET PRI_PRIORITY = ? WHERE PRI_ID = ?", priority, procInstId);
	}

	@Override
	public boolean addApplyMan(long workItemId, List<String> users) throws SunflowException {
		Object[] item = item(workItemId);
		if (id(item[2]) == WI_COMPLETED || id(item[2]) == WI_TERMINATED) {
			return false;
		}
		String applyMan = (String) item[4];
		for (String user : users) {
			if (!applyMan.contains("," + user + ",")) {
				applyMan += user + ",";
			}
		}
		update("UPDATE WORKITEM SET WKA_APPLYMAN = ? WHERE WKI_ID = ?", applyMan, workItemId);
		return true;
	}

	@Override
	public String[] getApplyExecutor(long workItemId) throws SunflowException {
		// ",u1,u2," gives u1 and u2
		return ((String) item(workItemId)[4]).substring(1).split(",");
	}

	@Override
	public void modifyWorkItemExecutor(long workItemId, WMTWflParticipant participant) throws SunflowException {
		must("not an open work item: " + workItemId, "UPDATE WORKITEM SET WKI_STATE = ?, WKI_USER = ? WHERE WKI_ID = ? AND WKI_STATE IN (?, ?)",
				WI_HELD, participant.getParticipantID(), workItemId, WI_WAITING, WI_HELD);
	}

	@Override
	public ProcessInstanceContext findProcessInstance(long procInstId) throws SunflowException {
		Object[] instance = instance(procInstId);
		return new ProcessInstanceContext(procInstId, (String) instance[3], (int) id(instance[1]), (int) id(instance[4]));
	}

	// Completes the held item and makes a waiting item at next, or at the activity after the
	// item's own when next is null; after the last activity the instance completes.
	private void checkIn(long workItemId, String next) throws SunflowException {
		Object[] item = item(workItemId);
		long procInstId = id(item[0]);
		List<String> activities = activities(procInstId);
		int after = activities.indexOf(item[1]) + 1;
		if (next != null) {
			known(activities, next);
		} else if (after < activities.size()) {
			next = activities.get(after);
		}
		must("work item " + workItemId + " is not held by " + user, "UPDATE WORKITEM SET WKI_STATE = ?"
				+ " WHERE WKI_ID = ? AND WKI_STATE = ? AND WKI_USER = ?", WI_COMPLETED, workItemId, WI_HELD, user);
		if (next == null) {
			update("UPDATE PROCINST SET PRI_STATE = ? WHERE PRI_ID = ?", PI_COMPLETED, procInstId);
		} else {
			makeItem(procInstId, next);
		}
	}

	// 在活动上生成待处理工作项，候选人存为 ,u1,u2,
	private static void makeItem(long procInstId, String activity) throws SunflowException {
		Object[] instance = instance(procInstId);
		update("INSERT INTO WORKITEM (WKI_PRIID, WKI_NAME, WKI_STATE, WKA_APPLYMAN, WKI_AREA) VALUES (?, ?, ?, ?, ?)", procInstId,
				activity, WI_WAITING, "," + TEMPLATES.getProperty(instance[0] + "." + activity, "") + ",", instance[2]);
	}

	private static void setValue(long procInstId, String name, String value) throws SunflowException {
		must("no attribute " + name + " in process instance " + procInstId, "UPDATE PROCDATA SET VAL = ? WHERE PRI_ID = ? AND NAME = ?",
				value, procInstId, name);
	}

	private static List<String> activities(long procInstId) throws SunflowException {
		return Arrays.asList(TEMPLATES.getProperty(instance(procInstId)[0] + ".activities").split(","));
	}

	private static void known(List<String> activities, String activity) throws SunflowException {
		if (!activities.contains(activity)) {
			throw new SunflowException("unknown activity " + activity);
		}
	}

	// PRI_TEMPLATE, PRI_STATE, PRI_AREA, PRI_NAME, PRI_PRIORITY
	private static Object[] instance(long procInstId) throws SunflowException {
		return row("unknown process instance " + procInstId, "SELECT PRI_TEMPLATE, PRI_STATE, PRI_AREA, PRI_NAME, PRI_PRIORITY"
				+ " FROM PROCINST WHERE PRI_ID = ?", procInstId);
	}

	// WKI_PRIID, WKI_NAME, WKI_STATE, WKI_USER, WKA_APPLYMAN
	private static Object[] item(long workItemId) throws SunflowException {
		return row("unknown work item " + workItemId, "SELECT WKI_PRIID, WKI_NAME, WKI_STATE, WKI_USER, WKA_APPLYMAN"
				+ " FROM WORKITEM WHERE WKI_ID = ?", workItemId);
	}

	private static WorkItemContextCollection items(int count, String where, Object... args) throws SunflowException {
		WorkItemContextCollection items = new WorkItemContextCollection();
		for (Object[] row : query(count, "SELECT WKI_ID, WKI_PRIID, WKI_STATE, WKI_USER FROM WORKITEM WHERE " + where
				+ " ORDER BY WKI_ID", args)) {
			items.add(new WorkItemContext(id(row[0]), id(row[1]), (int) id(row[2]), (String) row[3]));
		}
		return items;
	}

	private static long id(Object number) {
		return ((Number) number).longValue();
	}

	private static Object[] row(String missing, String sql, Object... args) throws SunflowException {
		List<Object[]> rows = query(1, sql, args);
		if (rows.isEmpty()) {
			throw new SunflowException(missing);
		}
		return rows.get(0);
	}

	private static void must(String failure, String sql, Object... args) throws SunflowException {
		if (update(sql, args) == 0) {
			throw new SunflowException(failure);
		}
	}

	private static int update(String sql, Object... args) throws SunflowException {
		try (PreparedStatement statement = prepare(sql, args)) {
			return statement.executeUpdate();
		} catch (SQLException e) {
			throw new SunflowException(e.getMessage(), e);
		}
	}

	// count 0 means no limit
	private static List<Object[]> query(int count, String sql, Object... args) throws SunflowException {
		try (PreparedStatement statement = prepare(sql, args)) {
			statement.setMaxRows(count);
			ResultSet result = statement.executeQuery();
			List<Object[]> rows = new ArrayList<Object[]>();
			while (result.next()) {
				Object[] row = new Object[result.getMetaData().getColumnCount()];
				for (int i = 0; i < row.length; i++) {
					row[i] = result.getObject(i + 1);
				}
				rows.add(row);
			}
			return rows;
		} catch (SQLException e) {
			throw new SunflowException(e.getMessage(), e);
		}
	}

	private static PreparedStatement prepare(String sql, Object... args) throws SQLException {
		PreparedStatement statement = db.prepareStatement(sql);
		for (int i = 0; i < args.length; i++) {
			statement.setObject(i + 1, args[i]);
		}
		return statement;
	}
}
