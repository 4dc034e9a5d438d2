// Stand-in for the workflow engine's client: the work items a listing returns, read by size() and get(i).
package com.welbera.sunflow.engine.context;

import java.util.ArrayList;

public class WorkItemContextCollection extends ArrayList<WorkItemContext> {
}
