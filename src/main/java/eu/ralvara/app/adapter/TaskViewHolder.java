/*
 * Binds one task of a tour stop to an inflated card view. The card shows the title, description,
 * shipment table, three checklists and the buttons, and it turns driver input into DriverAction
 * messages sent through the hosting ServiceConnectedActivity. The constructor looks up the child
 * views and wires their clicks. updateTaskViewholder then stores the task, tour, stop and sibling
 * task list in fields that the click handlers read, decides whether the card takes input, builds
 * the checklist adapters and picks the collapsed, expanded, problem or single-item layout. Clicks
 * on the header and buttons switch the shown section or send status changes, and a done or problem
 * submission also posts a CollapseTaskEvent on the default EventBus.
 */
package eu.ralvara.app.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.torlerel.rt.core.Trace;

import de.greenrobot.event.EventBus;

import eu.ralvara.app.R;
import eu.ralvara.app.activity.ServiceConnectedActivity;
import eu.ralvara.app.event.CollapseTaskEvent;
import eu.ralvara.app.fragment.ShipmentsFragment;
import eu.ralvara.app.helper.ButtonHelper;
import eu.ralvara.app.helper.ChecklistItemHelper;
import eu.ralvara.common.android.helper.MessageHelper;
import eu.ralvara.common.helper.Common;
import eu.ralvara.common.model.ChecklistItem;
import eu.ralvara.common.model.DriverAction;
import eu.ralvara.common.model.Task;
import eu.ralvara.common.model.Tour;
import eu.ralvara.common.model.TourStop;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Task view holder.
 */
public class TaskViewHolder {

    /**
     * Gates every checklist callback below: once deactivate sets it to false, the callbacks send
     * nothing and onValueUpdated returns false. No code here sets it back to true.
     */
    private boolean isActive = true;
    /**
     * Accordion state, read by onHeaderClick and getStatusColorLight. Each layout branch assigns
     * it before calling getStatusColorLight, because the header colour depends on it.
     */
    private boolean mIsCollapsed = true;

    public View mHeaderView;
    public TextView mTitleView;
    public View mIndicatorView;
    /**
     * Declared as View, but prepareDoneButton and prepareProblemAndDoneButtonsWithImages cast it
     * to Button, so the layout's done view must be a Button.
     */
    public View mDoneButton;
    public View mCancelButton;

    /**
     * Like mDoneButton, this and mSubmitProblemButton are cast to Button when their text or image
     * is set.
     */
    public View mProblemButton;
    public View mSubmitProblemButton;
    /**
     * Section holding the problem checklist. It is visible only in problem mode: on the problem
     * page, or after onProblemsClick until onCancelClick.
     */
    public View mProblemContentView;
    public View mProblemDescriptionLabelView;

    /**
     * Task main description.
     */
    public TextView mDescriptionView;
    /**
     * Body below the header, shown by expand and hidden by collapse.
     */
    public View mDetailsView;

    /**
     * Checklist reference which can be used to add or remove checklist items.
     */
    public RecyclerView mCheckListRecyclerView;
    /**
     * Shown instead of the main checklist while a start-confirming task is still OPEN.
     */
    public RecyclerView mStartCheckListRecyclerView;
    public RecyclerView mProblemChecklistRecyclerView;

    /**
     * Visible only when the root view ends up enabled after updateTaskViewholder's checks.
     */
    public View mButtonBar;
    public Button mStartButton;
    public Button mResumeButton;
    public Button mPauseButton;
    /**
     * Arrow icon that switches between up and down, with white variants for accent tasks.
     */
    ImageView mAccordionIconView;
    /**
     * Asterisk for the main checklist. This and the next two are recomputed from ButtonHelper
     * after each value update in their own checklist.
     */
    private TextView mandatoryText;
    private TextView mandatoryTextStart;
    private TextView mandatoryTextProblem;
    /**
     * Model references. updateTaskViewholder assigns them, and every later handler reads them, so
     * they are null until that first update runs.
     */
    private TourStop mTourStop;
    private View mView;
    private Task mTask;
    private List<Task> mTasks;
    private Tour mTour;
    private TextView messageTextView;
    /**
     * Listener notified only by collapse. expand does not call it.
     */
    private StateChangeCallback mStateChangeListener;
    private LinearLayout mShipmentList;
    private boolean mIsAccentTask = false;
    /**
     * Stored on each update and passed to all three ChecklistAdapter instances.
     */
    private boolean bForceNarrowLayout = false;
    /**
     * Set only by the thirteen-argument constructor. When it is null, performDoneClick skips
     * opening the shipments fragment.
     */
    private IFragmentCallBack pFragmentCallback = null;

    /**
     * Gives performDoneClick the fragment whose manager (or its parent's manager) runs the
     * shipments transaction.
     */
    public interface IFragmentCallBack
    {
        public Fragment getParentFragment4Task();
    }

    /**
     * Wraps an existing view and binds its children, but does not call updateTaskViewholder. mTask
     * and the other model fields stay null until the caller invokes that method, and the click
     * handlers dereference mTask.
     */
    public TaskViewHolder(View view)
    {
        this.mView = view;
        initViews();
    }

    /**
     * Same as the full constructor, with no fragment callback. Finishing a task from a card built
     * this way never opens the shipments list.
     */
    public TaskViewHolder(List<Task> tasks, ViewGroup parent, Task task, Tour tour, TourStop tourStop, boolean taskEnabled, boolean isExpanded, boolean useLongDescriptions, String sTaskType, boolean bUseSortOrder, StateChangeCallback mStateChangeListener, boolean bForceNarrowLayout) {
        this(tasks, parent, task, tour, tourStop, taskEnabled, isExpanded, useLongDescriptions, sTaskType, bUseSortOrder, mStateChangeListener, bForceNarrowLayout, null);
    }

