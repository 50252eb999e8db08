/*
 * Relays driver chat messages and alarms between the runtime's event bus and the connected UI
 * clients. trigger() reads incoming AppEvents: GATS messages from the Comm service are decoded by
 * their Macro number and republished as public events to the Messages, AlarmMgr or DrvData
 * components. Success and update events from Messages and AlarmMgr become StatusNotifications that
 * the UiController broadcasts to all clients, sent through a throttler that onTimer() advances.
 * Client requests go the other way: handleChatMessage and handleExtChatMessage publish a send
 * request and then answer with the whole chat through handleRequestData, which queries the stored
 * messages and wraps them in one Partner.
 */
package com.solmetor.lib.proxy.common.appmgr.handler;

import android.content.Context;
import android.os.Messenger;

import com.torlerel.android.comp.messages.ExtMessageHelper;
import com.torlerel.android.comp.picmgr.IPictureMgr;
import com.torlerel.rt.core.Component;
import com.torlerel.rt.core.Trace;
import com.torlerel.rt.core.event.AppEvent;
import com.torlerel.rt.core.fvdata.FvDataArray;
import com.torlerel.rt.core.fvdata.FvDataList;
import com.torlerel.rt.core.fvdata.FvDataLong;
import com.torlerel.rt.core.fvdata.FvDataString;
import com.torlerel.rt.core.fvdata.IFvData;
import com.torlerel.rt.core.msg.ETFMessage;
import com.torlerel.rt.core.util.StringUtils;
import com.torlerel.rt.core.util.TokenStringParser;
import com.solmetor.lib.proxy.common.R;
import com.solmetor.lib.proxy.common.appmgr.QueryUtilities;
import com.solmetor.lib.proxy.common.appmgr.ThrottledRunnerMgr;
import com.solmetor.lib.proxy.common.appmgr.UiController;

import eu.ralvara.common.model.Alarm;
import eu.ralvara.common.model.DriverAction;
import eu.ralvara.common.model.Message;
import eu.ralvara.common.model.Partner;
import eu.ralvara.common.model.RequestData;
import eu.ralvara.common.model.StatusNotification;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Handler that is used in order to handle stuff related to messages. Its main responsibilities are:
 * - receive messages
 * - send different messages
 * - delete existing messages
 */
public class MessagesHandler {
    /**
     * Only one chat partner is modelled: this id is the remote side of every message sent or
     * received here and the Partner id in replies, while LOCAL_CHAT_ID is the local side.
     */
    public static final String CHAT_PARTNER_DEFAULT_ID = "1";
    public static final String LOCAL_CHAT_ID = "you";
    private static final String TAG = "MessagesHdlr";

    private final Component mParent;
    private final UiController mUiController;
    private final Context mContext;
    /**
     * Shared by every notification in trigger(), where each runnable is registered under its own
     * key ("MSG_NEW", "MSG_STATE", "ALARM"); onTimer() feeds it ticks.
     */
    private final ThrottledRunnerMgr mThrottledRunner = new ThrottledRunnerMgr(5);

    public MessagesHandler(Component parent, UiController uiController, Context context) {
        this.mParent = parent;
        this.mUiController = uiController;
        this.mContext = context;
    }

