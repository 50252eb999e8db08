/*
 * Shows one tour, named by the "id" argument, as a summary header, optional start and extra-task
 * panels and a list of its stops, and turns taps into driver actions and data requests sent
 * through the hosting ServiceConnectedActivity. The tour is not loaded here: onResume and several
 * event handlers send a TOUR data request, and the reply arrives as a TourEvent that stores mTour
 * and calls updateUI. updateUI swaps the progress bar for the content and rebuilds the stop
 * adapter and task views. Other bus events either patch mTour in place (task updates, deleted
 * stops) or trigger a new request. With a second container in the layout, a picked stop opens in a
 * child StopFragment beside the list and the list highlights it; otherwise the stop replaces this
 * fragment on the back stack.
 */
package eu.ralvara.app.fragment;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Message;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.widget.ContentLoadingProgressBar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.torlerel.rt.core.util.StringUtils;

import de.greenrobot.event.EventBus;

import eu.ralvara.app.Application;
import eu.ralvara.app.R;
import eu.ralvara.app.activity.MainActivity;
import eu.ralvara.app.activity.ServiceConnectedActivity;
import eu.ralvara.app.adapter.TaskViewHolder;
import eu.ralvara.app.adapter.TourStopAdapter;
import eu.ralvara.app.event.CollapseTaskEvent;
import eu.ralvara.app.event.DriverUpdatedEvent;
import eu.ralvara.app.event.NewStopAvailableEvent;
import eu.ralvara.app.event.NewTourAvailableEvent;
import eu.ralvara.app.event.TaskEvent;
import eu.ralvara.app.event.TourEvent;
import eu.ralvara.app.event.TourOrJobCancelledEvent;
import eu.ralvara.app.event.TourStopEvent;
import eu.ralvara.app.event.TrailerSelectedEvent;
import eu.ralvara.app.helper.ButtonHelper;
import eu.ralvara.app.helper.Common;
import eu.ralvara.app.helper.ConfigHelper;
import eu.ralvara.app.helper.ShipmentsHelperFT;
import eu.ralvara.common.android.helper.MessageHelper;
import eu.ralvara.common.model.CouplingRequest;
import eu.ralvara.common.model.Driver;
import eu.ralvara.common.model.DriverAction;
import eu.ralvara.common.model.RequestData;
import eu.ralvara.common.model.Task;
import eu.ralvara.common.model.Tour;
import eu.ralvara.common.model.TourStop;
import eu.ralvara.common.model.Trailer;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * Fragment for displaying one tour
 */
public class TourFragment extends EventBusFragment implements VehicleCouplingCallback {

	/**
	 * Shown while the tour is loading or being re-requested; updateUI hides it and shows
	 * mContentView once mTour is set, and the refresh paths in the event handlers reverse that
	 * again.
	 */
	public ContentLoadingProgressBar mProgressView;
	public View mContentView;

	/**
	 * Anchor for the stop-list popup menu built in onViewCreated.
	 */
	public View mStopListMenuView;
	public RecyclerView mStopsRecyclerView;

	// TOUR SUMMARY
	public ViewGroup mStartTourTaskView;

	/**
	 * Receives the view of the single extra tour task; it is only filled when the tour has exactly
	 * one such task.
	 */
	public ViewGroup mOneTourTaskView;
	public View mStartTourView;
	/**
	 * Opens the trailer coupling dialog; updateUI shows it only when the tour carries a
	 * couple-trailer string resource.
	 */
	public View mCoupleTrailer;

	public Button mDeleteTourBtn;

	/**
	 * Rebuilt on every updateUI call while the tour has a start task; the previous holder is
	 * deactivated before it is replaced.
	 */
	private TaskViewHolder mStartTourTaskViewHolder;
	/**
	 * Holder for the single extra tour task, and the one a CollapseTaskEvent collapses.
	 */
	private TaskViewHolder mOneTourTaskViewHolder;

	/**
	 * Hidden at once when a reject is confirmed; otherwise updateUI shows it only when the tour
	 * has a reject string resource.
	 */
	public View mRejectTourView;
	public TextView mNameView;
	public View mNameWrapperView;
	public View mDateWrapperView;
	public TextView mPlannedDateView;
	public View mStopCountWrapperView;
	public TextView mStopCountView;
	public View mTourStateWrapperView;
	public TextView mTourStateView;
	/**
	 * The info wrappers, labels and full-text button are null-checked in updateSummary, so a
	 * layout that lacks them only skips those parts of the summary.
	 */
	public View mInfoText1WrapperView;
	public TextView mInfoText1LabelView;
	public TextView mInfoText1View;
	public View mInfoText2WrapperView;
	public TextView mInfoText2LabelView;
	public TextView mInfoText2View;
	public View mInfoFullWrapperView;
	public View mInfoFullButton;

	// STOP DETAIL
	/**
	 * If set, this view will contain the frame around one TourStop
	 */
	public View mContainer2View; // container for the master/detail frame

	/**
	 * Passed to TourStopAdapter as its filter flag; restored from saved state in onCreate,
	 * overwritten from the "filter.completed.stops" preference in onResume, and toggled by the
	 * popup menu.
	 */
	private boolean mFilterActiveStops = false;
	/**
	 * Shown only when the tour's start is disabled and the tour names a string resource for the
	 * reason.
	 */
	private TextView mTourStartDisabledHint;
	/**
	 * From the "readonly" argument; when true the plain start-tour button stays hidden even if
	 * ButtonHelper would show it.
	 */
	private boolean mForceReadOnly;

	/**
	 * Reference to the Tour this fragment is showing
	 */
	private Tour mTour;
	/**
	 * Stop last opened in the side frame; the item decorator highlights it and falls back to the
	 * active stop while it is null, and a deleted-stop event naming it clears it.
	 */
	private TourStop mLastSelectedTourStop;

	/**
	 * Create a new instance of this fragement with a reference to the tour it is supposed to display.
	 */
	public static TourFragment newInstance(String tourUniqueId) {
		// Delegates with readonly set to false.
		return newInstance(tourUniqueId, false);
	}

