/*
 * Base activity for screens and dialogs built from FvData configuration. onCreate must run first:
 * it creates the string printer, the layout binder (which is handed this class's click listeners),
 * the service connector, and the retained data context and dialog configurations. Subclasses pass
 * view data nodes to bindLayout, which stores them in the data context and binds views, and
 * connector callbacks reach the subclass through its abstract hooks. View clicks, list item clicks
 * and dialog buttons find action lists and run them through execAction, which can set variables,
 * start activities, show or dismiss dialogs, finish, or send app events.
 */
package com.torlerel.android.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseArray;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.torlerel.lib.fleet.R;
import com.torlerel.rt.core.event.AppEvent;
import com.torlerel.rt.core.fvdata.FvDataCompactStreamer;
import com.torlerel.rt.core.fvdata.FvDataException;
import com.torlerel.rt.core.fvdata.FvDataList;
import com.torlerel.rt.core.fvdata.FvDataLong;
import com.torlerel.rt.core.fvdata.FvDataString;
import com.torlerel.rt.core.fvdata.IFvData;

public abstract class FleetActivity extends Activity {
    public static final String TAG = "FleetActivity";

    /**
     * Created in onCreate and used by doBindFleetService, doUnbindFleetService and both
     * sendAppEvent overloads, so those helpers need onCreate to have run.
     */
    protected FleetServiceConnector mFleetServiceConnector;

    protected StringPrinter mStringPrinter;
    /**
     * Constructed with mOnViewClicked, mOnItemClicked and mStringPrinter, so the click handling
     * defined below is tied to whatever the binder binds.
     */
    protected LayoutBinder mLayoutBinder;

    /**
     * Either the instance kept across a configuration change or a fresh one; it is never null once
     * onCreate has returned.
     */
    protected NonConfigurationParameters mNcParams;

    //  Root view created by the last setContentView in bindLayout and its layout resource id
    private ViewGroup mLayoutRoot;
    /**
     * bindLayout compares against these two fields to decide whether setContentView must run
     * again.
     */
    private int mLayoutRootId;

    /**
     * State that outlives activity recreation: the data context holding view data, variables and
     * dialog results, and the dialog configurations keyed by dialog id. The fields are
     * package-private and changed in place by the activity.
     */
    protected static class NonConfigurationParameters {
        FvDataList mDataContext;
        SparseArray<FvDataList> mCustomDialogConfigurations;

        NonConfigurationParameters() {
            // Root list that action references are looked up in, by paths made of
            // ViewData/ActionDef/ followed by the reference value.
            mDataContext = new FvDataList("DataContext");
            mCustomDialogConfigurations = new SparseArray<FvDataList>();
        }
    }

    /**
     * Passes registration and incoming app events on to the subclass hooks and asks the subclass
     * for the client name; a disconnection is ignored.
     */
    private FleetServiceConnector.ConnectionListener
            mFleetServiceConnectionListener = new FleetServiceConnector.ConnectionListener() {
        @Override
        public void onRegistered() {
            FleetActivity.this.onRegistered();
        }

        @Override
        public void onDisconnected() {
        }

        @Override
        public void onAppEvent(AppEvent appEvent) {
            FleetActivity.this.onAppEvent(appEvent);
        }

        @Override
        public String getClientName() {
            return FleetActivity.this.getClientName();
        }
    };