    /**
     * Dispatches on service, element and event name, and events that match no branch are ignored.
     * The payload must be an AppEvent and its mService, mElement and mEvent must be non-null,
     * because equals is called on them directly.
     */
    public void trigger(ETFMessage etf_msg) {
        AppEvent appEvent = (AppEvent) etf_msg.getPayload();
        if (appEvent.mService.equals("Comm")) {
            if (appEvent.mElement.equals("GatsMsg")) {
                if (appEvent.mEvent.equals("Received_IND")) {
                    if (appEvent.mData instanceof FvDataList) {
                        FvDataList data = (FvDataList) appEvent.mData;
                        try {
                            // getItemOrThrow throws when a field is missing or has another type,
                            // and the catch below only logs, so a malformed message is dropped
                            // without publishing anything; only MessageType 1 is processed.
                            Long msgType = data.getItemOrThrow("MessageType", FvDataLong.class).mValue;
                            if (msgType == 1) {
                                Long msgId = data.getItemOrThrow("Macro", FvDataLong.class).mValue;
                                byte[] binary = data.getItemOrThrow("Binary", FvDataArray.class).mValue;
                                long unit0time = data.getItemOrThrow("Unit0Time", FvDataLong.class).mValue;

                                if (msgId == 0) {
                                    // Macro 0 is free text; ISO-8859-1 maps every byte to exactly
                                    // one character, so any byte sequence decodes, and it is
                                    // stored as a message from the partner to the local side.
                                    String text = new String(binary, "ISO-8859-1");

                                    // DocContext copies OrderId, ApplId and GATSCtx from the
                                    // incoming data, so the stored message carries the same
                                    // context items it arrived with.
                                    mParent.sendPublicAppEventMessage("Messages", "Received", "REQ",
                                            new FvDataList.Builder("List").insertList(
                                                            new FvDataList.Builder("message")
                                                                    .insertString("Sender", CHAT_PARTNER_DEFAULT_ID)
                                                                    .insertString("Recipient", LOCAL_CHAT_ID)
                                                                    .insertList(new FvDataList("DocContext")
                                                                            .insertItem(data.getItem("OrderId"))
                                                                            .insertItem(data.getItem("ApplId"))
                                                                            .insertItem(data.getItem("GATSCtx")))
                                                                    .insertString("Content", text)
                                            ).toFvList()
                                    );
                                } else if (msgId == 31) {
                                    // Macro 31 payloads are token strings: only content type "37"
                                    // with a non-empty "171" value is forwarded, as a DrvLicCheck
                                    // indication carrying that text, and anything else is dropped.
                                    FvDataList content = TokenStringParser.parse(binary);
                                    String contentType = content.getValueAsString("170", null);

                                    if (!StringUtils.isEmpty(contentType) && "37".equals(contentType)) {
                                        String text = content.getValueAsString("171", null);

                                        if (!StringUtils.isEmpty(text)) {
                                            mParent.sendPublicAppEventMessage("DrvData", "DrvLicCheck", "IND",
                                                    new FvDataString("content", text));
                                        }
                                    }
                                } else if (msgId == 79) {
                                    // Macro 79 carries alarms in two formats, told apart by
                                    // whether token "170" is present; a present content type other
                                    // than "0" publishes nothing.
                                    FvDataList content = TokenStringParser.parse(binary);
                                    String contentType = content.getValueAsString("170", null);
                                    if (contentType != null) {
                                        if ("0".equals(contentType)) {
                                            // alarm with content type 0, use values 170(conttype) and 171(content)
                                            String text = content.getValueAsString("171", "");
                                            // Cuts anything after the last closing brace, e.g.
                                            // "{a:1}xx" becomes "{a:1}"; text with no "}" at all
                                            // gives lastIndexOf -1, which never equals length-1
                                            // for non-empty text, so it becomes the empty string.
                                            if (!StringUtils.isEmpty(text) && text.lastIndexOf("}") != (text.length() - 1)) {
                                                text = text.substring(0, text.lastIndexOf("}") + 1);
                                            }

                                            // Published as a TCC text alarm whose EventTime is
                                            // Unit0Time written as a decimal string; Asset is left
                                            // empty.
                                            mParent.sendPublicAppEventMessage("AlarmMgr", "Received", "REQ",
                                                    new FvDataList.Builder("List").insertList(
                                                                    new FvDataList.Builder("message")
                                                                            .insertString("Type", Integer.toString(Alarm.ALARM_TYPE_TCC_TEXT))
                                                                            .insertList(new FvDataList("DocContext")
                                                                                    .insertItem(data.getItem("OrderId"))
                                                                                    .insertItem(data.getItem("ApplId"))
                                                                                    .insertItem(data.getItem("GATSCtx")))
                                                                            .insertString("Asset", "") // todo: get asset name if possible
                                                                            .insertString("Content", text)
                                                                            .insertString("EventTime", Long.toString(unit0time))
                                                    ).toFvList()
                                            );
                                        }
                                    } else {
                                        // alarm without content type, use binary instead
                                        String text = new String(binary, "ISO-8859-1");
                                        String assetName = "";
                                        // Only the first colon splits, e.g. "TRL1:Temp high" gives
                                        // asset "TRL1" and content "Temp high"; text without a
                                        // colon keeps an empty asset and the whole text as
                                        // content.
                                        if (text.indexOf(":") != -1) {
                                            // separate the asset name in text
                                            assetName = text.substring(0, text.indexOf(":"));
                                            text = text.substring(text.indexOf(":") + 1);
                                        }
                                        // todo: check undecoded data for adas alarm
                                        mParent.sendPublicAppEventMessage("AlarmMgr", "Received", "REQ",
                                                new FvDataList.Builder("List").insertList(
                                                                new FvDataList.Builder("message")
                                                                        .insertString("Type", Integer.toString(Alarm.ALARM_TYPE_COOLUNIT))
                                                                        .insertList(new FvDataList("DocContext")
                                                                                .insertItem(data.getItem("OrderId"))
                                                                                .insertItem(data.getItem("ApplId"))
                                                                                .insertItem(data.getItem("GATSCtx")))
                                                                        .insertString("Asset", assetName)
                                                                        .insertString("Content", text)
                                                                        .insertString("EventTime", Long.toString(unit0time))
                                                ).toFvList()
                                        );
                                    }
                                }
                            }
                        } catch (Exception e) {
                            // Also catches errors from the token parser and the event builders, so
                            // any failure in this branch ends as a log line only.
                            Trace.e(TAG, "GatsMsg format error", e);
                        }
                    }
                }
            }
        } else if (appEvent.mService.equals ("Messages")) {
            if (appEvent.mElement.equals("Received")) {
                // The Messages component's success indication for a received message becomes a
                // NEW_MESSAGE_RECEIVED broadcast for the single partner, throttled under
                // "MSG_NEW".
                if (appEvent.mEvent.equals("Success_IND")) {
                    mThrottledRunner.runThrottled(new Runnable() {
                        @Override
                        public void run() {
                            // we currently don't check the partner ID, as only 1 partner exists
                            mUiController.sendToAllClients(
                                    new StatusNotification(
                                            StatusNotification.Type.NEW_MESSAGE_RECEIVED,
                                            CHAT_PARTNER_DEFAULT_ID));
                        }
                    }, "MSG_NEW");

                }
            } else if (appEvent.mElement.equals("Update")) {
                // Message state changes are throttled under their own "MSG_STATE" key and
                // broadcast as MESSAGE_STATUS_CHANGED.
                if (appEvent.mEvent.equals("IND")) {
                    mThrottledRunner.runThrottled(new Runnable() {
                        @Override
                        public void run() {
                            // we currently don't check the partner ID, as only 1 partner exists
                            mUiController.sendToAllClients(
                                    new StatusNotification(
                                            StatusNotification.Type.MESSAGE_STATUS_CHANGED,
                                            CHAT_PARTNER_DEFAULT_ID));
                        }
                    }, "MSG_STATE");
                }
            }
        } else if (appEvent.mService.equals("AlarmMgr")) {
            if (appEvent.mElement.equals("Received")) {
                if (appEvent.mEvent.equals("Success_IND")) {
                    // Alarms are throttled under "ALARM" and sent with a null partner id.
                    mThrottledRunner.runThrottled(new Runnable() {
                        @Override
                        public void run() {
                            // inform all clients that a new alarm has been received
                            mUiController.sendToAllClients(
                                    new StatusNotification(
                                            StatusNotification.Type.NEW_ALARM_RECEIVED,
                                            null));
                        }
                    }, "ALARM");
                }
            }
        }
    }

