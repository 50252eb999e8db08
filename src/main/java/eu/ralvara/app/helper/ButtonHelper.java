package eu.ralvara.app.helper;

import eu.ralvara.common.model.ChecklistItem;
import eu.ralvara.common.model.Driver;
import eu.ralvara.common.model.Task;
import eu.ralvara.common.model.Tour;
import eu.ralvara.common.model.TourStop;

import java.util.ArrayList;
import java.util.List;

/**
 * Visibility and enablement rules for tour, stop and task buttons. Tour status 100 counts as
 * running throughout. As the comments below name them, task state 1 is open, 2 running and 4
 * paused. Several methods read their arguments with no null check, so those callers must pass
 * non-null objects.
 */
public class ButtonHelper
{

	//------------------------------------------------------------------------------
	public static boolean isTourStartButtonVisible(Tour aTour)
	{
		// True for any status below 100, so the start button disappears once the tour runs and
		// stays hidden for every higher status.
		return (aTour.getStatus() < 100);
	}

	//------------------------------------------------------------------------------
	public static boolean isTourStartButtonEnabled(Tour aTour, List<Tour> tours)
	{
		// A tour flagged start-disabled is never startable, whatever the checks below would say.
		if (aTour.getStartDisabled())
			return false;

		// If there is any tour running, don't enable the tour start button
		Iterable<Tour> allTours = eu.ralvara.common.helper.Common.nonNullIterable(tours);
		// Only one tour may run at a time. Any tour at status 100 disables the button, including
		// aTour itself if it is in the list. A null list counts as empty.
		for (Tour checkTour : allTours)
		{
			if (checkTour.getStatus() == 100)
			{
				return false;
			}
		}
		// Only allow tour starting when the planned start time is in the past
		if (aTour.getStartEarliest() != null && aTour.getStartEarliest().getTime() >= System.currentTimeMillis())
		{
			// A start time equal to the current millisecond still counts as future. A null
			// earliest start puts no time limit on starting.
			return false;
		}
		// All other cases allowed
		return true;
	}

	//------------------------------------------------------------------------------
	public static boolean isStopStartButtonVisible(TourStop aStop, Tour aTour, Driver aDriver)
	{
		boolean bVisible = false;

		// A null stop leaves the button hidden; the tour and driver arguments are not read.
		if (aStop != null)
		{
			// Basic rule: visible when the status is 'OPEN'
			bVisible = (aStop.getState() == TourStop.State.OPEN); // 1;
		}
		return bVisible;
	}

	//------------------------------------------------------------------------------
	public static boolean isStopRejectButtonVisible(TourStop aStop, Tour aTour, Driver aDriver)
	{
		boolean bVisible = false;

		// Same OPEN rule as the start button, plus a text resource: id 0 means no reject text and
		// hides the button.
		if (aStop != null)
		{
			// Basic rule: visible when the status is 'OPEN'
			bVisible = (aStop.getState() == TourStop.State.OPEN);	 // 1;

			// visible, if reject button text is not empty
			bVisible = bVisible && ((aStop.rejectedButtonTxtStrRes != 0));
		}
		return bVisible;
	}

	//------------------------------------------------------------------------------
	public static boolean isStopStartButtonEnabled(TourStop aStop, Tour aTour, Driver aDriver)
	{
		boolean bEnabled = false;

		// Any missing argument disables the button. The driver is needed below to read the
		// stop-sequence setting.
		if (aTour != null && aStop != null && aDriver != null)
		{
			// If we have another STOP in STARTED state, don't enable this start button
			Iterable<TourStop> allStops = eu.ralvara.common.helper.Common.nonNullIterable(aTour.getStops());
			// aStop itself is part of this loop, so a stop that is already STARTED gets a disabled
			// start button here, before the state check further down. Only one stop per tour may
			// be started.
			for (TourStop tourStop : allStops)
			{
				if (tourStop.getState() == TourStop.State.STARTED) // 2
				{
					return false;
				}
			}
			// If the tour has not been started yet, don't enable the stop start button
			if (aTour.getStatus() != 100)
			{
				return false;
			}

			// Basic rule: enabled only when the status is 'OPEN' or 'STARTED' and the stop is active
			if ((aStop.getState() == TourStop.State.OPEN) || (aStop.getState() == TourStop.State.STARTED)) // 1 | 2;
			{
				// Die Reihenfolge der Stopps ist vorgegeben und von Disposition/Planung vorgeschrieben.
				// It is possible only to start execution of the active stop
				// OR if you have the flexibilty of choosing among stops then enable always the start button
				bEnabled = (Common.isActiveStop(aTour, aStop) || (new ConfigHelper(aDriver).stopSequenceFixed() == false));
			}
			else
			{
				bEnabled = false;
			}
		}
		else
		{
			bEnabled = false;
		}
		return bEnabled;
	}


