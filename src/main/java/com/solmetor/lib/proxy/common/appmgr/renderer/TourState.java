/*
 * Groups the mutable per-tour bookkeeping: string-keyed maps of tour, task, stop and
 * checklist-item contexts, plus a set of integers per key kept as ack history.
 */
package com.solmetor.lib.proxy.common.appmgr.renderer;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

class TourState
{
  Map<String, TourContext> tourContexts = new HashMap<>();
  Map<String, Set<Integer>> ackHistory = new HashMap<>();
  Map<String, TaskContext> taskContexts = new HashMap<>();
  Map<String, StopContext> stopContexts = new HashMap<>();
  Map<String, ChecklistItemContext> checkListItems = new HashMap<>();
}
