/*
 * Shows one trailer's EBS data. On creation it asks the bound service for data. EBSEvent callbacks
 * then deliver Ebs snapshots on the main thread, each stored in mEbs, and updateUI redraws every
 * section from the latest one. Each EBSEvent schedules the next request through
 * Common.postDelayedUpdate on the fragment's view, using the snapshot's update interval. onStop
 * removes handler work tokened with RequestData.Type.EBS. onCreateView caches view references, any
 * of which may be absent from a given layout, and each section updater checks for null before
 * writing; missing values show as "-".
 */
package eu.ralvara.app.fragment;

import android.content.Context;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.widget.ContentLoadingProgressBar;

import com.torlerel.rt.core.util.StringUtils;

import eu.ralvara.app.R;
import eu.ralvara.app.activity.ServiceConnectedActivity;
import eu.ralvara.app.event.EBSEvent;
import eu.ralvara.app.event.RefreshAssetEvent;
import eu.ralvara.app.helper.Common;
import eu.ralvara.app.helper.EBSHelper;
import eu.ralvara.common.android.helper.MessageHelper;
import eu.ralvara.common.model.Ebs;
import eu.ralvara.common.model.RequestData;
import eu.ralvara.common.model.Trailer;

import java.math.RoundingMode;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Polling and redrawing are driven by the two onEventMainThread handlers, which are public and
 * named for an event-bus convention that the EventBusFragment base class presumably registers.
 */
public class EBSFragment extends EventBusFragment {

	public View mContentView;
	public ContentLoadingProgressBar mProgressView;
	public TextView mTimestampView, mChassisNumberView, mEBSGenErrorView, mEBSTypeView, mVoltageOutView, mMileageView, mSpeedView;
	public TextView mAssetName = null;
	public View mTimestampWrapper;
	private View mEbsContentViews;

	private View mEBPMS_wrapper;
	private TextView mEBPMS_swState;
	private TextView mEBPMS_perf;
	private TextView mEBPMS_perfTrend;
	private TextView mEBPMS_brake_maint_req;
	private ImageView mEBPMS_icon_brake_maint_req;

	private View mAlarms_wrapper;
	private TextView dtc_errors_major;
	private TextView dtc_errors_major_headline;
	private TextView dtc_errors_critical;
	private TextView dtc_errors_critical_headline;
	private TextView dtc_errors_trivial;
	private TextView dtc_errors_trivial_headline;
	private View wrapper_dtc_errors;
	public TextView mControlLampRedView;
	public ImageView mControlLampRedCircleView;
	public TextView mControlLampYellowView;
	public ImageView mControlLampYellowCircleView;

	private View mWeights_wrapper;
	public TextView mAxleLoadView;
	private TextView mOverloadSumView;
	private TextView mLoadAxleView;
	private TextView mOverloadAxlesView;
	private TextView mCargoWeight;

	private View mAxles_wrapper;
	private TextView mLoadedAxles;
	private TextView mLiftAxle1;
	private TextView mLiftAxle2;

	private View mGeneral_wrapper;

	private Trailer mTrailer;