	//------------------------------------------------------------------------------
	public static boolean isStopRejectButtonEnabled(TourStop aStop, Tour aTour, Driver aDriver)
	{
		boolean bEnabled = false;

		// Same null rule as the start button. The driver is not read further, but a null driver
		// still disables the button.
		if (aTour != null && aStop != null && aDriver != null)
		{
			// Disabled if no reject button text is set
			if (aStop.rejectedButtonTxtStrRes == 0)
			{
				// A reject without a text resource is never offered, matching
				// isStopRejectButtonVisible.
				return false;
			}


			// If the tour has not been started yet, disable the stop reject button
			if (aTour.getStatus() != 100)
			{
				return false;
			}

			// Basic rule: enabled only when the status is 'OPEN'
			if ((aStop.getState() == TourStop.State.OPEN)) // 1
			{
				// Unlike the start button, other started stops do not block a reject. Only the
				// tour status and this stop's own state count.
				bEnabled = true;
			}
			else
			{
				bEnabled = false;
			}
		}
		else
		{
			bEnabled = false;
		}
		return bEnabled;
	}

	//------------------------------------------------------------------------------
	public static boolean isStopProblemButtonVisible(TourStop aStop, Tour aTour, Driver aDriver)
	{
		boolean bEnabled = false;
		// Returns the stop's own flag. aStop must be non-null; tour and driver are ignored.
		bEnabled = aStop.problemButtonVisible;
		return bEnabled;
	}

	//------------------------------------------------------------------------------
	public static boolean isStopProblemButtonEnabled(TourStop aStop, Tour aTour, Driver aDriver)
	{
		boolean bEnabled = false;

		// Problems can only be reported while the stop is STARTED. aStop must be non-null.
		if ((aStop.getState() == TourStop.State.STARTED)) // 2;
		{
			bEnabled = true;
		}
		else
		{
			bEnabled = false;
		}
		return bEnabled;
	}

	//------------------------------------------------------------------------------
	public static boolean isStopCompleteButtonVisible(TourStop aStop)
	{
		// Mirrors the stop's flag; aStop must be non-null.
		if (aStop.bCompleteButtonVisible == false)
			return false;
		else
			return true;
	}

	//------------------------------------------------------------------------------
	public static boolean isStopCompleteButtonEnabled(TourStop aStop)
	{
		boolean bEnabled = false;

		// A non-null stop in any state other than STARTED leaves the button disabled.
		if (aStop != null)
		{
			// If the status is STARTED, this means the button can be at least visible
			if (aStop.getState() == TourStop.State.STARTED) // 2
			{
				// If there are any open or started COMPULSORY tasks, disable the button
				Iterable<Task> allTasks = eu.ralvara.common.helper.Common.nonNullIterable(aStop.getTasks());
				// Only compulsory tasks still open or started block completion; optional tasks and
				// tasks in other states do not. A stop with no tasks can be completed at once.
				for (Task checkTask : allTasks)
				{
					// Wenn ein Task im Status errors, failed oder meldungÃ¼bergeben ist, kann der Stopp auch abgeschlossen
					// werden.
					if (checkTask.isCompulsory() && checkTask.isStateOpenOrStarted())
					{
						return false;
					}
				}
				bEnabled = true; // For all other cases, we enable the button
			}
		}
		else // no stop given -> enable the button
		{
			bEnabled = true;
		}

		return bEnabled;
	}

