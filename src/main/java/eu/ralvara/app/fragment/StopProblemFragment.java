/*
 * Shows the problem checklist of one tour stop, lets the driver fill it in and report the stop as
 * a problem. newInstance stores the tour and stop as arguments that onCreate reads back,
 * onCreateView wires the two buttons and the asterisk label, and onViewCreated sets the list
 * layout before updateUI builds the checklist adapter. Checklist edits travel back through the
 * adapter's listener, which stores values, refreshes the submit button and asterisk, and sends
 * DriverAction messages through the hosting ServiceConnectedActivity. Tour events for the same
 * tour replace the held tour and stop and rebuild the list, or leave the screen when the tour has
 * status 999 or the stop is gone.
 */
package eu.ralvara.app.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import eu.ralvara.app.R;
import eu.ralvara.app.activity.ServiceConnectedActivity;
import eu.ralvara.app.adapter.ChecklistAdapter;
import eu.ralvara.app.event.TourEvent;
import eu.ralvara.app.helper.ButtonHelper;
import eu.ralvara.app.helper.ChecklistItemHelper;
import eu.ralvara.app.helper.Common;
import eu.ralvara.common.android.helper.MessageHelper;
import eu.ralvara.common.model.ChecklistItem;
import eu.ralvara.common.model.DriverAction;
import eu.ralvara.common.model.RequestData;
import eu.ralvara.common.model.Tour;
import eu.ralvara.common.model.TourStop;

public class StopProblemFragment extends EventBusFragment {


    public RecyclerView mProblemsRecyclerView;

    public View mSubmitProblemButton;
    public View mBackProblemButton;

    private TextView mStopDetailLabelName;

    // IN
    private Tour mTour;
    /**
     * Replaced by the matching stop on every relevant TourEvent; updateUI does nothing while it is
     * null.
     */
    private TourStop mTourStop;
    private TextView mandatoryText;


    /**
     * The keys "tour" and "stop" must match those read in onCreate; storing both as Serializable
     * arguments lets the fragment be recreated from its arguments.
     */
    public static StopProblemFragment newInstance(Tour pTour, TourStop pTourStop) {
        StopProblemFragment fragment = new StopProblemFragment();
        Bundle args = new Bundle();
        args.putSerializable("tour", pTour);
        args.putSerializable("stop", pTourStop);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // getArguments() returns null for a fragment not built through newInstance, so this line
        // needs that factory.
        mTour = (Tour) getArguments().getSerializable("tour");
        mTourStop = (TourStop) getArguments().getSerializable("stop");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_stop_problem, container, false);

        mStopDetailLabelName = (TextView) view.findViewById(R.id.stopdetails_labelname);
        mProblemsRecyclerView = (RecyclerView) view.findViewById(R.id.problem_checklist);

