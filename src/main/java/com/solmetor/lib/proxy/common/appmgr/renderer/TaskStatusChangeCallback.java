package com.solmetor.lib.proxy.common.appmgr.renderer;

interface TaskStatusChangeCallback
{
  /**
   * Called with the task and the status it held before the change.
   */
  int onStatusChange(TaskContext task, int oldStatus);
}