	//------------------------------------------------------------------------------
	public static boolean isCompulsoryTextVisible(ArrayList<ChecklistItem> aChecklistItems, TourStop aStop)
	{
		// Overload for a plain item list: the items are checked first, then the stop state can
		// override. ERRORS is not in this veto list, unlike in the Task overloads below, so an
		// ERRORS stop can still show the text here.
		boolean bCompulsoryTextVisible =
			!ChecklistItemHelper.areAllCompulsoryItemsValid(aChecklistItems); // Show if at least one
		// compulsory checklist item is invalid
		// If the tour stop is completed, no compulsory values must be shown
		if (aStop != null)
			if ((aStop.getState() == TourStop.State.COMPLETED) // 3
					|| (aStop.getState() == TourStop.State.PAUSED) // 4
					|| (aStop.getState() == TourStop.State.OPEN) // 1
			)
				bCompulsoryTextVisible = false;
		return bCompulsoryTextVisible;
	}

	//------------------------------------------------------------------------------
	public static boolean isCompulsoryTextVisible(Task aTask, TourStop aStop)
	{
		// Starts true, but every branch below reassigns it.
		boolean bCompulsoryTextVisible = true;
		// Disabled tasks and tasks without a completion checklist never show the text.
		if (aTask == null || aTask.getChecklist() == null || aTask.isTaskDisabled()) // configuration error
		{
			bCompulsoryTextVisible = false;
		}
		else
		{
			// && binds tighter than ||, so each mode pairs with its own state. CONFIRM_COMPLETE
			// shows the text at state 1; the two start modes show it at state 2. Every other
			// mode/state pair hides it.
			if ((aTask.getMode() == Task.Mode.CONFIRM_COMPLETE) && (aTask.getState() == Task.State.OPEN) || // Only show while the task is waiting for completion
					(aTask.getMode() == Task.Mode.CONFIRM_START_AND_COMPLETE) && (aTask.getState() == Task.State.STARTED) || // Or if started in start and complete mode
					(aTask.getMode() == Task.Mode.CONFIRM_START_BREAK_AND_COMPLETE) && (aTask.getState() == Task.State.STARTED)
			// Or if started in start, break and complete mode
			)
			{
				bCompulsoryTextVisible = !ChecklistItemHelper.areAllCompulsoryItemsValid(aTask.getChecklist()); // Show if at least one
																																				 // compulsory checklist item is invalid
			}
			else
			{
				bCompulsoryTextVisible = false;
			}
		}
		// If the tour stop is completed, no compulsory values must be shown
		if (aStop != null)
			if ((aStop.getState() == TourStop.State.COMPLETED) // 3
					|| (aStop.getState() == TourStop.State.PAUSED) // 4
					|| (aStop.getState() == TourStop.State.OPEN) // 1
					|| (aStop.getState() == TourStop.State.ERRORS)
			)
				bCompulsoryTextVisible = false;

		return bCompulsoryTextVisible;
	}


	//------------------------------------------------------------------------------
	public static boolean isStartCompulsoryTextVisible(Task aTask, TourStop aStop)
	{
		boolean bCompulsoryTextVisible = true;

		// Uses the start checklist, so a task with only a completion checklist never shows start
		// text.
		if (aTask == null || aTask.getStartChecklist() == null || aTask.isTaskDisabled()) // configuration error
		{
			bCompulsoryTextVisible = false;
		}
		else
		{
			// Shown only before the task is started (state 1), and only in the two modes that have
			// a start confirmation.
			if ((aTask.getMode() == Task.Mode.CONFIRM_START_AND_COMPLETE) && (aTask.getState() == Task.State.OPEN) || // Only show while the task has not yet
																																																	// been started
					(aTask.getMode() == Task.Mode.CONFIRM_START_BREAK_AND_COMPLETE) && (aTask.getState() == Task.State.OPEN)
			// Also in start, break and complete mode
			)
			{
				bCompulsoryTextVisible = !ChecklistItemHelper.areAllCompulsoryItemsValid(aTask.getStartChecklist()); // Show if at least one
																																																				// compulsory checklist
																																																				// item is invalid
			}
			else
			{
				bCompulsoryTextVisible = false;
			}
		}

		// If the tour stop is completed, no compulsory values must be shown
		if (aStop != null)
			if ((aStop.getState() == TourStop.State.COMPLETED) // 3
					|| (aStop.getState() == TourStop.State.PAUSED) // 4
					|| (aStop.getState() == TourStop.State.OPEN) // 1
					|| (aStop.getState() == TourStop.State.ERRORS)
			)
				bCompulsoryTextVisible = false;

		return bCompulsoryTextVisible;
	}