    /**
     * Initializes the common parts of the activity. Be sure to explicitly
     * call super.onCreate() within any overrides.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //  Create a String Printer and the layout binder
        mStringPrinter = new StringPrinter(getApplicationContext(), null, "act");
        // mOnViewClicked and mOnItemClicked are declared further down, but field initializers run
        // during construction, before onCreate, so both listeners already exist here.
        mLayoutBinder = new LayoutBinder(getApplicationContext(),
                mOnViewClicked, mOnItemClicked, mStringPrinter);

        //  Create and setup fleet service connector
        mFleetServiceConnector = new FleetServiceConnector(this);
        // The listener is attached here, before a subclass can call doBindFleetService.
        mFleetServiceConnector.setConnectionListener(mFleetServiceConnectionListener);

        //  Try to get saved data at configuration change
        mNcParams = (NonConfigurationParameters) getLastNonConfigurationInstance();
        // Null on first creation. The fresh instance starts with an empty data context and no
        // dialog configurations.
        if (mNcParams == null) {
            mNcParams = new NonConfigurationParameters();
        }
    }

    @Override
    @Deprecated
    public Object onRetainNonConfigurationInstance() {
        // Handing back the same object keeps the data context and dialog configurations through
        // recreation, so dialogs the system restores can be rebuilt in onCreateDialog.
        return mNcParams;
    }

    //  Connector functions ...
    protected abstract void onRegistered();
    /**
     * These hooks and getClientName are reached from mFleetServiceConnectionListener.
     */
    protected abstract void onAppEvent(AppEvent appEvent);
    protected abstract String getClientName();

    protected void doBindFleetService(Intent intent) {
        mFleetServiceConnector.doBindFleetService(intent);
    }

    protected void doUnbindFleetService() {
        mFleetServiceConnector.doUnbindFleetService();
    }

    protected void sendAppEvent(
            String serviceGroup,
            String serviceName,
            String eventGroup,
            String eventName,
            IFvData data) {

        mFleetServiceConnector.sendAppEvent(serviceGroup, serviceName,
                eventGroup, eventName, data);
    }

    /**
     * The four-argument form leaves out the service group and is the one the SendMessage action
     * uses.
     */
    protected void sendAppEvent(
            String serviceName,
            String eventGroup,
            String eventName,
            IFvData data) {

        mFleetServiceConnector.sendAppEvent(serviceName, eventGroup, eventName, data);
    }

    /**
     * Handles a view data node: stores it in the data context, sets up
     * the layout if necessary and binds its view bindings.
     */
    protected void bindLayout(FvDataList viewDataNode) {
        // A null node is ignored, leaving the data context and layout untouched.
        if (viewDataNode != null) {
            //  Insert the complete node to our toplevel data context
            mNcParams.mDataContext.replaceOrInsertItem(viewDataNode);

            //  Get ViewBindings node and setup layout
            FvDataList viewBindings = viewDataNode.getItem("ViewBindings", FvDataList.class);
            if (viewBindings != null) {
                ViewGroup topView = (ViewGroup) findViewById(android.R.id.content);

                // The first child of the content frame is the root view set by setContentView; it
                // is null before any content is set.
                topView = (ViewGroup) topView.getChildAt(0);
                String layoutName = viewBindings.getValueAsString("LayoutResId", null);
                // R.layout.main is the fallback both when no LayoutResId is given and when
                // findLayoutResId cannot resolve the name.
                int layoutId = R.layout.main;

                //  Find layout resource denoted by layoutName at viewData node
                if (layoutName != null) {
                    layoutId = ResourceUtils.findLayoutResId(
                            getApplicationContext(), layoutName, R.layout.main);
                }

                //  Apply layout if necessary
                if (topView == null || topView != mLayoutRoot || mLayoutRootId != layoutId) {
                    // Re-inflation happens when there is no content yet, when the current root is
                    // not the one inflated here (for example a subclass called setContentView
                    // itself), or when the requested layout differs. Otherwise the existing views
                    // are bound again. Example: two nodes naming the same layout lead to one
                    // setContentView, and both bind into the same views.
                    setContentView(layoutId);
                    topView = (ViewGroup) findViewById(android.R.id.content);
                    topView = (ViewGroup) topView.getChildAt(0);
                    // Remembering the root and its id lets the next call with the same layout skip
                    // inflation.
                    mLayoutRoot = topView;
                    mLayoutRootId = layoutId;
                }

                //  Bind the layout
                mLayoutBinder.bindLayout(topView, viewBindings);
            }
        }
    }