	/**
	 * Stores the id and readonly flag in the arguments bundle; onCreate, onResume and the event
	 * handlers read them back without null checks, so the fragment has to be created through
	 * newInstance.
	 */
	public static TourFragment newInstance(String tourUniqueId, boolean readonly) {
		TourFragment fragment = new TourFragment();
		Bundle args = new Bundle();
		args.putString("id", tourUniqueId);
		args.putBoolean("readonly", readonly);
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * setHasOptionsMenu makes the host call onCreateOptionsMenu, which adds the call-dispatcher
	 * item.
	 */
	public TourFragment() {
		// Required empty public constructor
		setHasOptionsMenu(true);
	}

	/**
	 * Runs after onCreateView has bound the views. The layout manager is set here because updateUI
	 * saves and restores its state; if mTour survived an earlier view, for example when coming
	 * back from the back stack, the UI is filled at once instead of waiting for a new TourEvent.
	 */
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		mStopsRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));

		// Only layouts with the side frame get the frame shown and the selection highlight.
		if (mContainer2View != null) {
			mContainer2View.setVisibility(View.VISIBLE);
			addFrameItemDecorator();
		}

		if (mTour != null) {
			updateUI(true);
		}

		// The popup is rebuilt on each tap, so its check mark always comes from the stored
		// preference rather than from mFilterActiveStops.
		mStopListMenuView.setOnClickListener((View anchor) -> {
			final PopupMenu popupMenu = new PopupMenu(getActivity(), anchor);
			popupMenu.inflate(R.menu.overflow_stoplist);
			Menu menu = popupMenu.getMenu();
			ConfigHelper helper = new ConfigHelper(Application.getInstance().getDriver());

			menu.removeItem(R.id.show_stops_in_map);

			// When the driver config already hides completed stops, the manual filter entry is
			// dropped; otherwise its check mark shows the stored preference, default false.
			if(helper.hideCompletedStopsEnabled()) {
				menu.removeItem(R.id.show_only_active_stops);
			} else {
				menu.findItem(R.id.show_only_active_stops).setChecked(
						PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("filter.completed.stops", false));
			}

			popupMenu.setOnMenuItemClickListener((MenuItem item) -> {
				if (item.getItemId() == R.id.show_stops_in_map) {
					onShowTourJobsClick();
				} else if (item.getItemId() == R.id.show_only_active_stops) {
					// PopupMenu does not toggle checkable items by itself, so the mark is flipped
					// here, then saved to the preference and the adapter rebuilt with the new
					// filter.
					item.setChecked(!item.isChecked());
					mFilterActiveStops = item.isChecked();

					PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putBoolean("filter.completed.stops", item.isChecked()).apply();

					updateUI(true);
					return true;
				}
				return false;
			});
			popupMenu.show();
		});
	}

	/**
	 * Highlights the selected stop in the list. The decoration draws after the rows on every draw
	 * pass and fills the whole bounds of the matching row with the selected_stop colour; the inset
	 * by half the stroke width is zero with a fill paint's default stroke width of 0.
	 */
	private void addFrameItemDecorator() {
		final Paint paint = new Paint();
		paint.setColor(getResources().getColor(R.color.selected_stop));
		paint.setStyle(Paint.Style.FILL);

		mStopsRecyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
			@Override
			public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
				super.onDrawOver(c, parent, state);
				for (int i = 0; i < parent.getChildCount(); i++) {
					View child = parent.getChildAt(i);
					// A row matches when its adapter item id equals the hash code of the stop's
					// unique id, so the highlight only appears if the adapter's item ids are those
					// hash codes.
					long id = parent.getAdapter().getItemId(parent.getChildAdapterPosition(child));

					TourStop stopToCompare;
					// With nothing picked yet the tour's active stop is highlighted, matching the
					// stop updateUI opens in the side frame.
					if (mLastSelectedTourStop == null) {
						stopToCompare = Common.getActiveStop(mTour);
					} else {
						stopToCompare = mLastSelectedTourStop;
					}

					if (stopToCompare != null && stopToCompare.getUniqueId() != null) {
						if (id == stopToCompare.getUniqueId().hashCode()) {
							c.drawRect(child.getLeft() + paint.getStrokeWidth() / 2, child.getTop(), child.getRight() - paint.getStrokeWidth() / 2, child.getBottom(), paint);
						}
					}
				}
			}
		});
	}

	/**
	 * Fills the summary header from mTour, which must be non-null; it is only called from the
	 * non-null branch of updateUI.
	 */
	private void updateSummary() {
		mNameView.setText(mTour.getName());
		mNameWrapperView.setVisibility(TextUtils.isEmpty(mTour.getName()) ? View.GONE : View.VISIBLE);

		// A missing planned start or end is replaced by the other, so with only one date both
		// calendars hold the same instant and the single-date branch is taken; the range branch
		// below is reached only when both dates exist.
		if (mTour.getEndPlanned() != null || mTour.getStartPlanned() != null) {
			mDateWrapperView.setVisibility(View.VISIBLE);
			Calendar startCal = Calendar.getInstance();
			startCal.setTime(mTour.getStartPlanned() != null ? mTour.getStartPlanned() : mTour.getEndPlanned());
			Calendar endCal = Calendar.getInstance();
			endCal.setTime(mTour.getEndPlanned() != null ? mTour.getEndPlanned() : mTour.getStartPlanned());

			SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yy");
			SimpleDateFormat sdfWithTime = new SimpleDateFormat("dd.MM.yy HH:mm");
			// Without planned times only the day is compared. Example: start 08:00 and end 17:30
			// on the same day with times included gives sameTime false and shows the range; the
			// same values with times not included show a single date.
			boolean sameTime = mTour.getIncludeTimePlanned() ?
					(startCal.get(Calendar.HOUR_OF_DAY) == endCal.get(Calendar.HOUR_OF_DAY) && startCal.get(Calendar.MINUTE) == endCal.get(Calendar.MINUTE)) : true;
			if (startCal.get(Calendar.YEAR) == endCal.get(Calendar.YEAR) &&
					startCal.get(Calendar.MONTH) == endCal.get(Calendar.MONTH) &&
					startCal.get(Calendar.DAY_OF_MONTH) == endCal.get(Calendar.DAY_OF_MONTH) &&
					sameTime) {
				// A single point in time is shown with its time if the tour asks for it, otherwise
				// as the planned abbreviation followed by the date alone.
				if(mTour.getShowPlannedDateAndTime())
					mPlannedDateView.setText(sdfWithTime.format(startCal.getTime()));
				else
					mPlannedDateView.setText(getString(R.string.tourdetials_label_planned_abbrev) + " " + sdf.format(startCal.getTime()));
			} else {
				mPlannedDateView.setText(sdfWithTime.format(mTour.getStartPlanned()) + " - " + sdfWithTime.format(mTour.getEndPlanned()));
			}
		} else {
			// Without any planned date the row stays visible and shows a dash.
			mDateWrapperView.setVisibility(View.VISIBLE);
			mPlannedDateView.setText("-");
		}

		if (mInfoText1WrapperView != null && mInfoText1View != null) {
			String info1 = mTour.getInfoText1();

			if (StringUtils.isEmpty(info1)) {
				mInfoText1WrapperView.setVisibility(View.GONE);
			} else {
				mInfoText1WrapperView.setVisibility(View.VISIBLE);
				if (mInfoText1LabelView != null) {
					// A resource id of 0 means the tour sets no label of its own, so the default
					// first-info label is used; the second info text below works the same way.
					mInfoText1LabelView.setText(
							getResources().getString(mTour.getInfoText1StringRes() != 0 ? mTour.getInfoText1StringRes() : R.string.haecker_info1));
				}
				mInfoText1View.setText(info1);
			}
		}

		if (mInfoText2WrapperView != null && mInfoText2View != null) {
			String info2 = mTour.getInfoText2();

			if (StringUtils.isEmpty(info2)) {
				mInfoText2WrapperView.setVisibility(View.GONE);
			} else {
				mInfoText2WrapperView.setVisibility(View.VISIBLE);
				if (mInfoText2LabelView != null) {
					mInfoText2LabelView.setText(
							getResources().getString(mTour.getInfoText2StringRes() != 0 ? mTour.getInfoText2StringRes() : R.string.haecker_info2));
				}
				mInfoText2View.setText(info2);
			}
		}
		if (mInfoFullWrapperView != null && mInfoFullButton != null) {
			String infoFull = mTour.getInfoTextFull();

			if (StringUtils.isEmpty(infoFull)) {
				mInfoFullWrapperView.setVisibility(View.GONE);
			} else {
				mInfoFullWrapperView.setVisibility(View.VISIBLE);
				// The listener captures infoFull as it is now, and each updateSummary call sets a
				// new listener with the current text; the dialog closes on its only button.
				mInfoFullButton.setOnClickListener((View view) -> {
					final View dialogContent = View.inflate(getActivity(), R.layout.dialog_info, null);
					if (dialogContent != null) {
						TextView titleView = (TextView) dialogContent.findViewById(R.id.title);
						if (titleView != null) {
							titleView.setText(getString(R.string.haecker_infotext));
						}
						TextView infoView = (TextView) dialogContent.findViewById(R.id.infotext);
						if (infoView != null) {
							infoView.setText(infoFull);
						}
					}
					AlertDialog dialog = new AlertDialog.Builder(getActivity())
							.setView(dialogContent)
							.setPositiveButton(R.string.accepted, null).show();
				});
			}
		}

		int stopCount = 0;

		// A failing getStops(), for example a null list, leaves the count at 0.
		try {
			stopCount = mTour.getStops().size();
		} catch (Exception e) {
			// no stops available, keep count at 0
		}

		// Shown as the total label plus the count, so three stops give the label followed by " 3".
		mStopCountView.setText(getString(R.string.tourdetails_label_total) + String.format(" %d", stopCount));
		String ackStateText = mTour.getAckStateText();
		// A null acknowledge-state text shows as a dash.
		mTourStateView.setText(ackStateText != null ? ackStateText : "-");
		mTourStateWrapperView.setVisibility(View.VISIBLE);

	}

	/**
	 * Restores only the filter flag; mTour is not saved and is requested again in onResume. It
	 * also reports this tour as the driver's selected item, which needs a logged-in driver and a
	 * ServiceConnectedActivity host.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (savedInstanceState != null) {
			mFilterActiveStops = savedInstanceState.getBoolean("only-active-stops", false);
		}
		mForceReadOnly = getArguments().getBoolean("readonly", false);
		DriverAction selectedEntryGUIAction = new DriverAction(Application.getInstance().getDriver().getUniqueId(),
				DriverAction.Type.SELECTED_DRIVER_ITEM_CHANGED, Application.getInstance().getDriver().getUniqueId(), "tour", getArguments().getString("id"));
		Message selectedEntryGUIMessage = MessageHelper.createMessage(selectedEntryGUIAction);
		((ServiceConnectedActivity) getActivity()).sendMessage(selectedEntryGUIMessage);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putBoolean("only-active-stops", mFilterActiveStops);
	}

	/**
	 * Binds every view field and wires the buttons, so anything touching these fields must run
	 * after this; most are used without null checks, and only the info views and the side frame
	 * are optional.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	                         Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View root = inflater.inflate(R.layout.fragment_tour, container, false);

		mStopsRecyclerView = (RecyclerView) root.findViewById(android.R.id.list);
		mContentView = root.findViewById(R.id.content);
		mProgressView = (ContentLoadingProgressBar) root.findViewById(R.id.progress);
		mRejectTourView = root.findViewById(R.id.reject_tour);
		mRejectTourView.setOnClickListener((View v) -> onRejectTourClick(v));
		mTourStartDisabledHint = (TextView) root.findViewById(R.id.tourStartDisabledHint);
		mTourStartDisabledHint.setVisibility(View.GONE);
		mStartTourView = root.findViewById(R.id.start_tour);
		// The button is disabled right after the tap so a second tap cannot send the start twice;
		// updateUI resets its enabled state from ButtonHelper when it next rebuilds without a
		// start task.
		mStartTourView.setOnClickListener((View v) -> {
			onStartTourClick();
			v.setEnabled(false);
		});
		mCoupleTrailer = root.findViewById(R.id.start_coupling);
		// The root view only serves as the context source for the dialog.
		mCoupleTrailer.setOnClickListener((View v) -> onCoupleTrailerClick(root));
		mStartTourTaskView = (ViewGroup) root.findViewById(R.id.start_tour_task);
		mOneTourTaskView = (ViewGroup) root.findViewById(R.id.one_tour_task);
		mDeleteTourBtn = (Button) root.findViewById(R.id.delete_tour);
		mDeleteTourBtn.setOnClickListener((View v) -> onDeleteTourClick());
		mNameWrapperView = root.findViewById(R.id.name_wrapper);
		mNameView = (TextView) root.findViewById(R.id.name);
		mDateWrapperView = root.findViewById(R.id.date_wrapper);
		mPlannedDateView = (TextView) root.findViewById(R.id.planned_date);
		mStopCountWrapperView = root.findViewById(R.id.stopcount_wrapper);
		mStopCountView = (TextView) root.findViewById(R.id.stopcount);
		mTourStateWrapperView = root.findViewById(R.id.tourstate_wrapper);
		mTourStateView = (TextView) root.findViewById(R.id.tourstate);
		mInfoText1WrapperView = root.findViewById(R.id.info1_wrapper);
		mInfoText1LabelView = (TextView) root.findViewById(R.id.info1label);
		mInfoText1View = (TextView) root.findViewById(R.id.info1);
		mInfoText2WrapperView = root.findViewById(R.id.info2_wrapper);
		mInfoText2LabelView = (TextView) root.findViewById(R.id.info2label);
		mInfoText2View = (TextView) root.findViewById(R.id.info2);
		mInfoFullWrapperView = root.findViewById(R.id.infofull_wrapper);
		mInfoFullButton = root.findViewById(R.id.infofull);

		// Null in single-pane layouts; onViewCreated and updateUI choose between side-frame and
		// back-stack navigation on it.
		mContainer2View = root.findViewById(R.id.container2);
		mStopListMenuView = root.findViewById(R.id.stoplist_menu);

		return root;
	}

	/**
	 * onPrepareOptionsMenu decides afterwards whether the call item stays.
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.fragment_tour, menu);
	}

	/**
	 * The call item is removed when there is no driver or dispatcher phone, and also while a child
	 * fragment sits on the child back stack. TourEvent invalidates the menu, so this runs again
	 * after each tour update.
	 */
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		Driver driver = Application.getInstance().getDriver();

		if (driver == null || TextUtils.isEmpty(driver.getDispatcherPhone())) {
			menu.removeItem(R.id.call);
		}

		if (getChildFragmentManager() != null && getChildFragmentManager().getBackStackEntryCount() > 0) {
			menu.removeItem(R.id.call);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		Driver driver = Application.getInstance().getDriver();

		// The item exists only when a driver with a phone is set, so driver is non-null here.
		if (item.getItemId() == R.id.call) {
			Common.call(getActivity(), driver.getDispatcherPhone());
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Sets the title to the tour id until updateUI replaces it with the name, and turns off the
	 * drawer indicator, which needs a MainActivity host. At most one branch then runs: without a
	 * tour the progress shows and the tour is requested, a tour with status 999 closes this
	 * screen, or a pending refresh flag sends one new request.
	 */
	@Override
	public void onResume() {
		super.onResume();
		Common.updateActionbarTitle(getActivity(), getString(R.string.ab_title_tour, getArguments().getString("id")));
		((MainActivity) getActivity()).setDrawerIndicatorEnabled(false);

		if (mTour == null) {
			// Show progress and request the Tour
			updateUI(true);
			((ServiceConnectedActivity) getActivity()).sendMessage(MessageHelper.createMessage(new RequestData(RequestData.Type.TOUR, getArguments().getString("id", null))), message -> {}, 30000L);

		} else if (mTour.getStatus() == 999) {

			// Popping is skipped when the back stack is empty, leaving this fragment shown.
			if (getFragmentManager().getBackStackEntryCount() > 0) {
				getFragmentManager().popBackStack();
			}

		} else if (ShipmentsHelperFT.bNeedTourRefresh) {
			// The shared flag is cleared before the request, so one set flag leads to one refresh.
			ShipmentsHelperFT.bNeedTourRefresh = false;
			((ServiceConnectedActivity) getActivity()).sendMessage(MessageHelper.createMessage(new RequestData(RequestData.Type.TOUR, mTour.getUniqueId())), message -> {}, 30000L);
		}

		mFilterActiveStops = PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("filter.completed.stops", false);
	}

	/**
	 * Sends a status change with the value "100" for the tour, then requests the driver record
	 * again; neither message gets a reply callback.
	 */
	public void onStartTourClick() {
		((ServiceConnectedActivity) getActivity()).sendMessage(MessageHelper.createMessage(new DriverAction(Common.getLoggedInDriverId(getActivity()), DriverAction.Type.CHANGE_OF_STATUS, mTour.getUniqueId(), "Tour", "100")));
		((ServiceConnectedActivity) getActivity()).sendMessage(MessageHelper.createMessage(new RequestData(RequestData.Type.DRIVER, Common.getLoggedInDriverId(getActivity()))));
	}

	/**
	 * Asks for confirmation; on yes the reject button is hidden at once and a status change with
	 * the value "400" is sent, while no does nothing.
	 */
	public void onRejectTourClick(final View view) {
		new AlertDialog.Builder(getContext()).setMessage(R.string.tour_reject_confirm).setPositiveButton(android.R.string.yes, (DialogInterface dialog, int which) -> {
			view.setVisibility(View.GONE);
			((ServiceConnectedActivity) getActivity()).sendMessage(MessageHelper.createMessage((new DriverAction(Common.getLoggedInDriverId(getActivity()), DriverAction.Type.CHANGE_OF_STATUS, mTour.getUniqueId(), "Tour", "400"))));
		}).setNegativeButton(android.R.string.no, null).show();
	}

	/**
	 * Builds the coupling dialog with the driver's current trailer and the tour's planned one.
	 * Coupling the planned trailer sends a COUPLING_REQ whose action text joins NONE and COUPLE
	 * with an underscore, then posts TrailerSelectedEvent, which the handler below answers by
	 * requesting the tour again; coupling another trailer opens the vehicle selection dialog,
	 * which reports back through onSelectTruckTrailer.
	 */
	private void onCoupleTrailerClick(View v) {
		Driver driver = Application.getInstance().getDriver();
		Trailer actualTrailer = null;
		if (driver != null) {
			actualTrailer = driver.getActualTrailer() != null ? driver.getActualTrailer() : null;
		}

		String plannedTrailer = mTour != null ? (mTour.getPlannedTrailer() != null ? mTour.getPlannedTrailer() : null) : null;

		final View dialogContent = View.inflate(v.getContext(), R.layout.dialog_couple_planned_trailer, null);

		TextView actualTrailerView = (TextView) dialogContent.findViewById(R.id.actual_trailer);
		TextView plannedTrailerView = (TextView) dialogContent.findViewById(R.id.planned_trailer);
		Button couplePlanned = (Button) dialogContent.findViewById(R.id.couplePlannedTrailer);
		Button coupleOther = (Button) dialogContent.findViewById(R.id.coupleOtherTrailer);

		if (actualTrailerView != null)
			if (actualTrailer == null || actualTrailer.getName() == null || actualTrailer.getName().equals("") || actualTrailer.getUniqueId() == null) {
				actualTrailerView.setText("-");
			} else {
				actualTrailerView.setText(actualTrailer.getUniqueId().equals("automatic") ? getContext().getResources().getString(R.string.automatic): actualTrailer.getName());
			}

		if (plannedTrailerView != null) {
			// Without a planned trailer its button is disabled, leaving only the other-trailer
			// path.
			if (plannedTrailer == null || plannedTrailer.equals("")) {
				plannedTrailerView.setText("-");
				couplePlanned.setEnabled(false);
			} else {
				plannedTrailerView.setText(plannedTrailer);
				couplePlanned.setEnabled(true);
			}
		}

		Dialog dialog = new android.app.AlertDialog.Builder(v.getContext(), R.style.AlertDialogStyleDiag).
				setCancelable(true).setView(dialogContent).show();

		if (couplePlanned != null) {
			couplePlanned.setOnClickListener((View v1) -> {
				dialog.dismiss();
				ServiceConnectedActivity activity = ((ServiceConnectedActivity) getActivity());
				// With no driver the action carries an empty driver id.
				DriverAction action = new DriverAction(driver != null ? driver.getUniqueId() : "",
						DriverAction.Type.COUPLING_REQ, CouplingRequest.CouplingAction.NONE + "_" + CouplingRequest.CouplingAction.COUPLE, null, plannedTrailer);
				activity.sendMessage(MessageHelper.createMessage(action));
				EventBus.getDefault().post(new TrailerSelectedEvent(plannedTrailer));
			});
		}

		if (coupleOther != null) {

			coupleOther.setOnClickListener((View v1) -> {
				dialog.dismiss();
				VehicleCouplingFragment.openSelectDialog(getActivity(), driver, false, this);
			});
		}
	}

	/**
	 * Called by the selection dialog that onCoupleTrailerClick opens with this fragment as
	 * callback; the request joins NONE and the chosen action with an underscore and carries the
	 * chosen label as its value.
	 */
	@Override
	public void onSelectTruckTrailer(boolean truck, CouplingRequest.CouplingAction action, String label) {
		// Only a trailer pick is sent. One without an action or label sends nothing.
		if (!truck) {
			ServiceConnectedActivity activity = ((ServiceConnectedActivity) getActivity());
			if (action != null && label != null && activity != null) {
				Driver driver = Application.getInstance().getDriver();
				DriverAction actionF = new DriverAction(driver != null ? driver.getUniqueId() : "",
						DriverAction.Type.COUPLING_REQ, CouplingRequest.CouplingAction.NONE + "_" + action.toString(), null, label);
				activity.sendMessage(MessageHelper.createMessage(actionF));
			}
		}
	}

	/**
	 * On confirmation sends ARCHIVE_FINISHED_TOUR for the tour; no does nothing.
	 */
	public void onDeleteTourClick() {
		new AlertDialog.Builder(getContext()).setMessage(R.string.delete_tour_confirm).setPositiveButton(android.R.string.yes, (DialogInterface dialog, int which) -> {
			((ServiceConnectedActivity) getActivity()).sendMessage(MessageHelper.createMessage(new DriverAction(Common.getLoggedInDriverId(getActivity()), DriverAction.Type.ARCHIVE_FINISHED_TOUR, mTour.getUniqueId(), "Tour", null)));
		}).setNegativeButton(android.R.string.no, null).show();
	}


	/**
	 * Hands all stops to Common.showJobsInNavi; nothing happens without a tour or with an empty
	 * stop list.
	 */
	public void onShowTourJobsClick() {
		if (mTour != null && mTour.getStops() != null) {
			ArrayList<TourStop> stops = mTour.getStops();

			if (stops.size() > 0) {
				Common.showJobsInNavi(getActivity(), stops);
			}
		}
	}

	// Handle events

	public void onEventMainThread(TourEvent event) {

		// Events for other tours are ignored; the event's tour must be non-null.
		if (event.getTour().getUniqueId().equals(getArguments().getString("id"))) {
			// Received a Tour update
			mTour = event.getTour();
			// Status 999 closes the screen without touching the UI, as in onResume.
			if (mTour.getStatus() == 999) {
				// Tour deleted

				if (getFragmentManager().getBackStackEntryCount() > 0) {
					getFragmentManager().popBackStack();
				}

				return;

			} else if (mTour.getStatus() < 12) {
				// Since we display the tour, it has at least to be in that state
				DriverAction action = new DriverAction(Application.getInstance().getDriver().getUniqueId(),
						DriverAction.Type.CHANGE_OF_STATUS, mTour.getUniqueId(), "Tour", "12");
				// A status change to "12" is sent, while the local mTour keeps its received status
				// until a newer TourEvent replaces it.
				Message msg = MessageHelper.createMessage(action);
				((ServiceConnectedActivity) getActivity()).sendMessage(msg);
			}
			// Invalidating the menu re-runs onPrepareOptionsMenu with the new data.
			getActivity().supportInvalidateOptionsMenu();
			updateUI(true);
		}
	}

	/**
	 * Stop events are handled without checking which tour they belong to, as long as a tour is
	 * loaded.
	 */
	public void onEventMainThread(TourStopEvent event) {
		TourStop tourStop = event.getTourStop();

		if (mTour != null) {
			// A deleted stop is removed locally without a request; the selection is cleared first
			// so the highlight falls back to the active stop.
			if (tourStop.getState() == TourStop.State.DELETED) {

				if (mLastSelectedTourStop != null) {
					if (mLastSelectedTourStop.getUniqueId().equals(tourStop.getUniqueId())) {
						mLastSelectedTourStop = null;
					}
				}

				int index = 0;
				// Removing by index and breaking at once keeps the for-each from going on over a
				// modified list; ids match case-insensitively here.
				for (TourStop ts : eu.ralvara.common.helper.Common.nonNullIterable(mTour.getStops())) {
					if (ts.getUniqueId().equalsIgnoreCase(tourStop.getUniqueId())) {
						mTour.getStops().remove(index);
						break;
					}
					index++;
				}

				updateUI(true);

			} else {

				// Request full Tour update with all stops & tasks
				Message msg = MessageHelper.createMessage(new RequestData(RequestData.Type.TOUR, mTour.getUniqueId()));
				((ServiceConnectedActivity) getActivity()).sendMessage(msg, message -> {

				}, 30000L);
				// Display progress
				mProgressView.setVisibility(View.VISIBLE);
				// Progress stays up until the reply's TourEvent runs updateUI, which hides it
				// again.
				mContentView.setVisibility(View.GONE);

			}
		}
	}

	/**
	 * A cancel without a job id always refreshes, even before the tour is loaded; otherwise the id
	 * must match the tour, the selected stop or any stop of the tour.
	 */
	public void onEventMainThread(TourOrJobCancelledEvent event) {
		String jobId = event.getJobId();
		boolean requestTour = false;

		if (StringUtils.isEmpty(jobId)) {
			requestTour = true;
		} else if (mTour != null) {
			if (jobId.equals(mTour.getUniqueId())) {
				requestTour = true;
			} else {
				if (mLastSelectedTourStop != null) {
					if (jobId.equals(mLastSelectedTourStop.getUniqueId())) {
						requestTour = true;
					}
				}

				ArrayList<TourStop> stops = mTour.getStops();
				if (!requestTour && stops != null && stops.size() > 0) {
					for (TourStop stop : stops) {
						if (jobId.equals(stop.getUniqueId())) {
							requestTour = true;
							break;
						}
					}
				}
			}
		}
		// The request uses the argument id, so it also works while mTour is still null.
		if (requestTour) {
			// Request full Tour update with all stops & tasks
			Message msg = MessageHelper.createMessage(new RequestData(RequestData.Type.TOUR, getArguments().getString("id")));
			((ServiceConnectedActivity) getActivity()).sendMessage(msg, message -> {}, 30000L);
			// Display progress
			mProgressView.setVisibility(View.VISIBLE);
			mContentView.setVisibility(View.GONE);
		}
	}

	/**
	 * Matches on the tour item number, not the unique id; a null on either side counts as an empty
	 * string, so two missing values also match. Example: event tour id null and item number null
	 * both become "" and trigger a refresh with a toast.
	 */
	public void onEventMainThread(NewStopAvailableEvent event) {
		// Check if the new stop belongs to the Tour we are displaying
		if (mTour != null && (event.getTourId() != null ? event.getTourId() : "").equals(mTour.getTourItemNo() != null ? mTour.getTourItemNo() : "")) {

			// Request full Tour update with all stops & tasks
			Message msg = MessageHelper.createMessage(new RequestData(RequestData.Type.TOUR, getArguments().getString("id")));
			((ServiceConnectedActivity) getActivity()).sendMessage(msg, message -> {}, 30000L);

			// Display progress
			mProgressView.setVisibility(View.VISIBLE);
			mContentView.setVisibility(View.GONE);
			Toast.makeText(getContext(), getString(R.string.tour_refresh), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Unlike the stop event this compares with the argument id, and the event's tour id must be
	 * non-null.
	 */
	public void onEventMainThread(NewTourAvailableEvent event) {

		if (event.getTourId().equals(getArguments().getString("id"))) {
			// Request full Tour update with all stops & tasks
			Message msg = MessageHelper.createMessage(new RequestData(RequestData.Type.TOUR, event.getTourId()));
			((ServiceConnectedActivity) getActivity()).sendMessage(msg, message -> {}, 30000L);
			// Display progress
			mProgressView.setVisibility(View.VISIBLE);
			mContentView.setVisibility(View.GONE);
		}
	}

	/**
	 * Only the single extra-task holder can be collapsed; a task that is not among the tour's
	 * extra tasks is ignored.
	 */
	public void onEventMainThread(CollapseTaskEvent event) {
		if (event != null && mTour != null) {
			Task task = event.getTask();
			if (mTour.getAddTourTasks() != null) {
				if (mTour.getAddTourTasks().size() > 0) {
					for (Task userTask : mTour.getAddTourTasks()) {
						if (userTask.getUniqueId().equals(task.getUniqueId())) {

							if (mOneTourTaskViewHolder != null) {
								mOneTourTaskViewHolder.collapse();
							}
							break;
						}
					}
				}
			}
		}
	}

	/**
	 * Replaces the matching task in mTour and redraws. The search goes through the start task,
	 * then the tour's tasks, then each stop's tasks, and the first hit ends it.
	 */
	public void onEventMainThread(TaskEvent event) {

		if (mTour != null) {

			if (mTour.getTourStartTask() != null) {
				if (mTour.getTourStartTask().getUniqueId().equals(event.getTask().getUniqueId())) {
					mTour.setTourStartTask(event.getTask());
					// The start task is not part of the stop list, so the adapter is not rebuilt.
					updateUI(false);
					return;
				}
			}

			// nonNullCollection gives size 0 for a null list, so get() is never reached on a null
			// list.
			for (int i = 0; i < eu.ralvara.common.helper.Common.nonNullCollection(mTour.getTasks()).size(); i++) {
				if (mTour.getTasks().get(i).getUniqueId().equals(event.getTask().getUniqueId())) {
					mTour.getTasks().set(i, event.getTask());
					updateUI(true);
					return;
				}
			}

			for (int i = 0; i < eu.ralvara.common.helper.Common.nonNullCollection(mTour.getStops()).size(); i++) {
				for (int j = 0; j < eu.ralvara.common.helper.Common.nonNullCollection(mTour.getStops().get(i).getTasks()).size(); j++) {
					if (mTour.getStops().get(i).getTasks().get(j).getUniqueId().equals(event.getTask().getUniqueId())) {
						mTour.getStops().get(i).getTasks().set(j, event.getTask());
						updateUI(true);
						return;
					}
				}
			}
		}
	}

	/**
	 * Re-requests the tour after a trailer pick; mTour must be loaded by then.
	 */
	public void onEventMainThread(TrailerSelectedEvent event) {
		((ServiceConnectedActivity) getActivity()).sendMessage(MessageHelper.createMessage(new RequestData(RequestData.Type.TOUR, mTour.getUniqueId())), message -> {}, 30000L);
	}

	public void onEventMainThread(DriverUpdatedEvent event) {
		if (mTour != null) {
			((ServiceConnectedActivity) getActivity()).sendMessage(MessageHelper.createMessage(new RequestData(RequestData.Type.TOUR, mTour.getUniqueId())), message -> {}, 30000L);
		}
	}

    /*
	 * UI Helper
     */

	/**
	 * Updates the UI elements of this fragment with the loaded information and reloads/refreshes the stop adapter
	 *
	 * @param doReloadAdapterData if this is set to {@code true} this function will query the stop adapter to reload it's data. This is a rather
	 *                            time expensive operation and SHOULD NOT evoked if not really necessary!
	 */
	private void updateUI(boolean doReloadAdapterData) {

		// Without a tour only the progress bar shows; with one, the header, buttons, task panels
		// and stop list are all refreshed from mTour.
		if (mTour != null) {

			// The title switches to the tour name only while the fragment is visible.
			if (isVisible()) {
				Common.updateActionbarTitle(getActivity(), getString(R.string.ab_title_tour, mTour.getName()));
			}

			mProgressView.hide();
			mContentView.setVisibility(View.VISIBLE);

			// The adapter is also built when none exists yet, even if the caller asked for no
			// reload.
			if (doReloadAdapterData || mStopsRecyclerView.getAdapter() == null) {

				// Keep scrolling position
				Parcelable listState = mStopsRecyclerView.getLayoutManager().onSaveInstanceState();

				// The new adapter gets the current filter flag and a click handler. In two-pane
				// mode the tapped stop replaces the side frame after the top child back stack
				// entry is popped, and notifyDataSetChanged redraws the highlight; in single-pane
				// mode the stop replaces the main container and goes on the back stack as
				// "tourstop".
				mStopsRecyclerView.setAdapter(new TourStopAdapter(mTour, (TourStop selectedStop) -> {
					if (mContainer2View != null && mContainer2View.getVisibility() == View.VISIBLE) {
						mLastSelectedTourStop = selectedStop;
						getChildFragmentManager().popBackStackImmediate();
						getChildFragmentManager().beginTransaction().replace(R.id.container2, StopFragment.newInstance(mTour, selectedStop), "stop").commit();
						mStopsRecyclerView.getAdapter().notifyDataSetChanged();
					} else {
						getFragmentManager().beginTransaction()
								.replace(R.id.container, StopFragment.newInstance(mTour.getUniqueId(), selectedStop.getUniqueId()), "tourstop")
								.addToBackStack("tourstop").commit();
					}
				}, 0, mFilterActiveStops));

				// Restore scrolling position
				mStopsRecyclerView.getLayoutManager().onRestoreInstanceState(listState);
			}

			// A start task replaces the plain start button.
			if (mTour.getTourStartTask() != null) {

				mStartTourTaskView.setVisibility(View.VISIBLE);
				mStartTourView.setVisibility(View.GONE);

				// The expansion state is fixed at AGNOSTIC, so the new holder opens only if the
				// old panel showed its details; the focused checklist item id is handed to the new
				// holder as well.
				DriverTaskFragment.ExpansionState expansionState = DriverTaskFragment.ExpansionState.AGNOSTIC;
				final String currentlyFocusedItemId = findFocusedChecklistItemId(mStartTourTaskView.findFocus());
				boolean currentExpandedState = checkExpandedState(mStartTourTaskView);

				if (mStartTourTaskViewHolder != null) {
					mStartTourTaskViewHolder.deactivate();
				}
				mStartTourTaskViewHolder = new TaskViewHolder(Application.getInstance().getDriver().getTasks(), mStartTourTaskView, mTour.getTourStartTask(), null, null, true, false, false, currentlyFocusedItemId, false, null, true);
				// onHeaderClick on the fresh holder reopens it when the old one was expanded.
				if (expansionState == DriverTaskFragment.ExpansionState.EXPAND || (expansionState == DriverTaskFragment.ExpansionState.AGNOSTIC && currentExpandedState)) {
					mStartTourTaskViewHolder.onHeaderClick();
				}
				// The old content is removed only after its expansion and focus were read above.
				mStartTourTaskView.removeAllViews();
				mStartTourTaskView.addView(mStartTourTaskViewHolder.getView());
				// A disabled start keeps the task panel visible but not enabled.
				if (mTour.getStartDisabled()) {
					mStartTourTaskView.setEnabled(false);
				} else {
					mStartTourTaskView.setEnabled(true);
				}

			} else {
				mStartTourTaskView.setVisibility(View.GONE);
				mStartTourView.setVisibility(ButtonHelper.isTourStartButtonVisible(mTour) ? View.VISIBLE : View.GONE);
				mStartTourView.setEnabled(ButtonHelper.isTourStartButtonEnabled(mTour, null));
				// Read-only mode overrides ButtonHelper's visibility.
				if(mForceReadOnly) {
					mStartTourView.setVisibility(View.GONE);
				}
			}

			if (mTour.getStartDisabled() && mTour.getStartDisabledStrRes() != 0) {
				mTourStartDisabledHint.setText(mTour.getStartDisabledStrRes());
				mTourStartDisabledHint.setVisibility(View.VISIBLE);
			} else {
				mTourStartDisabledHint.setVisibility(View.GONE);
			}

			if (mTour.getTourRejectButtonStringRes() != 0) {
				mRejectTourView.setVisibility(View.VISIBLE);
			} else {
				mRejectTourView.setVisibility(View.GONE);
			}

			if (mTour.getTourCoupleTrailerStringRes() != 0) {
				mCoupleTrailer.setVisibility(View.VISIBLE);
			} else {
				mCoupleTrailer.setVisibility(View.GONE);
			}

			// Shown for status 300 or 400 or for any tour with a delete string resource; this
			// method never hides it again.
			if (mTour.getStatus() == 300 || mTour.getStatus() == 400 || mTour.getTourDeleteButtonStringRes() != 0) {
				mDeleteTourBtn.setVisibility(View.VISIBLE);
			}

			if (mTour.getTourDeleteButtonStringRes() != 0) {
				mDeleteTourBtn.setText(mTour.getTourDeleteButtonStringRes());
			} else {
				mDeleteTourBtn.setText(R.string.delete_tour);
			}

			// The extra-task panel is built only for exactly one extra tour task; a null list
			// hides it.
			if (mTour.getAddTourTasks() != null) {
				ArrayList<Task> tourTasks = mTour.getAddTourTasks();
				if (tourTasks.size() == 1) {
					mOneTourTaskView.setVisibility(View.VISIBLE);
					DriverTaskFragment.ExpansionState expansionState = DriverTaskFragment.ExpansionState.AGNOSTIC;
					final String currentlyFocusedItemId = findFocusedChecklistItemId(mOneTourTaskView.findFocus());
					boolean currentExpandedState = checkExpandedState(mOneTourTaskView);

					if (mOneTourTaskViewHolder != null) {
						mOneTourTaskViewHolder.deactivate();
					}
					mOneTourTaskViewHolder = new TaskViewHolder(Application.getInstance().getDriver().getTasks(), mOneTourTaskView, tourTasks.get(0), null, null, true, false, false, currentlyFocusedItemId, false, null, true);
					if (expansionState == DriverTaskFragment.ExpansionState.EXPAND || (expansionState == DriverTaskFragment.ExpansionState.AGNOSTIC && currentExpandedState)) {
						mOneTourTaskViewHolder.onHeaderClick();
					}
					mOneTourTaskView.removeAllViews();
					mOneTourTaskView.addView(mOneTourTaskViewHolder.getView());
				}

			} else {
				mOneTourTaskView.setVisibility(View.GONE);
			}

			updateSummary();

			// In two-pane mode the side frame keeps the stop it already shows if that stop is
			// still in the refreshed tour; otherwise it is replaced with the active stop.
			if (mContainer2View != null && mContainer2View.getVisibility() == View.VISIBLE) {

				// Two Frames -> display currently displayed TourStop or current TourStop if none is selected
				Fragment stopFragment = getChildFragmentManager().findFragmentById(R.id.container2);
				String currentStopId = null;
				TourStop currentStop = null;

				if (stopFragment instanceof StopFragment) {
					currentStopId = ((StopFragment) stopFragment).getStopUniqueId();

					for (TourStop tourStop : eu.ralvara.common.helper.Common.nonNullIterable(mTour.getStops())) {
						if (tourStop.getUniqueId().equals(currentStopId)) {
							currentStop = tourStop;
							break;
						}
					}
				}

				if (currentStop == null) {
					currentStop = Common.getActiveStop(mTour);
					getChildFragmentManager().beginTransaction().replace(R.id.container2, StopFragment.newInstance(mTour, currentStop), "stop").commit();
				}

				// The found or active stop becomes the selection that the decorator highlights.
				if (currentStop != null) {
					mLastSelectedTourStop = currentStop;
				}

			}

		} else {
			mProgressView.show();
			mContentView.setVisibility(View.GONE);
		}
	}

	/**
	 * Walks up from the focused view through its parents to the view with id root and returns its
	 * tag as text; null when nothing has focus or no such ancestor exists.
	 */
	private String findFocusedChecklistItemId(View currentView) {
		if (currentView == null) {
			return null;
		}
		if (currentView.getId() == R.id.root) {
			return currentView.getTag().toString();
		}
		if (currentView.getParent() instanceof View) {
			return findFocusedChecklistItemId((View) currentView.getParent());
		}
		return null;
	}

	/**
	 * True when the group contains a details view that is visible; updateUI uses it to tell
	 * whether a task panel was expanded before the rebuild.
	 */
	private boolean checkExpandedState(ViewGroup view) {
		boolean detailsVisible = false;
		if (view != null) {
			View details = view.findViewById(R.id.details);
			if (details != null) {
				detailsVisible = details.getVisibility() == View.VISIBLE;
			}
		}
		return detailsVisible;
	}
}