	//------------------------------------------------------------------------------
	public static boolean isProblemCompulsoryTextVisible(Task aTask, TourStop aStop)
	{
		boolean bCompulsoryTextVisible = true;

		// Unlike the other overloads, this one checks neither task mode, task state nor the
		// disabled flag.
		if (aTask == null || aTask.getProblemChecklist() == null) // configuration error
		{
			bCompulsoryTextVisible = false;
		}
		else
		{
			bCompulsoryTextVisible = !ChecklistItemHelper.areAllCompulsoryItemsValid(aTask.getProblemChecklist()); // Show if at least one
																																																							// compulsory
																																																							// checklist item is
																																																							// invalid
		}

		// If the tour stop is completed, no compulsory values must be shown
		if (aStop != null)
			if ((aStop.getState() == TourStop.State.COMPLETED) // 3
					|| (aStop.getState() == TourStop.State.PAUSED) // 4
					|| (aStop.getState() == TourStop.State.OPEN) // 1
					|| (aStop.getState() == TourStop.State.ERRORS)
			)
				bCompulsoryTextVisible = false;

		return bCompulsoryTextVisible;
	}


	//------------------------------------------------------------------------------
	public static boolean isStopProblemCompleteButtonEnabled(TourStop aStop)
	{
		// Reads the stop's problem checklist, so aStop must be non-null.
		boolean bEnabled = false;

		// If all compulsory problem checklist items are valid, the button is enabled
		if (ChecklistItemHelper.areAllCompulsoryItemsValid(aStop.getProblemChecklist()))
		{
			bEnabled = true;
		}
		else
		{
			bEnabled = false;
		}
		return bEnabled;
	}

	//------------------------------------------------------------------------------
	public static boolean isStopProblemCompleteButtonVisible()
	{
		return true;
	}

	//------------------------------------------------------------------------------
	public static boolean isTaskProblemButtonVisible(TourStop aTourStop)
	{
		return true;
	}
	//------------------------------------------------------------------------------
	public static boolean isTaskProblemButtonEnabled(TourStop aTourStop)
	{
		// Basic: The stop must be started
		boolean bEnabled = aTourStop == null || aTourStop.getState() == TourStop.State.STARTED; // 2;
		// A null stop counts as enabled, so tasks shown without a stop still allow a problem
		// report.
		return bEnabled;
	}

	//------------------------------------------------------------------------------
	public static boolean isTaskBackButtonVisible()
	{
		return true;
	}
	//------------------------------------------------------------------------------
	public static boolean isTaskBackButtonEnabled()
	{
		return true;
	}

