/*
 * Lists the system tests reported by the service, lets the user run all of them or a single one,
 * and shows their results in a scrolling log that can be saved to a file. onResume sends a
 * SYSTEM_TESTS request, and onEventMainThread merges the test list and results from each
 * SystemTestsEvent into mTests before calling updateUI and scheduling the next request through
 * Common.postDelayedUpdate. updateUI rebuilds the spinner with "Alle" at position 0 and one entry
 * per test, so a spinner position is always the test index plus one. The run, precondition and
 * spinner handlers all rely on that offset when they turn mSelectedTest back into an index into
 * mTests.
 */
package eu.ralvara.app.fragment;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.solmetor.app.android.core.helper.FileAccessHelper;
import com.solmetor.app.android.core.test.SystemTest;
import com.solmetor.app.android.core.test.SystemTestResult;

import eu.ralvara.app.Application;
import eu.ralvara.app.R;
import eu.ralvara.app.activity.ServiceConnectedActivity;
import eu.ralvara.app.adapter.SystemTestLogAdapter;
import eu.ralvara.app.event.SystemTestsEvent;
import eu.ralvara.app.helper.Common;
import eu.ralvara.common.android.helper.MessageHelper;
import eu.ralvara.common.model.DriverAction;
import eu.ralvara.common.model.RequestData;