	/**
	 * Latest snapshot received through EBSEvent; it is null until the first event arrives, and
	 * while it is null updateUI shows the progress view and a blank asset name.
	 */
	private Ebs mEbs;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			// The trailer comes from newInstance; its unique id keys every EBS request this
			// fragment sends or schedules.
			mTrailer = (Trailer) getArguments().getSerializable("trailer");
		}

		// request current EBS data in background
		ServiceConnectedActivity activity = (ServiceConnectedActivity) getActivity();
		if (activity != null) {
			// The response callback is empty, so this fragment reads EBS data only in
			// onEventMainThread(EBSEvent); 30000L is passed through to sendMessage unchanged.
			activity.sendMessage(MessageHelper.createMessage(new RequestData(RequestData.Type.EBS, mTrailer.getUniqueId())), response -> {
			}, 30000L);
		}

	}

	@Override
	public void onStop() {
		// getHandler returns null when the view is not attached to a window, so the check avoids a
		// NullPointerException after detachment.
		View targetView = getView();
		if (targetView != null && targetView.getHandler() != null) {
			// Removes pending callbacks and messages whose token is RequestData.Type.EBS, so a
			// queued refresh cannot fire while the fragment is stopped.
			targetView.getHandler().removeCallbacksAndMessages(RequestData.Type.EBS);
		}
		super.onStop();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View fragmentView = inflater.inflate(R.layout.fragment_ebs, container, false);

		TextView ebs_data_page_label = null;

		try {
			// The label is optional in the layout; a missing id simply leaves it null and the
			// coloured heading is skipped.
			ebs_data_page_label = (TextView) fragmentView.findViewById(R.id.ebs_data_page_label);
		} catch (Exception e) {
			e.printStackTrace();

		}

		if (ebs_data_page_label != null) {

			SpannableString ebsDataText = new SpannableString("EBSData");

			// Colours characters 0 to 2, the "EBS" part of "EBSData", with primary_light; "Data"
			// keeps the view's own text colour.
			ebsDataText.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.primary_light)), 0, 3, 0);

			ebs_data_page_label.setText(ebsDataText);
		}

		// Unlike most views, these two are used without null checks in updateUI, so every variant
		// of fragment_ebs must contain progress and content.
		mProgressView = fragmentView.findViewById(R.id.progress);
		mContentView = fragmentView.findViewById(R.id.content);

		mAssetName = fragmentView.findViewById(R.id.ebs_asset_name);

		mTimestampView = fragmentView.findViewById(R.id.timestamp);
		mTimestampWrapper = fragmentView.findViewById(R.id.timestamp_wrapper);

		mEBSGenErrorView = fragmentView.findViewById(R.id.ebs_general_error);
		mEbsContentViews = fragmentView.findViewById(R.id.ebs_content_views);

		mEBPMS_wrapper = fragmentView.findViewById(R.id.ebpms_view);
		// Children are looked up inside their section wrapper, so a layout without the section
		// leaves all of its fields null and the matching update method skips them.
		if (mEBPMS_wrapper != null) {
			mEBPMS_swState = mEBPMS_wrapper.findViewById(R.id.value_sw_status);
			mEBPMS_perf = mEBPMS_wrapper.findViewById(R.id.value_brake_perf);
			mEBPMS_perfTrend = mEBPMS_wrapper.findViewById(R.id.value_brake_trend);
			mEBPMS_brake_maint_req = mEBPMS_wrapper.findViewById(R.id.value_brake_maint_req);
			mEBPMS_icon_brake_maint_req = mEBPMS_wrapper.findViewById(R.id.icon_brake_maint_req);
		}

		mAlarms_wrapper = fragmentView.findViewById(R.id.ebs_alarms_view);
		if (mAlarms_wrapper != null) {
			mControlLampRedView = mAlarms_wrapper.findViewById(R.id.control_lamp_red);
			mControlLampRedCircleView = mAlarms_wrapper.findViewById(R.id.control_lamp_red_circle);
			mControlLampYellowView = mAlarms_wrapper.findViewById(R.id.control_lamp_yellow);
			mControlLampYellowCircleView = mAlarms_wrapper.findViewById(R.id.control_lamp_yellow_circle);

			wrapper_dtc_errors = mAlarms_wrapper.findViewById(R.id.wrapper_dtc_errors);
			dtc_errors_major = mAlarms_wrapper.findViewById(R.id.dtc_errors_major);
			dtc_errors_major_headline = mAlarms_wrapper.findViewById(R.id.dtc_errors_major_headline);
			dtc_errors_critical = mAlarms_wrapper.findViewById(R.id.dtc_errors_critical);
			dtc_errors_critical_headline = mAlarms_wrapper.findViewById(R.id.dtc_errors_critical_headline);
			dtc_errors_trivial = mAlarms_wrapper.findViewById(R.id.dtc_errors_trivial);
			dtc_errors_trivial_headline = mAlarms_wrapper.findViewById(R.id.dtc_errors_trivial_headline);

		}

		mWeights_wrapper = fragmentView.findViewById(R.id.ebs_weights);
		if (mWeights_wrapper != null) {
			mAxleLoadView = mWeights_wrapper.findViewById(R.id.value_axle_load_sum);
			mOverloadSumView = mWeights_wrapper.findViewById(R.id.value_overload_sum);
			mLoadAxleView = mWeights_wrapper.findViewById(R.id.value_load_axle);
			mOverloadAxlesView = mWeights_wrapper.findViewById(R.id.value_overload_axle);
			mCargoWeight = mWeights_wrapper.findViewById(R.id.value_cargo_weight);
		}

		mAxles_wrapper = fragmentView.findViewById(R.id.ebs_axles);
		if (mAxles_wrapper != null) {
			mLoadedAxles = mAxles_wrapper.findViewById(R.id.value_loaded_axles);
			mLiftAxle1 = mAxles_wrapper.findViewById(R.id.value_lift_axle_1);
			mLiftAxle2 = mAxles_wrapper.findViewById(R.id.value_lift_axle_2);
		}

		mGeneral_wrapper = fragmentView.findViewById(R.id.ebs_general);

		if(mGeneral_wrapper != null) {
			mEBSTypeView = mGeneral_wrapper.findViewById(R.id.ebs_type);

			mChassisNumberView = mGeneral_wrapper.findViewById(R.id.chassis_number);
			mVoltageOutView = mGeneral_wrapper.findViewById(R.id.voltage_out);
			mMileageView = mGeneral_wrapper.findViewById(R.id.mileage);
			mSpeedView = mGeneral_wrapper.findViewById(R.id.speed);
		}

		return fragmentView;
	}

	/**
	 * Stores the trailer in the arguments bundle under "trailer", the key onCreate reads back;
	 * arguments are restored by the framework when the fragment is recreated.
	 */
	public static EBSFragment newInstance(Trailer trailer) {
		EBSFragment fragment = new EBSFragment();
		Bundle args = new Bundle();
		args.putSerializable("trailer", trailer);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Renders whatever mEbs holds when the view is ready: progress if no event has arrived
		// yet, or a snapshot that came in while the fragment was not visible.
		updateUI();
	}

	/**
	 * Every EBSEvent both updates the snapshot and schedules the next EBS request, which keeps
	 * polling going as long as events keep arriving; a null snapshot falls back to an interval of
	 * 10.
	 */
	public void onEventMainThread(EBSEvent event) {

		mEbs = event.getEbs();
		Common.postDelayedUpdate(getView(), new RequestData(RequestData.Type.EBS, mTrailer.getUniqueId()), mEbs != null ? mEbs.getUpdateInterval() : 10);

		// Redraws only while visible; otherwise the snapshot is kept and shown by the updateUI
		// call in onViewCreated.
		if (isVisible()) {
			updateUI();
		}
	}

	/**
	 * Tablets (R.bool.is_tablet) put the name into the action bar title; other devices use the
	 * in-layout mAssetName label. Only the label branch blanks out an empty name, so the tablet
	 * title is formatted even when the name is empty.
	 */
	private void setAssetName(String name) {
		AppCompatActivity activity = (AppCompatActivity) getActivity();

		if(activity != null && activity.getResources().getBoolean(R.bool.is_tablet)) {
			ActionBar actionBar = activity.getSupportActionBar();

			if(actionBar != null) {
				actionBar.setTitle(getString(R.string.ab_title_trailer, name));
			}

		} else {
			if(mAssetName != null) {
				mAssetName.setText(StringUtils.isEmpty(name) ? "" : getString(R.string.ab_title_trailer, name));
			}
		}
	}

	/**
	 * Each EBPMS value gets its text from an EBSHelper translation and its colour from
	 * getColorToDisplay, applied to the value's toString(). For example, a performance whose name
	 * is BAD is shown in content_alarm colour.
	 */
	private void updateEbpmsView() {

		if(mEbs == null) return;

		if (mEBPMS_swState != null) {
			mEBPMS_swState.setText(EBSHelper.getBrakeLiningTranslation(getContext(), mEbs.getSwState()));
			mEBPMS_swState.setTextColor(getColorToDisplay(mEbs.getSwState() != null ? mEbs.getSwState().toString() : null));
		}

		if (mEBPMS_perf != null) {
			mEBPMS_perf.setText(EBSHelper.getPerformanceTranslation(getContext(), mEbs.getEbpmsPerformance()));
			mEBPMS_perf.setTextColor(getColorToDisplay(mEbs.getEbpmsPerformance() != null ? mEbs.getEbpmsPerformance().toString() : null));

		}

		if (mEBPMS_perfTrend != null) {
			mEBPMS_perfTrend.setText(EBSHelper.getTrendTranslation(getContext(), mEbs.getEbpmsPerformanceTrend()));
			mEBPMS_perfTrend.setTextColor(getColorToDisplay(mEbs.getEbpmsPerformanceTrend() != null ? mEbs.getEbpmsPerformanceTrend().toString() : null));
		}

		if (mEBPMS_brake_maint_req != null && mEBPMS_icon_brake_maint_req != null) {
			// Three-way state: TRUE shows "yes" in alarm colour, FALSE shows "no", and null shows
			// "-"; both non-TRUE cases use the default text colour.
			if (mEbs.getEbpmsMaintenanceRequired() == Boolean.TRUE) {
				mEBPMS_brake_maint_req.setText(getContext().getResources().getString(R.string.yes));
				mEBPMS_brake_maint_req.setTextColor(getContext().getResources().getColor(R.color.content_alarm));
			} else {
				mEBPMS_brake_maint_req.setText(mEbs.getEbpmsMaintenanceRequired() == Boolean.FALSE ? getContext().getResources().getString(R.string.no) : "-");
				mEBPMS_brake_maint_req.setTextColor(getResources().getColor(R.color.text_default));
			}
		}

	}

	/**
	 * Both control lamps are three-way: TRUE shows "on" with a coloured light, while FALSE ("off")
	 * and null ("unknown") both show the off light. DTC lists arrive as comma-separated strings
	 * and become bullet lines, so "A1,B2" turns into "• A1" and "• B2" on two lines.
	 */
	private void updateAlarmsView() {

		if (mEbs != null) {

			if (mControlLampRedView != null && mControlLampRedCircleView != null) {
				if (mEbs.getControlLampRed() == Boolean.TRUE) {
					mControlLampRedView.setText(getResources().getString(R.string.on));
					mControlLampRedCircleView.setImageDrawable(getResources().getDrawable(R.drawable.ebs_light_red));
				} else {
					if(mEbs.getControlLampRed() == Boolean.FALSE) {
						mControlLampRedView.setText(getResources().getString(R.string.off));
					} else {
						mControlLampRedView.setText(getResources().getString(R.string.unknown));

					}
					mControlLampRedCircleView.setImageDrawable(getResources().getDrawable(R.drawable.ebs_light_off));
				}
			}

			if (mControlLampYellowView != null && mControlLampYellowCircleView != null) {
				if (mEbs.getControlLampYellow() == Boolean.TRUE) {
					mControlLampYellowView.setText(getResources().getString(R.string.on));
					mControlLampYellowCircleView.setImageDrawable(getResources().getDrawable(R.drawable.ebs_light_amber));
				} else {
					if(mEbs.getControlLampYellow() == Boolean.FALSE) {
						mControlLampYellowView.setText(getResources().getString(R.string.off));
					} else {
						mControlLampYellowView.setText(getResources().getString(R.string.unknown));

					}
					mControlLampYellowCircleView.setImageDrawable(getResources().getDrawable(R.drawable.ebs_light_off));
				}
			}

			// Becomes true when any of the three lists is non-null, but only for lists whose views
			// exist in the layout; it decides whether the whole DTC block is shown.
			boolean have_dtc_errors = false;

			if (dtc_errors_major != null && dtc_errors_major_headline != null) {

				if (mEbs.getDtcErrorListMajor() != null) {
					have_dtc_errors = true;
					dtc_errors_major.setVisibility(View.VISIBLE);
					dtc_errors_major_headline.setVisibility(View.VISIBLE);
					dtc_errors_major.setText("• " + mEbs.getDtcErrorListMajor().replace(",", "\n• "));
				} else {
					dtc_errors_major.setVisibility(View.GONE);
					dtc_errors_major_headline.setVisibility(View.GONE);
				}
			}

			if (dtc_errors_critical != null && dtc_errors_critical_headline != null) {

				if (mEbs.getDtcErrorListCritical() != null) {
					have_dtc_errors = true;
					dtc_errors_critical.setVisibility(View.VISIBLE);
					dtc_errors_critical_headline.setVisibility(View.VISIBLE);
					dtc_errors_critical.setText("• " + mEbs.getDtcErrorListCritical().replace(",", "\n• "));
				} else {
					dtc_errors_critical.setVisibility(View.GONE);
					dtc_errors_critical_headline.setVisibility(View.GONE);
				}
			}

			if (dtc_errors_trivial != null && dtc_errors_trivial_headline != null) {

				if (mEbs.getDtcErrorListTrivial() != null) {
					have_dtc_errors = true;
					dtc_errors_trivial.setVisibility(View.VISIBLE);
					dtc_errors_trivial_headline.setVisibility(View.VISIBLE);
					dtc_errors_trivial.setText("• " + mEbs.getDtcErrorListTrivial().replace(",", "\n• "));
				} else {
					dtc_errors_trivial.setVisibility(View.GONE);
					dtc_errors_trivial_headline.setVisibility(View.GONE);
				}
			}

			if (wrapper_dtc_errors != null) {

				if (have_dtc_errors) {
					wrapper_dtc_errors.setVisibility(View.VISIBLE);
				} else {
					wrapper_dtc_errors.setVisibility(View.GONE);
				}
			}
		}

	}

	/**
	 * Shows "-" for each missing general value; mileage and speed are passed as arguments to the
	 * format_km and format_kmh string resources.
	 */
	private void updateGeneralView() {

		if (mEbs == null) return;

		if (mChassisNumberView != null) {
			mChassisNumberView.setText(mEbs.getChassisNumber() == null ? "-" : mEbs.getChassisNumber());
		}

		if (mEBSTypeView != null) {
			mEBSTypeView.setText(mEbs.getType() == null ? "-" : mEbs.getType());
		}

		if (mVoltageOutView != null) {
			// One decimal with HALF_UP rounding and a literal " V" suffix, so 13.96 shows as "14.0
			// V".
			DecimalFormat decimalFormat = new DecimalFormat("0.0 V");
			decimalFormat.setRoundingMode(RoundingMode.HALF_UP);

			mVoltageOutView.setText(mEbs.getVoltageOut() == null ? "-" : decimalFormat.format(mEbs.getVoltageOut()));
		}
		if (mMileageView != null) {
			if (mEbs.getMileage() == null) {
				mMileageView.setText("-");
			} else {
				mMileageView.setText(getString(R.string.format_km, mEbs.getMileage()));
			}
		}
		if (mSpeedView != null) {
			if (mEbs.getSpeed() == null) {
				mSpeedView.setText("-");
			} else {
				mSpeedView.setText(getString(R.string.format_kmh, mEbs.getSpeed()));
			}
		}

	}

	/**
	 * Null weights show "-". All present values go through formatEbsWeight, which turns
	 * kilograms-as-integer into tonnes with one decimal.
	 */
	private void updateWeightsView() {

		if (mEbs == null) return;

		if (mAxleLoadView != null) {
			mAxleLoadView.setText(mEbs.getAxleLoadSum() != null ? formatEbsWeight(mEbs.getAxleLoadSum()) : "-");
		}

		if (mOverloadSumView != null) {
			// No null guard is needed in the else branch, because formatEbsWeight returns "-" for
			// null; this case only replaces that dash when the overload flag is TRUE.
			if (mEbs.getOverloadSum() == null && mEbs.getOverloadState() == Boolean.TRUE) {
				// overload reported without an overload value
				mOverloadSumView.setText(getString(R.string.ebs_overload_detected));
			} else {
				mOverloadSumView.setText(formatEbsWeight(mEbs.getOverloadSum()));
			}
		}

		if (mLoadAxleView != null) {
			mLoadAxleView.setText(mEbs.getLoadAxle() != null ? formatEbsWeight(mEbs.getLoadAxle()) : "-");
		}

		if (mOverloadAxlesView != null) {
			mOverloadAxlesView.setText(mEbs.getOverloadAxles() != null ? formatEbsWeight(mEbs.getOverloadAxles()) : "-");
		}
		if (mCargoWeight != null) {
			mCargoWeight.setText(mEbs.getLoadingWeight() != null ? formatEbsWeight(mEbs.getLoadingWeight()) : "-");
		}
	}

	/**
	 * The count of loaded axles is shown as a plain number, and each lift-axle state is translated
	 * by EBSHelper; null values show "-".
	 */
	private void updateAxlesView() {

		if (mEbs == null) return;

		if (mLoadedAxles != null) {
			mLoadedAxles.setText(mEbs.getNumLoadedAxles() != null ? mEbs.getNumLoadedAxles().toString() : "-");
		}
		if (mLiftAxle1 != null) {
			mLiftAxle1.setText(mEbs.getLiftAxle1State() != null ? EBSHelper.getStateTranslation(getContext(), mEbs.getLiftAxle1State()) : "-");
		}
		if (mLiftAxle2 != null) {
			mLiftAxle2.setText(mEbs.getLiftAxle2State() != null ? EBSHelper.getStateTranslation(getContext(), mEbs.getLiftAxle2State()) : "-");
		}

	}

	/**
	 * Requires all three views. A present timestamp is compared with the device clock in
	 * milliseconds: for example, data 45 minutes old gives 2,700,000, which is not below
	 * 1,800,000, so it takes the warning branch. A timestamp ahead of the device clock gives a
	 * negative difference and counts as fresh. A missing timestamp hides the wrapper and shows the
	 * no-data message instead.
	 */
	private void updateTimeStampView(Context context) {

		if (mEbs == null || mTimestampWrapper == null || mTimestampView == null || mEBSGenErrorView == null) return;

		if (mEbs.getTimestamp() != null) {
			mTimestampWrapper.setVisibility(View.VISIBLE);
			long diff = new Date().getTime() - mEbs.getTimestamp().getTime();
			// data older than 30 minutes is shown as a warning
			if (diff < 1800000L) {
				// The pattern and Locale.GERMANY are fixed, so the date is printed day.month.year
				// with a 24-hour time whatever the device locale.
				DateFormat timestampFormatter = new SimpleDateFormat("dd.MM.yyyy - HH:mm:ss", Locale.GERMANY);
				mTimestampView.setText(timestampFormatter.format(mEbs.getTimestamp()));
				mTimestampView.setTextColor(getResources().getColor(R.color.text_default));
			} else {
				// Old data shows either a short warning followed by the full time or a generic
				// warning without the time, depending on the snapshot's flag.
				if(mEbs.getShowDetailedTimestamp()) {
					DateFormat timestampFormatter = new SimpleDateFormat("dd.MM.yyyy - HH:mm:ss", Locale.GERMANY);
					String timestampLabel = String.format("%s %s", context.getString(R.string.ebs_timestamp_warning_old_short), timestampFormatter.format(mEbs.getTimestamp()));
					mTimestampView.setText(timestampLabel);
				} else {
					mTimestampView.setText(context.getString(R.string.ebs_timestamp_warning_old));
				}
				mTimestampView.setTextColor(getResources().getColor(R.color.ebs_warning));
			}
		} else {
			mTimestampWrapper.setVisibility(View.GONE);
			mEBSGenErrorView.setVisibility(View.VISIBLE);
			mEBSGenErrorView.setText(context.getString(R.string.ebs_timestamp_warning_nodata));
		}

	}

	/**
	 * Decision order: no snapshot shows progress; a data failure keeps progress visible; signal
	 * state 1 shows the no-data message; signal state 2 shows the format-error message; any other
	 * state shows content and runs every section updater.
	 */
	private void updateUI() {

		Context context = getContext();

		if (mEbs != null) {

			if (mEbs.getDataFailure()) {
				mProgressView.setVisibility(View.VISIBLE);
				mContentView.setVisibility(View.GONE);
			} else {
				// getContext returns null once the fragment is detached; returning here leaves the
				// views as they were last drawn.
				if (context == null) return;

				mProgressView.setVisibility(View.GONE);
				mContentView.setVisibility(View.VISIBLE);

				setAssetName(mEbs.getAssetName());

				// These three views are needed to switch between the error message and the
				// content, so without them nothing past the asset name is drawn.
				if (mEbsContentViews == null || mTimestampWrapper == null || mEBSGenErrorView == null) return;

				if (mEbs.getSignalState() == 1) {

					mEbsContentViews.setVisibility(View.GONE);
					mTimestampWrapper.setVisibility(View.GONE);

					mEBSGenErrorView.setVisibility(View.VISIBLE);
					mEBSGenErrorView.setText(context.getString(R.string.ebs_state_nodata));
				} else if(mEbs.getSignalState() == 2){

					mEbsContentViews.setVisibility(View.GONE);
					mTimestampWrapper.setVisibility(View.GONE);

					mEBSGenErrorView.setVisibility(View.VISIBLE);
					mEBSGenErrorView.setText(context.getString(R.string.lastest_data_format_error));
				} else {

					mEbsContentViews.setVisibility(View.VISIBLE);
					mEBSGenErrorView.setVisibility(View.GONE);

					// Must run after the error view is hidden, because a missing timestamp makes
					// it show the no-data message again, which overrides the GONE set just above.
					updateTimeStampView(context);
					updateEbpmsView();
					updateAlarmsView();
					updateWeightsView();
					updateAxlesView();
					updateGeneralView();
				}

			}
		} else {
			mProgressView.setVisibility(View.VISIBLE);
			mContentView.setVisibility(View.GONE);
			setAssetName("");
		}

	}


	/**
	 * Ignored when not visible. A delay of 0 sends an EBS request at once; any other value is
	 * passed to postDelayedUpdate, which queues the request on the view.
	 */
	public void onEventMainThread(RefreshAssetEvent event) {

		if (isVisible()) {
			int delay = event.getRefreshDelay();

			if (delay == 0) {
				ServiceConnectedActivity activity = (ServiceConnectedActivity) getActivity();
				if (activity != null) {
					activity.sendMessage(MessageHelper.createMessage(new RequestData(RequestData.Type.EBS, mTrailer.getUniqueId())), response -> {
					}, 30000L);
				}
			} else {
				Common.postDelayedUpdate(getView(), new RequestData(RequestData.Type.EBS, mTrailer.getUniqueId()), delay);
			}
		}

	}

	/**
	 * Maps state names to colours: the listed negative states give content_alarm, the listed
	 * positive ones give content_ok, and null or any unlisted name gives the default text colour.
	 */
	private int getColorToDisplay(String state) {
		if (state != null) {
			switch (state) {
				case "AGGRESSIVE":
				case "BRAKE_LINING_ERROR":
				case "BRAKE_LINING_NOT_SUFFICIENT":
				case "BAD":
				case "CRASHING":
				case "FALLING": {
					return getResources().getColor(R.color.content_alarm);
				}
				case "BRAKE_LINING_SUFFICIENT":
				case "OK":
				case "RISING":
				case "STRONGLY_RISING": {
					return getResources().getColor(R.color.content_ok);
				}
			}
		}

		return getResources().getColor(R.color.text_default);
	}

	/**
	 * Null gives "-" and negatives are clamped to "0.0 t"; other values are divided by 1000 and
	 * printed with one decimal, so 12340 gives "12.3 t" and 500 gives "0.5 t". String.format uses
	 * the default locale, so the decimal separator can be a comma.
	 */
	private String formatEbsWeight(Integer w) {

		if (w == null) return "-";
		else if (w < 0) return "0.0 t";
		else return String.format("%01.1f t", w / 1000.0);
	}


}