	//------------------------------------------------------------------------------
	public static boolean isTaskCompleteButtonVisible(Task aTask)
	{
		boolean bEnabled = true;

		// COMPLETED and COMPLETED_WITH_ERRORS hide the button and every other state shows it. aTask
		// must be non-null.
		bEnabled = aTask.getState() != Task.State.COMPLETED
				&& aTask.getState() != Task.State.COMPLETED_WITH_ERRORS;
		return bEnabled;
	}
	//------------------------------------------------------------------------------
	public static boolean isTaskCompleteButtonEnabled(Task aTask, TourStop aTourStop)
	{
		// Checklist validity is tested first. Only then must a given stop be STARTED; without a
		// stop, a valid checklist is enough.
		boolean bEnabled = false;

		// If all compulsory task checklist items are valid, the button is enabled, otherwise not
		if (ChecklistItemHelper.areAllCompulsoryItemsValid(aTask.getChecklist()) == false)
		{
			bEnabled = false;
		}
		else
		{
			// If we have a stop object, we must check some states
			if (aTourStop != null)
			{
				// Basic: The stop must be started
				bEnabled = aTourStop.getState() == TourStop.State.STARTED;
			}

			else
			{
				bEnabled = true; // For all other cases, we enable the button
			}
		}
		return bEnabled;
	}
	//------------------------------------------------------------------------------
	public static  boolean isTaskStartButtonVisible(Task aTask, Tour aTour, TourStop aTourStop)
	{
		boolean bVisible = true;
		// Only start-confirming modes get a start button, only in state 1, and never for a
		// disabled task. aTour and aTourStop are not read.
		bVisible = (aTask.getMode() == Task.Mode.CONFIRM_START_AND_COMPLETE || aTask.getMode() == Task.Mode.CONFIRM_START_BREAK_AND_COMPLETE)
				&& aTask.getState() == Task.State.OPEN
				&& !aTask.isTaskDisabled();
		return bVisible;
	}

	//------------------------------------------------------------------------------
	public static boolean isTaskStartButtonEnabled(Task aTask, TourStop aTourStop, Tour aTour)
	{
		boolean bEnabled = false;
		// Stays true unless some predecessor is found still open or started in the stop's or the
		// tour's task list. A predecessor id that matches no task counts as done.
		boolean bPredecessorsDone = true;

		// If all compulsory task checklist items are valid, the button is enabled, otherwise not
		if (ChecklistItemHelper.areAllCompulsoryItemsValid(aTask.getStartChecklist()) == false)
		{
			bEnabled = false;
		}
		else
		{

			// If we have a stop object, we must check some states
			if (aTourStop != null)
			{
				// Don't enable the start button if any task has already been started
				Iterable<Task> allStopTasks = eu.ralvara.common.helper.Common.nonNullIterable(aTourStop.getTasks());
				// One running start-confirmed task per stop: any other task in state 2 with a
				// start mode blocks this one. aTask is excluded by matching getUniqueId, and
				// equals is called on each listed task's id, so those ids must be non-null.
				for (Task checkTask : allStopTasks)
				{
					// Is the task already running?
					if (checkTask.getUniqueId().equals(aTask.getUniqueId()) == false &&
							(checkTask.getMode() == Task.Mode.CONFIRM_START_AND_COMPLETE ||
									checkTask.getMode() == Task.Mode.CONFIRM_START_BREAK_AND_COMPLETE ) &&
							checkTask.getState() == Task.State.STARTED)
					{
						return false; // Directly return with disabled button state
					}
				}

				// Has the current task any predecessors?
				Iterable<String> allTaskPredecessors = eu.ralvara.common.helper.Common.nonNullIterable(aTask.getPredecessors());
				for (String predecessorId : allTaskPredecessors)
				{
					Iterable<Task> allStopTasksPred = eu.ralvara.common.helper.Common.nonNullIterable(aTourStop.getTasks());
					for (Task checkTaskForPredecessor : allStopTasksPred)
					{
						// No early exit. The scan continues after a match, and the flag only ever
						// changes from true to false.
						if (checkTaskForPredecessor.getUniqueId().equals(predecessorId) && checkTaskForPredecessor.isStateOpenOrStarted())
						{
							bPredecessorsDone = false;
						}
					}
				}
			}

			// If we have a tour object, we must check some states
			if (aTour != null)
			{
				// Don't enable the start button if any task has already been started
				Iterable<Task> allTourTasks = eu.ralvara.common.helper.Common.nonNullIterable(aTour.getTasks());
				// Same blocking rule for tasks held by the tour. When both a stop and a tour are
				// given, both lists are checked.
				for (Task checkTask : allTourTasks)
				{
					// Is the task already running?
					if (checkTask.getUniqueId().equals(aTask.getUniqueId()) == false &&
							(checkTask.getMode() == Task.Mode.CONFIRM_START_BREAK_AND_COMPLETE ||
									checkTask.getMode() == Task.Mode.CONFIRM_START_AND_COMPLETE) &&
							checkTask.getState() == Task.State.STARTED)
					{
						return false; // Directly return with disabled button state
					}
				}
				// Has the current task any predecessors?
				Iterable<String> allTaskPredecessors = eu.ralvara.common.helper.Common.nonNullIterable(aTask.getPredecessors());
				for (String predecessorId : allTaskPredecessors)
				{
					Iterable<Task> allTourTasksPred = eu.ralvara.common.helper.Common.nonNullIterable(aTour.getTasks());
					for (Task checkTaskForPredecessor : allTourTasksPred)
					{
						if (checkTaskForPredecessor.getUniqueId().equals(predecessorId) && checkTaskForPredecessor.isStateOpenOrStarted())
						{
							bPredecessorsDone = false;
						}
					}
				}
			}

			// If the task is in 'Open' state, the start button is enablled (already checked, that no other task is running)
			if (aTask.getState() == Task.State.OPEN &&
					(aTour == null || aTour.getStatus() == 100) && // If the tour status is 100 (running)
					(aTourStop == null || aTourStop.getState() == TourStop.State.STARTED) // If the state is 'STARTED'
					&& bPredecessorsDone // And if all predecessors are completed or skipepd
			)
				bEnabled = true;
		}
		return bEnabled;
	}