import java.io.File;
import java.io.FileOutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class SystemTestsFragment extends EventBusFragment
{
	public static String						TAG					= "sys_tests";
	private Button								btn_run_tests		= null;
	private ImageButton							btn_precond			= null;
	private Spinner								spinner_tests		= null;
	private TextView							selected_test_description = null;
	private CheckBox							check_autoscroll	= null;
	private ImageButton							btn_save_logs		= null;
	private RecyclerView						mLogRecyclerView	= null;

	private SystemTestLogAdapter				mLogAdapter			= null;
	private ArrayList<SystemTest>				mTests				= null;
	/**
	 * Spinner position: 0 means all tests, n > 0 means mTests.get(n - 1), and -1 until updateUI
	 * first fills the spinner.
	 */
	private int									mSelectedTest		= -1;
	/**
	 * Results from the latest event; if mOneResultIndex is a valid test index, element 0 belongs
	 * to that test, otherwise the results are matched to tests by position.
	 */
	private ArrayList<SystemTestResult>			mNewTestResults		= null;
	private int									mOneResultIndex		= -1;
	/**
	 * Stays false until updateUI first builds the spinner from a test list; onResume sets it back
	 * to false so the next build selects "Alle" again.
	 */
	private boolean								mInitDone			= false;

	public static SystemTestsFragment newInstance()
	{
		return new SystemTestsFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.fragment_system_tests, container, false);

		btn_run_tests = (Button) view.findViewById(R.id.btn_run_tests);
		if (btn_run_tests != null)
		{
			// Stays disabled until updateUI sees a non-empty test list.
			btn_run_tests.setEnabled(false);
			btn_run_tests.setOnClickListener((v) -> onClickRunTests());
		}

		btn_precond = (ImageButton) view.findViewById(R.id.btn_precond);
		if (btn_precond != null)
		{
			btn_precond.setOnClickListener((v) -> onClickShowPreconditions());
		}
		
		spinner_tests = (Spinner) view.findViewById(R.id.spinner_tests);
		
		selected_test_description = (TextView)view.findViewById(R.id.selected_test_description);
		
		check_autoscroll = (CheckBox) view.findViewById(R.id.autoscroll);
		if (check_autoscroll != null)
		{
			check_autoscroll.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
			{
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
				{
					mLogAdapter.setAutoScrollState(isChecked);

				}
			});
		}

		btn_save_logs = (ImageButton) view.findViewById(R.id.btn_save_logs);
		if (btn_save_logs != null)
		{
			btn_save_logs.setOnClickListener((v) -> onClickSaveLogs());
		}

		mLogRecyclerView = (RecyclerView) view.findViewById(R.id.test_log);
		mLogAdapter = new SystemTestLogAdapter();
		mLogRecyclerView.setAdapter(mLogAdapter);
		
		// The same seed line is written again after a successful save clears the log.
		addLogLine("a beginning is a very delicate time...");
		updateUI();

		return view;

	}

	@Override
	public void onStart()
	{
		super.onStart();

	}

	@Override
	public void onResume()
	{
		super.onResume();

		Common.updateActionbarTitle(getActivity(), "*System Tests");
		((ServiceConnectedActivity) getActivity()).setDrawerIndicatorEnabled(false);
		// The reply callback is empty, so the test data is taken in only by onEventMainThread.
		Message msg = MessageHelper.createMessage(
				new RequestData(RequestData.Type.SYSTEM_TESTS, Application.getInstance().getDriver().getUniqueId()));
		((ServiceConnectedActivity) getActivity()).sendMessage(msg, (reply) ->
		{

		},30*1000);
		// The next updateUI then resets the spinner to "Alle" and installs a fresh selection
		// listener.
		mInitDone = false;
	}

	public void onEventMainThread(SystemTestsEvent event)
	{
		int			len = 0;

		if (event != null && event.getTestData() != null)
		{
			// The test list is taken only from the first event that carries data; later events
			// only write new results into these same objects.
			if (mTests == null)
			{
				mTests = event.getTestData().getTests();
			}
			len = (mTests!=null) ? mTests.size() : 0;
			
			mNewTestResults = event.getTestData().getResults();
			mOneResultIndex = event.getTestData().getOneResultIndex();
			if (mNewTestResults != null && mNewTestResults.size() > 0)
			{
				// Example: with 5 tests and mOneResultIndex 2, result 0 goes to mTests.get(2);
				// otherwise results are applied by position only when their count equals the test
				// count exactly, so 4 results for 5 tests change nothing here.
				if (mOneResultIndex >= 0 && mOneResultIndex < len)
				{
					SystemTest test = mTests.get(mOneResultIndex);
					SystemTestResult result = mNewTestResults.get(0);
					if (test != null && result != null)
					{
						test.setResult(result);
					}
				}
				else 
				{
					if (mNewTestResults.size() == len)
					{
						for(int i = 0; i < len; i++)
						{
							SystemTest test = mTests.get(i);
							SystemTestResult result = mNewTestResults.get(i);
							if (test != null && result != null)
							{
								test.setResult(result);
							}
						}
					}
				}
			}
		}

		// Runs even when the event carries no data, and re-schedules the request every time, so
		// polling continues for as long as events keep arriving.
		updateUI();
		Common.postDelayedUpdate(getView(),
				new RequestData(RequestData.Type.SYSTEM_TESTS, Application.getInstance().getDriver().getUniqueId()), 30);

		return;
	}

	private void onClickRunTests()
	{
		String command = null;
		
		// The upper bound is "<=" because of the "Alle" entry at position 0; the test index is
		// mSelectedTest - 1.
		if (mSelectedTest >= 0 && mTests != null && mSelectedTest <= mTests.size())
		{
			if (mSelectedTest == 0)
			{
				command = "BRING_ME_EVERYONE";
			}
			else
			{
				SystemTest	selectedTest = mTests.get(mSelectedTest - 1);
				// UI tests are passed to SystemTestUserTestDialog together with their zero-based
				// index, and nothing is sent from here.
				if (selectedTest.isUiTest())
				{
					// start the dialog
					SystemTestUserTestDialog.newInstance(selectedTest, mSelectedTest-1).show( getActivity().getSupportFragmentManager(), "dialog-shipment-details");
					command = null;
				}
				else
				{
					// The command is the zero-based index as text, e.g. spinner position 3 sends
					// "2".
					command = Integer.toString(mSelectedTest - 1);
				}
			}
		}

		if (command != null)
		{
			if (btn_run_tests != null)
			{
				// Disabled until the next updateUI finds a non-empty test list and enables it
				// again.
				btn_run_tests.setEnabled(false);
			}
			Message msg = MessageHelper.createMessage(new DriverAction(Application.getInstance().getDriver().getUniqueId(), DriverAction.Type.SYSTEM_TESTS, command, null, null, null, null));
			
			((ServiceConnectedActivity) getActivity()).sendMessage(msg);
		}
	}
	
	private void onClickShowPreconditions()
	{
		
		// Requires a position above 0 because the "Alle" entry has no single test and so no
		// preconditions.
		if (mSelectedTest > 0 && mTests != null && mSelectedTest <= mTests.size())
		{
			SystemTest	selectedTest = mTests.get(mSelectedTest - 1);
			
			String precond = selectedTest.getPreconditions();
			
			new AlertDialog.Builder(getContext(), R.style.AlertDialogStyleDiag)
			.setMessage(precond)
			.setPositiveButton(android.R.string.ok, null)
			.show();
		}
	
	}
	
	private void onClickSaveLogs()
	{
		ArrayList<String>	rawlog = mLogAdapter.getLogEntries();
		String				errMsg;
	
		// Without the write permission the method returns without writing anything, showing a
		// toast or adding a log line.
		if (ContextCompat.checkSelfPermission(Application.getInstance().getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
		{
			// The timestamp has minute resolution, so two saves in the same minute use the same
			// filename.
			DateFormat	df = new SimpleDateFormat("yyyy-MM-dd_HHmm", Locale.US);
			String		timeString = df.format(new Date());
			String		filename = "testlog_" + timeString + ".log";
			FileOutputStream fosLog = null;
			boolean		error = false;
			
			try
			{
				File fLogDir = FileAccessHelper.getFile(FileAccessHelper.getExternalStoragePublicDirectory(FileAccessHelper.getEnvironmentDocuments()), "/idem_system_tests");
				File fLogFile = null;
				if (fLogDir != null)
				{
					if (!fLogDir.exists())
					{
						fLogDir.mkdirs();
					}
					fLogFile = FileAccessHelper.getFile(fLogDir, filename);
				}
				if (fLogFile != null)
				{
					if (!fLogFile.exists())
					{
						fLogFile.createNewFile();
					}
					fosLog = FileAccessHelper.getFileOutputStream(fLogFile.getAbsolutePath(),  true);
					if (fosLog != null)
					{
						// File layout: a start marker, a line with the timestamp, each log entry
						// on its own line, then a blank line and an end marker.
						fosLog.write("-start-of-log-".getBytes());
						fosLog.write("\n".getBytes());
						fosLog.write(("time logfile: " + timeString + "\n").getBytes());
						if (rawlog != null && rawlog.size() > 0)
						{
							for(String line : rawlog)
							{
								fosLog.write(line.getBytes());
								fosLog.write("\n".getBytes());
							}
						}
						fosLog.write("\n-end-of-log-".getBytes());
						fosLog.write("\n".getBytes());
					}
				}
			}
			catch (Exception ex)
			{
				// The exception text goes into the on-screen log, so a later successful save
				// writes it out.
				addLogLine("exception trying to write logs: " + ex.getMessage());
				error = true;
			}
			finally
			{
				// The stream is closed in finally so it is released even after a write failure; a
				// failed close also counts as an error.
				if (fosLog != null)
				{
					try
					{
						fosLog.close();
					}
					catch (Exception ex)
					{
						error = true;
						addLogLine("exception trying to close logfile: " + ex.getMessage());
					}
				}
			}
			
			// After a successful save the on-screen log is cleared and seeded again, so the next
			// file holds only newer lines; after a failure the log is kept.
			if (!error)
			{
				mLogAdapter.clearLogItems();
				addLogLine("a beginning is a very delicate time...");
						
				errMsg = "saved log to /idem_system_tests/" + filename;
				Toast msg = Toast.makeText(getContext(), errMsg, Toast.LENGTH_LONG);
				msg.show();		
			}
			else 
			{
				errMsg = "FAILED saving log to /idem_system_tests/" + filename;
				Toast msg = Toast.makeText(getContext(), errMsg, Toast.LENGTH_LONG);
				msg.show();		
				
			}
			
		}
		
		
		return;
	}

	/**
	 * The adapter accepts lists, so the single line is wrapped in one; before the adapter exists
	 * the line is dropped.
	 */
	private void addLogLine(String line)
	{
		if (mLogAdapter != null)
		{
			ArrayList<String> mNewLogLines = new ArrayList<String>();
			mNewLogLines.add(line);
			mLogAdapter.addLogItems(mNewLogLines);
		}
	}

	
	private void updateUI()
	{
		// Nothing is built until a test list has arrived, and the run button stays disabled until
		// then.
		if (mTests != null && spinner_tests != null)
		{
			ArrayList<String> items = new ArrayList<String>();
			
			if (mTests.size() > 0)
			{
				if (btn_run_tests != null)
				{
					btn_run_tests.setEnabled(true);
				}
				
				// This entry occupies position 0 and shifts every test to its index plus one.
				items.add("Alle");
				// construct the info strings for the spinner
				for (SystemTest test : mTests)
				{
					String info = "-";
					if (test != null)
					{
						info = test.getId();
					}
					SystemTestResult lastResult = (test != null) ? test.getLastResult() : null;
					if (lastResult != null)
					{
						if (lastResult.getResultState() != SystemTestResult.resultstate.TODO)
						{
							info += "   " + lastResult.getResultState().toString();
						}
					}
					items.add(info);
				}
			}

			// The adapter is rebuilt on every update so the listed states stay current; setting a
			// new adapter resets the selection, so after the first build the previous position is
			// restored.
			ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1, items);
			spinnerAdapter.setDropDownViewResource(R.layout.item_checklist_dropdown_item);
			spinner_tests.setAdapter(spinnerAdapter);
			if (mInitDone && mSelectedTest >= 0 && mSelectedTest < items.size())
			{
				spinner_tests.setSelection(mSelectedTest);
			}
			
			// On the first build after resume, "Alle" is selected and the listener is installed.
			if (mInitDone == false)
			{
				spinner_tests.setSelection(0);
				mSelectedTest = 0;
				selected_test_description.setText("Gotta run them all.");
				btn_precond.setEnabled(false);
				mInitDone = true;
				
				spinner_tests.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
				{
					@Override
					public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id)
					{
					    //update the description
						
						if (position != SystemTestsFragment.this.mSelectedTest && position >= 0 && mTests != null && position <= mTests.size())
						{
							// Reselecting the current position is ignored, which also skips the
							// repeated callbacks caused by the programmatic setSelection above.
							SystemTestsFragment.this.mSelectedTest = position;
							if (selected_test_description != null)
							{
								if (mSelectedTest == 0)
								{
									selected_test_description.setText("Gotta run them all.");
									btn_precond.setEnabled(false);
								}
								else
								{
									SystemTest	selectedTest = mTests.get(mSelectedTest - 1);
									String	description = "-";
									if (selectedTest != null)
									{
										description = selectedTest.getDescription();
									}
									selected_test_description.setText(description);
									// The precondition button is enabled only when the chosen test
									// has non-null preconditions.
									if (selectedTest != null && selectedTest.getPreconditions()!=null)
									{
										btn_precond.setEnabled(true);
									}
									else
									{
										btn_precond.setEnabled(false);
									}
								}
							}
						}
					}

					@Override
					public void onNothingSelected(AdapterView<?> parentView)
					{
					}
				});
			}
		}

		
		if (mNewTestResults != null && mLogAdapter != null)
		{
			ArrayList<String> mNewLogLines = new ArrayList<String>();
			
			if (mNewTestResults.size() == 1)
			{
				if (mOneResultIndex >= 0 && mOneResultIndex < mTests.size())
				{
					SystemTest test = mTests.get(mOneResultIndex);
					SystemTestResult result = mNewTestResults.get(0);
					if (result != null && result.getResultState() != SystemTestResult.resultstate.TODO)
					{
						mNewLogLines.add("\n" + result.getMessage());
						mNewLogLines.add("Test:" + test.getId() + " - Result:" + result.getResultState().toString());
					}
				}
			}
			else if (mNewTestResults.size() > 1)
			{
				// Multiple results are paired with tests by position; results beyond the end of
				// the test list, and null results, are skipped.
				int index = 0;
				for (SystemTestResult result : mNewTestResults)
				{
					SystemTest test = (index < mTests.size()) ? mTests.get(index) : null;
					if (result != null && test != null)
					{
						mNewLogLines.add("\n" + result.getMessage());
						mNewLogLines.add("Test:" + test.getId() + " - Result:" + result.getResultState().toString());
					}
					index++;
				}
			}

			mLogAdapter.addLogItems(mNewLogLines);
		}

	}

}
