/*
 * Shows one tour stop and lets the driver act on it, sending each status change to the service as
 * a DriverAction message through the hosting ServiceConnectedActivity. The fragment starts either
 * from serialized Tour and TourStop arguments or from their ids alone; in the second case onResume
 * asks for the tour by id, and the TourEvent handler later matches tour and stop by id and fills
 * in mTour and mTourStop. mTour and mTourStop are the shared state that every render reads:
 * updateUI draws the whole screen from them, calling updateButtonsBar and refreshTaskList, and the
 * EventBus handlers replace the tour, the stop or single tasks and then render again. A task
 * picture passes through RequestTakeTaskPictureEvent, the camera result, TaskPictureTakenEvent and
 * an upload message, with mRequestedPictureForTask remembering which task asked for it.
 */
package eu.ralvara.app.fragment;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.text.Html;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.widget.ContentLoadingProgressBar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;
import com.google.android.material.snackbar.Snackbar;

import com.torlerel.rt.core.Trace;
import com.torlerel.rt.core.util.StringUtils;
import com.google.zxing.integration.android.IntentIntegrator;

import de.greenrobot.event.EventBus;

import eu.ralvara.app.Application;
import eu.ralvara.app.R;
import eu.ralvara.app.activity.FragmentInteraction;
import eu.ralvara.app.activity.MainActivity;
import eu.ralvara.app.activity.ServiceConnectedActivity;
import eu.ralvara.app.adapter.ProblemPhotoAdapter;
import eu.ralvara.app.adapter.TaskViewHolder;
import eu.ralvara.app.event.CollapseTaskEvent;
import eu.ralvara.app.event.DriverUpdatedEvent;
import eu.ralvara.app.event.RefreshTaskEvent;
import eu.ralvara.app.event.RequestTakeTaskPictureEvent;
import eu.ralvara.app.event.TaskEvent;
import eu.ralvara.app.event.TaskPictureTakenEvent;
import eu.ralvara.app.event.TaskPictureUploadedEvent;
import eu.ralvara.app.event.TourEvent;
import eu.ralvara.app.event.TourOrJobCancelledEvent;
import eu.ralvara.app.helper.ButtonHelper;
import eu.ralvara.app.helper.Common;
import eu.ralvara.app.helper.ConfigHelper;
import eu.ralvara.app.helper.ShipmentsHelper;
import eu.ralvara.app.helper.TaskComparator;
import eu.ralvara.common.android.helper.MessageHelper;
import eu.ralvara.common.model.Driver;
import eu.ralvara.common.model.DriverAction;
import eu.ralvara.common.model.NavDest;
import eu.ralvara.common.model.RequestData;
import eu.ralvara.common.model.Task;
import eu.ralvara.common.model.Tour;
import eu.ralvara.common.model.TourStop;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import static eu.ralvara.common.helper.Common.nonNullCollection;
import static eu.ralvara.common.helper.Common.nonNullIterable;

/**
 * Implements TaskViewHolder.IFragmentCallBack so each task row it builds can reach this fragment.
 * The onEventMainThread methods follow the EventBus naming convention for events delivered on the
 * main thread.
 */
public class StopFragment extends EventBusFragment implements TaskViewHolder.IFragmentCallBack {

	/**
	 * Log tag passed to Trace in the TourEvent handler.
	 */
	private static final String TAG = "StopFrag";

	/**
	 * Current tour and stop. Both stay null when the fragment was created from ids only, until a
	 * TourEvent supplies them. Task lists inside mTourStop are edited in place by the
	 * RefreshTaskEvent and TaskEvent handlers.
	 */
	private Tour mTour;
	private TourStop mTourStop;
	/**
	 * Ids used to match incoming tours and stops. They are taken from the objects when those were
	 * passed, otherwise from the "tour_id" and "stop_id" arguments, so they are set even while
	 * mTour and mTourStop are null.
	 */
	private String mTourId;
	private String mTourStopId;

	/**
	 * updateUI toggles these two views. The progress view shows only while both the tour and the
	 * stop are missing.
	 */
	public View mContentView;
	public ContentLoadingProgressBar mProgressView;

	public TextView mLocationView;

	public TextView mTitleView;
	public TextView mArrivalView;
	public TextView mNotesView;
	/**
	 * Each use in updateUI is guarded by a null check, as are the priority note and icon views.
	 */
	private View priority_wrapper; // LinearLayout
	private View priority_wrapper_2; // LinearLayout
	public TextView mPriorityNoteView;
	public TextView mPriorityNote2View;
	public ImageView mPriorityIconView;
	public ImageView mPriorityIcon2View;
	public TextView mExtendedNotesView;
	public TextView mStopAdressTitleView;

	public TextView mNavDestTitleView;
	public TextView mNavDestLabelView;
	public TextView mNavDestContactView;
	public TextView mNavDestLocationView;

	public TextView mPhoneView;

	public View mPhoneWrapperView;
	public View mAddressWrapperView;
	public View mTimingWrapperView;
	public View mNoteWrapper;
	public View mExtendedNotesWrapper;

	public View mNavigateView;
	public View mNavigateNavDestView;

	public LinearLayout mProductsViewGroup;

	public Button mArrivedButton;
	public Button mRejectButton;
	public Button mProblemButton;
	public Button mCompleteButton;
	public Button mShipmentButton;

	public View mButtonBar;
	private Button stopPauseButton;
	private Button stopContinueButton;
	private LinearLayout mStartStopButtonContainer;

	/**
	 * updateUI shows this button only when the stop has a short extended note; it opens the full
	 * HTML text in a dialog.
	 */
	private ImageButton showCompleteDescButton;
	public View mNavDestWrapper;
    /**
     * Shown at the end of updateUI only while the stop is STARTED and a compulsory task is still
     * open.
     */
    private LinearLayout cpmulseWarningContainer;
    /**
     * Visible only for a finished stop on the tour whose unique id is "-1"; see the end of
     * updateUI.
     */
    private Button jobDeleteButton;
    private TextView compulsTaskNotCompleted;


	/**
	 * Builds the fragment from ids only. onCreate then leaves mTour and mTourStop null, so the
	 * content is requested later in onResume.
	 */
	public static StopFragment newInstance(String tourId, String tourStopId) {
		StopFragment fragment = new StopFragment();

		Bundle args = new Bundle();
		args.putSerializable("stop_id", tourStopId);
		args.putSerializable("tour_id", tourId);
		fragment.setArguments(args);

		return fragment;
	}

	/**
	 * Passes the tour and stop as Serializable arguments. onCreate takes the ids from them, and
	 * onResume sends no request because mTour is already set.
	 */
	public static StopFragment newInstance(Tour tour, TourStop tourStop) {
		StopFragment fragment = new StopFragment();

		Bundle args = new Bundle();
		args.putSerializable("stop", tourStop);
		args.putSerializable("tour", tour);
		fragment.setArguments(args);

		return fragment;
	}

