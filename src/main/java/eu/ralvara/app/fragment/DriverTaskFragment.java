/*
 * Shows a single driver task, rebuilt through a TaskViewHolder each time the task changes. The
 * task arrives serialized in the arguments. Several event-bus handlers replace mTask with a
 * fresher copy, from a refresh, from the updated driver or from a task event, and then call
 * populateTasks. populateTasks rebuilds the holder while carrying over focus, expansion and
 * problem-section state. A TASK_UPDATED notification only asks the service for the task again, and
 * the answer returns through those handlers.
 */
package eu.ralvara.app.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import eu.ralvara.app.Application;
import eu.ralvara.app.R;
import eu.ralvara.app.activity.MainActivity;
import eu.ralvara.app.activity.ServiceConnectedActivity;
import eu.ralvara.app.adapter.TaskViewHolder;
import eu.ralvara.app.event.CollapseTaskEvent;
import eu.ralvara.app.event.DriverUpdatedEvent;
import eu.ralvara.app.event.RefreshTaskEvent;
import eu.ralvara.app.event.TaskEvent;
import eu.ralvara.common.android.helper.MessageHelper;
import eu.ralvara.common.helper.Common;
import eu.ralvara.common.model.RequestData;
import eu.ralvara.common.model.StatusNotification;
import eu.ralvara.common.model.Task;

public class DriverTaskFragment extends EventBusFragment {
    /**
     * Tells populateTasks how to set the rebuilt view: EXPAND and COLLAPSE force a state, and
     * AGNOSTIC keeps whatever expansion the previous view had.
     */
    enum ExpansionState {
        AGNOSTIC, COLLAPSE, EXPAND
    }

    public ViewGroup mProductsViewGroup;

    /**
     * Current copy of the task; every handler matches incoming tasks to it by unique id.
     */
    private Task mTask;
    /**
     * Holder of the view currently shown; populateTasks deactivates it before building its
     * replacement.
     */
    private TaskViewHolder mTaskViewHolder;

