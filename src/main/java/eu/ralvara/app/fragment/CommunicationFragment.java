/*
 * Shows the chat with one partner, sends plain or attachment-bearing messages, and deletes
 * messages by swipe with undo or all at once. Partner data is requested through the hosting
 * ServiceConnectedActivity, enters the fragment only through ChatPartnerEvent into mPartner, and
 * is drawn by updateUI, which also marks incoming messages as read. Two input panels share one
 * draft text held in ExtMessageHelper; switching panels, pausing and resuming move the text
 * between that draft and whichever EditText is visible. onCreate must run before onCreateView,
 * because the views' drawables are loaded through mContext, which is set there.
 */
package eu.ralvara.app.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.widget.ContentLoadingProgressBar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.torlerel.android.comp.messages.ExtMessageHelper;
import com.torlerel.rt.core.util.StringUtils;
import com.google.android.material.snackbar.Snackbar;
import com.solmetor.app.android.core.helper.FileAccessHelper;

import eu.ralvara.app.Application;
import eu.ralvara.app.R;
import eu.ralvara.app.activity.MainActivity;
import eu.ralvara.app.activity.ServiceConnectedActivity;
import eu.ralvara.app.adapter.CommunicationAdapter;
import eu.ralvara.app.adapter.MessageAttachmentAdapter;
import eu.ralvara.app.event.ChatPartnerEvent;
import eu.ralvara.app.event.CustomMessageEvent;
import eu.ralvara.app.event.DeleteMessagesEvent;
import eu.ralvara.app.event.DriverUpdatedEvent;
import eu.ralvara.app.event.MessageAttachmentEvent;
import eu.ralvara.app.event.NewMessageEvent;
import eu.ralvara.app.helper.Common;
import eu.ralvara.app.helper.PhotoCompressHelper;
import eu.ralvara.app.helper.RecyclerItemTouchHelper;
import eu.ralvara.common.android.helper.MessageHelper;
import eu.ralvara.common.helper.IMessageDeletable;
import eu.ralvara.common.helper.MessageAdapterPositionHelper;
import eu.ralvara.common.model.Driver;
import eu.ralvara.common.model.DriverAction;
import eu.ralvara.common.model.Message;
import eu.ralvara.common.model.Partner;
import eu.ralvara.common.model.RequestData;
import eu.ralvara.common.model.StatusNotification;

import java.io.File;
import java.util.Date;
import java.util.List;

/**
 * Swipes reach the fragment through onSwiped and attachment-count changes through
 * OnNumAttachmentsChanged; each onEventMainThread overload handles one event type.
 */
