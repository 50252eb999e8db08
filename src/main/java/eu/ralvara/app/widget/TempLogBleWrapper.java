/*
 * Hosts the BLE temperature log section. init inflates the layout, looks up the child views and
 * chains them: the filter view reports its results to the result view, and the result view passes
 * its data on to the PDF view. updateData stores a TempLog, and updateUi shows or hides the whole
 * section and pushes parts of its BLE data to the status, PIN, missing-feature, service-activation
 * and filter views. getScrollOffset gives a host the vertical position of a section, and clearData
 * resets the filter, result and PDF views.
 */
package eu.ralvara.app.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import eu.ralvara.app.R;
import eu.ralvara.app.helper.BleViewHelper;
import eu.ralvara.common.model.templog.TempLog;
import eu.ralvara.common.model.templog.TempLogFocusReqHandler;

public class TempLogBleWrapper extends LinearLayout implements TempLogFocusReqHandler {

    public static final String TAG = "TempLogBleWrapper";


    private View tempLogBleWrapper;
    private BleStatusView mBleStatusView;

    private BlePinView mBlePinView;
    private BleMissingFeatureView mBleMissingFeatureView;

    private BleServiceActivationView mBleServiceActivationView;
    private TempLogBleFilterView mTempLogBleFilterView;
    private TempLogBleResultView mTempLogBleResultView;
    private TempLogCreatePDFView mTempLogCreatePDFView;
    private TempLog mTempLog = null;

    /**
     * Used when the widget is created in code; it inflates the layout through init like the XML
     * constructors.
     */
    public TempLogBleWrapper(Context context) {
        super(context);
        init(context);
    }

    public TempLogBleWrapper(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public TempLogBleWrapper(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public void init(Context context) {
        // With this as root, the inflater attaches the layout and returns this view, so
        // tempLogBleWrapper is the widget itself and hiding it hides every child.
        tempLogBleWrapper = LayoutInflater.from(context).inflate(R.layout.temp_log_ble_wrapper, this);

        mBleStatusView = tempLogBleWrapper.findViewById(R.id.ble_state_view);
        mBlePinView = tempLogBleWrapper.findViewById(R.id.ble_pin_view);
        mBleMissingFeatureView = tempLogBleWrapper.findViewById(R.id.ble_missing_features_view);
        mBleServiceActivationView = tempLogBleWrapper.findViewById(R.id.ble_service_activation_view);
        mTempLogBleFilterView = tempLogBleWrapper.findViewById(R.id.temp_log_filter_options_view);
        mTempLogBleResultView = tempLogBleWrapper.findViewById(R.id.temp_log_result_view);
        mTempLogCreatePDFView = tempLogBleWrapper.findViewById(R.id.temp_log_create_pdf_view);



        //set update listeners
        if(mTempLogBleFilterView != null) {
            // This link feeds filtered entries into the result view; without it, results never
            // reach the table or the PDF view.
            mTempLogBleFilterView.setTempLogResultsListener(mTempLogBleResultView);
        }
        if(mTempLogBleResultView != null) {
            mTempLogBleResultView.setPDFDataListener(mTempLogCreatePDFView);
        }

    }

    private void updateUi() {
        // When the TempLog has no BLE state, the whole widget is hidden and none of the child
        // views is updated.
        if(BleViewHelper.tempLogHasBleState(mTempLog)) {
            tempLogBleWrapper.setVisibility(VISIBLE);
            mBleStatusView.update(mTempLog);
            // Each child gets null in place of a field when getBleData() is null. The filter view
            // receives the BLE data object itself, which can be null.
            mBlePinView.update(mTempLog.getBleData()!=null ? mTempLog.getBleData().getErrorCode() : null);
            mBleMissingFeatureView.update(mTempLog.getBleData() != null ? mTempLog.getBleData().getConnectedDevice() : null);
            mBleServiceActivationView.update(mTempLog.getBleData()!=null ? mTempLog.getBleData().getErrorCode() : null, mTempLog.getBleData()!= null ? mTempLog.getBleData().getBleAuth() : null);

            mTempLogBleFilterView.updateData(mTempLog.getBleData());
        } else {
            tempLogBleWrapper.setVisibility(GONE);
        }
    }

    /**
     * Returns true in every case, whatever the TempLog holds.
     */
    public boolean updateData(TempLog tempLog) {
        mTempLog = tempLog;
        updateUi();
        return true;
    }

    @Override
    public int getScrollOffset(TempLogViews whichView, int position) {
        if(whichView != null) {
            switch (whichView) {
                case STATE:
                    return mBleStatusView.getTop();
                case FILTERS:
                    return mTempLogBleFilterView.getTop();
                case RESULT:
                    return mTempLogBleResultView.getTop();
                case PDF:
                    return mTempLogCreatePDFView.getTop();
            }
        }
        return 0;
    }

    /**
     * Only the filter and result views receive the handler; this widget's own requestFocus does
     * nothing.
     */
    public void setFocusReqHandler(TempLogFocusReqHandler handler) {
        if(mTempLogBleFilterView != null) {
            mTempLogBleFilterView.setFocusReqHandler(handler);
        }
        if(mTempLogBleResultView != null) {
            mTempLogBleResultView.setFocusReqHandler(handler);
        }
    }

    public void clearData() {
        if(mTempLogBleFilterView != null) {
            mTempLogBleFilterView.invalidateData();
        }
        if(mTempLogBleResultView != null) {
            mTempLogBleResultView.clearResults();
        }
        if(mTempLogCreatePDFView != null) {
            mTempLogCreatePDFView.Clear();
        }
    }

    @Override
    public void requestFocus(TempLogViews whichView, int position) {
        //currently nothing to do
    }
}