	//------------------------------------------------------------------------------
	public static boolean isTaskBreakButtonVisible(Task aTask, Tour aTour, TourStop aTourStop)
	{
		boolean bVisible = true;

		// If the tasks is running and has a break action we must show the break button
		bVisible = aTask.getState() == Task.State.STARTED
				&& aTask.getMode() == Task.Mode.CONFIRM_START_BREAK_AND_COMPLETE && !aTask.isTaskDisabled();
		return bVisible;
	}
	//------------------------------------------------------------------------------
	public static boolean isTaskBreakButtonEnabled(Task aTask, Tour aTour, TourStop aTourStop)
	{
		boolean bEnabled = false;

		// Predecessors are looked up only in the tour's tasks, so with a null tour they count as
		// done. Unlike start and resume, other running tasks are not checked here.
		boolean bPredecessorsDone = true;
		// Has the current task any predecessors?
		if (aTour != null)
		{
			Iterable<String> allTaskPredecessors = eu.ralvara.common.helper.Common.nonNullIterable(aTask.getPredecessors());
			for (String predecessorId : allTaskPredecessors)
			{
				Iterable<Task> allTourTasksPred = eu.ralvara.common.helper.Common.nonNullIterable(aTour.getTasks());
				for (Task checkTaskForPredecessor : allTourTasksPred)
				{
					if (checkTaskForPredecessor.getUniqueId().equals(predecessorId) && checkTaskForPredecessor.isStateOpenOrStarted())
					{
						bPredecessorsDone = false;
					}
				}
			}
		}


		// A break is offered only in the break-capable mode while the task runs (state 2).
		if (aTask.getMode() == Task.Mode.CONFIRM_START_BREAK_AND_COMPLETE &&
				aTask.getState() == Task.State.STARTED &&
				(aTour == null || aTour.getStatus() == 100) && // If the tour status is 100 (running)
				(aTourStop == null || aTourStop.getState() == TourStop.State.STARTED) && // If the state is 'STARTED'
				bPredecessorsDone // And if all predecessors are completed or skipepd
		)
			bEnabled = true;
		return bEnabled;
	}

