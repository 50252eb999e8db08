/*
 * Shows tire pressure data for one vehicle or trailer. onCreate sends a single TIRES_TPMS request
 * through the hosting ServiceConnectedActivity; results arrive through
 * onEventMainThread(TPMSEvent), which stores them in mTpms, schedules the next request on the view
 * via Common.postDelayedUpdate and redraws through updateUI. updateUI chooses between a loading
 * state, a general error panel and the full layout of axle tires, spare slots, airsave state and
 * set pressures. setTimeStampView decides whether data counts as stale, and that result greys
 * icons and sets mbIconsGrey, which the tire detail dialog receives. onStop removes handler
 * callbacks and messages tagged with the TIRES_TPMS type.
 */
package eu.ralvara.app.fragment;

import android.content.res.Configuration;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.widget.ContentLoadingProgressBar;

import com.torlerel.rt.core.util.StringUtils;

import eu.ralvara.app.R;
import eu.ralvara.app.activity.ServiceConnectedActivity;
import eu.ralvara.app.event.RefreshAssetEvent;
import eu.ralvara.app.event.TPMSEvent;
import eu.ralvara.app.helper.Common;
import eu.ralvara.app.helper.TPMSViewHelper;
import eu.ralvara.app.widget.TPMSView;
import eu.ralvara.common.android.helper.MessageHelper;
import eu.ralvara.common.model.AirsaveState;
import eu.ralvara.common.model.RequestData;
import eu.ralvara.common.model.TPMS;
import eu.ralvara.common.model.Tire;
import eu.ralvara.common.model.Trailer;
import eu.ralvara.common.model.Vehicle;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * Needs either a vehicle or a trailer argument: whenever mVehicle is null, onCreate and both event
 * handlers read the unique id from mTrailer.
 */
public class TPMSFragment extends EventBusFragment
{
	// UI
	public TextView             mAssetName     = null;
	private TextView            airSaveText;
	private TextView            airSaveTimeStamp;
	private ImageView           airSaveOuterIcon;
	private ImageView           airSaveInnerIcon;
    /**
     * Container of the airsave panel; it is hidden when there is no airsave state, on signal
     * states 1 and 2, and while loading.
     */
    private View                airSaveContent;
	/**
	 * Draws the axle tires; it receives the tire list together with onClickTireDetail as its tap
	 * callback.
	 */
	public TPMSView             mTpmsView;
	public ContentLoadingProgressBar mProgressView             = null;
	public View                 mContentView;
	public TextView             mTpmsGenErrorView;
	public View                 mTpmsGenErrorWrapper;
	public TextView             mTpmsTitleTextView;
    public View                 mTpmsContentView;
	public View                 mTimestampWrapper;
	public TextView             mTimestampView;
	/**
	 * Outer containers of the two spare slots: GONE when twin tires exist, otherwise INVISIBLE
	 * (space kept) until an axle-0 tire at the matching location makes them VISIBLE.
	 */
	public View                 mSpare1ViewWrapper;
	public View                 mSpare2ViewWrapper;
	public TextView             mSetPressureTextView;
	public TextView             mSetPressureWarnLowTextView;
	public TextView             mSetPressureWarnHighTextView;
	public TextView             mSetPressureAlertLowTextView;
	public View                 mSetPressureWrapper;
	public TextView             mSpare1TextView;
	public TextView             mSpare1LabelView;
	public View                 mSpare1View;
	public ImageView            mSpare1IssueView;
	public TextView             mSpare2TextView;
	public TextView             mSpare2LabelView;
	public View                 mSpare2View;
	public ImageView            mSpare2IssueView;

	// Data
	private TPMS                mTpms;
	/**
	 * Only one of mVehicle and mTrailer is set by the public factories; the other stays null.
	 */
	private Vehicle             mVehicle;
	private Trailer             mTrailer;
	/**
	 * True on signal states 1 and 2 or when the main timestamp is stale; a null timestamp leaves
	 * it unchanged. It is forwarded to the detail dialog.
	 */
	private boolean             mbIconsGrey = false;
	/**
	 * Recomputed in onCreateView from the current configuration before any layout code reads it.
	 */
	private boolean             bIsLandscape = true;