    /**
     * Inflates with attachToRoot false, so the caller must add getView() to a parent itself. The
     * callback is stored before updateTaskViewholder runs, although only performDoneClick reads
     * it.
     */
    public TaskViewHolder(List<Task> tasks, ViewGroup parent, Task task, Tour tour, TourStop tourStop, boolean taskEnabled, boolean isExpanded, boolean useLongDescriptions, String sTaskType, boolean bUseSortOrder, StateChangeCallback mStateChangeListener, boolean bForceNarrowLayout, IFragmentCallBack pCallback) {
        mView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_task, parent, false);
        pFragmentCallback = pCallback;
        initViews();
        updateTaskViewholder(tasks, parent, task, tour, tourStop, taskEnabled, isExpanded, useLongDescriptions, sTaskType, bUseSortOrder, mStateChangeListener, bForceNarrowLayout);
    }

    /**
     * Resolves every child view by id and routes clicks to the public handler methods. It must run
     * before updateTaskViewholder, which dereferences these fields without null checks, apart from
     * mShipmentList.
     */
    private void initViews() {
        mTitleView = (TextView) mView.findViewById(R.id.title);
        mDescriptionView = (TextView) mView.findViewById(R.id.description);
        mProblemContentView = mView.findViewById(R.id.problem_content);
        mDetailsView = mView.findViewById(R.id.details);
        mStartCheckListRecyclerView = (RecyclerView) mView.findViewById(R.id.start_checklist);
        mandatoryTextStart = (TextView) mView.findViewById(R.id.start_asterisk);

        mCheckListRecyclerView = (RecyclerView) mView.findViewById(R.id.checklist);

        mHeaderView = mView.findViewById(R.id.header);
        mHeaderView.setOnClickListener(view -> onHeaderClick());

        mAccordionIconView = (ImageView) mView.findViewById(R.id.accordion_icon_expand);

        mIndicatorView = mView.findViewById(R.id.indicator);

        mButtonBar = mView.findViewById(R.id.button_bar);

        mDoneButton = mView.findViewById(R.id.done);
        mDoneButton.setOnClickListener(view -> onDoneClick());

        mCancelButton = mView.findViewById(R.id.cancel);
        mCancelButton.setOnClickListener(view -> onCancelClick());

        mProblemButton = mView.findViewById(R.id.problems);
        mProblemButton.setOnClickListener(view -> onProblemsClick());

        mSubmitProblemButton = mView.findViewById(R.id.submit_problem);
        mSubmitProblemButton.setOnClickListener(view -> onSubmitProblemClick());

        mProblemChecklistRecyclerView = (RecyclerView) mView.findViewById(R.id.problem_checklist);
        mandatoryTextProblem = (TextView) mView.findViewById(R.id.asteriskProblem);
        mStartButton = (Button) mView.findViewById(R.id.start);
        mStartButton.setOnClickListener(view -> onStartClick());
        mResumeButton = (Button) mView.findViewById(R.id.resume);
        mResumeButton.setOnClickListener(view -> onResumeClick());
        mPauseButton = (Button) mView.findViewById(R.id.suspend);
        mPauseButton.setOnClickListener(view -> onSuspendClick());

        mProblemDescriptionLabelView = mView.findViewById(R.id.problem_description_label);
        mandatoryText = (TextView) mView.findViewById(R.id.asterisk);
        messageTextView = (TextView) mView.findViewById(R.id.task_message);
        mShipmentList = (LinearLayout) mView.findViewById(R.id.table_list);
    }

    /**
     * Updates the task viewholder with new content
     */
    public void updateTaskViewholder(List<Task> tasks, ViewGroup parent, Task task, Tour tour, TourStop tourStop, boolean taskEnabled, boolean isExpanded, boolean useLongDescriptions, String sTaskType, boolean bUseSortOrder, StateChangeCallback mStateChangeListener, boolean bForceNarrowLayout) {

        // The order of steps matters. The model fields are stored first because the ButtonHelper
        // checks and the later helpers read them. The enabled flag is settled before the checklist
        // adapters and the button bar read mView.isEnabled(). The layout branches then run in
        // sequence, and each later branch overrides the earlier ones.
        this.bForceNarrowLayout = bForceNarrowLayout;

        mTasks = tasks;
        mTour = tour;
        mTourStop = tourStop;
        mTask = task;
        this.mStateChangeListener = mStateChangeListener;
        // Sets the visibility of the three mandatory markers once per bind. The checklist
        // callbacks refresh them after each change.
        mandatoryTextStart.setVisibility(ButtonHelper.isStartCompulsoryTextVisible(task, tourStop) ? View.VISIBLE : View.GONE);
        mandatoryText.setVisibility(ButtonHelper.isCompulsoryTextVisible(mTask, mTourStop) ? View.VISIBLE : View.GONE);
        mandatoryTextProblem.setVisibility(ButtonHelper.isProblemCompulsoryTextVisible(mTask, mTourStop) ? View.VISIBLE : View.GONE);
        // Input starts allowed only if the caller enabled the task and ButtonHelper permits its
        // fields. Each check below can only turn this off, never back on.
        boolean enabled = taskEnabled & ButtonHelper.areTaskInputFieldsEnabled(tourStop, task);

        // Another task in the list that confirms start and is STARTED locks this one. For example,
        // with A STARTED in CONFIRM_START_AND_COMPLETE mode and B open, B's card gets enabled
        // false. A itself is skipped by the unique-id comparison, so it stays usable.
        for (Task t : Common.nonNullIterable(tasks)) {
            // if one of the task is confirm_start_and_complete and is started -> do not allow to open other tasks
            if (!t.getUniqueId().equals(mTask.getUniqueId()) && (t.getMode() == Task.Mode.CONFIRM_START_AND_COMPLETE || t.getMode() == Task.Mode.CONFIRM_START_BREAK_AND_COMPLETE) && t.getState() == Task.State.STARTED) {
                enabled = false;
            }
        }

        // Disabled tasks take no input
        if (mTask.isTaskDisabled()) {
            enabled = false;
        }

        // Some tasks are only active when other tasks are done (then you have to wait!)
        boolean predecessorsNotDone = false;
        // A predecessor id blocks only if a task with that id is in the list and still open or
        // started. Ids that match no listed task do not block.
        for (String predecessor : Common.nonNullIterable(mTask.getPredecessors())) {
            for (Task t : Common.nonNullIterable(tasks)) {
                if (t.getUniqueId().equals(predecessor) && t.isStateOpenOrStarted()) {
                    // Predecessor task is still not done
                    predecessorsNotDone = true;
                }
            }
        }
        if (predecessorsNotDone) {
            enabled = false;
        }

        // This enabled state feeds the main and problem checklist adapters and the button bar
        // visibility below, so it must be set before they read it.
        mView.setEnabled(enabled);
        mView.setTag(mTask.getUniqueId());

        // Runs on each bind, using the parent's context for inflating the table rows.
        buildShipmentList(parent.getContext());

        // Sets the task message text and its visibility.
        setMessageTextView();
        // Title


        String sTitle = "";
        // Turns the literal two-character sequence backslash-n in the name into a real line break.
        // With sort order 3 and name "Load\\nPallets", the title becomes "3. Load" followed by a
        // line "Pallets". A null sort order prints as 0 and a null name as an empty string.
        if(bUseSortOrder) {
            Integer iSortOrder = (mTask.getSortOrder() == null ? 0 : mTask.getSortOrder());
            sTitle = String.format(Locale.US, "%1$d. %2$s", iSortOrder, (task.getName() == null ? "" : task.getName().replace("\\n", "\n")));
        }
        else
        {
            sTitle = (task.getName() == null ? "" : task.getName().replace("\\n", "\n"));
        }

        mTitleView.setText(sTitle);

        // Description
        updateDescriptionText(useLongDescriptions);

        // Checklist
        mCheckListRecyclerView.setLayoutManager(new LinearLayoutManager(parent.getContext(), RecyclerView.VERTICAL, false));
        // The main checklist is editable only when the card is enabled. Its callbacks both store
        // values locally and report them to the service through the parent's context, which must
        // be a ServiceConnectedActivity for the casts to succeed.
        mCheckListRecyclerView.setAdapter(new ChecklistAdapter(task, task.getChecklist(), mView.isEnabled(), new ChecklistAdapter.OnValuesChangedListener() {
            @Override
            public void onValuesChanged() {
            }

            @Override
            public void onValueChanged(final ChecklistItem item, String nV) {
                // Reports the new item value. If the task has a single checklist item, it also
                // sends the same status value "3" that performDoneClick sends, so setting that one
                // item acts in place of the done button, which the single-item branch hides.
                if (TaskViewHolder.this.isActive) {
                    Trace.d("CLIH", "mCheckListRecyclerView->onValueChanged nV1:" + nV);
                    DriverAction action = new DriverAction(eu.ralvara.app.helper.Common.getLoggedInDriverId(parent.getContext()), DriverAction.Type.CHECKLIST_ITEM, item.getUniqueId(), nV, null);
                    ((ServiceConnectedActivity) parent.getContext()).sendMessage(MessageHelper.createMessage(action));

                    if (eu.ralvara.app.helper.Common.isSingleChecklistItemTask(task)) {
                        action = new DriverAction(eu.ralvara.app.helper.Common.getLoggedInDriverId(parent.getContext()), DriverAction.Type.CHANGE_OF_STATUS, task.getUniqueId(), "Task", "3");
                        ((ServiceConnectedActivity) parent.getContext()).sendMessage(MessageHelper.createMessage(action));
                    }
                }
            }

            @Override
            public boolean onValueUpdated(final ChecklistItem item, String nV) {
                if (TaskViewHolder.this.isActive) {
                    // Writes the value into the item and refreshes the done button and asterisk so
                    // they follow the checklist's completeness. It returns the helper's result, or
                    // false when the holder has been deactivated.
                    boolean bRet = ChecklistItemHelper.setChecklistItemValue(item, nV, null);
                    mDoneButton.setEnabled(ButtonHelper.isTaskCompleteButtonEnabled(mTask, mTourStop));
                    mandatoryText.setVisibility (ButtonHelper.isCompulsoryTextVisible(mTask, mTourStop) ? View.VISIBLE : View.GONE);

                    return bRet;

                }
                return false;
            }

            @Override
            public void on2ValuesChanged(final ChecklistItem item, String nV1, String nV2) {
                if (TaskViewHolder.this.isActive) {
                    // Two-value items are stored first, and the value is reported only if the
                    // helper says it changed, so re-entering an identical pair sends nothing.
                    boolean bChanged = ChecklistItemHelper.setChecklistItemValue(item, nV1, nV2);
                    mDoneButton.setEnabled(ButtonHelper.isTaskCompleteButtonEnabled(mTask, mTourStop));
                    mandatoryText.setVisibility (ButtonHelper.isCompulsoryTextVisible(mTask, mTourStop) ? View.VISIBLE : View.GONE);

                    if (bChanged) {
                        Trace.d("CLIH", "mCheckListRecyclerView->on2ValuesChanged nV1:" + nV1 + " nV2:" + nV2);
                        DriverAction action = new DriverAction(eu.ralvara.app.helper.Common.getLoggedInDriverId(parent.getContext()), DriverAction.Type.CHECKLIST_ITEM, item.getUniqueId(), nV1, nV2);
                        ((ServiceConnectedActivity) parent.getContext()).sendMessage(MessageHelper.createMessage(action));
                    }
                }
            }
        }, sTaskType, bForceNarrowLayout));

        ViewGroup.LayoutParams params = mCheckListRecyclerView.getLayoutParams();
        // With wrap_content height, nested scrolling is turned off so the list takes its full
        // height inside the card and scrolling is left to the enclosing container.
        if (params.height == ViewGroup.LayoutParams.WRAP_CONTENT) {
            mCheckListRecyclerView.setNestedScrollingEnabled(false);
        }

        //start checklist
        mStartCheckListRecyclerView.setLayoutManager(new LinearLayoutManager(parent.getContext(), RecyclerView.VERTICAL, false));
        // Unlike the other two lists, the start checklist is editable whenever the task is OPEN
        // and not disabled, whatever the card's enabled state.
        mStartCheckListRecyclerView.setAdapter(new ChecklistAdapter(task, task.getStartChecklist(), mTask.getState() == Task.State.OPEN && !mTask.isTaskDisabled(), new ChecklistAdapter.OnValuesChangedListener() {
            @Override
            public void onValuesChanged() {
            }

            @Override
            public void onValueChanged(final ChecklistItem item, String nV) {
                if (TaskViewHolder.this.isActive) {
                    Trace.d("CLIH", "mStartCheckListRecyclerView->onValueChanged nV1:" + nV);
                    DriverAction action = new DriverAction(eu.ralvara.app.helper.Common.getLoggedInDriverId(parent.getContext()), DriverAction.Type.CHECKLIST_ITEM, item.getUniqueId(), nV, null);
                    ((ServiceConnectedActivity) parent.getContext()).sendMessage(MessageHelper.createMessage(action));

                    if (eu.ralvara.app.helper.Common.isSingleChecklistItemTask(task)) {
                        action = new DriverAction(eu.ralvara.app.helper.Common.getLoggedInDriverId(parent.getContext()), DriverAction.Type.CHANGE_OF_STATUS, task.getUniqueId(), "Task", "3");
                        ((ServiceConnectedActivity) parent.getContext()).sendMessage(MessageHelper.createMessage(action));
                    }
                }
            }

            @Override
            public boolean onValueUpdated(final ChecklistItem item, String nV) {
                if (TaskViewHolder.this.isActive) {
                    boolean bRet = ChecklistItemHelper.setChecklistItemValue(item, nV, null);
                    // Start checklist changes refresh the start button and its asterisk instead of
                    // the done button.
                    mStartButton.setEnabled(ButtonHelper.isTaskStartButtonEnabled(mTask, mTourStop, tour));
                    mandatoryTextStart.setVisibility (ButtonHelper.isStartCompulsoryTextVisible(mTask, mTourStop) ? View.VISIBLE : View.GONE);
                    return bRet;
                }
                return false;
            }

            @Override
            public void on2ValuesChanged(final ChecklistItem item, String nV1, String nV2) {
                if (TaskViewHolder.this.isActive) {
                    boolean bChanged = ChecklistItemHelper.setChecklistItemValue(item, nV1, nV2);
                    mStartButton.setEnabled(ButtonHelper.isTaskStartButtonEnabled(mTask, mTourStop, tour));
                    mandatoryTextStart.setVisibility (ButtonHelper.isStartCompulsoryTextVisible(mTask, mTourStop) ? View.VISIBLE : View.GONE);
                    if (bChanged) {
                        Trace.d("CLIH", "mStartCheckListRecyclerView->on2ValuesChanged nV1:" + nV1 + " nV2:" + nV2);
                        DriverAction action = new DriverAction(eu.ralvara.app.helper.Common.getLoggedInDriverId(parent.getContext()), DriverAction.Type.CHECKLIST_ITEM, item.getUniqueId(), nV1, nV2);
                        ((ServiceConnectedActivity) parent.getContext()).sendMessage(MessageHelper.createMessage(action));
                    }
                }
            }
        }, sTaskType, bForceNarrowLayout));

        params = mStartCheckListRecyclerView.getLayoutParams();
        if (params.height == ViewGroup.LayoutParams.WRAP_CONTENT) {
            mStartCheckListRecyclerView.setNestedScrollingEnabled(false);
        }

        // Chooses which checklist to show. For a start-confirming task that is OPEN, only the
        // start list shows and the start button is rechecked. For every other case the main list
        // shows. A disabled task skips this block, so both lists keep their previous visibility.
        if (!mTask.isTaskDisabled()) {
            if (mTask.getMode() == Task.Mode.CONFIRM_START_AND_COMPLETE || mTask.getMode() == Task.Mode.CONFIRM_START_BREAK_AND_COMPLETE) {
                if (mTask.getState() == Task.State.OPEN) {
                    mStartCheckListRecyclerView.setVisibility(View.VISIBLE);
                    mCheckListRecyclerView.setVisibility(View.GONE);
                    mStartButton.setEnabled(ButtonHelper.isTaskStartButtonEnabled(mTask, mTourStop, tour));
                } else {
                    mStartCheckListRecyclerView.setVisibility(View.GONE);
                    mCheckListRecyclerView.setVisibility(View.VISIBLE);
                }
            } else {
                mStartCheckListRecyclerView.setVisibility(View.GONE);
                mCheckListRecyclerView.setVisibility(View.VISIBLE);
            }
        }

        //problem checklist
        mProblemChecklistRecyclerView.setLayoutManager(new LinearLayoutManager(parent.getContext(), RecyclerView.VERTICAL, false));
        // The problem list follows the card's enabled state, and its updates refresh only the
        // submit-problem button and its asterisk.
        mProblemChecklistRecyclerView.setAdapter(new ChecklistAdapter(mTask, mTask.getProblemChecklist(), mView.isEnabled(), new ChecklistAdapter.OnValuesChangedListener() {
            @Override
            public void onValuesChanged() {
            }

            @Override
            public void onValueChanged(final ChecklistItem item, String nV) {
                if (TaskViewHolder.this.isActive) {
                    Trace.d("CLIH", "mProblemChecklistRecyclerView->onValueChanged nV1:" + nV);
                    DriverAction action = new DriverAction(eu.ralvara.app.helper.Common.getLoggedInDriverId(parent.getContext()), DriverAction.Type.CHECKLIST_ITEM, item.getUniqueId(), nV, null);
                    ((ServiceConnectedActivity) parent.getContext()).sendMessage(MessageHelper.createMessage(action));

                    if (eu.ralvara.app.helper.Common.isSingleChecklistItemTask(task)) {
                        action = new DriverAction(eu.ralvara.app.helper.Common.getLoggedInDriverId(parent.getContext()), DriverAction.Type.CHANGE_OF_STATUS, task.getUniqueId(), "Task", "3");
                        ((ServiceConnectedActivity) parent.getContext()).sendMessage(MessageHelper.createMessage(action));
                    }
                }
            }

            @Override
            public boolean onValueUpdated(final ChecklistItem item, String nV) {
                if (TaskViewHolder.this.isActive) {
                    boolean bRet = ChecklistItemHelper.setChecklistItemValue(item, nV, null);
                    // The submit-problem check takes only the task, not the stop.
                    mSubmitProblemButton.setEnabled(ButtonHelper.isTaskProblemCompleteButtonEnabled(mTask));
                    mandatoryTextProblem.setVisibility (ButtonHelper.isProblemCompulsoryTextVisible(mTask, mTourStop) ? View.VISIBLE : View.GONE);
                    return bRet;
                }
                return false;
            }

            @Override
            public void on2ValuesChanged(final ChecklistItem item, String nV1, String nV2) {
                if (TaskViewHolder.this.isActive) {
                    boolean bChanged = ChecklistItemHelper.setChecklistItemValue(item, nV1, nV2);
                    mSubmitProblemButton.setEnabled(ButtonHelper.isTaskProblemCompleteButtonEnabled(mTask));
                    mandatoryTextProblem.setVisibility (ButtonHelper.isProblemCompulsoryTextVisible(mTask, mTourStop) ? View.VISIBLE : View.GONE);
                    if (bChanged) {
                        Trace.d("CLIH", "mProblemChecklistRecyclerView->on2ValuesChanged nV1:" + nV1 + " nV2:" + nV2);
                        DriverAction action = new DriverAction(eu.ralvara.app.helper.Common.getLoggedInDriverId(parent.getContext()), DriverAction.Type.CHECKLIST_ITEM, item.getUniqueId(), nV1, nV2);
                        ((ServiceConnectedActivity) parent.getContext()).sendMessage(MessageHelper.createMessage(action));
                    }
                }
            }

        }, sTaskType, bForceNarrowLayout));

        // Sidebar color
        mIndicatorView.setBackgroundColor(getStatusColorDark());

        // Buttons
        setupButtons();

        // Button bar visibility
        mButtonBar.setVisibility(mView.isEnabled() ? View.VISIBLE : View.GONE);
        // The problem label is hidden when the problem checklist is null or empty.
        mProblemDescriptionLabelView.setVisibility((mTask.getProblemChecklist() == null || mTask.getProblemChecklist().size() == 0) ? View.GONE : View.VISIBLE);
        // Expanded layout: details open and problem section closed. The done button is shown only
        // if ButtonHelper allows it, which overrides setupButtons for the problem, done, cancel
        // and submit buttons.
        if (isExpanded) {
            mIsCollapsed = false;
            mTitleView.setBackgroundColor(getStatusColorLight());
            mDetailsView.setVisibility(View.VISIBLE);
            mAccordionIconView.setImageResource(R.drawable.ic_expand_up);
            mProblemContentView.setVisibility(View.GONE);
            prepareSubmitProblemsButton(View.GONE);
            mCancelButton.setVisibility(View.GONE);
            prepareDoneButton(ButtonHelper.isTaskCompleteButtonVisible(mTask) ? View.VISIBLE : View.GONE);
            prepareProblemsButton(View.VISIBLE);
        }

        // Is problem page?
        if (useLongDescriptions) {
            // Problem page. It runs after the expanded branch, so when both flags are true this
            // layout wins: the problem section, submit and cancel are shown, and done and problems
            // are hidden.
            mIsCollapsed = false;
            mTitleView.setBackgroundColor(getStatusColorLight());
            mDetailsView.setVisibility(View.VISIBLE);
            mAccordionIconView.setImageResource(R.drawable.ic_expand_up);
            mProblemContentView.setVisibility(View.VISIBLE);
            prepareSubmitProblemsButton(View.VISIBLE);
            mCancelButton.setVisibility(View.VISIBLE);
            prepareDoneButton(View.GONE);
            prepareProblemsButton(View.GONE);
        }

        // Collapsed layout, used only when neither flag is set. It shows the same buttons as the
        // expanded case, but the details are hidden.
        if (!isExpanded && !useLongDescriptions) {
            mIsCollapsed = true;
            mTitleView.setBackgroundColor(getStatusColorLight());
            mDetailsView.setVisibility(View.GONE);
            mAccordionIconView.setImageResource(R.drawable.ic_expand_down);
            mProblemContentView.setVisibility(View.GONE);
            prepareSubmitProblemsButton(View.GONE);
            mCancelButton.setVisibility(View.GONE);
            prepareDoneButton(ButtonHelper.isTaskCompleteButtonVisible(mTask) ? View.VISIBLE : View.GONE);
            prepareProblemsButton(View.VISIBLE);

        }

        // A single-checklist-item task always opens fully and hides every action button, whichever
        // branch ran above. Its one item's change sends the status instead.
        if (eu.ralvara.app.helper.Common.isSingleChecklistItemTask(task)) {
            mIsCollapsed = false;
            mTitleView.setBackgroundColor(getStatusColorLight());
            mDetailsView.setVisibility(View.VISIBLE);
            mAccordionIconView.setImageResource(R.drawable.ic_expand_up);
            mProblemContentView.setVisibility(View.GONE);
            prepareSubmitProblemsButton(View.GONE);
            mCancelButton.setVisibility(View.GONE);
            prepareDoneButton(View.GONE);
            prepareProblemsButton(View.GONE);
        }

        // Accent tasks repaint the indicator, title and icon last, overriding the status colours
        // set above. The white arrow direction mirrors the collapsed test.
        if (mTask.isAccentTask()) {
            mIndicatorView.setBackgroundColor(mView.getContext().getResources().getColor(R.color.bg_accent));
            mTitleView.setBackgroundColor(mView.getContext().getResources().getColor(R.color.bg_accent));
            mTitleView.setTextColor(mView.getContext().getResources().getColor(R.color.text_white));
            mAccordionIconView.setBackgroundColor(mView.getContext().getResources().getColor(R.color.bg_accent));
            mAccordionIconView.setImageResource((!isExpanded && !useLongDescriptions) ? R.drawable.ic_expand_down_white : R.drawable.ic_expand_up_white);
        }

        // set the invisibility after initialization of buttons
        if (task.getSuppressProblems() != null && task.getSuppressProblems()) {
            // Runs after all layout branches, which may have shown the problems button again, so a
            // suppressed task always ends with it hidden.
            prepareProblemsButton(View.GONE);
        }


        // Both run at the end so the greyed title colour and the button images apply on top of the
        // accent styling.
        showTitleBarPredecessorsHaveDependencies();
        prepareProblemAndDoneButtonsWithImages(mView.getContext());
    }

    /**
     * The label comes from the task's own string resource, or from the default when that id is 0.
     * The same pattern holds for the submit and done buttons below.
     */
    private void prepareProblemsButton(int visibility) {
        if (mTask != null && mProblemButton != null) {
            prepareButtonInternal((Button) mProblemButton, visibility, (mTask.getProblemButtonTxtStrRes() != 0) ? mTask.getProblemButtonTxtStrRes() : R.string.problems);
        }
    }

    private void prepareSubmitProblemsButton(int visibility) {
        if (mTask != null && mSubmitProblemButton != null) {
            prepareButtonInternal((Button) mSubmitProblemButton, visibility, (mTask.getSubmitProblemButtonTxtStrRes() != 0) ? mTask.getSubmitProblemButtonTxtStrRes() : R.string.submit_problem);
        }
    }

    private void prepareDoneButton(int visibility) {
        // check and set button text if necessary
        if (mTask != null && mDoneButton != null) {
            prepareButtonInternal((Button) mDoneButton, visibility, (mTask.getDoneButtonTxtStrRes() != 0) ? mTask.getDoneButtonTxtStrRes() : R.string.submit);
        }
    }

    /**
     * Text is replaced only when the button becomes visible. A hidden button keeps whatever label
     * it had.
     */
    private void prepareButtonInternal(Button pButton, int iVisibility, int iResId) {
        if (pButton != null) {
            if (iVisibility == View.VISIBLE) {
                pButton.setText(mView.getResources().getString(iResId));
            }
            pButton.setVisibility(iVisibility);
        }
    }

    /**
     * mutate() gives this drawable its own state, so the SRC_IN tint with the stop text colour
     * does not spread to other users of the same resource. When a resource is null, that button's
     * compound drawables are left as they are.
     */
    private void prepareProblemAndDoneButtonsWithImages(Context pContext) {
        if (mTask.getDoneButtonImageRes() != null) {
            Drawable pDrawable = pContext.getResources().getDrawable(mTask.getDoneButtonImageRes());
            pDrawable.mutate().setColorFilter(pContext.getResources().getColor(R.color.stop_text), PorterDuff.Mode.SRC_IN);
            ((Button) mDoneButton).setCompoundDrawablesWithIntrinsicBounds(pDrawable, null, null, null);
        }

        if (mTask.getProblemButtonImageRes() != null) {
            Drawable pDrawable = pContext.getResources().getDrawable(mTask.getProblemButtonImageRes());
            pDrawable.mutate().setColorFilter(pContext.getResources().getColor(R.color.stop_text), PorterDuff.Mode.SRC_IN);
            ((Button) mProblemButton).setCompoundDrawablesWithIntrinsicBounds(pDrawable, null, null, null);
        }
    }

    /**
     * Picks the description source. With problem text present and useLongDescriptions true, plain
     * problem text is shown and the HTML note is ignored. Otherwise a non-empty plain note wins
     * over the HTML note, and the view is hidden when both are empty.
     */
    private void updateDescriptionText(boolean useLongDescriptions) {
        // Description
        String sNote = mTask.getNote();
        String sNoteHTML = mTask.getNoteHTML();
        if (mTask.getProblemText() != null && useLongDescriptions) {
            sNote = mTask.getProblemText();
            sNoteHTML = null;
        }
        if (TextUtils.isEmpty(sNote) && TextUtils.isEmpty(sNoteHTML)) {
            mDescriptionView.setVisibility(View.GONE);
        } else if (!TextUtils.isEmpty(sNote)) {
            mDescriptionView.setVisibility(View.VISIBLE);
            mDescriptionView.setText(sNote.replace("\\n", "\n"));
        } else {
            mDescriptionView.setVisibility(View.VISIBLE);
            mDescriptionView.setText(Html.fromHtml(sNoteHTML));
        }
    }

    /**
     * Only ever sets the disabled title colour, for an open predecessor on a started stop or for a
     * disabled task. Any other colour comes from the layout or from the accent branch.
     */
    private void showTitleBarPredecessorsHaveDependencies() {
        //predecessor task check
        if(mTourStop != null && mTourStop.getState() == TourStop.State.STARTED) {
            if(getPredecessorsText(mTasks).length() > 0) {
                mTitleView.setTextColor(mView.getContext().getResources().getColor(R.color.title_text_disabled));
            }
        }

        // Closed task title
        if(mTask.isTaskDisabled()) {
            mTitleView.setTextColor(mView.getContext().getResources().getColor(R.color.title_text_disabled));
        }
    }

    /**
     * Sets each button's visibility and enabled state from ButtonHelper. updateTaskViewholder's
     * layout branches run afterwards and may override the visibility of the problem, done, cancel
     * and submit buttons.
     */
    private void setupButtons() {
        prepareProblemsButton(ButtonHelper.isTaskProblemButtonVisible(mTourStop) ? View.VISIBLE : View.GONE);
        mProblemButton.setEnabled(ButtonHelper.isTaskProblemButtonEnabled(mTourStop));
        prepareDoneButton(ButtonHelper.isTaskCompleteButtonVisible(mTask) ? View.VISIBLE : View.GONE);
        mDoneButton.setEnabled(ButtonHelper.isTaskCompleteButtonEnabled(mTask, mTourStop));
        mCancelButton.setVisibility(ButtonHelper.isTaskBackButtonVisible() ? View.VISIBLE : View.GONE);
        mCancelButton.setEnabled(ButtonHelper.isTaskBackButtonEnabled());
        prepareSubmitProblemsButton(ButtonHelper.isTaskProblemCompleteButtonVisible(mTask) ? View.VISIBLE : View.GONE);
        mSubmitProblemButton.setEnabled(ButtonHelper.isTaskProblemCompleteButtonEnabled(mTask));


        mStartButton.setVisibility(ButtonHelper.isTaskStartButtonVisible(mTask, mTour, mTourStop) ? View.VISIBLE : View.GONE);
        mStartButton.setEnabled(ButtonHelper.isTaskStartButtonEnabled(mTask, mTourStop, mTour));
        mPauseButton.setVisibility(ButtonHelper.isTaskBreakButtonVisible(mTask, mTour, mTourStop) ? View.VISIBLE : View.GONE);
        mPauseButton.setEnabled(ButtonHelper.isTaskBreakButtonEnabled(mTask, mTour, mTourStop));
        mResumeButton.setVisibility(ButtonHelper.isTaskResumeButtonVisible(mTask, mTour, mTourStop) ? View.VISIBLE : View.GONE);
        mResumeButton.setEnabled(ButtonHelper.isTaskResumeButtonEnabled(mTask, mTourStop, mTour));
    }

    /**
     * The table is shown only with at least two rows, a header plus one data row. A null row is
     * skipped but still counted, so if the first row is null, the next row is inflated with the
     * body layout and no header appears. Each string in a row becomes one cell.
     */
    private void buildShipmentList(Context context) {

        if (null == mShipmentList) {
            return;
        }
        mShipmentList.setVisibility(View.GONE);

        ArrayList<ArrayList<String>> pShipmentData = (mTask != null ? mTask.getShipmentData() : null);

        if (null == pShipmentData || pShipmentData.size() < 2) {
            return;
        } else {
            mShipmentList.setVisibility(View.VISIBLE);
        }


        int iRowCount = 0;
        for (List<String> sRow : pShipmentData) {

            if (null == sRow) {
                iRowCount++;
                continue;
            }

            LinearLayout pRowLayout = null;

            // first row is the header
            if (iRowCount == 0) {
                pRowLayout = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.item_shipment_list_header, mShipmentList, false);
            } else {
                pRowLayout = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.item_shipment_list, mShipmentList, false);
            }
            mShipmentList.addView(pRowLayout);

            for (String sValue : sRow) {
                View pChild = LayoutInflater.from(context).inflate(R.layout.item_shipment_list_cell, pRowLayout, false);
                ((TextView) pChild.findViewById(R.id.value)).setText(sValue);
                pRowLayout.addView(pChild);
            }
            iRowCount++;
        }
    }

    public View getView() {
        return mView;
    }

    /**
     * Stops the checklist callbacks from acting. Nothing else in the holder checks this flag.
     */
    public void deactivate() {
        this.isActive = false;
    }

    /**
     * Switches to problem mode in place without rebinding: the problem section and the submit and
     * cancel buttons appear, and the description shows the problem text when the task has any.
     */
    public void onProblemsClick() {
        mProblemContentView.setVisibility(View.VISIBLE);
        mandatoryText.setVisibility(View.GONE);
        prepareDoneButton(View.GONE);
        prepareProblemsButton(View.GONE);

        mCancelButton.setVisibility(View.VISIBLE);
        prepareSubmitProblemsButton(View.VISIBLE);
        updateDescriptionText(true);

    }

    /**
     * Undoes onProblemsClick, restoring the done button and asterisk from ButtonHelper and the
     * normal description.
     */
    public void onCancelClick() {
        mProblemContentView.setVisibility(View.GONE);
        mandatoryText.setVisibility(ButtonHelper.isCompulsoryTextVisible(mTask, mTourStop) ? View.VISIBLE : View.GONE);
        prepareDoneButton(ButtonHelper.isTaskCompleteButtonVisible(mTask) ? View.VISIBLE : View.GONE);
        prepareProblemsButton(View.VISIBLE);
        mCancelButton.setVisibility(View.GONE);
        prepareSubmitProblemsButton(View.GONE);
        updateDescriptionText(false);

    }

    /**
     * Focus is cleared first. The status send and collapse event are posted with zero delay, so
     * they run after the current handler returns, including any work triggered by the focus
     * change.
     */
    public void onSubmitProblemClick() {
        getView().clearFocus();

        if (null != mTask) {
            getView().postDelayed(() -> {
                DriverAction action = new DriverAction(eu.ralvara.app.helper.Common.getLoggedInDriverId(mView.getContext()), DriverAction.Type.CHANGE_OF_STATUS, mTask.getUniqueId(), "Task", "99");
                ((ServiceConnectedActivity) mView.getContext()).sendMessage(MessageHelper.createMessage(action));
                EventBus.getDefault().post(new CollapseTaskEvent(mTask));
            }, 0);

            // Closing the problem section happens at once, before the posted status message goes
            // out.
            if( mTask.isCloseProblemsOnSubmit()) {
                onCancelClick();
            }

        }
    }

    /**
     * A task with a nonzero confirmation string resource gets a yes/no dialog first. "No" just
     * dismisses it, and only "yes" calls performDoneClick.
     */
    public void onDoneClick() {

        // check if button requires a special confirmation
        if( mTask != null && mTask.getDoneButtonConfirmTxtStrRes() != 0) {
            new AlertDialog.Builder(getView().getContext(), R.style.AlertDialogStyleDiag)
                    .setTitle(getView().getContext().getResources().getString(R.string.dialog_please_confirm))
                    .setMessage(getView().getContext().getResources().getString(mTask.getDoneButtonConfirmTxtStrRes()))
                    .setPositiveButton(getView().getContext().getString(R.string.yes), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            performDoneClick();
                        }
                    })

                    .setNegativeButton(getView().getContext().getResources().getString(R.string.no), null)
                    .show();

        } else {

            performDoneClick();
        }
    }

    /**
     * Sends status "3" and the collapse event on the next message-loop pass. The shipments
     * fragment transaction below runs synchronously, before that send.
     */
    private void performDoneClick() {
        getView().clearFocus();
        getView().postDelayed(() -> {
            DriverAction action = new DriverAction(eu.ralvara.app.helper.Common.getLoggedInDriverId(mView.getContext()), DriverAction.Type.CHANGE_OF_STATUS, mTask.getUniqueId(), "Task", "3");
            ((ServiceConnectedActivity) mView.getContext()).sendMessage(MessageHelper.createMessage(action));
            EventBus.getDefault().post(new CollapseTaskEvent(mTask));
        }, 0);

        // Check here if we have to open a fragment for the open consignments
        if(mTourStop != null && mTourStop.getOpenConsignmentsAfterTask() != null && pFragmentCallback != null)
        {

            // The shipments list opens only after the task whose id the stop names as the trigger.
            if(mTourStop.getOpenConsignmentsAfterTask().equals(mTask.getUniqueId())) {

                Fragment pFrag = pFragmentCallback.getParentFragment4Task();
                // Uses the parent fragment when the callback's fragment is nested, so the
                // transaction goes to the outer manager.
                Fragment pFragmentParent = pFrag.getParentFragment() != null ? pFrag.getParentFragment() : pFrag;

                FragmentManager pFM = pFragmentParent.getFragmentManager();
                // If both containers hold a fragment, container2 wins. If only container does, it
                // is used. If neither does, the id stays -1.
                int iContainer = pFM.findFragmentById(R.id.container) != null ? R.id.container : -1;
                if (pFM.findFragmentById(R.id.container2) != null) {
                    iContainer = R.id.container2;
                }

                // Added to the back stack under "shipments", so back navigation returns to the
                // task list.
                pFM.beginTransaction() //
                        .replace(iContainer,
                                ShipmentsFragment.newInstance(mTour.getUniqueId(), mTourStop, "", mTourStop.getNumConsignments2Show(), true),
                                "shipments") //
                        .addToBackStack("shipments") //
                        .commit();
            }
        }
    }

    /**
     * The collapsed flag is read before anything else changes, so a collapsed card expands and an
     * open card collapses.
     */
    public void onHeaderClick() {

        boolean bShowDetails = mIsCollapsed;
        showTitleBarPredecessorsHaveDependencies();
        if (!bShowDetails) {
            collapse();
        } else {
            expand();
        }
    }


    /**
     * Only collapsing notifies mStateChangeListener.
     */
    public void collapse() {
        mIsCollapsed = true;
        mTitleView.setBackgroundColor(getStatusColorLight());
        mDetailsView.setVisibility(View.GONE);
        mAccordionIconView.setImageResource(mTask.isAccentTask() ? R.drawable.ic_expand_down_white : R.drawable.ic_expand_down);
        if (mStateChangeListener != null) {
            mStateChangeListener.onStateChanged();
        }
    }

    /**
     * Refreshes the message line and, half a second later, asks the parent to scroll the whole
     * measured card into view, by which time the newly shown details have been laid out.
     */
    public void expand() {
        mIsCollapsed = false;
        mTitleView.setBackgroundColor(getStatusColorLight());
        mDetailsView.setVisibility(View.VISIBLE);
        mAccordionIconView.setImageResource(mTask.isAccentTask() ? R.drawable.ic_expand_up_white : R.drawable.ic_expand_up);
        setMessageTextView();
        mView.postDelayed(() -> mView.requestRectangleOnScreen(new Rect(0, 0, mView.getMeasuredWidth(), mView.getMeasuredHeight())), 500);
    }

    /**
     * Priority order: the disabled-task string, then the stop state message, then the
     * open-predecessor warning. The line is hidden when all three are empty.
     */
    private void setMessageTextView() {

        // First option: Closed task
        String sMessage = "";
        if (mTask != null && mTask.isTaskDisabled()) {
            if(mTask.getTaskDisabledStrRes() != 0 ) {
                sMessage = mView.getContext().getString(mTask.getTaskDisabledStrRes());
            }
        }
        if (TextUtils.isEmpty(sMessage)) {
            // Possible stop state messages (if there is no task message to display)
            sMessage = getStopStateMessage(mTourStop);
        }

        if (TextUtils.isEmpty(sMessage)) {
            // Predecessor dependencies
            sMessage = getPredecessorsText(mTasks);
        }
        messageTextView.setText(sMessage);

        messageTextView.setVisibility(TextUtils.isEmpty(sMessage) ? View.GONE : View.VISIBLE);
    }

    /**
     * A stop in a final state gets the finished text, and any other stop that is not STARTED gets
     * the inactive text. A null or started stop yields an empty string.
     */
    private String getStopStateMessage(TourStop pStop){
        // Possible stop state messages (if there is no task message to display)
        if (pStop != null) {
            if(pStop.isInFinalState())  {
                return mView.getContext().getString(R.string.msg_stop_finished);
            }
            else if(pStop.getState() != TourStop.State.STARTED) {
                return mView.getContext().getString(R.string.msg_stop_inactive);
            }
        }
        return "";
    }

    /**
     * Lists every open or started predecessor found in the list. For ids p1 and p2 matching open
     * tasks "Load" and "Scan", the result is the warning string followed by ": Load, Scan". With
     * no such predecessor it returns an empty string.
     */
    private String getPredecessorsText(List<Task> pTasks)
    {
        boolean first = true;
        String predecessorsText = "";

        for (String predecessor : Common.nonNullIterable(mTask.getPredecessors())) {

            for (Task t : Common.nonNullIterable(pTasks)) {
                if (t.getUniqueId().equals(predecessor) && t.isStateOpenOrStarted()) {
                    predecessorsText += (first ? ": " : ", ");
                    predecessorsText += t.getName();
                    first = false;
                }
            }
        }
        if(!TextUtils.isEmpty(predecessorsText))
        {
            predecessorsText = mView.getContext().getString(R.string.warning_fill_predecessors_tasks) + predecessorsText;
        }
        return predecessorsText;
    }


    /**
     * Sends status value "2". onResumeClick sends the same value, and onSuspendClick sends "4".
     */
    public void onStartClick() {
        DriverAction action = new DriverAction(eu.ralvara.app.helper.Common.getLoggedInDriverId(mView.getContext()), DriverAction.Type.CHANGE_OF_STATUS, mTask.getUniqueId(), "Task", "2");
        ((ServiceConnectedActivity) mView.getContext()).sendMessage(MessageHelper.createMessage(action));

    }
    public void onResumeClick() {
        DriverAction action = new DriverAction(eu.ralvara.app.helper.Common.getLoggedInDriverId(mView.getContext()), DriverAction.Type.CHANGE_OF_STATUS, mTask.getUniqueId(), "Task", "2");
        ((ServiceConnectedActivity) mView.getContext()).sendMessage(MessageHelper.createMessage(action));
    }

    public void onSuspendClick() {
        DriverAction action = new DriverAction(eu.ralvara.app.helper.Common.getLoggedInDriverId(mView.getContext()), DriverAction.Type.CHANGE_OF_STATUS, mTask.getUniqueId(), "Task", "4");
        ((ServiceConnectedActivity) mView.getContext()).sendMessage(MessageHelper.createMessage(action));
    }

    /**
     * STARTED, COMPLETED and COMPLETED_WITH_ERRORS each have their own colour. An OPEN task turns
     * compulsory-coloured only if it is compulsory on a started stop, and otherwise falls through
     * to grey, like any other state.
     */
    private int getStatusColorDark() {
        switch (mTask.getState()) {
            case Task.State.STARTED:
                return mView.getContext().getResources().getColor(R.color.stop_state_blue_dark);

            case Task.State.COMPLETED:
                return mView.getContext().getResources().getColor(R.color.stop_state_green_dark);

            case Task.State.COMPLETED_WITH_ERRORS:
                return mView.getContext().getResources().getColor(R.color.stop_state_orange_dark);

            case Task.State.OPEN:
                if (mTourStop != null) {
                    TourStop.State tourStopState = mTourStop.getState();
                    if (tourStopState != null && tourStopState == TourStop.State.STARTED && mTask.isCompulsory ()) {
                        return mView.getContext().getResources().getColor(R.color.stop_state_compulsory);
                    }
                }
        }

        return mView.getContext().getResources().getColor(R.color.stop_state_grey_dark);
    }

    /**
     * Accent tasks always use the accent colour. Other tasks depend on mIsCollapsed, so callers
     * set that flag first.
     */
    private int getStatusColorLight() {
        if (mTask.isAccentTask()) {

            return mView.getContext().getResources().getColor(R.color.bg_accent);
        }

        return mIsCollapsed ?
                mView.getContext().getResources().getColor(R.color.task_header_collapsed) :
                mView.getContext().getResources().getColor(R.color.task_header_unfolded);
    }

    /**
     * Implemented by the owner to react when collapse runs.
     */
    public interface StateChangeCallback {
        void onStateChanged();
    }
}