	//------------------------------------------------------------------------------
	public static boolean isTaskResumeButtonVisible(Task aTask, Tour aTour, TourStop aTourStop)
	{
		boolean bVisible = true;

		// If the tasks is paused and has a break action we must show the resume button
		bVisible = aTask.getMode() == Task.Mode.CONFIRM_START_BREAK_AND_COMPLETE
				&& aTask.getState() == Task.State.SUSPENDED && !aTask.isTaskDisabled();
		return bVisible;
	}
	//------------------------------------------------------------------------------
	public static boolean isTaskResumeButtonEnabled(Task aTask, TourStop aTourStop, Tour aTour)
	{
		boolean bEnabled = false;

		// Predecessors are read from the tour only, so with just a stop given they count as done.
		boolean bPredecessorsDone = true;

		// If we have a stop object, we must check some states
		if (aTourStop != null)
		{
			// Don't enable the resume button if any task has already been started
			Iterable<Task> allStopTasks = eu.ralvara.common.helper.Common.nonNullIterable(aTourStop.getTasks());
			// Resuming is blocked like starting: another running start-confirmed task in the stop
			// or the tour disables it.
			for (Task checkTask : allStopTasks)
			{
				// Is the task already running?
				if (checkTask.getUniqueId().equals(aTask.getUniqueId()) == false &&
						(checkTask.getMode() == Task.Mode.CONFIRM_START_AND_COMPLETE ||
								checkTask.getMode() == Task.Mode.CONFIRM_START_BREAK_AND_COMPLETE ) &&
						checkTask.getState() == Task.State.STARTED)
				{
					return false; // Directly return with disabled button state
				}
			}
		}

		// If we have a tour object, we must check some states
		if (aTour != null)
		{
			// Don't enable the resume button if any task has already been started
			Iterable<Task> allTourTasks = eu.ralvara.common.helper.Common.nonNullIterable(aTour.getTasks());
			for (Task checkTask : allTourTasks)
			{
				// Is the task already running?
				if (checkTask.getUniqueId().equals(aTask.getUniqueId()) == false &&
						(checkTask.getMode() == Task.Mode.CONFIRM_START_AND_COMPLETE ||
								checkTask.getMode() == Task.Mode.CONFIRM_START_BREAK_AND_COMPLETE ) &&
						checkTask.getState() == Task.State.STARTED)
				{
					return false; // Directly return with disabled button state
				}
			}
			// Has the current task any predecessors?
			Iterable<String> allTaskPredecessors = eu.ralvara.common.helper.Common.nonNullIterable(aTask.getPredecessors());
			for (String predecessorId : allTaskPredecessors)
			{
				Iterable<Task> allTourTasksPred = eu.ralvara.common.helper.Common.nonNullIterable(aTour.getTasks());
				for (Task checkTaskForPredecessor : allTourTasksPred)
				{
					if (checkTaskForPredecessor.getUniqueId().equals(predecessorId) && checkTaskForPredecessor.isStateOpenOrStarted())
					{
						bPredecessorsDone = false;
					}
				}
			}
		}

		// If the task is paused, the resume button is enabled (already checked, that no other task is running)
		if (aTask.getMode() == Task.Mode.CONFIRM_START_BREAK_AND_COMPLETE &&
				aTask.getState() == Task.State.SUSPENDED &&
				(aTour == null || aTour.getStatus() == 100) && // If the tour status is 100 (running)
				(aTourStop == null || aTourStop.getState() == TourStop.State.STARTED) && // If the state is 'STARTED'
				bPredecessorsDone // And if all predecessors are completed or skipepd
		)
			bEnabled = true;
		return bEnabled;
	}

	//------------------------------------------------------------------------------
	public static boolean isTaskProblemCompleteButtonVisible(Task aTask)
	{
		boolean bEnabled = false;

		// Null is tested first, because comparing a null Boolean with false would unbox it and
		// throw. A missing flag counts as not suppressed. aTask must be non-null.
		bEnabled = aTask.getSuppressProblems() == null || aTask.getSuppressProblems() == false;
		return bEnabled;
	}
	//------------------------------------------------------------------------------
	public static  boolean isTaskProblemCompleteButtonEnabled(Task aTask)
	{
		// A null task enables the button.
		boolean bEnabled = false;

		// Without a task, or if all compulsory problem checklist items are valid, the button is enabled
		if (aTask == null || ChecklistItemHelper.areAllCompulsoryItemsValid(aTask.getProblemChecklist()))
		{
			bEnabled = true;
		}
		else
		{
			bEnabled = false;
		}
		return bEnabled;
	}