public class CommunicationFragment
    extends EventBusFragment
    implements
        RecyclerItemTouchHelper.RecyclerCommunicationItemTouchHelperListener,
        MessageAttachmentAdapter.OnNumAttachmentsChangedListener
{
    private static final String TAG = "CommunicationFragment";
    /**
     * Static, so every instance shares it and it outlives this fragment; onResume uses it to
     * reopen whichever panel was last shown.
     */
    private static boolean mShowExtMessageView = false;

    public RecyclerView mRecyclerView;
    private CommunicationAdapter mAdapter;
    public EditText mInputView;
    public View mContentView;
    public ContentLoadingProgressBar mProgressView;
    public View mEmptyView;
    public TextView mPartnersView;
    public View mBtnAttachments;
    public View mAttachmentsView;
    public View mContentMessagesView;
    public ImageView mBackToMessagesView;
    public View mCustomTextView;

    private Context mContext;
    /**
     * Stays null until a ChatPartnerEvent arrives; while it is null, updateUI shows the progress
     * indicator instead of the content.
     */
    private Partner mPartner;

    /**
     * Set after a send or on NewMessageEvent, then consumed and cleared by the next updateUI,
     * which scrolls to the last item.
     */
    private Boolean mScrollToEndOfMessageList = false;
    public ImageView mAddNewPhotoView;
    public ImageView mDeleteAttachmentMessageView;
    public EditText mInputAttachmentView;
    public ImageView add_photo_icon;

    public RecyclerView mImageRecyclerView;
    /**
     * Built in onCreateView with this fragment as its listener, so attachment-count changes call
     * back into OnNumAttachmentsChanged.
     */
    private MessageAttachmentAdapter mMessageAttachmentAdapter = null;

    /**
     * Created lazily on the first swipe and nulled on every dismissal except CONSECUTIVE, so
     * swipes made while one snackbar is pending collect in the same helper.
     */
    private IMessageDeletable mDeletionHelper;
    public ImageView deleteAll;

    /**
     * Shows the communication screen for the given partner.
     * If no partner id is given and the driver has exactly one chat partner, that partner is used;
     * otherwise a dialog for selecting the chat partner is shown.
     * @param partnerId id of the partner with which messages are exchanged, may be null
     */
    public static void show(FragmentManager fm, String partnerId)
    {
        // if partner (id) is unknown, fall back to the only chat partner
        if (partnerId == null) {
            // With no partner id and no loaded driver, show returns without opening anything.
            Driver driver = Application.getInstance().getDriver();
            if (driver == null) return;
            // partner may be empty, as some drivers have no chat partner
            if (driver.getChatPartners() != null && driver.getChatPartners().size() == 1) {
                // Exactly one chat partner makes the choice unambiguous; with zero or several,
                // partnerId stays null and the selection dialog below opens.
                partnerId = driver.getChatPartners().get(0).getUniqueId();
                // Write out this default chat partner to preferences
                SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(Application.getInstance());
                sharedPrefs.edit().putString("last.chat.partner.id", partnerId).apply();
            }
        }

        // select chat partner
        if (partnerId == null) {
            // The user picks the partner here instead.
            SelectChatPartnerDialogFragment.newInstance().show(fm, "dialog-select-chat-partner");
        } else {
            Fragment f = fm.findFragmentByTag("communication");
            // If a communication fragment is already visible, nothing is done, so repeated calls
            // open no second copy.
            if (f == null || !f.isVisible()) {
                // The inclusive pop removes any earlier communication entry and everything above
                // it, so the back stack holds this tag once after the commit.
                fm.popBackStack("communication", FragmentManager.POP_BACK_STACK_INCLUSIVE);
                fm.beginTransaction()
                        .replace(R.id.container, newInstance(partnerId), "communication")
                        .addToBackStack("communication")
                        .commit();
            }
        }
    }
    /**
     * The partner id travels in the arguments bundle, which survives recreation; refreshMessages,
     * updateUI, sendMessage and sendExtMessage all read it back under "partner-id".
     */
    public static CommunicationFragment newInstance(String partnerId)
    {
        Bundle args = new Bundle();
        args.putString("partner-id", partnerId);
        CommunicationFragment fragment = new CommunicationFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public CommunicationFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);

        // Runs before any view exists. The send callback in refreshMessages is empty, so fresh
        // partner data reaches the screen only through ChatPartnerEvent.
        refreshMessages();

        // Assigned here so that onCreateView, which loads and tints drawables through mContext,
        // finds it set.
        mContext = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_communication, container, false);

        deleteAll = view.findViewById(R.id.deleteAll);
        deleteAll.setOnClickListener(v -> onDeleteMessagesClick());

        mRecyclerView = (RecyclerView) view.findViewById(android.R.id.list);

        mInputView = (EditText) view.findViewById(R.id.input);
        mContentView = view.findViewById(R.id.content);
        mProgressView = (ContentLoadingProgressBar) view.findViewById(R.id.progress);
        mEmptyView = view.findViewById(android.R.id.empty);
        mBtnAttachments = view.findViewById(R.id.attachments);
        mBtnAttachments.setOnClickListener(v -> onAddAttachmentsClick());
        mPartnersView = (TextView) view.findViewById(R.id.partners);

        mAttachmentsView = view.findViewById(R.id.view_attachments);
        // The attachment panel starts hidden; onResume then applies the saved flag through
        // switchExtMessageView.
        mAttachmentsView.setVisibility(View.GONE);
        mContentMessagesView = view.findViewById(R.id.messages_wrapper);
        mBackToMessagesView = mAttachmentsView.findViewById(R.id.back_to_messages);
        mBackToMessagesView.setOnClickListener(v -> onBackToMessagesClick());
        view.findViewById(R.id.send).setOnClickListener(v -> onSendClick());
        mCustomTextView = mAttachmentsView.findViewById(R.id.custom_texts);
        mCustomTextView.setOnClickListener(v -> onCustomTextsClick());

        mAddNewPhotoView = mAttachmentsView.findViewById(R.id.add_new_photo);
        mAddNewPhotoView.setOnClickListener(v -> addNewPhotoClick());
        // The camera button starts disabled and grey. checkMaxNumAttachments enables it once the
        // panel is shown with fewer than the maximum number of attachments; mutate() keeps the
        // tint from affecting other users of the same drawable.
        mAddNewPhotoView.setEnabled(false);
        Drawable mDrawable_photo = mContext.getResources().getDrawable(R.drawable.camera_plus).mutate();
        mDrawable_photo.setColorFilter(mContext.getResources().getColor(R.color.content_greyed_out), PorterDuff.Mode.SRC_IN);
        mAddNewPhotoView.setImageDrawable(mDrawable_photo);

        mImageRecyclerView = mAttachmentsView.findViewById(R.id.image_list);
        mInputAttachmentView = mAttachmentsView.findViewById(R.id.input_attachments_view);
        // Every edit of the attachment text re-evaluates whether the delete button should be
        // enabled.
        mInputAttachmentView.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                checkIfContentToDeleteExists();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        mDeleteAttachmentMessageView = mAttachmentsView.findViewById(R.id.delete_msg);
        // The delete button starts disabled and grey, like the camera button;
        // checkIfContentToDeleteExists switches it.
        mDeleteAttachmentMessageView.setEnabled(false);
        Drawable mDrawable = mContext.getResources().getDrawable(R.drawable.trash_can_outline).mutate();
        mDrawable.setColorFilter(mContext.getResources().getColor(R.color.content_greyed_out), PorterDuff.Mode.SRC_IN);
        mDeleteAttachmentMessageView.setImageDrawable(mDrawable);
        mDeleteAttachmentMessageView.setOnClickListener(v -> deleteMessageWithAttachments());

        mMessageAttachmentAdapter = new MessageAttachmentAdapter(mContext, this);
        mImageRecyclerView.setAdapter(mMessageAttachmentAdapter);
        // The isSmartphone resource chooses the orientation: a vertical photo list on phones, a
        // horizontal one otherwise.
        LinearLayoutManager llm = new LinearLayoutManager(getActivity(), getResources().getBoolean(R.bool.isSmartphone) ? RecyclerView.VERTICAL : RecyclerView.HORIZONTAL, false);
        mImageRecyclerView.setLayoutManager(llm);

        mAttachmentsView.findViewById(R.id.btn_send_extmsg).setOnClickListener(v -> onSendExtMessageClick());

        return view;
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        LinearLayoutManager llm = new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false);
        // Stacking from the end anchors the chat list to the bottom, so the last messages are in
        // view when it first appears.
        llm.setStackFromEnd(true);

        mRecyclerView.setLayoutManager(llm);
        // The adapter is created here; updateUI later reads it back from the RecyclerView before
        // updating it.
        mAdapter = new CommunicationAdapter(getActivity());
        mRecyclerView.setAdapter(mAdapter);

        // Swipe delete
        RecyclerItemTouchHelper itemTouchHelper = new RecyclerItemTouchHelper(0, ItemTouchHelper.LEFT, this);
        // Drag flags are 0 and the swipe direction is LEFT only, so only a left swipe reaches
        // onSwiped.
        new ItemTouchHelper(itemTouchHelper).attachToRecyclerView(mRecyclerView);

        // The filter caps typed text at MAX_TEXT_LENGTH; sendMessage also passes the text through
        // limitMessageTextLength.
        mInputView.setFilters(new InputFilter[] {new InputFilter.LengthFilter(Message.MAX_TEXT_LENGTH)});
        // The keyboard's send action sends directly; returning false for any other action leaves
        // it to default handling.
        mInputView.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEND) {
                sendMessage(v.getText().toString());
                return true;
            } else {
                return false;
            }
        });

        mInputAttachmentView.setFilters(new InputFilter[] {new InputFilter.LengthFilter(Message.MAX_TEXT_LENGTH)});
        mInputAttachmentView.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEND) {
                sendExtMessage(v.getText().toString());
                return true;
            } else {
                return false;
            }
        });

        // Called at once, while mPartner is normally still null, so the progress indicator shows
        // until partner data arrives.
        updateUI();
    }

    @Override
    public void onResume()
    {
        super.onResume();

        ((MainActivity)getActivity()).setDrawerIndicatorEnabled(false);
        Common.updateActionbarTitle(getActivity(), R.string.ab_title_communication);
        // Restores the panel from the static flag and fills the visible input from the stored
        // draft.
        switchExtMessageView(mShowExtMessageView);
        if(mShowExtMessageView)
            updateEditText(mInputAttachmentView, ExtMessageHelper.getMessageText());
        else
            updateEditText(mInputView, ExtMessageHelper.getMessageText());
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // The draft is taken from whichever input is visible. An empty field leaves the stored
        // draft unchanged rather than clearing it.
        String msgText = "";
        if(mShowExtMessageView)
            msgText = mInputAttachmentView.getText().toString();
        else
            msgText = mInputView.getText().toString();

        if(!StringUtils.isEmpty(msgText))
            ExtMessageHelper.setMessageText(msgText);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.fragment_communication, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu)
    {
        super.onPrepareOptionsMenu(menu);
        Driver driver = Application.getInstance().getDriver();
        // Without a driver or a dispatcher phone, the call item is removed. updateUI invalidates
        // the menu, so this check runs again after data changes.
        if (driver == null || TextUtils.isEmpty(driver.getDispatcherPhone())) {
            menu.removeItem(R.id.call);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == R.id.call) {
            // This only runs when the call item survived onPrepareOptionsMenu, that is, when a
            // driver with a dispatcher phone was present.
            Common.call(getActivity(), Application.getInstance().getDriver().getDispatcherPhone());
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    private void switchExtMessageView(boolean show)
    {
        // The static flag is set before the views change, so onPause and onResume read the panel
        // that is actually shown.
        mShowExtMessageView = show;
        if(show)
        {
            mContentMessagesView.setVisibility(View.GONE);
            mAttachmentsView.setVisibility(View.VISIBLE);
            // The camera button state is checked again each time the panel opens, because the
            // attachment count may have changed meanwhile.
            checkMaxNumAttachments();
        }
        else
        {
            mContentMessagesView.setVisibility(View.VISIBLE);
            mAttachmentsView.setVisibility(View.GONE);
        }
    }

    /**
     * Enables the camera button while the attachment count is below MAX_NUM_ATTACHMENTS and
     * disables it at or above. The drawable is reloaded and tinted only when the enabled state
     * actually flips, so repeated calls with no change do nothing.
     */
    public void checkMaxNumAttachments()
    {
        if(mAddNewPhotoView != null)
        {
            if(ExtMessageHelper.getNumAttachments() < Message.MAX_NUM_ATTACHMENTS)
            {
                if(!mAddNewPhotoView.isEnabled()) {
                    mAddNewPhotoView.setEnabled(true);
                    Drawable mDrawable_photo = mContext.getResources().getDrawable(R.drawable.camera_plus).mutate();
                    mDrawable_photo.setColorFilter(mContext.getResources().getColor(R.color.text_highlight), PorterDuff.Mode.SRC_IN);
                    mAddNewPhotoView.setImageDrawable(mDrawable_photo);
                }
            }
            else
            {
                if(mAddNewPhotoView.isEnabled()) {
                    mAddNewPhotoView.setEnabled(false);
                    Drawable mDrawable_photo = mContext.getResources().getDrawable(R.drawable.camera_plus).mutate();
                    mDrawable_photo.setColorFilter(mContext.getResources().getColor(R.color.content_greyed_out), PorterDuff.Mode.SRC_IN);
                    mAddNewPhotoView.setImageDrawable(mDrawable_photo);
                }
            }
        }
    }

    public void checkIfContentToDeleteExists()
    {
        if(mDeleteAttachmentMessageView != null) {
            // Disabled only when there are no attachments and the attachment text is empty; either
            // an attachment or one typed character enables it.
            if (ExtMessageHelper.getNumAttachments() <= 0 && (mInputAttachmentView.getText() == null || mInputAttachmentView.getText().length() <= 0)) {
                mDeleteAttachmentMessageView.setEnabled(false);
                Drawable mDrawable = mContext.getResources().getDrawable(R.drawable.trash_can_outline).mutate();
                mDrawable.setColorFilter(mContext.getResources().getColor(R.color.content_greyed_out), PorterDuff.Mode.SRC_IN);
                mDeleteAttachmentMessageView.setImageDrawable(mDrawable);
            } else {
                mDeleteAttachmentMessageView.setEnabled(true);
                Drawable mDrawable = mContext.getResources().getDrawable(R.drawable.trash_can_outline).mutate();
                mDrawable.setColorFilter(mContext.getResources().getColor(R.color.text_highlight), PorterDuff.Mode.SRC_IN);
                mDeleteAttachmentMessageView.setImageDrawable(mDrawable);
            }
        }
    }

    /**
     * Sends the plain input's text; sendMessage ignores an empty field.
     */
    public void onSendClick()
    {
        sendMessage(mInputView.getText().toString());
    }

    public void onSendExtMessageClick()
    {
        sendExtMessage(mInputAttachmentView.getText().toString());
    }

    public void onDeleteMessagesClick()
    {
        // Only asks for confirmation; the deletion itself runs in the DeleteMessagesEvent handler.
        ConfirmDeleteMessagesDialogFragment.newInstance().show(getFragmentManager(), "dialog-delete-messages");
    }

    public void onAddAttachmentsClick()
    {
        // The panel is switched first. Plain text, if any, then replaces the draft, and the
        // attachment input shows the draft; with an empty plain field, any earlier draft reappears
        // there.
        switchExtMessageView(true);
        String msgText = mInputView.getText().toString();
        if(!StringUtils.isEmpty(msgText))
            ExtMessageHelper.setMessageText(msgText);
        updateEditText(mInputAttachmentView, ExtMessageHelper.getMessageText());
    }

    private void deleteMessageWithAttachments()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext, R.style.AlertDialogStyleDiag);
        builder.setMessage(getResources().getString(R.string.cf_drv_add_msg_delete_msg));

        builder.setPositiveButton(getResources().getString(R.string.yes), (dialog, which) -> {
            // Clears every attachment and the draft, then empties both inputs, because the draft
            // backs both of them.
            mMessageAttachmentAdapter.deleteEverything();
            ExtMessageHelper.setMessageText(null);
            updateEditText(mInputView, ExtMessageHelper.getMessageText());
            updateEditText(mInputAttachmentView, ExtMessageHelper.getMessageText());
        });

        builder.setNegativeButton(getResources().getString(R.string.no), null);
        builder.show();
    }

    public void addNewPhotoClick()
    {
        File externalFile = FileAccessHelper.getExternalFile(Application.getInstance(), null, "pictures/");
        // Timestamping the name with the current milliseconds gives each capture a distinct file.
        File file = FileAccessHelper.getFile(externalFile, "msg_pic_" + new Date().getTime() + ".jpg");

        // The target file is handed to ExtMessageHelper before the camera starts.
        ExtMessageHelper.requestFileFormCamera(file);

        Intent generated_intent  = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The authority is the package name plus ".fileProvider", so it has to match the
        // FileProvider declared for this app.
        Uri intenturi = FileProvider.getUriForFile(getContext(), getContext().getApplicationContext().getPackageName() + ".fileProvider", file);

        // On API 21 and below the URI is also attached as ClipData with write and read grants;
        // newer versions get only the read flag on the intent.
        if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP)
        {
            generated_intent.setClipData(ClipData.newRawUri("", intenturi));
            generated_intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        else
        {
            generated_intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }

        generated_intent.putExtra(MediaStore.EXTRA_OUTPUT, intenturi);
        ((Activity) getContext()).startActivityForResult(generated_intent, Application.Requests.TAKE_MESSAGE_ATTACHMENT_PICTURE);
    }

    private void onBackToMessagesClick()
    {
        // This mirrors onAddAttachmentsClick: non-empty attachment text replaces the draft, and
        // the plain input then shows the draft.
        switchExtMessageView(false);
        String msgText = mInputAttachmentView.getText().toString();
        if(!StringUtils.isEmpty(msgText))
            ExtMessageHelper.setMessageText(msgText);
        updateEditText(mInputView, ExtMessageHelper.getMessageText());
    }

    private void onCustomTextsClick()
    {
        // Opens the picker with the driver's custom messages; updateUI shows this button only when
        // there is at least one.
        SelectMessageDialogFragment.newInstance(Application.getInstance().getDriver().getCustomMessages()).show(getFragmentManager(), "dialog-custom-messages");
    }

    public void onEventMainThread(StatusNotification statusNotification)
    {
        // Only MESSAGE_STATUS_CHANGED notifications trigger a reload; all other types are ignored.
        if (statusNotification.getType() == StatusNotification.Type.MESSAGE_STATUS_CHANGED) {
            // reload this partner assuming the notification catched also messages for other partners
            refreshMessages();
        }
    }

    public void onEventMainThread(CustomMessageEvent event)
    {
        // The chosen text plus a trailing space goes into both inputs, so it is present whichever
        // panel is visible, and the cursor is placed after it.
        mInputView.setText(String.format("%1$s ",event.getMessage()));
        mInputView.setSelection(mInputView.length());

        mInputAttachmentView.setText(String.format("%1$s ", event.getMessage()));
        mInputAttachmentView.setSelection(mInputView.length());
    }

    public void onEventMainThread(NewMessageEvent event)
    {
        // The flag is set before the reload, so the next updateUI scrolls to the newest item.
        mScrollToEndOfMessageList = true;

        refreshMessages();
    }

    public void onEventMainThread(DriverUpdatedEvent event)
    {
        updateUI();
    }

    public void onEventMainThread(ChatPartnerEvent event)
    {
        // The only place mPartner is assigned; the redraw follows immediately.
        mPartner = event.getPartner();
        updateUI();
    }

    public void onEventMainThread(DeleteMessagesEvent event)
    {
        // The list is cleared locally at once, before the delete-all request is sent.
        mAdapter.removeAllItems();
        sendDeleteAllRequest();
    }

    private void setMessagesAsRead()
    {
        if (mPartner != null) {
            // newInstance stores only "partner-id", so fragments created there fall back to the
            // logged-in driver id.
            String driverId = getArguments().getString("driver-id", Common.getLoggedInDriverId(getActivity()));

            boolean didSetMessageAsRead = false;
            // nonNullIterable lets a null message list loop zero times.
            for(Message m : eu.ralvara.common.helper.Common.nonNullIterable(mPartner.getMessages())) {
                // only messages addressed to this driver are marked as read
                if ("you".equalsIgnoreCase(m.getRecipient()) || driverId.equals(m.getRecipient())) {

                    // Messages already at state 4, the value this action sends, are skipped, so
                    // repeated updateUI calls send nothing new. For example, three incoming
                    // messages with two not at 4 produce two status actions and then one DRIVER
                    // request.
                    if(m.getState() != 4) {
                        ((ServiceConnectedActivity)getActivity()).sendMessage(
                                MessageHelper.createMessage(new DriverAction(driverId, DriverAction.Type.CHANGE_OF_STATUS, m.getUniqueId(), "ChatMessage", "4"))
                        );
                        didSetMessageAsRead = true;
                    }
                }
            }

            // request updated driver data
            if (didSetMessageAsRead) {
                ((ServiceConnectedActivity) getActivity()).sendMessage(
                        MessageHelper.createMessage(new RequestData(RequestData.Type.DRIVER, Common.getLoggedInDriverId(getActivity())))
                );
            }
        }
    }

    /**
     * The callback is empty; this call produces no result inside the fragment itself.
     */
    private void refreshMessages()
    {
        ((ServiceConnectedActivity)getActivity()).sendMessage(
            MessageHelper.createMessage(new RequestData(RequestData.Type.PARTNER, getArguments().getString("partner-id"))), message -> {}, 30000L
        );
    }

    private void updateUI()
    {
        Driver driver = Application.getInstance().getDriver();
        // The custom-texts button is visible only when the driver has at least one custom message.
        mCustomTextView.setVisibility((driver != null && driver.getCustomMessages() != null && driver.getCustomMessages().size() > 0) ? View.VISIBLE : View.GONE);

        // The partner label is set only when this fragment's partner is the driver's first chat
        // partner; otherwise the label keeps its current text. The "partner-id" argument must be
        // non-null here.
        if (driver != null && driver.getChatPartners() != null && !driver.getChatPartners().isEmpty()
                && getArguments().getString("partner-id").equalsIgnoreCase(driver.getChatPartners().get(0).getUniqueId())) {
            mPartnersView.setText(driver.getChatPartners().get(0).getDescription());
        }

        if (mPartner != null) {
            mProgressView.hide();
            mContentView.setVisibility(View.VISIBLE);
            // Reads the adapter back from the RecyclerView rather than relying on the field.
            mAdapter = (CommunicationAdapter) mRecyclerView.getAdapter();
            mAdapter.update(mPartner.getMessages());

            // A null or empty message list shows the empty view instead of the list.
            if (eu.ralvara.common.helper.Common.nonNullCollection(mPartner.getMessages()).isEmpty()) {
                mRecyclerView.setVisibility(View.GONE);
                mEmptyView.setVisibility(View.VISIBLE);
            } else {
                mRecyclerView.setVisibility(View.VISIBLE);
                mEmptyView.setVisibility(View.GONE);
            }
        } else {
            mProgressView.show();
            mContentView.setVisibility(View.GONE);
        }

        // Runs on every redraw, including those from DriverUpdatedEvent; the state check above
        // keeps it from resending.
        setMessagesAsRead();

        // Invalidating the menu re-runs onPrepareOptionsMenu, so the call item follows driver
        // changes.
        getActivity().supportInvalidateOptionsMenu();

        if(mScrollToEndOfMessageList){
            // Scrolls to the last index; for example, 10 items scroll to position 9.
            int scrollTo = mRecyclerView.getAdapter().getItemCount() -1;
            mRecyclerView.smoothScrollToPosition(scrollTo);
            mScrollToEndOfMessageList = false;
        }

        // The plain input is rewritten from the stored draft only while the attachment view hides it.
        if (mShowExtMessageView)
            updateEditText(mInputView, ExtMessageHelper.getMessageText());
    }

    private void sendDeleteAllRequest()
    {
        String driverId = Common.getLoggedInDriverId(mContext);
        DriverAction driverAction = new DriverAction();
        driverAction.setUniqueIdDriver(driverId);
        // Only the driver id and the type are set; no message ids are sent for a delete-all.
        driverAction.setType(DriverAction.Type.DELETE_ALL_MESSAGE_REQUEST);
        ((ServiceConnectedActivity) mContext).sendMessage(MessageHelper.createMessage(driverAction));
    }

    private void sendDeleteRequest(List<String> messageIds)
    {
        String driverId = Common.getLoggedInDriverId(mContext);
        DriverAction driverAction = new DriverAction();
        driverAction.setUniqueIdDriver(driverId);
        driverAction.setType(DriverAction.Type.DELETE_MESSAGE_REQUEST);
        // Ids are joined with commas, so ["a","b"] becomes "a,b"; a null list sends the action
        // without value1.
        if(messageIds != null)
            driverAction.setValue1(TextUtils.join(",", messageIds));
        ((ServiceConnectedActivity) mContext).sendMessage(MessageHelper.createMessage(driverAction));
    }

    private void sendMessage(String messageText)
    {
        // Null or empty text sends nothing and shows no message, unlike sendExtMessage, which
        // shows a toast.
        if (messageText != null && messageText.length() > 0) {
            String driverId = Common.getLoggedInDriverId(getActivity());
            DriverAction driverAction = new DriverAction();
            driverAction.setType(DriverAction.Type.CHAT_MESSAGE);
            driverAction.setId(getArguments().getString("partner-id"));
            driverAction.setValue1(Message.limitMessageTextLength(messageText));
            driverAction.setUniqueIdDriver(driverId);
            ((ServiceConnectedActivity) getActivity()).sendMessage(MessageHelper.createMessage(driverAction));

            // Both inputs and the draft are cleared, so onPause and onResume do not bring back
            // text that was already sent.
            mInputView.setText(null);
            mInputAttachmentView.setText(null);

            // Hiding keyboard once the message was sent.
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(mInputView.getWindowToken(), 0);

            // The scroll itself happens on the next updateUI.
            mScrollToEndOfMessageList = true;
            ExtMessageHelper.setMessageText(null);
        }
    }

    private void sendExtMessage(String messageText)
    {
        if (messageText != null && messageText.length() > 0) {
            String driverId = Common.getLoggedInDriverId(getActivity());
            DriverAction driverAction = new DriverAction();
            driverAction.setType(DriverAction.Type.EXT_CHAT_MESSAGE);
            driverAction.setId(getArguments().getString("partner-id"));
            // value1 carries the JSON built from the trimmed text and the active attachments, and
            // value2 is set to "msg_pic".
            driverAction.setValue1(ExtMessageHelper.buildJsonStringFromMessage(Message.limitMessageTextLength(messageText), ExtMessageHelper.getActiveAttachments()));
            driverAction.setValue2("msg_pic");
            driverAction.setUniqueIdDriver(driverId);
            ((ServiceConnectedActivity) getActivity()).sendMessage(MessageHelper.createMessage(driverAction));
            mInputAttachmentView.setText(null);
            mInputView.setText(null);

            // Hiding keyboard once the message was sent.
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(mInputAttachmentView.getWindowToken(), 0);

            mScrollToEndOfMessageList = true;
            // After sending, the attachments are reset, the photo list is redrawn, the draft is
            // cleared and the plain panel returns.
            ExtMessageHelper.resetAttachments();
            mMessageAttachmentAdapter.notifyDataSetChanged();
            ExtMessageHelper.setMessageText(null);
            switchExtMessageView(false);
        }
        else
            Toast.makeText(mContext, mContext.getResources().getString(R.string.cf_drv_add_msg_text), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onSwiped(final RecyclerView.ViewHolder viewHolder, int direction, final int position)
    {
        if (mDeletionHelper == null) {
            // Built from the adapter's current list on the first swipe of a snackbar period,
            // before any item is removed.
            mDeletionHelper = new MessageAdapterPositionHelper(mAdapter.getMessages());
        }
        // The message is marked before removeItem below, while position still indexes the
        // unchanged adapter list.
        mDeletionHelper.markMessageForDeletion(mAdapter.getMessages().get(position));
        int deletableMessages = mDeletionHelper.getNumberOfMessagesToDelete();
        // The count includes earlier swipes still pending; for example, two swipes before
        // dismissal show 2 with the plural string.
        String message = getString(deletableMessages > 1 ? R.string.messaging_messages_deleted : R.string.messaging_message_deleted);
        Snackbar snackbar = Snackbar.make(mContentView, deletableMessages + " " + message, Snackbar.LENGTH_LONG);
        // Undo redraws the adapter from the helper's list; the ACTION dismissal then discards the
        // helper without sending anything.
        snackbar.setAction(getString(R.string.messaging_message_undo), view -> mAdapter.update(mDeletionHelper.getMessageList()));

        View sbView = snackbar.getView();

        sbView.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.bg_content));
        TextView textView = sbView.findViewById(com.google.android.material.R.id.snackbar_text);
        textView.setTextColor(ContextCompat.getColor(getContext(), R.color.text_default));
        // Only removes the row from view; the server request waits for the snackbar's dismissal.
        mAdapter.removeItem(position);

        snackbar.setActionTextColor(getResources().getColor(R.color.text_accentbright));

        // the marked messages are only deleted on the server when the snackbar times out or is dismissed manually
        snackbar.addCallback(new Snackbar.Callback(){

            @Override
            public void onDismissed(Snackbar snackbar, int event) {
                // Only TIMEOUT, MANUAL and SWIPE send the delete request and reset the helper;
                // ACTION resets it without sending. After a
                // CONSECUTIVE dismissal the marks stay, so the next snackbar's request includes
                // them too.
                switch (event) {
                    case DISMISS_EVENT_ACTION:
                        //User pressed the snackbar action.
                        ///Don't execute deletion
                        Log.d("dismissevent","DISMISS_EVENT_ACTION");
                        // The next swipe then builds a new helper from the restored list.
                        mDeletionHelper = null;
                        break;
                    case DISMISS_EVENT_CONSECUTIVE:
                        //Snackbar with the same id was called.
                        Log.d("dismissevent","DISMISS_EVENT_CONSECUTIVE");
                        break;
                    case DISMISS_EVENT_MANUAL:
                        //Snackbar.dismiss()-Method was called.
                        Log.d("dismissevent","DISMISS_EVENT_MANUAL");
                        if (mDeletionHelper != null) {
                            sendDeleteRequest(mDeletionHelper.getUniqueMessageIdsOfMessagesToDelete());
                        }
                        mDeletionHelper = null;
                        break;
                    case DISMISS_EVENT_SWIPE:
                        //Snackbar was swiped out by user.
                        Log.d("dismissevent","DISMISS_EVENT_SWIPE");
                        if (mDeletionHelper != null) {
                            sendDeleteRequest(mDeletionHelper.getUniqueMessageIdsOfMessagesToDelete());
                        }
                        mDeletionHelper = null;
                        break;
                    case DISMISS_EVENT_TIMEOUT:
                        //Snackbar timed out.
                        Log.d("dismissevent","DISMISS_EVENT_TIMEOUT");
                        if (mDeletionHelper != null) {
                            sendDeleteRequest(mDeletionHelper.getUniqueMessageIdsOfMessagesToDelete());
                        }
                        mDeletionHelper = null;
                        break;
                }
            }



        });
        snackbar.show();
    }

    public void onEventMainThread(MessageAttachmentEvent messageAttachmentEvent)
    {
        // Events without an image file are ignored.
        if(messageAttachmentEvent.imageFile != null)
        {
            AsyncTask<File, Integer, String> newPhotoTask = new AsyncTask<File, Integer, String>() {
                @Override
                protected String doInBackground(File... files) {
                    // Scaling runs off the main thread, and its String result is what gets added
                    // to the photo list.
                    return PhotoCompressHelper.executePhotoScalingTask(files[0]);
                }

                @Override
                protected void onPostExecute(String result) {
                    MessageAttachmentAdapter msg_attachment_adapter = (MessageAttachmentAdapter) mImageRecyclerView.getAdapter();
                    // onPostExecute runs on the main thread, so the adapter can be changed here.
                    msg_attachment_adapter.addPhoto(result);
                }
            };
            newPhotoTask.execute(messageAttachmentEvent.imageFile);
        }
    }

    private void updateEditText(final EditText editText, final String text)
    {
        // A null text gives an empty field with the cursor at 0; otherwise the cursor is placed at
        // the end of the text.
        editText.setText(text != null ? text : "");
        editText.setSelection(text != null ? text.length() : 0);
    }

    @Override
    public void OnNumAttachmentsChanged()
    {
        // A change in the attachment count affects both the camera limit and whether there is
        // anything to delete.
        checkMaxNumAttachments();
        checkIfContentToDeleteExists();
    }
}