    protected void showCustomDialog(FvDataList element) {
        //  Generate dialog id hashmap key and store element
        //  to be used during restauration of custom dialogs on
        //  orientation changes
        try {
            // Id is required and read as a long, then narrowed to int, so values outside int range
            // wrap. The element is stored before showDialog because onCreateDialog and
            // onPrepareDialog read it by that id. A missing or mistyped Id is logged and no dialog
            // is shown. Showing again with the same id replaces the stored element.
            long id = element.getItemOrThrow("Id", FvDataLong.class).mValue;
            mNcParams.mCustomDialogConfigurations.put((int) id, element);
            showDialog((int) id);
        } catch (FvDataException e) {
            Log.e(TAG, "Error in ShowCustomDialog configuration", e);
        }
    }

    /**
     * Keeps only the dialog id and looks the configuration up at click time, so it uses whatever
     * element is stored under that id when the click happens.
     */
    private class CustomDialogOnClickListener implements DialogInterface.OnClickListener {
        private final int mDialogId;

        CustomDialogOnClickListener(int id) {
            mDialogId = id;
        }
        public void onClick(DialogInterface dialog, int which) {
            //  Retrieve original parameters
            FvDataList dialogParams = mNcParams.mCustomDialogConfigurations.get(mDialogId);

            if (dialogParams != null) {
                //  Create a container for dialog results
                FvDataList dialogContentVar =
                        new FvDataList(dialogParams.getValueAsString("ContentVar", "DialogContent"));
                // The container is named by ContentVar, DialogContent by default, and is placed in
                // the data context so the actions run below can read the dialog's input under that
                // name.
                mNcParams.mDataContext.replaceOrInsertItem(dialogContentVar);

                //  Extract layout parameters from main layout -- only one view
                View rootView = ((AlertDialog) dialog).findViewById(android.R.id.content);
                // Parameters are extracted only when the content view is a ViewGroup; otherwise
                // the container stays empty.
                if (rootView instanceof ViewGroup) {
                    dialogContentVar.insertAll(mLayoutBinder.extractLayoutParameters((ViewGroup) rootView));
                }

                //  Get action list to execute
                FvDataList actionList = null;
                // which is one of the Dialog.BUTTON_* constants, and each button has its own
                // action list key.
                switch (which) {
                    case Dialog.BUTTON_POSITIVE:
                        actionList = dialogParams.getItem("OnPosClicked", FvDataList.class);
                        break;
                    case Dialog.BUTTON_NEGATIVE:
                        actionList = dialogParams.getItem("OnNegClicked", FvDataList.class);
                        break;
                    case Dialog.BUTTON_NEUTRAL:
                        actionList = dialogParams.getItem("OnNeutralClicked", FvDataList.class);
                        break;
                }

                //  Use default actions if nothing is found
                if (actionList == null) {
                    // OnClicked is the fallback for any button without its own key. Example: a
                    // positive click with only OnClicked configured runs OnClicked.
                    actionList = dialogParams.getItem("OnClicked", FvDataList.class);
                }

                //  Execute action list if found
                if (actionList != null) {
                    try {
                        // The chosen list must contain an Actions child; if it does not, the
                        // exception is logged and no action runs.
                        actionList = actionList.getItemOrThrow("Actions", FvDataList.class);
                        for (IFvData action : actionList) {
                            // An ActionRef is resolved under ViewData/ActionDef/ in the data
                            // context, and only the first child of that definition is executed. A
                            // reference that does not resolve is skipped without a log entry.
                            if (action.getFeature().equals("ActionRef")) {
                                FvDataList sharedActionDef = mNcParams.mDataContext.findItem(
                                        "ViewData/ActionDef/" + action.getValue(),
                                        FvDataList.class);
                                if (sharedActionDef != null) {
                                    execAction(sharedActionDef.getItemAt(0));
                                }
                            } else {
                                execAction(action);
                            }
                        }
                    } catch (FvDataException e) {
                        Log.e(TAG, "Error in Dialog onClick config", e);
                    }
                }
            }
        }
    }
    @Override
    @Deprecated
    protected Dialog onCreateDialog(int id, Bundle args) {
        FvDataList dialogParams = mNcParams.mCustomDialogConfigurations.get(id);

        // Configurations come only from showCustomDialog; returning null here means no dialog is
        // created for this id.
        if (dialogParams == null) {
            Log.e(TAG, "Could not find custom dialog parameters for id " + id);
            return null;
        }

        //  Apply view bindings, then generate the dialog and attach the button listeners
        FvDataList viewBindings = new FvDataList("ViewBindings");
        // translateViewBindings fills the new ViewBindings list from the dialog parameters and the
        // data context. Its LayoutResId decides between a custom view and a plain message, and a
        // default of 0 means no layout.
        mLayoutBinder.translateViewBindings(viewBindings, dialogParams, mNcParams.mDataContext);
        int resId = ResourceUtils.findLayoutResId(
                getApplicationContext(),
                viewBindings.getValueAsString("LayoutResId", null),
                0);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        if (resId > 0) {
            //  Inflate custom layout
            LayoutInflater inflater = getLayoutInflater();

            View messageView;
            try {
                // If inflation fails, no dialog is created at all; there is no fallback to a
                // message-only dialog.
                messageView = inflater.inflate(resId,null);
            } catch (InflateException e) {
                Log.e(TAG, "Could not inflate dialog view", e);
                return null;
            }
            builder.setView(messageView);
        } else {
            //  Just use a textMessage
            int msgResId = ResourceUtils.findStringResId(getApplicationContext(),
                    dialogParams.getValueAsString("MessageResId", null), 0);
            // A MessageResId that resolves to a string resource takes precedence. Otherwise the
            // Message text, empty by default, is printed against the data context.
            if (msgResId != 0) {
                builder.setMessage(msgResId);
            } else {
                builder.setMessage(mStringPrinter.print(
                        dialogParams.getValueAsString("Message", ""),
                        mNcParams.mDataContext));
            }
        }

        //  Set title if configured
        FvDataString titleVar = dialogParams.getItem("Title", FvDataString.class);

        if (titleVar != null) {
            builder.setTitle(mStringPrinter.print(titleVar.mValue, mNcParams.mDataContext));
        }

        // Each button is added only when its flag is exactly the string true, and labels default
        // to n/a. Every button gets its own listener for this id.
        if (dialogParams.getValueAsString("SetPositiveButton", "false").equals("true")) {
            builder.setPositiveButton(
                    dialogParams.getValueAsString("PosBtnLabel", "n/a"),
                    new CustomDialogOnClickListener(id));
        }

        if (dialogParams.getValueAsString("SetNegativeButton", "false").equals("true")) {
            builder.setNegativeButton(
                    dialogParams.getValueAsString("NegBtnLabel", "n/a"),
                    new CustomDialogOnClickListener(id));
        }

        if (dialogParams.getValueAsString("SetNeutralButton", "false").equals("true")) {
            builder.setNeutralButton(
                    dialogParams.getValueAsString("NeutralBtnLabel", "n/a"),
                    new CustomDialogOnClickListener(id));
        }

        return builder.create();
    }