	//------------------------------------------------------------------------------
	public static boolean areTaskInputFieldsEnabled(TourStop aTourStop, Task aTask)
	{
		// A null stop skips the stop check; only a non-null stop outside STARTED locks the fields.
		boolean bEnabled = false;

		// Input fields are only editable while the stop is started
		if (aTourStop != null && aTourStop.getState() != TourStop.State.STARTED) // 2;
		{
			return false;
		}

		// aTask must be non-null, and a switch on a null mode throws.
		switch (aTask.getMode())
		{

			case CONFIRM_START_AND_COMPLETE:
			case CONFIRM_START_BREAK_AND_COMPLETE:

					// In start-confirming modes input is editable only while running, not while
					// the task still waits for its start confirmation.
					bEnabled = aTask.getState() == Task.State.STARTED; // Enabled when status running
				break;

			default:
				// All other modes allow input while the task is open or started.
				bEnabled = aTask.isStateOpenOrStarted(); // wenns startet dann inputfelder enablen/disabeln

				break;
		}

		return bEnabled;
	}

	//------------------------------------------------------------------------------
	public static boolean isStartStopButtonContainerVisible(TourStop aStop, Tour aTour)
	{
		boolean bVisible = false;

		// aStop and aTour must be non-null. The test excludes COMPLETED, OPEN and ERRORS rather
		// than listing STARTED and PAUSED, so every other state also shows the container.
		if (aStop.isPausable()) // Only enabled if tour type is breakable
		{
			// Only visible if stop is in state STARTED or PAUSED and tour status is 100
			TourStop.State stopState = aStop.getState();
			if (stopState != TourStop.State.COMPLETED && stopState != TourStop.State.OPEN && stopState != TourStop.State.ERRORS && aTour.getStatus() == 100)
			{
				bVisible = true;
			}
		}
		return bVisible;
	}

	//------------------------------------------------------------------------------
	public static boolean istStopContinueButtonEnabled(TourStop aStop, Tour aTour)
	{
		boolean bEnabled = false;

		if (aStop.isPausable()) // Only enabled if tour type is breakable
		{
			// If we have another STOP in STARTED state, don't enable this continue button
			Iterable<TourStop> allStops = eu.ralvara.common.helper.Common.nonNullIterable(aTour.getStops());
			// Any STARTED stop in the tour blocks continuing. aStop must be PAUSED to enable, so
			// it never blocks itself. aTour must be non-null.
			for (TourStop tourStop : allStops)
			{
				if (tourStop.getState() == TourStop.State.STARTED) // 2
				{
					return false;
				}
			}
			// Only enabled if the stop is PAUSED
			if (aStop.getState() == TourStop.State.PAUSED) // 4;;
			{
				bEnabled = true;
			}
		}

		return bEnabled;
	}

	//------------------------------------------------------------------------------
	public static boolean istStopPauseButtonEnabled(TourStop aStop)
	{
		boolean bEnabled = false;

		// aStop must be non-null. A stop that is not pausable never enables the pause button.
		if (aStop.isPausable()) // Only enabled if tour type is breakable
		{
			// Only enabled if the stop is STARTED
			if (aStop.getState() == TourStop.State.STARTED) // 2;
			{
				bEnabled = true;
			}
		}
		return bEnabled;
	}

	//------------------------------------------------------------------------------
	public static boolean isOpenShipmentsButtonEnabled(TourStop.State aStopState)
	{
		// Takes only a state. A null state is neither COMPLETED nor ERRORS, so it enables the
		// button.
		boolean bEnabled = false;

		// Only enabled if stop is neither COMPLETED nor in ERRORS state
		if( aStopState == TourStop.State.COMPLETED || aStopState == TourStop.State.ERRORS)
		{
			bEnabled = false;
		}
		else
		{
			bEnabled = true;
		}

		return bEnabled;
	}

}
