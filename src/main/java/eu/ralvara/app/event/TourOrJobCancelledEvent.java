/*
 * Carries a single job id string, set at construction and read by getJobId.
 */
package eu.ralvara.app.event;

public class TourOrJobCancelledEvent
{
    private String jobId;

    public TourOrJobCancelledEvent(String jobId)
    {
        this.jobId = jobId;
    }

    public String getJobId()
    {
        return this.jobId;
    }
}