    @Override
    @Deprecated
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Runs each time the dialog is shown, including when it is reused, so content and title
        // are refreshed from the current data context.
        FvDataList dialogParams = mNcParams.mCustomDialogConfigurations.get(id);

        if (dialogParams == null) {
            Log.e(TAG, "Could not find custom dialog parameters for id " + id);
            return;
        }

        FvDataList viewBindings = new FvDataList("ViewBindings");
        mLayoutBinder.translateViewBindings(viewBindings, dialogParams, mNcParams.mDataContext);
        int resId = ResourceUtils.findLayoutResId(
                getApplicationContext(),
                viewBindings.getValueAsString("LayoutResId", null),
                0);

        //  If we have an View to update just do so
        if (resId > 0) {
            //  Bind the layout
            ViewGroup v = (ViewGroup) dialog.findViewById(android.R.id.content);

            // The first child of the content frame is the root of the custom view that gets bound
            // again.
            v = (ViewGroup) v.getChildAt(0);
            mLayoutBinder.bindLayout(v, viewBindings);
        } else {
            // Message dialogs use the AlertDialog's own android.R.id.message view.
            TextView tv = (TextView) dialog.findViewById(android.R.id.message);
            int msgResId = ResourceUtils.findStringResId(getApplicationContext(),
                    dialogParams.getValueAsString("MessageResId", null), 0);
            if (msgResId != 0) {
                tv.setText(msgResId);
            } else {
                tv.setText(mStringPrinter.print(
                        dialogParams.getValueAsString("Message", ""),
                        mNcParams.mDataContext));
            }
        }