	/**
	 * Stores both assets under the keys "vehicle" and "trailer", which onCreate reads back;
	 * keeping them in arguments lets them survive fragment recreation.
	 */
	private static TPMSFragment newInstance(Trailer trailer, Vehicle vehicle)
	{
		Bundle args = new Bundle();
		args.putSerializable("vehicle", vehicle);
		args.putSerializable("trailer", trailer);
		TPMSFragment fragment = new TPMSFragment();
		fragment.setArguments(args);
		return fragment;
	}

	public static TPMSFragment newInstance(Trailer trailer)
	{
		return newInstance(trailer, null);
	}

	public static TPMSFragment newInstance(Vehicle vehicle)
	{
		return newInstance(null, vehicle);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// getArguments is non-null here only because every instance is built by newInstance.
		mVehicle = (Vehicle) getArguments().getSerializable("vehicle");
		// After the assets are read, the data is requested once. The reply callback ignores its
		// message, so results are applied only when a TPMSEvent arrives; the last argument is 1000
		// * 30 = 30000.
		mTrailer = (Trailer) getArguments().getSerializable("trailer");

        // requests the TPMS data of this asset
        ((ServiceConnectedActivity) getActivity()).sendMessage(
                MessageHelper.createMessage(new RequestData(
                        RequestData.Type.TIRES_TPMS,
                        mVehicle!=null?mVehicle.getUniqueId():mTrailer.getUniqueId())),
                message -> {},
                1000 * 30);
	}

	@Override
	public void onStop()
	{
        // getView is null once the view is gone, and its handler can be null when the view is
        // detached, so both are checked before removing the scheduled refreshes.
        if (getView()!=null && getView().getHandler()!=null) {
            // delete all postDelayed messages for this view
            getView().getHandler().removeCallbacksAndMessages(RequestData.Type.TIRES_TPMS);
        }
        super.onStop();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.fragment_tpms, container, false);

		// init UI
		airSaveInnerIcon    = view.findViewById(R.id.tire_inner);
		airSaveOuterIcon    = view.findViewById(R.id.tire_outer);
		airSaveText         = view.findViewById(R.id.airsave_text);
        airSaveContent      = view.findViewById(R.id.airsave);
		airSaveTimeStamp    = view.findViewById(R.id.timestamp_airsave);
		// Read here and used both for the spare connectors below and in mTpmsView.setTires in
		// updateUI.
		bIsLandscape        = getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
		mTpmsView           = view.findViewById(R.id.tpms);
		mProgressView       = view.findViewById(R.id.progress);

        // The title label may be absent from the inflated layout, so a null result is tolerated
        // and the styling below is skipped.
        try {
            mTpmsTitleTextView  = view.findViewById(R.id.tpms_page_label);
        } catch (Exception ignore) {}
        if (mTpmsTitleTextView != null) {
            // manipulate string to have TireMonitor in highlighted color
            Spannable spanText = new SpannableString("TireMonitor");
            // Colors characters 0 to 3 (end index 4 is exclusive) with primary_light; flags 0
            // means no special span behavior.
            spanText.setSpan(
                    new ForegroundColorSpan(getResources().getColor(R.color.primary_light)),
                    0, 4,
                    0);
            mTpmsTitleTextView.setText(spanText);
        }


        mContentView        = view.findViewById(R.id.content);
		mAssetName          = view.findViewById(R.id.tpms_asset_name);
		mTimestampView      = view.findViewById(R.id.timestamp);
		mTimestampWrapper   = view.findViewById(R.id.timestamp_wrapper);
		mTpmsGenErrorView   = view.findViewById(R.id.tpms_general_error);
		mTpmsGenErrorWrapper= view.findViewById(R.id.tpms_general_error_wrapper);
		mTpmsContentView    = view.findViewById(R.id.tpms_content);

		// @formatter:off
		mSpare1ViewWrapper  = view.findViewById(R.id.spare_wrapper_1_outer);
        // Both spare slots use the same child ids, so lookups are scoped to each slot container.
        // Connectors are INVISIBLE in landscape to keep their space and GONE in portrait to
        // collapse it.
        View spare1 = view.findViewById(R.id.spare1);
        View lc = spare1.findViewById(R.id.tire_connector_left);
        if (lc != null) lc.setVisibility(bIsLandscape ? View.INVISIBLE : View.GONE);
        View rc = spare1.findViewById(R.id.tire_connector_right);
        if (rc != null) rc.setVisibility(bIsLandscape ? View.INVISIBLE : View.GONE);
		mSpare1TextView     = spare1.findViewById(R.id.tire_pressure);
		mSpare1LabelView    = spare1.findViewById(R.id.tire_pressure_label);
		mSpare1View         = spare1.findViewById(R.id.tire_wrapper);
        mSpare1IssueView 	= spare1.findViewById(R.id.tire_issue);

