package com.solmetor.lib.proxy.common.appmgr.renderer;

interface TaskStatusChangeCallback
{
  /**
   * Called with the task and the status it changes to.
   */
  int onStatusChange(TaskContext task, int newState);
}