    public static DriverTaskFragment newInstance(Task task) {
        DriverTaskFragment fragment = new DriverTaskFragment();
        Bundle args = new Bundle();
        args.putSerializable("task", task);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mTask = (Task) getArguments().getSerializable("task");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_driver_tasks, container, false);
        mProductsViewGroup = (ViewGroup) view.findViewById(R.id.products);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The first build is always expanded.
        populateTasks(ExpansionState.EXPAND);
    }

    @Override
    public void onResume() {
        // The host is cast to MainActivity without a check, so any other host throws
        // ClassCastException. Only tablets (R.bool.is_tablet) get the task name as title, but the
        // logo is turned off on every device.
        super.onResume();
        ((MainActivity) getActivity()).setDrawerIndicatorEnabled(false);
        ActionBar actionBar = ((AppCompatActivity)getActivity()).getSupportActionBar();
        if(actionBar != null) {
            if(getContext().getResources().getBoolean(R.bool.is_tablet))
                actionBar.setTitle(getString(R.string.ab_title_driver_task, mTask.getName()));
            actionBar.setDisplayUseLogoEnabled(false);
        }
    }

    /**
     * Events for other tasks are ignored. The fresh task is also written back into the arguments,
     * so a recreated fragment starts from it rather than from the copy first passed in.
     */
    public void onEventMainThread(RefreshTaskEvent event) {
        if (!mTask.getUniqueId().equals(event.getTask().getUniqueId()))
            return;
        mTask = event.getTask();
        getArguments().remove("task");
        getArguments().putSerializable("task", mTask);
        populateTasks(ExpansionState.AGNOSTIC);
    }

    /**
     * Takes the matching task from the driver's current task list, treating a null list as empty.
     * If no task matches, mTask stays as it was and no rebuild happens, but the tablet title is
     * still refreshed.
     */
    public void onEventMainThread(DriverUpdatedEvent event) {
        Iterable<Task> tasks = Common.nonNullIterable(Application.getInstance().getDriver().getTasks());
        for (Task task : tasks) {
            if (task.getUniqueId().equals(mTask.getUniqueId())) {
                mTask = task;
                populateTasks(ExpansionState.AGNOSTIC);
            }
        }


        if (getContext().getResources().getBoolean(R.bool.is_tablet)) {
            ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
            if (actionBar != null) {
                actionBar.setTitle(getString(R.string.ab_title_driver_task, mTask.getName()));
            }
        }
    }

    /**
     * Unlike the other handlers, this one tolerates a null mTask. A task with force-open enabled
     * is expanded; otherwise the previous expansion is kept.
     */
    public void onEventMainThread(TaskEvent event) {
        if (mTask == null || !mTask.getUniqueId().equals(event.getTask().getUniqueId()))
            return;
        mTask = event.getTask(); // set changed state
        populateTasks(mTask.isForceTaskOpenEnabled() ? ExpansionState.EXPAND : ExpansionState.AGNOSTIC);
    }

    /**
     * A collapse request for this task forces the rebuilt view closed.
     */
    public void onEventMainThread(CollapseTaskEvent event) {
        if (event.getTask().getUniqueId().equals(mTask.getUniqueId()))
            populateTasks(ExpansionState.COLLAPSE);
    }

    /**
     * Only TASK_UPDATED is handled. Its value is compared with the task's unique id, and the
     * request has no reply callback, so the new task arrives later as an event.
     */
    public void onEventMainThread(StatusNotification stat) {
        switch (stat.getType()) {
            case TASK_UPDATED:
                // something in this task has changed, so request the updated task
                if (mTask != null && mTask.getUniqueId().equals(stat.getValue()))
                    ((ServiceConnectedActivity)getActivity()).sendMessage(MessageHelper.createMessage(new RequestData(RequestData.Type.TASK, mTask.getUniqueId())));
                break;
        }
    }

    /**
     * Order matters: the focus id, the expansion state and the problem state are all read from the
     * old view before removeAllViews drops it. For example, with AGNOSTIC and the old details
     * visible, the new holder is expanded.
     */
    private void populateTasks(ExpansionState targetState) {
        // store what is currently focused so we can set in again
        String uid = findFocusedChecklistItemId(mProductsViewGroup.findFocus());
        boolean wasExpanded = checkExpandedState(mProductsViewGroup);
        if (mTaskViewHolder != null)
            mTaskViewHolder.deactivate();

        // The problem section starts open if it was open before or if the task completed with
        // errors.
        mTaskViewHolder = new TaskViewHolder(Application.getInstance().getDriver().getTasks(),
                mProductsViewGroup,
                mTask,
                null,
                null, true, false, isProblemExpanded() || hasProblem(mTask), uid, false, null, false);
        if (targetState == ExpansionState.EXPAND)
            mTaskViewHolder.expand();
        else if (targetState == ExpansionState.COLLAPSE)
            mTaskViewHolder.collapse();
        else if (targetState == ExpansionState.AGNOSTIC) {
            if (wasExpanded) {
                mTaskViewHolder.expand();
            } else {
                mTaskViewHolder.collapse();
            }
        }
        // The old view is removed only after the new holder exists, and the new view then becomes
        // the only child.
        mProductsViewGroup.removeAllViews();
        mProductsViewGroup.addView(mTaskViewHolder.getView());
    }

    /**
     * Expanded means the old view has a visible R.id.details; no group or no details view counts
     * as collapsed.
     */
    private boolean checkExpandedState(ViewGroup view) {
        if (view != null) {
            View detailsView = view.findViewById(R.id.details);
            return detailsView != null && detailsView.getVisibility() == View.VISIBLE;
        } else {
            return false;
        }

    }

    /**
     * Looks only at the first child, which must contain an R.id.problem_content view; with no
     * children the answer is false.
     */
    private boolean isProblemExpanded() {
        // the problem view is expanded if the problem content of the first child is visible
        View problemContentView;
        if (mProductsViewGroup.getChildCount() > 0 && (problemContentView = mProductsViewGroup.getChildAt(0).findViewById(R.id.problem_content)).getVisibility() == View.VISIBLE)
            return true;
        else
            return false;
    }

    /**
     * Only COMPLETED_WITH_ERRORS counts as a problem, and it opens the problem section even if it
     * was closed before.
     */
    private boolean hasProblem(Task task) {
        return task.getState() == Task.State.COMPLETED_WITH_ERRORS;
    }


    /**
     * Walks up from the focused view through its parents to the first one with id R.id.root and
     * returns that view's tag as text. Returns null when nothing is focused or when no such
     * ancestor exists.
     */
    private String findFocusedChecklistItemId(View view) {
        if (view == null)
            return null;
        if (view.getId() == R.id.root) {
            return view.getTag().toString();
        } else {
            if (view.getParent() instanceof View)
                return findFocusedChecklistItemId((View) view.getParent());
            else {
                return null;
            }
        }
    }


}
