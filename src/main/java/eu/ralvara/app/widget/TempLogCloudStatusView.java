/*
 * Shows the state of a temperature-log request to the cloud, taken from the request state of the
 * log's interval. The status block is visible only while the request is pending, has failed or has
 * timed out, and the progress spinner only while it is pending. init starts the view hidden, and
 * callers refresh it through update.
 */
package eu.ralvara.app.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import eu.ralvara.app.R;
import eu.ralvara.common.model.templog.TempLog;
import eu.ralvara.common.model.templog.TempLogInterval;

public class TempLogCloudStatusView extends LinearLayout {
    private View mCloudStatusWrapper;
    private TextView current_cloud_status;
    private ProgressBar progress_cloud_status;

    public TempLogCloudStatusView(Context context) {
        // This constructor doesn't call init, so the fields stay null and update hides nothing and
        // returns false.
        super(context);
    }

    public TempLogCloudStatusView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public TempLogCloudStatusView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        View view = LayoutInflater.from(context).inflate(R.layout.view_cloud_status, this);
        mCloudStatusWrapper = view.findViewById(R.id.cloud_status_wrapper);
        current_cloud_status = view.findViewById(R.id.current_cloud_status);
        progress_cloud_status = view.findViewById(R.id.progress_cloud_status);
        // Passing null hides the status block until a log with a matching state arrives.
        update(null);
    }

    /**
     * Returns true only when the status block is shown; for example, a CLOUD_TIMEOUT state shows
     * the timeout text without a spinner and returns true.
     */
    public boolean update(TempLog templog) {
        if (mCloudStatusWrapper != null && current_cloud_status != null) {
            if (templog != null && templog.getInterval() != null && (templog.getInterval().getReqState() == TempLogInterval.TempLogReqState.CLOUD_REQUESTED ||
                    templog.getInterval().getReqState() == TempLogInterval.TempLogReqState.CLOUD_ERROR ||
                    templog.getInterval().getReqState() == TempLogInterval.TempLogReqState.CLOUD_TIMEOUT)) {

                mCloudStatusWrapper.setVisibility(VISIBLE);
                current_cloud_status.setText(getCloudStatusText2Display(templog));
                progress_cloud_status.setVisibility(getCloudProgressVisibility(templog));
                return true;

            } else {
                mCloudStatusWrapper.setVisibility(GONE);
            }
        }
        return false;
    }

    private String getCloudStatusText2Display(TempLog templog) {

        // A missing interval or state, or a state with no case of its own, gives "-".
        if (templog.getInterval() != null && templog.getInterval().getReqState() != null) {
            switch (templog.getInterval().getReqState()) {
                case CLOUD_REQUESTED:
                    return getContext().getString(R.string.connect_request_state_requesting);

                case CLOUD_SUCCESS:
                    return getContext().getString(R.string.connect_templog_state_received);

                case CLOUD_ERROR:
                    return getContext().getString(R.string.connect_templog_state_data_error);

                case CLOUD_TIMEOUT:
                    return getContext().getString(R.string.timeout);

                default:
                    return "-";

            }
        }

        return "-";
    }


    /**
     * Only CLOUD_REQUESTED shows the spinner; every other state, or a missing one, hides it.
     */
    private int getCloudProgressVisibility(TempLog templog) {

        if (templog.getInterval() != null && templog.getInterval().getReqState() != null) {
            switch (templog.getInterval().getReqState()) {
                case CLOUD_REQUESTED:
                    return VISIBLE;

                default:
                    return GONE;
            }
        }

        return GONE;
    }

}