        // Same setup as the first spare, read from the second slot container.
        mSpare2ViewWrapper = view.findViewById(R.id.spare_wrapper_2_outer);
        View spare2 = view.findViewById(R.id.spare2);
        lc = spare2.findViewById(R.id.tire_connector_left);
        if (lc != null) lc.setVisibility(bIsLandscape ? View.INVISIBLE : View.GONE);
        rc = spare2.findViewById(R.id.tire_connector_right);
        if (rc != null) rc.setVisibility(bIsLandscape ? View.INVISIBLE : View.GONE);
        mSpare2TextView = spare2.findViewById(R.id.tire_pressure);
        mSpare2LabelView = spare2.findViewById(R.id.tire_pressure_label);
        mSpare2View = spare2.findViewById(R.id.tire_wrapper);
        mSpare2IssueView = spare2.findViewById(R.id.tire_issue);

		mSetPressureWrapper             = view.findViewById(R.id.tpms_set_pressure_wrapper);
		mSetPressureTextView            = view.findViewById(R.id.tpms_set_pressure_value);
		mSetPressureWarnLowTextView     = view.findViewById(R.id.tpms_warn_pressure_value_low);
		mSetPressureWarnHighTextView    = view.findViewById(R.id.tpms_warn_pressure_value_high);
		mSetPressureAlertLowTextView    = view.findViewById(R.id.tpms_alert_pressure_value_low);
		// @formatter:on