    /**
     * Tasks whose open details or problem sections must not be restored on the next
     * refreshTaskList. CollapseTaskEvent fills this list and each rebuild clears it.
     */
    private List<Task> mCollapseTasks = new ArrayList<>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Without this call, onCreateOptionsMenu and onPrepareOptionsMenu would not run for this
		// fragment.
		setHasOptionsMenu(true);

		Tour tour = (Tour) getArguments().getSerializable("tour");
		TourStop tourStop = (TourStop) getArguments().getSerializable("stop");

		// A serialized object takes precedence over a plain id argument. For example,
		// newInstance(tour, stop) sets both the object and its id, while newInstance(ids) sets
		// only the id.
		if(tour != null) {
			mTour = tour;
			mTourId = tour.getUniqueId();
		} else {
			mTourId = getArguments().getString("tour_id");
		}

		if(tourStop != null) {
			mTourStop = tourStop;
			mTourStopId = tourStop.getUniqueId();
		} else {
			mTourStopId = getArguments().getString("stop_id");
		}

		// With a fixed stop sequence, opening a stop that is neither the active one nor already in
		// a final state shows a notice dialog. The stop still opens. The check is skipped while
		// mTourStop is still null.
		ConfigHelper configHelper = new ConfigHelper(Application.getInstance().getDriver());
		if(configHelper.stopSequenceFixed()) {
			// Check if stop is not inactive
			if(mTourStop != null && !Common.isActiveStop(mTour, mTourStop) && !mTourStop.isInFinalState()) {
				MessageDialogFragment.newInstance(getString(R.string.no_your_next_stop)).show(getFragmentManager(), "dialog-inactive-stop");
			}
		}

	}

	/**
	 * Shows the stop's item number; updateUI sets it.
	 */
	private TextView mStopDetailLabelName;

    /**
     * Only finds views and wires click listeners. No model data is shown here because the tour may
     * still be missing; onViewCreated or onResume performs the first render.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_stop, container, false);

		mStopDetailLabelName = rootView.findViewById(R.id.stopdetails_labelname);
		mContentView = rootView.findViewById(R.id.content);
		mProgressView = rootView.findViewById(R.id.progress);
		mStopAdressTitleView = rootView.findViewById(R.id.title);
		mTitleView = rootView.findViewById(R.id.name);
		mArrivalView = rootView.findViewById(R.id.arrival);
		mNotesView = rootView.findViewById(R.id.note);
		priority_wrapper = rootView.findViewById(R.id.priority_wrapper);
		priority_wrapper_2= rootView.findViewById(R.id.priority_wrapper_2);
		mPriorityNoteView = rootView.findViewById(R.id.priority_note);
		mPriorityNote2View = rootView.findViewById(R.id.priority_note_2);
		mPriorityIconView = rootView.findViewById(R.id.priority_icon);
		mPriorityIcon2View = rootView.findViewById(R.id.priority_icon_2);
		mExtendedNotesView = rootView.findViewById(R.id.extended_note);
		mLocationView = rootView.findViewById(R.id.address);
		mPhoneView = rootView.findViewById(R.id.phone);
		// Tapping the shown phone number goes through the same call() path as the menu item, so it
		// may open a chooser when there are several numbers.
		mPhoneView.setOnClickListener((v) -> onPhoneClick());

		mNavDestLocationView = rootView.findViewById(R.id.nav_dest_address);
		mNavDestTitleView = rootView.findViewById(R.id.nav_dest_name);
		mNavDestLabelView  = rootView.findViewById(R.id.nav_dest_label);
		mNavDestContactView = rootView.findViewById(R.id.nav_dest_contact);
		mNavigateNavDestView = rootView.findViewById(R.id.navigate_nav_dest);
		// true makes onAddressWrapperClick navigate to the stop's additional destination instead
		// of its own address.
		mNavigateNavDestView.setOnClickListener((v)-> onAddressWrapperClick(true));
		mProductsViewGroup = rootView.findViewById(R.id.products);
		mArrivedButton = rootView.findViewById(R.id.arrived);
		mArrivedButton.setOnClickListener((v)-> onArrivedClick());
		mRejectButton = rootView.findViewById(R.id.reject);
		mRejectButton.setOnClickListener((v) -> onRejectClick());
		mProblemButton = rootView.findViewById(R.id.problem);
		mProblemButton.setOnClickListener((v)-> onProblemClick());
		mCompleteButton = rootView.findViewById(R.id.complete);
		mCompleteButton.setOnClickListener((v)->onCompleteClick());
        cpmulseWarningContainer = rootView.findViewById(R.id.warning_container);
        compulsTaskNotCompleted = (TextView) rootView.findViewById(R.id.warning_task_not_completed);
        // Hidden until updateUI finds an open compulsory task. The warning text below is built
        // once here; updateUI only toggles the container.
        cpmulseWarningContainer.setVisibility(View.GONE);

        SpannableString str = new SpannableString(getActivity().getString(R.string.text_warning_task_not_completed));

        // Highlight the first character of the warning
        ForegroundColorSpan fcsYellow = new ForegroundColorSpan(getResources().getColor(R.color.text_accentbright));

        str.setSpan(fcsYellow, 0, 1, 0);

        compulsTaskNotCompleted.setText(str);

		mButtonBar = rootView.findViewById(R.id.button_bar);
		mNavigateView = rootView.findViewById(R.id.navigate);
		// false makes onAddressWrapperClick navigate to the stop's own coordinates or address.
		mNavigateView.setOnClickListener((v)->onAddressWrapperClick(false));
		mAddressWrapperView = rootView.findViewById(R.id.address_wrapper);
		mPhoneWrapperView = rootView.findViewById(R.id.phone_wrapper);
		mTimingWrapperView = rootView.findViewById(R.id.timing_wrapper);
		mNoteWrapper = rootView.findViewById(R.id.note_wrapper);
		mExtendedNotesWrapper = rootView.findViewById(R.id.extended_note_wrapper);
		mNavDestWrapper = rootView.findViewById(R.id.nav_destination_wrapper);

		// The click listeners for pause and continue are set in onViewCreated; updateButtonsBar
		// controls their visibility and enabled state.
		stopPauseButton = rootView.findViewById(R.id.stop_pause);
		stopContinueButton = rootView.findViewById(R.id.stop_continue);
		mStartStopButtonContainer = rootView.findViewById(R.id.stop_pause_container);

		showCompleteDescButton = rootView.findViewById(R.id.extended_info_button);

        jobDeleteButton = rootView.findViewById(R.id.delete_job);
        jobDeleteButton.setOnClickListener((v)-> this.onDeleteJobClick());

		// Its click listener is set in updateUI, and only when the stop has shipments.
		mShipmentButton = rootView.findViewById(R.id.open_shipments);

		return rootView;
	}

	/**
	 * Renders at once when a tour was passed as an argument. With ids only, the first render
	 * happens in onResume.
	 */
	public void onViewCreated(View view, Bundle savedInstanceState) {

		if(mTour != null){
			updateUI();
		}

		stopPauseButton.setOnClickListener(v ->  {
			// Disabled at once so repeated taps don't send the action twice. updateButtonsBar sets
			// the enabled state again from ButtonHelper on the next render.
			stopPauseButton.setEnabled(false);
			sendDriverAction(TourStop.Action.PAUSE);
		});
		stopContinueButton.setOnClickListener(v ->  {
			stopContinueButton.setEnabled(false);
			sendDriverAction(TourStop.Action.RESUME);
		});

	}

	/**
	 * Sends a CHANGE_OF_STATUS action for the current stop, with value1 "Stop" and value2 the enum
	 * name; PAUSE, for example, gives value2 "PAUSE". It needs mTourStop to be set, and the host
	 * must be a ServiceConnectedActivity or the cast fails.
	 */
	public void sendDriverAction(TourStop.Action action){
		DriverAction a = new DriverAction();
		a.setUniqueIdDriver(Common.getLoggedInDriverId(getActivity()));
		a.setId(mTourStop.getUniqueId());
		a.setValue1("Stop");
		a.setValue2(action.name());
		a.setType(DriverAction.Type.CHANGE_OF_STATUS);
		ServiceConnectedActivity act = (ServiceConnectedActivity) getActivity();
		act.sendMessage(MessageHelper.createMessage(a));
	}

    /**
     * Returns null until a stop has been loaded.
     */
    public String getStopUniqueId(){
	    if(mTourStop != null) return mTourStop.getUniqueId();
	    return null;
    }

    /**
     * Matches by unique id with a linear scan, so the same task recorded twice makes no
     * difference.
     */
    private boolean shouldCollapseTask(Task t) {
	    for(Task task : mCollapseTasks) {
	        if(task.getUniqueId().equals(t.getUniqueId())) return true;
        }
	    return false;
    }

    @SuppressWarnings("unused")
    public void onEventMainThread(CollapseTaskEvent event) {
	    mCollapseTasks.add(event.getTask());
    }

    /**
     * Walks up the parents of the focused view until it finds one with id R.id.root, and returns
     * that view's tag as a string. Returns null when nothing has focus or no ancestor has that id.
     * A root view's tag must be set, because toString is called on it.
     */
    private String findFocusedChecklistItemId(View focussed) {
		if(focussed == null) return null;

		if(focussed.getId() == R.id.root) {
			return focussed.getTag().toString();
		}

		if(focussed.getParent() instanceof View) return findFocusedChecklistItemId((View) focussed.getParent());

		return null;
	}


	/**
	 * Rebuilds every task row and carries over which rows had their details or problem sections
	 * open, and which checklist item held focus. The focus is read before removeAllViews discards
	 * the old rows.
	 */
	private void refreshTaskList() {
		String focussedId = findFocusedChecklistItemId(mProductsViewGroup.findFocus());
		// Sorts the stop's task list in place. The scan below pairs the t-th ViewGroup child with
		// the t-th task of this sorted list.
		Collections.sort(mTourStop.getTasks(), new TaskComparator());
		List<String> toggledTaskDetailIds = new ArrayList<>(), toggledProblemIds = new ArrayList<>();
		// i walks all children, but t advances only on ViewGroup children, so the plain View
		// spacers and dividers are skipped. For example, children [row, spacer, row] map to tasks
		// 0 and 1 at i=0 and i=2.
		for (int i = 0, t = 0; i < mProductsViewGroup.getChildCount() && t < mTourStop.getTasks().size(); i++) {
			Task task = mTourStop.getTasks().get(t);
			View v = mProductsViewGroup.getChildAt(i);

			if (v instanceof ViewGroup) {
				View details = v.findViewById(R.id.details);
				View content = v.findViewById(R.id.problem_content);

				// Tasks named by a CollapseTaskEvent are left out here, so they come back
				// collapsed after the rebuild.
				if (details != null && details.getVisibility() == View.VISIBLE && !shouldCollapseTask(task)) {
					toggledTaskDetailIds.add(task.getUniqueId());
				}
				if(content != null && content.getVisibility() == View.VISIBLE && !shouldCollapseTask(task)) {
					toggledProblemIds.add(task.getUniqueId());
				}
				t++;
			}
		}

		// All rows, spacers and dividers are discarded and built again from the sorted task list.
		mProductsViewGroup.removeAllViews();

		for (int i = 0; i < mTourStop.getTasks().size(); i++) {
			Task task = mTourStop.getTasks().get(i);
			// A divider is added where the task type crosses between 6-or-less and above 6
			// compared with the previous task. For example, types 3 then 8 get a divider, while 3
			// then 5 get the 8dp transparent spacer of the else branch. The first task gets
			// neither.
			if(i > 0 && ((task.getType() <= 6 && mTourStop.getTasks().get(i - 1).getType() > 6) || (task.getType() > 6 && mTourStop.getTasks().get(i - 1).getType() <= 6))) {
				// add divider
				View div = new View(getActivity());
				// A 1dp line with 16dp margins above and below, converted to pixels for the
				// current screen density.
				int spacing = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics());
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics()));
				params.setMargins(0, spacing, 0, spacing);
				div.setLayoutParams(params);
				TypedValue typedValue = new TypedValue();
				getActivity().getTheme().resolveAttribute(android.R.attr.dividerHorizontal, typedValue, true);
				// The theme attribute can resolve to a drawable resource or to a raw color. A
				// resourceId of 0 means it resolved to a color, which is then read from data.
				if(typedValue.resourceId != 0) {
				  div.setBackgroundResource(typedValue.resourceId);
				} else {
				  div.setBackgroundColor(typedValue.data);
				}
				mProductsViewGroup.addView(div);
			} else if (i > 0) {
			    View padding = new View(getActivity());
			    padding.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics())));
                padding.setBackgroundColor(Color.TRANSPARENT);
                mProductsViewGroup.addView(padding);
            }

			// isEditable is evaluated for each row. The two contains checks restore the open
			// states captured above, and focussedId is passed on to every row.
			TaskViewHolder viewHolder = new TaskViewHolder(mTourStop.getTasks(), mProductsViewGroup, task, mTour, mTourStop, isEditable(), toggledTaskDetailIds.contains(task.getUniqueId()), toggledProblemIds.contains(task.getUniqueId()), focussedId, false, null, false, this);
			mProductsViewGroup.addView(viewHolder.getView());
		}
        // Cleared only after a full rebuild, so each CollapseTaskEvent affects just the next
        // refresh.
        mCollapseTasks.clear();

    }

	@Override
	public void onResume() {
		super.onResume();
		((MainActivity) getActivity()).setDrawerIndicatorEnabled(false);
		if(mTour == null) {
			// Renders the waiting state, then asks the service for the tour by mTourId. The
			// callback passed does nothing, so the data only arrives through the event handlers
			// below.
			updateUI();
			((ServiceConnectedActivity) getActivity()).sendMessage(MessageHelper.createMessage(new RequestData(RequestData.Type.TOUR, mTourId)), (message) -> { }, 30000);
		}
	}

	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.fragment_stop, menu);
	}

	/**
	 * Removes the call item when there is neither a dispatcher number nor a stop number, and
	 * removes the scan item unless barcode scanning is enabled in the driver's config. updateUI
	 * calls supportInvalidateOptionsMenu, so this runs again after new data is loaded.
	 */
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		ArrayList<String> phoneNumbers = getPhoneNumbers();
		if(phoneNumbers.size() == 0) {
			menu.removeItem(R.id.call);
		}

		Driver driver = Application.getInstance().getDriver();
		ConfigHelper configHelper = new ConfigHelper(driver);
		if(!configHelper.barcodeEnabled()) {
			menu.removeItem(R.id.scan);
		}
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.call) {
			call();
			return true;
		}
		if (item.getItemId() == R.id.scan) {
			// Created with the activity, so the ZXing scan result returns to the activity's
			// onActivityResult, not to this fragment.
			new IntentIntegrator(getActivity()).initiateScan();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * With exactly one number, dials it directly after extracting the number from its formatted
	 * label. Any other count opens CallDialogFragment with the whole list. For example, a
	 * dispatcher number plus one stop number makes two entries, so the dialog opens.
	 */
	private void call() {
		ArrayList<String> phoneNumbers = getPhoneNumbers();
		if(phoneNumbers.size() == 1) {
			Common.call(getActivity(), Common.extractPhoneNumber(phoneNumbers.get(0)));
		} else {
			CallDialogFragment.newInstance(phoneNumbers).show(getFragmentManager(), "dialog-call");
		}
	}

	public void onPhoneClick() {
		call();
	}

	/**
	 * Without a problem checklist, asks for confirmation in ConfirmStopProblemDialogFragment.
	 * Otherwise it replaces whichever container holds this fragment with StopProblemFragment,
	 * under back-stack name "problem", so Back returns here.
	 */
	public void onProblemClick() {
		if (mTourStop.getProblemChecklist().size() == 0) {
			ConfirmStopProblemDialogFragment.newInstance(mTourStop, null).show(getFragmentManager(), "dialog-confirm-problem-stop");
		} else {
			getFragmentManager().beginTransaction().replace(getContainerId(), StopProblemFragment.newInstance(mTour, mTourStop), "problem").addToBackStack("problem").commit();
		}
	}

	/**
	 * After Yes, sends ARCHIVE_FINISHED_TOUR for this stop id, labelled "Job". It then pops the
	 * back stack through the "tourstop" entry, inclusive, which closes this screen.
	 */
	public void onDeleteJobClick() {
	    new AlertDialog.Builder(getContext()).setMessage(R.string.delete_job_confirm).setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ServiceConnectedActivity act = (ServiceConnectedActivity) getActivity();
                act.sendMessage(MessageHelper.createMessage(new DriverAction(Common.getLoggedInDriverId(getActivity()), DriverAction.Type.ARCHIVE_FINISHED_TOUR, mTourStop.getUniqueId(),"Job", null)));
                getFragmentManager().popBackStack("tourstop", FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }
        }).setNegativeButton(android.R.string.no, null).show();
    }

    /**
     * Returns the container that holds a fragment. container2 wins when both do, because it is
     * checked last; -1 is returned when neither holds one.
     */
    private int getContainerId() {
		int c = -1;
		if (getFragmentManager().findFragmentById(R.id.container) != null) c = R.id.container;
		if (getFragmentManager().findFragmentById(R.id.container2) != null) c = R.id.container2;
		return c;
	}

	/**
	 * The confirm text gets the open-shipments warning in front of it when ShipmentsHelper reports
	 * open consignments. When the stop asks for no confirm popup, completion is sent at once, and
	 * clearing message skips the dialog.
	 */
	public void onCompleteClick() {
	    String message = null;

        if(mTourStop.getConsignments() != null) {
            if (ShipmentsHelper.areShipmentsOpen(mTourStop.getConsignments())) {
                message = getContext().getResources().getString(R.string.open_shipments_warning) + "\n\n" + getContext().getResources().getString(R.string.confirm_stop_completed_message);
            } else {
                message = getContext().getResources().getString(R.string.confirm_stop_completed_message);
            }
        } else {
            message = getContext().getResources().getString(R.string.confirm_stop_completed_message);
        }

        if(!mTourStop.getShowCompleteStopConfirmPopup()) {
            sendCompleteData();
            message = null;
        }

        if(message != null) {

            // Only Yes sends the completion; the abort button just closes the dialog and leaves
            // the stop unchanged.
            android.app.AlertDialog.Builder confirmDialog = new android.app.AlertDialog.Builder(getActivity(), R.style.AlertDialogStyleDiag);
            confirmDialog.setTitle(R.string.dialog_please_confirm);
            confirmDialog.setMessage(message);
            confirmDialog.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    sendCompleteData();
                }
            });
            confirmDialog.setNegativeButton(R.string.dialog_abort, null);
            confirmDialog.show();
        }

	}

	/**
	 * Disables the button and sends COMPLETE as a CHANGE_OF_STATUS action. It then pops back to
	 * the "tour" entry (flag 0 keeps that entry) and shows a snackbar on the activity's content
	 * view. The pop does not wait for any reply.
	 */
	private void sendCompleteData() {
        mCompleteButton.setEnabled(false);
        DriverAction a = new DriverAction();
        a.setUniqueIdDriver(Common.getLoggedInDriverId(getActivity()));
        a.setId(mTourStop.getUniqueId());
        a.setType(DriverAction.Type.CHANGE_OF_STATUS);
        a.setValue1("Stop");
        a.setValue2(TourStop.Action.COMPLETE.name());
        ServiceConnectedActivity act = (ServiceConnectedActivity) getActivity();
        act.sendMessage(MessageHelper.createMessage(a));
        getFragmentManager().popBackStack("tour", 0);
        Common.showIdemColoredSnackbar(getActivity().findViewById(android.R.id.content), getContext().getResources().getString(R.string.toast_stop_completed), Snackbar.LENGTH_SHORT);
    }

	/**
	 * Sends START for this stop. The button stays disabled until updateButtonsBar sets its enabled
	 * state from ButtonHelper on the next render.
	 */
	public void onArrivedClick() {
		DriverAction a = new DriverAction();
		a.setUniqueIdDriver(Common.getLoggedInDriverId(getActivity()));
		a.setId(mTourStop.getUniqueId());
		a.setValue1("Stop");
		a.setValue2(TourStop.Action.START.name());
		a.setType(DriverAction.Type.CHANGE_OF_STATUS);

		ServiceConnectedActivity act = (ServiceConnectedActivity) getActivity();
		act.sendMessage(MessageHelper.createMessage(a));
		mArrivedButton.setEnabled(false);
	}

	/**
	 * Does nothing when getActivity returns null. The confirm text comes from the stop's
	 * rejectedConfirmTxtStrRes when it is non-zero, otherwise from the default string. act is
	 * final so the dialog listener can use it.
	 */
	public void onRejectClick() {
		final ServiceConnectedActivity act = (ServiceConnectedActivity) getActivity();
		if (act != null) {
		    int confirmRes = (mTourStop.rejectedConfirmTxtStrRes != 0) ? mTourStop.rejectedConfirmTxtStrRes : R.string.reject_stop_confirm;
			new AlertDialog.Builder(act).setMessage(confirmRes).setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					DriverAction a = new DriverAction();
					a.setUniqueIdDriver(Common.getLoggedInDriverId(act));
					a.setId(mTourStop.getUniqueId());
					a.setValue1("Stop");
					a.setValue2(TourStop.Action.REJECT.name());
					a.setType(DriverAction.Type.CHANGE_OF_STATUS);

					act.sendMessage(MessageHelper.createMessage(a));
					mRejectButton.setEnabled(false);
				}
			}).setNegativeButton(android.R.string.no, null).show();
		}
	}

	@SuppressWarnings("unused")
	public void onEventMainThread(RefreshTaskEvent event) {
        for(Task t : mTourStop.getTasks()) {
            if(t.getUniqueId().equals(event.getTask().getUniqueId())) {
                mTourStop.getTasks().remove(t);
                mTourStop.getTasks().add(event.getTask());
                refreshTaskList();
                break;
            }
        }
    }

	@SuppressWarnings("unused")
	public void onEventMainThread(TourEvent event) {
		if (event.getTour().getUniqueId().equalsIgnoreCase(mTourId)) {
			if (event.getTour().getStatus() == 999) {
				getFragmentManager().popBackStack("tourstop", FragmentManager.POP_BACK_STACK_INCLUSIVE);
			} else {
				// Without a stop id nothing can be matched, so the event is logged and dropped.
				// mTour is left unchanged because the return comes before the assignment.
				if (mTourStopId == null) {
					Trace.e(TAG,"mTourStopId == null");
					return;
				}
				mTour = event.getTour();
				TourStop foundTourStop = null;
				
				for (TourStop tourStop : nonNullIterable(mTour.getStops())) {
					if (tourStop.getUniqueId().equalsIgnoreCase(mTourStopId)) {
						foundTourStop = tourStop;
						break;
					}
				}
				if (foundTourStop == null) {
					Trace.i(TAG,"Tourstop id not found in current tour: "+mTourStopId);
					getFragmentManager().popBackStack("tourstop", FragmentManager.POP_BACK_STACK_INCLUSIVE);
				} else {
					mTourStop = foundTourStop;
					updateUI();
				}
			}
		}
	}

	@SuppressWarnings("unused")
	public void onEventMainThread(DriverUpdatedEvent event) {
		Driver d = Application.getInstance().getDriver();
		if ((d.getActualTour() != null) && (mTour != null) && (d.getActualTour().getUniqueId().equals(mTour.getUniqueId()))) {
			mTour = d.getActualTour();
		}
		if ((mTour != null) && (mTourStop != null)) {
			for (TourStop t : nonNullIterable(mTour.getStops())) {
				if (t.getUniqueId().equalsIgnoreCase(mTourStop.getUniqueId())) {
					mTourStop = t;
				}
			}
		}
		updateUI();
	}

	/**
	 * Renders from mTour and mTourStop. Only the progress view shows when both are null, the
	 * content is hidden when only the tour is known, and the full screen is drawn otherwise. It
	 * runs again on each data event.
	 */
	private void updateUI() {
        boolean showJobDelete = false;
        boolean showCompulsory = false;
		if (mTourStop == null && mTour == null) {
			mProgressView.show();
			mContentView.setVisibility(View.GONE);
		} else {
			mProgressView.hide();
			if (mTourStop != null) {
				mContentView.setVisibility(View.VISIBLE);

				//init stop no
                mStopDetailLabelName.setText(mTourStop.getItemNo());
				// Address title
				String title = mTourStop.getDeliveryAddressTitle();
				if (title != null) {
					mStopAdressTitleView.setText(title);
					mStopAdressTitleView.setVisibility(View.VISIBLE);
				} else {
					mStopAdressTitleView.setVisibility(View.GONE);
				}
				mTitleView.setText(mTourStop.getName());
				mLocationView.setText(StringUtils.formatAddress2(mTourStop.getCountry(), mTourStop.getPostcode(), mTourStop.getCity(), mTourStop.getStreet()));
				// Hidden only when street, postcode and city are all empty and the coordinates are
				// incomplete; a lat without a lng counts as no position.
				if (TextUtils.isEmpty(mTourStop.getStreet()) && TextUtils.isEmpty(mTourStop.getPostcode()) && TextUtils.isEmpty(mTourStop.getCity()) && (mTourStop.getLat() == null || mTourStop.getLng() == null)) {
					mAddressWrapperView.setVisibility(View.GONE);
				}

				// Arrival time
				java.text.DateFormat df = android.text.format.DateFormat.getTimeFormat(getActivity());
				// Both times use the device's time format, and a missing one shows "---". For
				// example, a planned time with a null ETA shows the planned time and "---"; the
				// whole row hides only when both are null.
				mArrivalView.setText(getString(R.string.format_arrival, mTourStop.getArrivalPlanned() == null ? "---" : df.format(mTourStop.getArrivalPlanned()), mTourStop.getArrivalEta() != null ? df.format(mTourStop.getArrivalEta()) : "---"));
				if (mTourStop.getArrivalPlanned() == null && mTourStop.getArrivalEta() == null) {
					mTimingWrapperView.setVisibility(View.GONE);
				}

				// The active stop's name is drawn in the theme's accent color.
				if (Common.isActiveStop(mTour, mTourStop)) {
					TypedValue typedValue = new TypedValue();
					getActivity().getTheme().resolveAttribute(R.attr.colorAccent, typedValue, true);
					mTitleView.setTextColor(typedValue.data);
				}

				// Literal backslash-n sequences in the plain note become line breaks. An HTML
				// note, when present, replaces the plain note because it is set second.
				if (mTourStop.getNote() != null) {
					mNotesView.setText(mTourStop.getNote().replace("\\n","\n"));
				}

				if (mTourStop.getNoteHtml() != null) {
					mNotesView.setText(Html.fromHtml(mTourStop.getNoteHtml()));
				}

				// The note wrapper is hidden when both steps left the view empty.
				if (mNotesView.length() == 0) {
					mNoteWrapper.setVisibility(View.GONE);
				}

				// The wrapper shows when either the note or the icon exists; the note and the icon
				// are then toggled on their own. A resource id of 0 means no icon.
				if (mTourStop.getPriorityNote() == null && mTourStop.getPriorityIconResId() == 0) {
					if(priority_wrapper != null) priority_wrapper.setVisibility(View.GONE);
				} else {
					if(priority_wrapper != null) priority_wrapper.setVisibility(View.VISIBLE);
					if(mPriorityNoteView != null) {
						if (mTourStop.getPriorityNote() != null) {
							mPriorityNoteView.setText(Html.fromHtml(mTourStop.getPriorityNote()));
							mPriorityNoteView.setVisibility(View.VISIBLE);
						} else {
							mPriorityNoteView.setVisibility(View.GONE);
						}
					}
					if(mPriorityIconView != null) {
						if(mTourStop.getPriorityIconResId() != 0) {
							mPriorityIconView.setImageDrawable(getResources().getDrawable(mTourStop.getPriorityIconResId()));
							mPriorityIconView.setVisibility(View.VISIBLE);
						} else {
							mPriorityIconView.setVisibility(View.GONE);
						}
					}
				}

					// Same rules for the second priority block, which is independent of the first.
					if (mTourStop.getPriorityNote2() == null && mTourStop.getPriorityIcon2ResId() == 0) {
						if (priority_wrapper_2 != null) priority_wrapper_2.setVisibility(View.GONE);
					} else {
						if (priority_wrapper_2 != null) priority_wrapper_2.setVisibility(View.VISIBLE);
						if (mPriorityNote2View != null) {
							if (mTourStop.getPriorityNote2() != null) {
								mPriorityNote2View.setText(Html.fromHtml(mTourStop.getPriorityNote2()));
								mPriorityNote2View.setVisibility(View.VISIBLE);
							} else {
								mPriorityNote2View.setVisibility(View.GONE);
							}
						}
						if (mPriorityIcon2View != null) {
							if (mTourStop.getPriorityIcon2ResId() != 0) {
								mPriorityIcon2View.setImageDrawable(getResources().getDrawable(mTourStop.getPriorityIcon2ResId()));
								mPriorityIcon2View.setVisibility(View.VISIBLE);
							} else {
								mPriorityIcon2View.setVisibility(View.GONE);
							}
						}
					}

					//Extended Notes
					if (mExtendedNotesView != null && mTourStop.getExtendedNoteHtml() != null) {

						// When a short version exists, it is shown inline and the button opens the
						// full text. Otherwise the full text is shown inline and the button is
						// hidden.
						final String description = mTourStop.getExtendedNoteHtml();
						String extendedDescriptionShort = mTourStop.getExtendedNoteHtmlShort();

						mExtendedNotesView.setVisibility(View.VISIBLE);
						if (extendedDescriptionShort != null) {
							mExtendedNotesView.setText(Html.fromHtml(extendedDescriptionShort));
							showCompleteDescButton.setVisibility(View.VISIBLE);
						} else {
							mExtendedNotesView.setText(Html.fromHtml(description));
							showCompleteDescButton.setVisibility(View.GONE);
						}
						// The listener captures the full description of this render, so a later
						// render with a new note replaces it.
						if (showCompleteDescButton != null) {
							//set the properties for button
							showCompleteDescButton.setOnClickListener(new View.OnClickListener() {
								public void onClick(View v) {
									showFullDescription(description);
								}
							});
						}
					} else {
						if (mExtendedNotesView != null)
							mExtendedNotesView.setVisibility(View.GONE);
					}

				// Only the first stop number is shown here; call() still offers every number plus
				// the dispatcher's.
				if (mTourStop.getPhoneNumbers() != null && mTourStop.getPhoneNumbers().size() > 0) {
					mPhoneView.setText(mTourStop.getPhoneNumbers().get(0));
				} else {
					mPhoneWrapperView.setVisibility(View.GONE);
				}

				// The consignments child fragment is created once and then updated in place. It is
				// removed when the stop has no consignments.
				ConsignmentsFragment consignmentsFragment = (ConsignmentsFragment) getChildFragmentManager().findFragmentById(R.id.consignments);
				if (mTourStop.getConsignments() != null) {
					if (consignmentsFragment == null) {
						ConsignmentsFragment newFragment = ConsignmentsFragment.newInstance(mTour, mTourStop, isEditable());
						getChildFragmentManager().beginTransaction().replace(R.id.consignments, newFragment).commit();
					} else {
						consignmentsFragment.updateData(mTour, mTourStop);
					}
				} else if (consignmentsFragment != null) {
					getChildFragmentManager().beginTransaction().remove(consignmentsFragment).commit();
				}

				// The shipments screen replaces R.id.container in the activity's fragment manager
				// and goes on the back stack, so Back returns here.
				if(mTourStop.getShipments() != null) {
				    mShipmentButton.setVisibility(View.VISIBLE);
                    mShipmentButton.setOnClickListener(v -> getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.container, StopShipmentsFragment.newInstance(mTourStop, mTourId)).addToBackStack(null).commit());
				} else {
				    mShipmentButton.setVisibility(View.GONE);
                }

				// Rebuilds the options menu so that onPrepareOptionsMenu sees the current phone
				// numbers.
				getActivity().supportInvalidateOptionsMenu();

				updateButtonsBar();
				// Set texts

				//accept
				if (mTourStop.arrivedButtonTxtStrRes == 0) {
					mTourStop.arrivedButtonTxtStrRes = R.string.tourstop_label_accept;
				}
				mArrivedButton.setText(mTourStop.arrivedButtonTxtStrRes);

				//reject
				if (mTourStop.rejectedButtonTxtStrRes == 0) {
					mRejectButton.setVisibility(View.GONE);
				} else {
					mRejectButton.setText(mTourStop.rejectedButtonTxtStrRes);
				}

				//completed
				if (mTourStop.completedButtonTxtStrRes == 0) {
					mTourStop.completedButtonTxtStrRes = R.string.tourstop_label_finish;
				}
				mCompleteButton.setText(mTourStop.completedButtonTxtStrRes);

				//problem
				if (mTourStop.problemButtonTxtStrRes == 0) {
					mTourStop.problemButtonTxtStrRes = R.string.tourstop_label_problem;
				}
				mProblemButton.setText(mTourStop.problemButtonTxtStrRes);


				// The task rows are rebuilt on every render, after the buttons, using the current
				// editable state.
				refreshTaskList();

				ConfigHelper configHelper = new ConfigHelper(Application.getInstance().getDriver());
				// Navigation to the stop needs both the config flag and an installed navigation
				// app.
				mNavigateView.setEnabled(configHelper.navigationEnabled() && !TextUtils.isEmpty(Common.findInstalledNavigation(getActivity())));

				// additional nav dest
				NavDest navDest = mTourStop.getAdditionalNavDest();

				//check if navigation is set in driver and found in system!
				boolean navigationSetAndFound = ((Application.getInstance().getDriver() != null)
						&& (new ConfigHelper(Application.getInstance().getDriver()).navigationEnabled())
						&& (!TextUtils.isEmpty(Common.findInstalledNavigation(getActivity()))));

				// navigationSetAndFound repeats that check with a guard for a null driver, and is
				// used for the additional destination's button. Null fields become empty strings
				// so text from an earlier render is not kept.
				if(navDest != null){
					mNavDestWrapper.setVisibility(View.VISIBLE);

					mNavigateNavDestView.setEnabled(navigationSetAndFound);

					mNavDestLabelView.setText(navDest.getLabel() != null ? navDest.getLabel() : "");
					mNavDestContactView.setText(navDest.getContact() != null ? navDest.getContact() : "");
					mNavDestTitleView.setText(navDest.getName() != null ? navDest.getName() : "");
					mNavDestLocationView.setText(StringUtils.formatAddress2(navDest.getCountry(), navDest.getPostcode(), navDest.getCity(), navDest.getStreet()));

				}else{
					mNavDestWrapper.setVisibility(View.GONE);
				}

			} else {
				mContentView.setVisibility(View.GONE);
			}

		}


        // The delete and compulsory flags are computed outside the main branch and applied to
        // their views at the end of every call. Both default to hidden, for instance while the
        // stop is still null.
        if((mTourStop != null) && mTourStop.getState() != null) {
            // Delete is offered only on the tour whose unique id is "-1", and only for a stop in
            // COMPLETED, ERRORS or REJECTED state.
            if(mTour != null &&
                    "-1".equals(mTour.getUniqueId()) &&
                    (mTourStop.getState() == TourStop.State.COMPLETED ||
                            mTourStop.getState() == TourStop.State.ERRORS ||
                            mTourStop.getState() == TourStop.State.REJECTED)
            ) {
                showJobDelete = true;
            }
            if ((mTourStop.getState() == TourStop.State.STARTED)) {
                // Warn if a compulsory task is neither COMPLETED nor COMPLETED_WITH_ERRORS
                for (Task t : nonNullIterable(mTourStop.getTasks())) {
                    // Only in STARTED state, any compulsory task whose state is neither COMPLETED
                    // nor COMPLETED_WITH_ERRORS counts as open and shows the warning.
                    if (t.isCompulsory() && t.getState() != Task.State.COMPLETED && t.getState() != Task.State.COMPLETED_WITH_ERRORS) {
                        showCompulsory = true;
                        break;
                    }
                }
            }
        }
            cpmulseWarningContainer.setVisibility(showCompulsory?View.VISIBLE:View.GONE);
            jobDeleteButton.setVisibility(showJobDelete?View.VISIBLE:View.GONE);
    }

	/**
	 * Problem and complete use INVISIBLE when hidden, so they keep their layout space; arrived and
	 * reject use GONE.
	 */
	private void updateButtonsBar() {

		Driver  driver =  Application.getInstance().getDriver();

		//problem Button
		mProblemButton.setVisibility(ButtonHelper.isStopProblemButtonVisible(mTourStop, mTour, driver)?View.VISIBLE:View.INVISIBLE);
		mProblemButton.setEnabled(ButtonHelper.isStopProblemButtonEnabled(mTourStop, mTour, driver));

		//completed Button
		mCompleteButton.setVisibility(ButtonHelper.isStopCompleteButtonVisible(mTourStop)?View.VISIBLE:View.INVISIBLE);
		mCompleteButton.setEnabled(ButtonHelper.isStopCompleteButtonEnabled(mTourStop));

		//accept
		mArrivedButton.setVisibility(ButtonHelper.isStopStartButtonVisible(mTourStop, mTour, driver)?View.VISIBLE:View.GONE);

		//reject
		mRejectButton.setVisibility(ButtonHelper.isStopRejectButtonVisible(mTourStop, mTour, driver)?View.VISIBLE:View.GONE);

		//pause/continue
		if( ButtonHelper.isStartStopButtonContainerVisible(mTourStop, mTour) ){
            // These enabled states come from ButtonHelper, which can undo the setEnabled(false)
            // done on click. The pause label can be set per stop, with a default string when it is
            // 0.
            mStartStopButtonContainer.setVisibility(View.VISIBLE);
            stopContinueButton.setEnabled(ButtonHelper.istStopContinueButtonEnabled(mTourStop, mTour));
            stopPauseButton.setEnabled(ButtonHelper.istStopPauseButtonEnabled(mTourStop));

            //set pause button text
            if(mTourStop != null) {
                int pauseStrRes = (mTourStop.getPauseButtonTxtStrRes() != 0) ? mTourStop.getPauseButtonTxtStrRes() : R.string.label_pause_stop;
                stopPauseButton.setText(pauseStrRes);
            }
        } else {
            mStartStopButtonContainer.setVisibility(View.GONE);
        }


		// Enabled states for arrived and reject are set after their visibility. This also
		// re-enables the buttons that were disabled on click.
		mArrivedButton.setEnabled(ButtonHelper.isStopStartButtonEnabled(mTourStop, mTour, driver));
		mRejectButton.setEnabled(ButtonHelper.isStopRejectButtonEnabled(mTourStop, mTour, driver));


		//button bar
		mButtonBar.setVisibility(View.VISIBLE);
		// The bar hides when none of arrived, problem or complete is visible; a visible reject
		// button alone does not keep it. It also hides whenever the stop is not editable.
		if ((mArrivedButton.getVisibility() != View.VISIBLE)
				&& (mProblemButton.getVisibility() != View.VISIBLE)
				&& (mCompleteButton.getVisibility() != View.VISIBLE)) {
			mButtonBar.setVisibility(View.GONE);
		}
		if (!isEditable()) {
			mButtonBar.setVisibility(View.GONE);
		}
	}

	@SuppressWarnings("unused")
	public void onEventMainThread(TourOrJobCancelledEvent event) {
		// When the cancelled job id equals the shown tour id, one back-stack entry is popped, if
		// there is one. An empty or null id is ignored.
		String jobId = event.getJobId();
		if(!StringUtils.isEmpty(jobId) && mTour != null && jobId.equals(mTour.getUniqueId())) {
			if(getFragmentManager().getBackStackEntryCount() > 0) {
				getFragmentManager().popBackStack();
			}
		}

	}

	@SuppressWarnings("unused")
	public void onEventMainThread(TaskPictureUploadedEvent event) {
		// Finds the task rows whose tag equals the uploaded picture's task id and adds the URL to
		// their photo adapter, showing the list once it has items. Spacers and dividers have no
		// tag and are skipped.
		for (int i = 0; i < mProductsViewGroup.getChildCount(); i++) {
			if (mProductsViewGroup.getChildAt(i).getTag() != null && mProductsViewGroup.getChildAt(i).getTag().toString().equals(event.getTaskPictureResponse().getTaskID())) {
				RecyclerView photos = mProductsViewGroup.getChildAt(i).findViewById(R.id.photos);
				((ProblemPhotoAdapter) photos.getAdapter()).addPhoto(event.getTaskPictureResponse().getPictureURL());
				if (((ProblemPhotoAdapter) photos.getAdapter()).getItemCount() > 0) {
					photos.setVisibility(View.VISIBLE);
				}
			}
		}
	}

	/**
	 * The task that asked for the last camera capture. It is set before the camera starts and read
	 * when TaskPictureTakenEvent arrives.
	 */
	private Task mRequestedPictureForTask;

	@SuppressWarnings("unused")
	public void onEventMainThread(TaskPictureTakenEvent event) {
		try {
			File file = new File(Application.Constants.DATA_FOLDER, "task-problem.jpg");
			ServiceConnectedActivity act = (ServiceConnectedActivity) getActivity();
			act.sendMessage(MessageHelper.createMessage(new DriverAction(Common.getLoggedInDriverId(getActivity()), DriverAction.Type.PICTURE, mRequestedPictureForTask.getUniqueId(), "Task", file.getAbsolutePath(), DriverAction.DATE_FORMAT.format(new Date()))));
		} catch (Exception e) {
			android.util.Log.e("Idem App", "Error handling photo", e);
		}
	}

	@SuppressWarnings("unused")
	public void onEventMainThread(RequestTakeTaskPictureEvent event) {
		mRequestedPictureForTask = event.getTask();
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(Application.Constants.DATA_FOLDER, "task-problem.jpg")));
		if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
			startActivityForResult(intent, Application.Requests.TAKE_PICTURE_TASK_PROBLEM);
		}
	}

	@SuppressWarnings("unused")
	public void onEventMainThread(TaskEvent event) {
		if(mTourStop != null) {
			for (int i = 0; i < nonNullCollection(mTourStop.getTasks()).size(); i++) {
				if (mTourStop.getTasks().get(i).getUniqueId().equals(event.getTask().getUniqueId())) {
					mTourStop.getTasks().set(i, event.getTask());
					updateUI();
					return;
				}
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The request code is the one used when starting the camera above. Only a RESULT_OK
		// capture leads to an upload.
		if (requestCode == Application.Requests.TAKE_PICTURE_TASK_PROBLEM) {
			if (resultCode == Activity.RESULT_OK) {
				// The upload runs through the bus, in the TaskPictureTakenEvent handler above.
				EventBus.getDefault().post(new TaskPictureTakenEvent());
			}
		}
	}

	/**
	 * Editable only while the stop is not in a final state and the tour status is 100. When
	 * mTourStop is null, evaluation stops there and mTour is not read.
	 */
	private boolean isEditable() {
		return ((mTourStop != null) && !mTourStop.isInFinalState() && (mTour.getStatus() == 100));
	}


	/**
	 * Coordinates are used when both lat and lng are set; otherwise the country, street, city and
	 * postcode go to navigation. navDestClicked selects the additional destination, whose button
	 * is visible only when that destination exists.
	 */
	public void onAddressWrapperClick(boolean navDestClicked) {

	    if(navDestClicked){
			//navigate with nav destination!
	    	if (mTourStop.getAdditionalNavDest().getLat() != null && mTourStop.getAdditionalNavDest().getLng() != null) {
				Common.launchNavigation(getActivity(), mTourStop.getAdditionalNavDest().getLat(), mTourStop.getAdditionalNavDest().getLng());
			} else {
				Common.launchNavigation(getActivity(), mTourStop.getAdditionalNavDest().getCountry(), mTourStop.getAdditionalNavDest().getStreet(), mTourStop.getAdditionalNavDest().getCity(), mTourStop.getAdditionalNavDest().getPostcode());
			}
		}else {
			//navigate with stop data
			if (mTourStop.getLat() != null && mTourStop.getLng() != null) {
				Common.launchNavigation(getActivity(), mTourStop.getLat(), mTourStop.getLng());
			} else {
				Common.launchNavigation(getActivity(), mTourStop.getCountry(), mTourStop.getStreet(), mTourStop.getCity(), mTourStop.getPostcode());
			}
		}

		Driver d = Application.getInstance().getDriver();
		if(new ConfigHelper(d).isDemoToggleEnabled()) {
			// Demo mode: request an alarm notification 10 seconds later
			final DriverAction a = new DriverAction(Common.getLoggedInDriverId(getActivity()), DriverAction.Type.DEBUG_REQUEST_DEMO_TOGGLE, null, "request_alarm_notification", null);
			// postAtTime uses the uptime clock, with a.getType() as the token. The delayed
			// runnable checks the view again because the fragment may be gone by then, and it
			// ignores any error.
			Handler handler = getView().getHandler();
			handler.postAtTime(() -> {
				try {
					if (getView() != null && getView().getContext() != null && getView().getContext() instanceof FragmentInteraction) {
						((FragmentInteraction) getView().getContext()).sendMessage(MessageHelper.createMessage(a), null, 0, false);
					}
				} catch (Exception e) {
					// ignored
				}
			}, a.getType(), SystemClock.uptimeMillis() + 10000);
		}
	}

	/**
	 * The dispatcher number comes first, when the driver has one, followed by each stop number,
	 * each wrapped in its format string. For example, a dispatcher number plus two stop numbers
	 * gives three labelled entries. The result is never null but may be empty.
	 */
	private ArrayList<String> getPhoneNumbers() {
		Driver driver = Application.getInstance().getDriver();
		ArrayList<String> phoneNumbers = new ArrayList<>();
		if(driver != null && !TextUtils.isEmpty(driver.getDispatcherPhone())) {
			phoneNumbers.add(getString(R.string.format_dispatcher_phone, driver.getDispatcherPhone()));
		}
		if(mTourStop != null) {
			for(String s : nonNullIterable(mTourStop.getPhoneNumbers())) {
				phoneNumbers.add(getString(R.string.format_stop_phone, s));
			}
		}

		return phoneNumbers;
	}


	/**
	 * Reuses the splash-screen dialog layout. The title gets the stop label and item number, the
	 * HTML goes into the warning view aligned left, and the safety, advice and data sections are
	 * hidden.
	 */
	private void showFullDescription(String htmlContent) {

		View view = View.inflate(getContext(), R.layout.dialog_splashscreen, null);
		TextView title  = view.findViewById(R.id.title);
		TextView safety = view.findViewById(R.id.safety);
		TextView warning = view.findViewById(R.id.warning);
		TextView advice = view.findViewById(R.id.advice);
		TextView data = view.findViewById(R.id.data);

		title.setText(getResources().getString(R.string.label_stop ) + " " + mTourStop.getItemNo());

		warning.setText(Html.fromHtml(htmlContent));
		warning.setGravity(Gravity.LEFT);

		//remove the rest
		safety.setVisibility(View.GONE);
		advice.setVisibility(View.GONE);
		data.setVisibility(View.GONE);

		AlertDialog.Builder infoDiag = new AlertDialog.Builder(getContext())
				.setView(view)
				.setPositiveButton(android.R.string.ok, null);

		infoDiag.show();
	}

	@Override
	public Fragment  getParentFragment4Task() {
		return StopFragment.this;
	}
}