        //  Set title if configured
        FvDataString titleVar = dialogParams.getItem("Title", FvDataString.class);

        if (titleVar != null) {
            // Only the message or view and the title are refreshed here; buttons keep the labels
            // set in onCreateDialog.
            dialog.setTitle(mStringPrinter.print(titleVar.mValue, mNcParams.mDataContext));
        }
    }

    /**
     * Executes a single action.
     *
     */
    protected void execAction(IFvData actionData) {
        // Data that is not a list, such as a plain string entry, is ignored.
        if (!(actionData instanceof FvDataList)) {
            return;
        }

        FvDataList actionElement = (FvDataList) actionData;

        // A nested Actions list runs each entry in order and resolves ActionRef entries the same
        // way the click handlers do. No feature check below matches Actions, so nothing more runs
        // for this element.
        if (actionElement.getFeature().equals("Actions")) {
            for (IFvData actionOrRef : actionElement) {
                if (actionOrRef.getFeature().equals("ActionRef")) {
                    FvDataList sharedActionDef = mNcParams.mDataContext.findItem(
                            "ViewData/ActionDef/" + actionOrRef.getValue(),
                            FvDataList.class);
                    if (sharedActionDef != null) {
                        execAction(sharedActionDef.getItemAt(0));
                    }
                } else {
                    execAction(actionOrRef);
                }
            }
        }

        if (actionElement.getFeature().equals("SetVar")) {
            //  "SetVar" : { // <- Create global variable
            //      "Data" : {"MyApp-ServiceList":[{"Service":"MyApp-ServiceList","Enable":"true",...]}
            //   }
            FvDataList childItem = actionElement.getItem("Data", FvDataList.class);
            if (childItem != null) {
                IFvData copyData = childItem.getItemAt(0);
                if (copyData != null) {
                    mNcParams.mDataContext.replaceOrInsertItem(copyData);
                }
            } else {
                //  "SetVar" : { // <- Copy reference to name
                //      "Name"   : "MyList",
                //      "Ref"    : "MyListTemplate",
                //  }
                try {
                    FvDataString nameVar = actionElement.getItemOrThrow("Name", FvDataString.class);
                    FvDataString refVar = actionElement.getItemOrThrow("Ref", FvDataString.class);

                    // Ref is a path resolved in the data context, and a missing entry is logged as
                    // a warning. Strings and longs are copied by value under Name. A list is
                    // copied into a new list of that name through insertAll, and other data types
                    // are ignored. Example: Name MyList with Ref MyListTemplate gives a list
                    // MyList holding the template's children.
                    IFvData refData = mNcParams.mDataContext.findItemOrThrow(refVar.mValue);
                    if (refData instanceof FvDataString) {
                        mNcParams.mDataContext.replaceOrInsertItem(
                                new FvDataString(nameVar.mValue, refData.getValue()));
                    } else if (refData instanceof FvDataLong) {
                        mNcParams.mDataContext.replaceOrInsertItem(
                                new FvDataLong(nameVar.mValue, ((FvDataLong) refData).mValue));
                    } else if (refData instanceof FvDataList) {
                        FvDataList copy = new FvDataList(nameVar.mValue);
                        copy.insertAll((FvDataList)refData);
                        mNcParams.mDataContext.replaceOrInsertItem(copy);
                    }
                } catch (FvDataException e) {
                    Log.w(TAG, "Problem in Action Configuration", e);
                }
            }
        } else if (actionElement.getFeature().equals("StartActivity")) {
            try {
                FvDataList intentDataStruct = actionElement.getItemOrThrow("Intent", FvDataList.class);
                String actionString = intentDataStruct.getValueAsString("Action", null);
                FvDataList categoriesStruct = intentDataStruct.getItem("Categories", FvDataList.class);
                FvDataList extrasStruct = intentDataStruct.getItem("Extras", FvDataList.class);
                FvDataString dataString = intentDataStruct.getItem("Data", FvDataString.class);
                // The Action text goes through the string printer, so it can refer to data context
                // values. Categories below are used as given, without printing.
                Intent i = new Intent(mStringPrinter.print(actionString, mNcParams.mDataContext));
                //  Add categories
                if (categoriesStruct != null) {
                    for (IFvData category : categoriesStruct) {
                        i.addCategory(category.getValue());
                    }
                }
                //  Set data
                if (dataString != null) {
                    i.setData(Uri.parse(mStringPrinter.print(dataString.mValue, mNcParams.mDataContext)));
                }
                //  Add extras
                if (extrasStruct != null) {
                    for (IFvData extraStruct : extrasStruct) {
                        if (extraStruct instanceof FvDataList) {
                            // List extras are printed against the data context and serialized by
                            // FvDataCompactStreamer under the list's name. Other extras are passed
                            // as their raw value under their name.
                            IFvData printedStruct = mStringPrinter.translateData(extraStruct, mNcParams.mDataContext);
                            i.putExtra(extraStruct.getFeature(), FvDataCompactStreamer.stream(printedStruct));
                        } else {
                            i.putExtra(extraStruct.getFeature(), extraStruct.getValue());
                        }
                    }
                }
                try {
                    // Any failure to start, for example when no activity matches, is logged, and
                    // the caller goes on with its remaining actions.
                    startActivity(i);
                } catch (Exception e) {
                    Log.w(TAG, "Could not start Activity", e);
                }
            } catch (FvDataException e) {
                Log.w(TAG, "Problem in Action Configuration", e);
            }
        } else if (actionElement.getFeature().equals("ShowCustomDialog")){
            // Follows the same Id rules as showCustomDialog.
            showCustomDialog(actionElement);
        } else if (actionElement.getFeature().equals("DismissDialog")) {
            //  Get Id from element and dismiss the matching dialog
            FvDataLong idElement = actionElement.getItem("Id", FvDataLong.class);
            // Without an Id nothing is dismissed.
            if (idElement != null)  {
                dismissDialog((int) idElement.mValue);
            }
        } else if (actionElement.getFeature().equals("FinishActivity")) {
            finish();
        } else if (actionElement.getFeature().equals("SendMessage")) {
            try {
                // Service, Element and Event become the service name, event group and event name
                // of sendAppEvent; if any is missing, a warning is logged and nothing is sent.
                // Only the first child of Data is printed and sent, and without Data the event
                // carries null.
                FvDataString serviceStruct = actionElement.getItemOrThrow("Service", FvDataString.class);
                FvDataString elementStruct = actionElement.getItemOrThrow("Element", FvDataString.class);
                FvDataString eventStruct = actionElement.getItemOrThrow("Event", FvDataString.class);
                FvDataList dataStruct = actionElement.getItem("Data", FvDataList.class);
                IFvData dataStructCopy = null;
                if (dataStruct != null) {
                    dataStructCopy = mStringPrinter.translateData(dataStruct.getItemAt(0), mNcParams.mDataContext);
                }

                sendAppEvent(serviceStruct.mValue, elementStruct.mValue,
                                eventStruct.mValue, dataStructCopy);
            } catch (FvDataException e) {
                Log.w(TAG, "Problem in Action Configuration", e);
            }
        }
    }

    /**
     * Universal OnClickListener
     */
    protected View.OnClickListener onClickListener() {
        // A subclass that returns a listener takes over every view click; null keeps the
        // configuration-driven handling below.
        return null;
    }
    private final View.OnClickListener mOnViewClicked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            //  User-defined listener first
            if (onClickListener() != null) {
                onClickListener().onClick(v);
            } else {
                //  Retrieve child element to be processed
                Object onClickedElement = v.getTag();

                //  FvDataList expected at this point
                if (onClickedElement instanceof FvDataList) {
                    FvDataList onClicked = (FvDataList) onClickedElement;
                    try {
                        //  Process child elements
                        FvDataList valueList = onClicked.getItemOrThrow("OnClicked",
                                FvDataList.class);
                        //  Process child elements
                        FvDataList actions = valueList.getItemOrThrow("Actions",
                                FvDataList.class);
                        for (IFvData action : actions) {
                            //  Check if this is a reference to a shared action
                            if (action.getFeature().equals("ActionRef")) {
                                FvDataList sharedActionDef = mNcParams.mDataContext.findItem(
                                                                "ViewData/ActionDef/" + action.getValue(),
                                                                FvDataList.class);
                                if (sharedActionDef != null) {
                                    execAction(sharedActionDef.getItemAt(0));
                                }
                            } else {
                                execAction(action);
                            }
                        }
                    } catch (FvDataException e) {
                        Log.w(TAG, "Problem in OnClicked Configuration", e);
                    }
                }
            }
        }
    };

    /**
     * Universal OnItemClickListener
     */
    protected AdapterView.OnItemClickListener onItemClickListener() {
        // A subclass that returns a listener takes over every item click; null keeps the
        // configuration-driven handling below.
        return null;
    }
    private final AdapterView.OnItemClickListener mOnItemClicked = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            //  User-defined listener first
            if (onItemClickListener() != null) {
                onItemClickListener().onItemClick(parent, v, position, id);
            } else {
                //  Get Data
                Object viewData = parent.getTag();

                //  FvDataList expected at this point
                if (viewData instanceof FvDataList) {
                    try {
                        FvDataList viewDataList = (FvDataList) viewData;

                        FvDataList onItemClicked = viewDataList.getItemOrThrow("OnItemClicked", FvDataList.class);
                        FvDataList adapterDataList= viewDataList.getItemOrThrow("Adapter", FvDataList.class);
                        FvDataList actions = onItemClicked.getItemOrThrow("Actions", FvDataList.class);

                        // The clicked position indexes the Adapter list directly, so position 2
                        // selects its third child.
                        FvDataList itemData = (FvDataList) adapterDataList.getItemAt(position);

                        // A fresh list named by ItemVar, Item by default, goes into the data
                        // context and gets the clicked item's children, so the actions can refer
                        // to that row's fields by that name.
                        FvDataList itemVar = new FvDataList(onItemClicked.getValueAsString("ItemVar", "Item"));
                        mNcParams.mDataContext.replaceOrInsertItem(itemVar);
                        itemVar.insertAll(itemData);

                        //  Process child elements
                        for (IFvData action : actions) {
                            //  Check if this is a reference to a shared action
                            if (action.getFeature().equals("ActionRef")) {
                                FvDataList sharedActionDef
                                        = mNcParams.mDataContext.findItem("ViewData/ActionDef/" + action.getValue(),
                                        FvDataList.class);
                                if (sharedActionDef != null) {
                                    execAction(sharedActionDef.getItemAt(0));
                                }
                            } else {
                                execAction(action);
                            }
                        }
                    } catch (FvDataException e) {
                        Log.w(TAG, "Problem in OnItemClicked Configuration", e);
                    }
                }
            }
        }
    };

}