		return view;
	}

    /**
     * Shows the airsave panel only when tpms and its airsave state are non-null. Both icon layers
     * get one tint from getAirSaveColor, and the text picks a description per state, with the
     * unknown text for any other state.
     */
    private void setAirsaveIconAndColorsAndText(View airsave, TextView ts_view, ImageView outer, ImageView inner, TextView text, TPMS tpms)
    {
        if (tpms != null) {
            AirsaveState as = tpms.getAirsaveState();
            if (as != null) {
                airsave.setVisibility(View.VISIBLE);
                // Must run before the color is chosen, because staleness overrides the state
                // color. setTimeStampView also reads mTpms, which in updateUI is the same object
                // as tpms.
                boolean bIsOld    = setTimeStampView(ts_view, as.getDate());
                int iconColor = getAirSaveColor(as, bIsOld);
                outer.setColorFilter(iconColor);
                inner.setColorFilter(iconColor);
                // set text
                switch (as.getState()) {
                    case OK:
                        text.setText(R.string.airsave_description_ok);

                        break;

                    case PUMPING:
                        text.setText(R.string.airsave_description_pumping);

                        break;

                    case LEAKAGE_DETECED:
                        text.setText(R.string.airsave_description_leakage_detected);

                        break;

                    default:
                        text.setText(R.string.airsave_description_unknown);
                        break;
                }
            } else {
                // no airsave data available
                airsave.setVisibility(View.GONE);
            }
        } else {
            // no TPMS -> gone
            airsave.setVisibility(View.GONE);
        }
    }

	/**
	 Needed to display airSave icon. If the timestamp is old (or its view is missing),
	 the grey noData color is returned, otherwise the color of the airsave state.
	 */
	private int getAirSaveColor(AirsaveState airState, boolean bIsTimestampOld)
	{
		// Staleness wins over the state, so an old OK reading is shown in the no-data color.
		if (bIsTimestampOld) {
			return ContextCompat.getColor(getContext(), R.color.tire_nodata);
		}
        switch (airState.getState()) {
            case OK:
                return ContextCompat.getColor(getContext(), R.color.airsave_state_ok);
            case PUMPING:
                return ContextCompat.getColor(getContext(), R.color.airsave_state_pumping);
            case LEAKAGE_DETECED:
                return ContextCompat.getColor(getContext(), R.color.airsave_state_leakage_detected);
            default:
                return ContextCompat.getColor(getContext(), R.color.tire_nodata);
        }
	}

	/**
	 * Writes the timestamp text and color into view and returns whether the data counts as old. A
	 * missing view returns true. A null timestamp shows the no-data warning in the critical color
	 * and returns true; data younger than 30 minutes shows the plain date in the default color and
	 * returns false; older data shows a warning in the warning color and returns true.
	 */
	private boolean setTimeStampView(TextView view, Date timestamp)
	{
		if (view == null) {
			return true;
		}
		String txt = "";
		boolean bIsOld = true; // initial value
		int txtColor = getResources().getColor(R.color.text_default);
		if (timestamp != null) {
			// Pattern gives day.month.year, then hour:minute:second on a 24-hour clock, with a
			// fixed German locale.
			SimpleDateFormat format = new SimpleDateFormat("dd.MM.yyyy - HH:mm:ss", Locale.GERMANY);
			Date now = new Date();
			// 1000 * 60 * 30 = 1,800,000 ms. A reading 29 minutes old gives 1,740,000, which is
			// below the limit, so it is fresh; a future timestamp gives a negative difference and
			// also counts as fresh.
			if (now.getTime() - timestamp.getTime() < (1000 * 60 * 30)) {
				// younger than 30 mins
				txt     = format.format(timestamp);
				bIsOld  = false;
			} else {
				txtColor    = getResources().getColor(R.color.tire_warning);
				// Reads mTpms rather than a parameter, so mTpms must be non-null whenever a stale
				// timestamp reaches this branch.
				txt         =  mTpms.getShowDetailedTimestamp() ?
                        getContext().getString(R.string.tpms_timestamp_warning_old_short) + " " + format.format(timestamp)
						: getContext().getString(R.string.tpms_timestamp_warning_old);
			}
		} else {
			txt         = getContext().getString(R.string.tpms_timestamp_warning_nodata);
			txtColor    = getResources().getColor(R.color.tire_critical);
		}
		view.setText(txt);
		view.setTextColor(txtColor);
		return bIsOld;
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		// Draws whatever mTpms holds now; before the first TPMSEvent it is null, so the loading
		// state is shown.
		updateUI();
	}

	/**
	 * Finds the tire at the given axle and location; if several match, the last one in the list
	 * wins, and if none matches no dialog opens. Spare listeners call this with axle 0, and
	 * numAxles is passed unchanged to the dialog.
	 */
	public void onClickTireDetail(int axle, int location, int numAxles)
	{
		Tire myTire = null;
		for (Tire tire : mTpms.getTires()) {
			if (tire.getAxle() == axle && tire.getLocation() == location) {
				myTire = tire;
			}
		}
		boolean hasTwinTires = checkTwinTires(mTpms.getTires());
		if (myTire != null) {
			TPMSDetailDialogFragment dialogFragment = TPMSDetailDialogFragment.newInstance(myTire, mbIconsGrey, hasTwinTires, numAxles);
			dialogFragment.show(getActivity().getSupportFragmentManager(), "dialog");
		}
	}

	/**
	 * Returns true as soon as any tire off axle 0 sits at location 2 or 3. For example, axle 1 at
	 * location 3 gives true, while axle 0 at location 2 (the second spare) is skipped. The list
	 * must be non-null.
	 */
	private static boolean checkTwinTires(ArrayList<Tire> tires)
	{
		for (Tire tire : tires) {
			if (tire.getAxle() > 0 && (tire.getLocation() == 2 || tire.getLocation() == 3)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * On tablets the formatted name goes into the action bar title, even when empty. On phones it
	 * goes into mAssetName, and an empty or null name leaves that text empty.
	 */
	private void setAssetName(@Nullable String assetName)
	{
		if (getContext().getResources().getBoolean(R.bool.is_tablet)) {
			ActionBar actionbar = ((AppCompatActivity) getActivity()).getSupportActionBar();
			if (actionbar != null) {
				actionbar.setTitle(getString(R.string.ab_title_trailer, assetName));
			}
		} else {
			if (mAssetName != null) {
				mAssetName.setText(StringUtils.isEmpty(assetName) ? "" : getString(R.string.ab_title_trailer, assetName));
			}
		}
	}

	/**
	 * Touches the views without null checks, so it must run only after onCreateView has bound
	 * them.
	 */
	private void updateUI()
	{
		// Null data or a data failure both fall through to the loading state at the end.
		if (mTpms != null && !mTpms.getDataFailure()) {
			mProgressView.setVisibility(View.GONE);
			mContentView.setVisibility(View.VISIBLE);
			setAssetName(mTpms.getAssetName());

			// Signal states 1 and 2 both show the general error panel, each with its own text,
			// hide the timestamp, content, airsave and set pressures, and grey the icons.
			if (mTpms.getSignalState() == 1) {
                mTimestampWrapper.setVisibility(View.GONE);
				mTpmsGenErrorWrapper.setVisibility(View.VISIBLE);
				mTpmsGenErrorView.setText(getContext().getString(R.string.tpms_state_generror_na));
                mTpmsContentView.setVisibility(View.GONE);
				airSaveContent.setVisibility(View.GONE);
				mSetPressureWrapper.setVisibility(View.GONE);
				mbIconsGrey = true;
			} else if (mTpms.getSignalState() == 2) {
                mTimestampWrapper.setVisibility(View.GONE);
				mTpmsGenErrorWrapper.setVisibility(View.VISIBLE);
				mTpmsGenErrorView.setText(getContext().getString(R.string.lastest_data_format_error));
                mTpmsContentView.setVisibility(View.GONE);
				airSaveContent.setVisibility(View.GONE);
				mSetPressureWrapper.setVisibility(View.GONE);
				mbIconsGrey = true;
			} else {
				//get airsave state and only show icon etc. if state is not null

            	setAirsaveIconAndColorsAndText(airSaveContent, airSaveTimeStamp, airSaveOuterIcon, airSaveInnerIcon, airSaveText, mTpms);

                // Without a main timestamp every tire section is hidden, and only the airsave
                // panel set just above may remain.
                if (mTpms.getTimestamp() == null) {
					mTimestampWrapper.setVisibility(View.GONE);
                    mTpmsGenErrorWrapper.setVisibility(View.GONE);
                    mTpmsContentView.setVisibility(View.GONE);
					mSetPressureWrapper.setVisibility(View.GONE);
				} else {
                    mTpmsContentView.setVisibility(View.VISIBLE);
					mbIconsGrey = false;
					mTpmsGenErrorWrapper.setVisibility(View.GONE);
					mTimestampWrapper.setVisibility(View.VISIBLE);

					boolean bIsOld = setTimeStampView(mTimestampView, mTpms.getTimestamp());
					// Stale data greys the icons here and in the spare helpers below.
					mbIconsGrey = bIsOld;

					ArrayList<Tire> tires = mTpms.getTires();
					if (tires != null && !tires.isEmpty()) {
                        boolean bIs2Twins = checkTwinTires(mTpms.getTires());
                        mTpmsContentView.setVisibility(View.VISIBLE);
                        mTpmsView.setVisibility(View.VISIBLE);
                        mTpmsView.setTires(tires, bIsLandscape, bIs2Twins, bIsOld, false,
                                this::onClickTireDetail);
                        // With twin tires the spare slots are removed from the layout entirely.
                        if (bIs2Twins) {
                            mSpare1ViewWrapper.setVisibility(View.GONE);
                            mSpare2ViewWrapper.setVisibility(View.GONE);
                        } else {
                            mSpare1ViewWrapper.setVisibility(View.INVISIBLE);
                            mSpare2ViewWrapper.setVisibility(View.INVISIBLE);

                            // @formatter:off
                            // spare tires need click events
                            int axle = 3;
                            // Axle count for the spare detail dialog: 3, or 5 as soon as any tire
                            // sits on axle 4 or higher. For example, axles 1, 2 and 4 give 5,
                            // while axles 1 to 3 give 3.
                            for (Tire tire : tires) {
                                if (tire.getAxle() >= 4) {
                                    axle = 5;
                                    break;
                                }
                            }
                            // Only axle-0 tires at location 1 or 2 fill the spare slots; other
                            // locations are ignored, and a slot with no match stays INVISIBLE.
                            for (Tire tire : tires) {
                                if (tire.getAxle() == 0) {
                                    if (tire.getLocation() == 1) {
                                        mSpare1ViewWrapper.setVisibility(View.VISIBLE);
                                        // Each helper gets the same staleness flag, so spares grey
                                        // out together with the axle tires.
                                        TPMSViewHelper.setTPMSPressureText(getContext(), mSpare1TextView, mSpare1LabelView, tire, bIsOld, false);
                                        TPMSViewHelper.setTPMSImageView(getContext(), mSpare1View, tire, bIsOld, false);
                                        TPMSViewHelper.setTPMSIssueView(getContext(), mSpare1IssueView, tire, bIsOld, false);
                                        // axle is reassigned above, so the lambda needs this
                                        // effectively final copy; it is passed on as the axle count
                                        // for the spare's detail dialog.
                                        final int numAxles = axle;
                                        mSpare1View.setOnClickListener(view1 -> onClickTireDetail(0, 1, numAxles));
                                    } else if (tire.getLocation() == 2) {
                                        mSpare2ViewWrapper.setVisibility(View.VISIBLE);
                                        TPMSViewHelper.setTPMSPressureText(getContext(), mSpare2TextView, mSpare2LabelView, tire, bIsOld, false);
                                        TPMSViewHelper.setTPMSImageView(getContext(), mSpare2View, tire, bIsOld, false);
                                        TPMSViewHelper.setTPMSIssueView(getContext(), mSpare2IssueView, tire, bIsOld, false);
                                        final int numAxles = axle;
                                        mSpare2View.setOnClickListener(view1 -> onClickTireDetail(0, 2, numAxles));
                                    }
                                }
                            }
                            // @formatter:on
						}
                    } else {
                        // An empty or null tire list hides both the drawing and its content
                        // container.
                        mTpmsView.setVisibility(View.GONE);
                        mTpmsContentView.setVisibility(View.GONE);
                    }

					// put set pressures below tpms
					TPMS.TpmsSetPressures tpmsSetPressures = mTpms.getSetPressures();
					// Set pressures are shown independently of the tire list; each null value is
					// shown as "-".
					if (tpmsSetPressures != null) {
						// "0.0" always prints one fraction digit, and HALF_UP rounds ties upward:
						// 8.25 becomes "8.3" and 8 becomes "8.0". The separator follows the
						// default locale.
						DecimalFormat df = new DecimalFormat("0.0");  // restrict to one digit
						df.setRoundingMode(RoundingMode.HALF_UP);

						mSetPressureWrapper.setVisibility(View.VISIBLE);
						mSetPressureTextView.setText(
								tpmsSetPressures.getSetPressure() != null ?
										df.format(tpmsSetPressures.getSetPressure()) : "-");
						mSetPressureWarnLowTextView.setText(
								tpmsSetPressures.getSetPressureWarningLow() != null ?
										df.format(tpmsSetPressures.getSetPressureWarningLow()) : "-");
						mSetPressureWarnHighTextView.setText(
								tpmsSetPressures.getSetPressureWarningHigh() != null ?
										df.format(tpmsSetPressures.getSetPressureWarningHigh()) : "-");
						mSetPressureAlertLowTextView.setText(
								tpmsSetPressures.getSetPressureAlertLow() != null ?
										df.format(tpmsSetPressures.getSetPressureAlertLow()) : "-");
					} else {
						mSetPressureWrapper.setVisibility(View.GONE);
					}
            	}
			}
		} else {
			// Loading state: it also clears the asset name, so no stale title remains.
			mProgressView.setVisibility(View.VISIBLE);
			mContentView.setVisibility(View.GONE);
			airSaveContent.setVisibility(View.GONE);
			setAssetName("");
		}
	}

	/**
	 * Stores the data even while hidden, so onViewCreated can draw it later. The next request is
	 * scheduled with the data's update interval, or 10 when the event has no data, and only a
	 * visible fragment redraws at once.
	 */
	public void onEventMainThread(TPMSEvent e)
	{
		this.mTpms = e.getTpms();
		// triage
		String assetUniqueId    = mVehicle != null ? mVehicle.getUniqueId() : mTrailer.getUniqueId();
        Common.postDelayedUpdate(getView(), new RequestData(RequestData.Type.TIRES_TPMS, assetUniqueId), mTpms!=null?mTpms.getUpdateInterval().intValue():10);
        // update
		if (isVisible()) {
			updateUI();
		}
	}

	/**
	 * Ignored unless visible. A delay of 0 sends the request immediately, exactly as onCreate
	 * does; any other value schedules it through Common.postDelayedUpdate with that delay.
	 */
	public void onEventMainThread(RefreshAssetEvent event)
	{
		if (isVisible()) {
			int refreshDelay = event.getRefreshDelay();
			if (refreshDelay == 0) {
                ((ServiceConnectedActivity) getActivity()).sendMessage(
                        MessageHelper.createMessage(new RequestData(
                                RequestData.Type.TIRES_TPMS,
                                mVehicle!=null?mVehicle.getUniqueId():mTrailer.getUniqueId())),
                        message -> {},
                        1000 * 30);
			} else {
				Common.postDelayedUpdate(getView(), new RequestData(
                        RequestData.Type.TIRES_TPMS,
                        mVehicle!=null?mVehicle.getUniqueId():mTrailer.getUniqueId()),
                        refreshDelay);
			}
		}
	}
}