    /**
     * Advances the throttler shared by all notifications from trigger() by one tick; how often
     * this runs is decided by the caller.
     */
    public void onTimer() {
        mThrottledRunner.onTimer(1);
    }

    /**
     * Builds the full chat history with the single partner and replies on replyTo with the given
     * transaction number. Any exception, from the query or from parsing a record, turns the whole
     * reply into sendReplyFailure, so a partial list is never sent.
     */
    public void handleRequestData(final Messenger replyTo, final RequestData reqData, final int transactionNumber) {
        FvDataList msgList;
        try {
            msgList = QueryUtilities.queryAllMessages(mUiController.getTransactionManager(),
                    mParent.mCompId, LOCAL_CHAT_ID, CHAT_PARTNER_DEFAULT_ID);

            ArrayList<Message> messages = new ArrayList<Message>();
            // Entries that aren't FvDataList records are skipped.
            for (IFvData dataItem : msgList) {
                if (dataItem instanceof FvDataList) {
                    FvDataList content = (FvDataList) dataItem;
                    // A missing Type reads as "0" and parses to 0, while a non-numeric Type such
                    // as "x" falls back to 1.
                    String typeString = content.getValueAsString("Type", "0");
                    int type;
                    try {
                        type = Integer.parseInt(typeString);
                    } catch (NumberFormatException nfe) {
                        type = 1;
                    }
                    String stateString = content.getValueAsString("State", "");
                    String contentString = content.getValueAsString("Content", "");

                    Message msg;
                    // type 3: message content is JSON with attachment
                    if (type == 3) {
                        // The localized attachment label is passed to the helper, which builds the
                        // Message from the JSON content.
                        msg = ExtMessageHelper.getMessageFromJson(contentString,
                                mContext.getResources().getString(R.string.cfd_msg_attachment));
                    } else {
                        msg = new Message();
                        msg.setContent(contentString);
                    }
                    // put all the fields from the record into the message
                    msg.setType(type);
                    // Translated through getChatMessageUiState, e.g. component state "11" becomes
                    // UI state 2.
                    msg.setState(getChatMessageUiState(stateString));
                    // The record's feature value serves as the message's unique id.
                    msg.setUniqueId(content.getFeature());
                    msg.setSender(content.getValueAsString("Sender", ""));
                    msg.setRecipient(content.getValueAsString("Recipient", ""));
                    // CreationTime is read as epoch milliseconds: a missing value gives the epoch
                    // itself, and a non-numeric one throws into the outer catch. The receive time
                    // reuses the same value.
                    msg.setCreateTime(new Date(Long.valueOf(content.getValueAsString("CreationTime", "0"))));
                    msg.setReceiveTime(new Date(Long.valueOf(content.getValueAsString("CreationTime", "0"))));
                    messages.add(msg);
                }
            }

            // All messages go into one Partner, named with the localized dispatch string and
            // carrying the default partner id.
            Partner p = new Partner();
            p.setName(mContext.getString(R.string.dispatch));
            p.setUniqueId(CHAT_PARTNER_DEFAULT_ID);
            p.setMessages(messages);

            mUiController.sendReplySuccess(replyTo, p, transactionNumber);
        } catch (Exception e) {
            Trace.e(TAG, "Error Query All Messages", e);
            mUiController.sendReplyFailure(replyTo);
        }
    }

