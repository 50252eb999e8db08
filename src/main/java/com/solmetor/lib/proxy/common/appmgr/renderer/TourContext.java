/*
 * Immutable record of one tour: a job ID, the ack codes for started, completed, aborted and
 * rejected, and the tour ID as text.
 */
package com.solmetor.lib.proxy.common.appmgr.renderer;

class TourContext
{
  final long jobID;

  final int ackStarted;
  final int ackCompleted;
  final int ackAborted;
  final int ackRejected;

  public final String tourIdText;

  /**
   * The argument order puts tourIdText before ackRejected, unlike the field order.
   */
  TourContext(long jobID, int ackStarted, int ackCompleted, int ackAborted, String tourIdText, int ackRejected)
  {
    this.jobID = jobID;
    this.ackStarted = ackStarted;
    this.ackCompleted = ackCompleted;
    this.ackAborted = ackAborted;
    this.ackRejected = ackRejected;
    this.tourIdText = tourIdText;
  }
}