        mSubmitProblemButton = view.findViewById(R.id.submit_problem);
        mSubmitProblemButton.setOnClickListener((v -> onSubmitProblemClick()));
        mBackProblemButton = view.findViewById(R.id.back_problem);
        mBackProblemButton.setOnClickListener((v -> onBackProblemClick()));
        // asterisk for compulsory checklist items
        mandatoryText = (TextView) view.findViewById(R.id.asterisk);
        // Without a stop the asterisk keeps the visibility set in the layout.
        if(mTourStop != null) {
            mandatoryText.setVisibility(ButtonHelper.isCompulsoryTextVisible(mTourStop.getProblemChecklist(),mTourStop) ? View.VISIBLE : View.GONE);

        }
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The layout manager is set before updateUI attaches the first adapter.
        mProblemsRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));

        updateUI();
    }



    public void onBackProblemClick() {
        getView().clearFocus();
        getFragmentManager().popBackStack();
    }

    public void onSubmitProblemClick() {
        getView().clearFocus();

        // Posting with delay 0 runs the sends on a later pass of the main-thread queue, after the
        // current click and the focus change have been handled; the status change goes out first,
        // then the driver data request, then the screen is closed.
        getView().postDelayed(() -> {
            ((ServiceConnectedActivity)getActivity()).sendMessage(MessageHelper.createMessage(new DriverAction(Common.getLoggedInDriverId(getActivity()), DriverAction.Type.CHANGE_OF_STATUS, mTourStop.getUniqueId(), "Stop", TourStop.Action.REPORT_PROBLEM.name())));
            ((ServiceConnectedActivity)getActivity()).sendMessage(MessageHelper.createMessage(new RequestData(RequestData.Type.DRIVER, Common.getLoggedInDriverId(getActivity()))), message -> {} , 30000L);
            getFragmentManager().popBackStack();
        }, 0L);
    }

    /**
     * Only events whose tour id equals the held tour's id are handled; status 999 pops back
     * through the entry named "tourstop" (inclusive) when the back stack is not empty.
     */
    public void onEventMainThread(TourEvent pTourEvent) {
        if(pTourEvent.getTour() != null && mTour != null && mTour.getUniqueId().equals(pTourEvent.getTour().getUniqueId())) {
            if(pTourEvent.getTour().getStatus() == 999)
            {
                if (getFragmentManager().getBackStackEntryCount() > 0) {
                    getFragmentManager().popBackStack("tourstop", FragmentManager.POP_BACK_STACK_INCLUSIVE);
                }
                return;
            }
            TourStop tourStop = null;
            // Linear search by unique id; the first stop with an equal id wins.
            for(TourStop tTourStop : eu.ralvara.common.helper.Common.nonNullIterable(pTourEvent.getTour().getStops())) {
                if(tTourStop.getUniqueId().equals(mTourStop.getUniqueId())) {
                    tourStop = tTourStop;
                    break;
                }
            }
            // Here the pop to "tourstop" is done without checking the back stack count first.
            if(tourStop == null) {
                // stop removed
                getFragmentManager().popBackStack("tourstop", FragmentManager.POP_BACK_STACK_INCLUSIVE);
                return;
            }

            mTour = pTourEvent.getTour();
            mTourStop = tourStop;
            updateUI();
        }
    }

    /**
     * Walks up the parent chain from the focused view until it reaches a view with id R.id.root
     * and returns that view's tag as text; returns null when nothing has focus or no such ancestor
     * is found. Example: focus in a field inside a row whose root tag is "A7" gives "A7".
     */
    private String findFocusedChecklistItemId(View pView) {
        if (pView == null)
            return null;
        if (pView.getId() == R.id.root)
            return pView.getTag().toString();
        return findFocusedChecklistItemId((View) pView.getParent());
    }

    private void updateUI() {
        if (mTourStop == null)
            return;
        mStopDetailLabelName.setText(mTourStop.getItemNo());
        // The focused row's item id is captured before the adapter is replaced and handed to the
        // new adapter.
        String tChecklistFocusedItemId = findFocusedChecklistItemId(mProblemsRecyclerView.findFocus());
        // A new adapter is built on every update, so each tour event rebuilds the whole checklist
        // from the current stop.
        mProblemsRecyclerView.setAdapter(new ChecklistAdapter(null,mTourStop.getProblemChecklist(),true, new ChecklistAdapter.OnValuesChangedListener() {
            @Override
            public void onValuesChanged() {
            }

            // Sends the value at once, without storing it on the item locally.
            @Override
            public void onValueChanged(ChecklistItem pItem, String pValue) {
                ((ServiceConnectedActivity)getActivity()).sendMessage(MessageHelper.createMessage(new DriverAction(Common.getLoggedInDriverId(getActivity()),DriverAction.Type.CHECKLIST_ITEM, pItem.getUniqueId(), pValue, null)));
            }

            // Stores the value locally and refreshes the submit button and asterisk, but sends
            // nothing; the helper's result is returned to the adapter.
            @Override
            public boolean onValueUpdated(ChecklistItem pItem, String pValue) {
                boolean isSubmitEnabled = ChecklistItemHelper.setChecklistItemValue(pItem,pValue, null);
                mSubmitProblemButton.setVisibility(ButtonHelper.isStopProblemCompleteButtonVisible()?View.VISIBLE:View.GONE);
                mSubmitProblemButton.setEnabled(ButtonHelper.isStopProblemCompleteButtonEnabled(mTourStop));
                if(mTourStop != null)  mandatoryText.setVisibility(ButtonHelper.isCompulsoryTextVisible(mTourStop.getProblemChecklist(),mTourStop) ? View.VISIBLE : View.GONE);
                return isSubmitEnabled;
            }

            // Stores both values and refreshes the controls like onValueUpdated, then sends a
            // CHECKLIST_ITEM action only when the helper reported true.
            @Override
            public void on2ValuesChanged(ChecklistItem pItem, String pNewValue1, String pNewValue2){
                boolean isSubmitEnabled = ChecklistItemHelper.setChecklistItemValue(pItem,pNewValue1,pNewValue2);
                mSubmitProblemButton.setVisibility(ButtonHelper.isStopProblemCompleteButtonVisible()?View.VISIBLE:View.GONE);
                mSubmitProblemButton.setEnabled(ButtonHelper.isStopProblemCompleteButtonEnabled(mTourStop));
                if(mTourStop != null)  mandatoryText.setVisibility(ButtonHelper.isCompulsoryTextVisible(mTourStop.getProblemChecklist(),mTourStop) ? View.VISIBLE : View.GONE);
                if(isSubmitEnabled) {
                    ((ServiceConnectedActivity) getActivity()).sendMessage(MessageHelper.createMessage(new DriverAction(Common.getLoggedInDriverId(getActivity()), DriverAction.Type.CHECKLIST_ITEM, pItem.getUniqueId(), pNewValue1, pNewValue2)));
                }
            }
        },tChecklistFocusedItemId, false));
        // Refreshed after each rebuild as well, since a tour event can bring a changed checklist.
        mSubmitProblemButton.setVisibility(ButtonHelper.isStopProblemCompleteButtonVisible()?View.VISIBLE:View.GONE);
        mSubmitProblemButton.setEnabled(ButtonHelper.isStopProblemCompleteButtonEnabled(mTourStop));
    }


}