    /**
     * Publishes a send request with context "AppMgr" from the local side to the partner, with the
     * driver's text taken from getValue1(). It then answers the client with the refreshed chat
     * under the same transaction number.
     */
    public void handleChatMessage(Messenger replyTo, DriverAction action, int transactionNumber) {
        mParent.sendPublicAppEventMessage("Messages", "Send", "REQ",
                new FvDataList.Builder("List").insertString("Ctx", "AppMgr").insertList(
                                new FvDataList.Builder("Message")
                                        .insertString("Sender", LOCAL_CHAT_ID)
                                        .insertString("Recipient", CHAT_PARTNER_DEFAULT_ID)
                                        .insertString("Content", action.getValue1())
                ).toFvList()
        );

        // send back all messages for this chat
        handleRequestData(replyTo, new RequestData(), transactionNumber);
    }

    /**
     * Works like handleChatMessage but publishes a "SendExt" event and adds getValue2() as
     * RefIdFilter.
     */
    public void handleExtChatMessage(Messenger replyTo, DriverAction action, int transactionNumber) {
        mParent.sendPublicAppEventMessage("Messages", "SendExt", "REQ",
                new FvDataList.Builder("List").insertString("Ctx", "AppMgr").insertList(
                                new FvDataList.Builder("Message")
                                        .insertString("Sender", LOCAL_CHAT_ID)
                                        .insertString("Recipient", CHAT_PARTNER_DEFAULT_ID)
                                        .insertString("Content", action.getValue1())
                                        .insertString("RefIdFilter", action.getValue2())
                ).toFvList()
        );

        // send back all messages for this chat
        handleRequestData(replyTo, new RequestData(), transactionNumber);
    }

    public void cleanupMsgPictures() {
        // delete the message pictures received earlier
        IPictureMgr pictureMgr = (IPictureMgr) com.torlerel.rt.core.Runtime.getComponent("PicMgr");
        // PicMgr is looked up at call time; if no such component is registered, nothing is
        // deleted.
        if (pictureMgr != null) {
            pictureMgr.deletePictures("msg_pic");
        }
    }

    // maps the component's message state to the UI message state
    private int getChatMessageUiState(String componentState) {
        // Component state codes map as "2"→4, "11"→2, "12"→3, and "99" stays 99; anything else,
        // including the "" read when State is missing, becomes 1.
        switch (componentState) {
            case "2":
                return 4;
            case "11":
                return 2;
            case "12":
                return 3;
            case "99":
                return 99;
            default:
                return 1;
        }
    }

    /**
     * Expects a comma-separated id list, e.g. "12,15" yields two MessageId entries in one Delete
     * request, and each id is passed on unchanged.
     */
    public void handleDeleteMessage(String stringContent) {
        // delete specific messages and inform Messages component
        List<String> messages = StringUtils.splitAtChar(stringContent, ',', 0);

        FvDataList.Builder listBuilder = new FvDataList.Builder("List");
        for (String message : messages) {
            listBuilder.insertItem(new FvDataString("MessageId", message));
        }
        mParent.sendPublicAppEventMessage("Messages", "Delete", "REQ", listBuilder.toFvList());
    }

    public void handleDeleteAllMessages() {
        // delete all messages in this chat in Messages component
        FvDataList.Builder listBuilder = new FvDataList.Builder("List");
        // DeleteAll needs no ids, so the request carries an empty list.
        mParent.sendPublicAppEventMessage("Messages", "DeleteAll", "REQ", listBuilder.toFvList());
    }
}
