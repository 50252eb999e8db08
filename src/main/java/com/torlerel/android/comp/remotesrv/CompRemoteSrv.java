/*
 * Picks backend messages of type 1 and macro 127 out of the "Comm"/"GatsMsg" events and decodes
 * their bytes as ISO-8859-1 text. If the text starts with an enabled prefix, the prefix is
 * stripped and the rest is parsed as XML naming a service, element, event and optional data. That
 * request is sent through a request/response transaction. On success the first result is repacked
 * into a "Message" list, streamed back to XML under the same prefix and sent to the backend as
 * macro 127 with type 2. The shared transaction manager gets every incoming event before any
 * filtering, and is advanced by timer 1.
 */
package com.torlerel.android.comp.remotesrv;

import com.torlerel.android.util.FvDataXmlStreamer;
import com.torlerel.android.util.GatsMacroSender;
import com.torlerel.rt.core.Component;
import com.torlerel.rt.core.Trace;
import com.torlerel.rt.core.event.AppEvent;
import com.torlerel.rt.core.fvdata.FvDataArray;
import com.torlerel.rt.core.fvdata.FvDataList;
import com.torlerel.rt.core.fvdata.FvDataLong;
import com.torlerel.rt.core.fvdata.FvDataString;
import com.torlerel.rt.core.fvdata.IFvData;
import com.torlerel.rt.core.msg.AppEventSubscriber;
import com.torlerel.rt.core.msg.ETFMessage;
import com.torlerel.rt.core.msg.Messaging;
import com.torlerel.rt.core.transaction.ActionFailedException;
import com.torlerel.rt.core.transaction.SimpleRequestResponseAction;
import com.torlerel.rt.core.transaction.Transaction;
import com.torlerel.rt.core.transaction.TransactionManager;
import com.torlerel.rt.core.util.StringUtils;

import java.io.StringReader;
import java.util.List;

/**
 * Component triggering transaction to execute server requests from backend.
 * The server requests are received in form of backend messages (GatsMsg)
 * with macro number 127, and where the content starts with ("xml::fv::srv::")
 * or ("xml::fv::appsrv::").
 */
public class CompRemoteSrv extends Component {
    public static final String TAG = "RemoteSrv";

    /**
     * prefix of macro 127 config messages
     */
    private static final String XML_PREFIX_CONFIG = "xml::fv::srv::";

    /**
     * prefix of macro 127 event messages
     */
    private static final String XML_PREFIX_EVENT = "xml::fv::appsrv::";

    /**
     * Shared state: trigger feeds it every incoming app event, onXmlFvSrv registers new
     * transactions on it, and onTimer drives its timeouts.
     */
    private final TransactionManager mTransactionManager = new TransactionManager();

    /**
     * Fixed by the constructor; when a flag is false, text with that prefix falls through to the
     * warning in trigger.
     */
    private boolean bAcceptM127Config = false;
    private boolean bAcceptM127Events = false;

    /**
     * Creates component instance
     * @param compId component id
     * @param acceptM127Config whether we shall handle M127 config messages or not.
     * @param acceptM127Events whether we shall handle M127 applications fv event messages or not.
     */
    public CompRemoteSrv(String compId, boolean acceptM127Config, boolean acceptM127Events) {
        super(compId);
        bAcceptM127Config = acceptM127Config;
        bAcceptM127Events = acceptM127Events;
    }

    @Override
    public void onLoad() {
        super.onLoad();
        // This subscription is what delivers backend messages to trigger.
        Messaging.addSubscriber(1, new AppEventSubscriber("Comm", "GatsMsg", mCompId, 0));
        Trace.i(TAG, "loaded.");
    }

    @Override
    public void trigger(ETFMessage msg) {
        AppEvent ae = (AppEvent)msg.getPayload();
        // The event goes to the manager before the filter below, so transaction responses can
        // still reach it even though the filter drops them.
        mTransactionManager.onResult(ae);

        // everything from backend, that is GatsMessage?
        if (!(ae.mService.equals("Comm") && ae.mElement.equals("GatsMsg") && ae.mEvent.equals("Received_IND") && ae.mData instanceof FvDataList)) {
            return;
        }
        FvDataList data = (FvDataList)ae.mData;

        try {
            // type 1: backend message
            long messageType = data.getItemOrThrow("MessageType", FvDataLong.class).mValue;
            if (messageType != 1) {
                return;
            }
            long macro = data.getItemOrThrow("Macro", FvDataLong.class).mValue;
            byte[] binaryData = data.getItemOrThrow("Binary", FvDataArray.class).mValue;
            // macro 127?
            if (macro != 127) {
                return;
            }
            // xml fv data
            String str = new String(binaryData, "ISO-8859-1");
            // At most one branch can match: after "xml::fv::" the config prefix continues with 's'
            // and the event prefix with 'a'.
            if (bAcceptM127Config && str.startsWith(XML_PREFIX_CONFIG)) {
                onXmlFvSrv(str.substring(XML_PREFIX_CONFIG.length()), XML_PREFIX_CONFIG);
            } else if (bAcceptM127Events && str.startsWith(XML_PREFIX_EVENT)) {
                onXmlFvSrv(str.substring(XML_PREFIX_EVENT.length()), XML_PREFIX_EVENT);
            } else {
                Trace.w(TAG, "received macro 127 without known type: " + str);
            }
        } catch (Exception e) {
            // something went wrong - usually an unexpected format of the received message
            Trace.e(TAG, "GatsMsg format error", e);
        }
    }

    /**
     * handles macro 127 xml fv messages
     * @param xml  xml fv data message (the part without the prefix)
     * @param prefixResp prefix to be used in response
     */
    private void onXmlFvSrv(String xml, final String prefixResp) {
        Trace.d(TAG, "onXmlFvSrv: " + xml);
        try {
            // interpreting
            FvDataList el = (FvDataList)FvDataXmlStreamer.unstreamLight(new StringReader(xml));
            String srv = el.getItemOrThrow("Srv", FvDataString.class).mValue;
            String elem = el.getItemOrThrow("Elem", FvDataString.class).mValue;
            String evnt = el.getItemOrThrow("Evnt", FvDataString.class).mValue;
            // When Data is absent, the request is built with null data.
            IFvData data = el.getItem("Data"); // may be null!

            // triggering transaction
            Transaction trx = new Transaction.Builder()
                    .setName("TA_RemoteSrv")
                    .addAction(new SimpleRequestResponseAction.Builder("RemoteSrv", 10000, mCompId)
                            .setRequest(srv, elem, evnt, data)
                            .addResponse(srv, "", "", 1)
                            .create())
                    .setListener(new Transaction.Listener() {
                        @Override
                        public void onTransactionSuccess(String name, FvDataList el) {
                            try {
                                // The first result item is taken as the response message; its
                                // feature is split at '-' with a limit of 3, and the parts become
                                // Srv, Elem and Evnt. With fewer than three parts, get throws and
                                // the catch below logs it.
                                FvDataList el2 = (FvDataList)el.findItemOrThrow("Actions/RemoteSrv/Results", FvDataList.class).getItemAt(0); // Msgs
                                List<String> names = StringUtils.splitAtChar(el2.getFeature(), '-', 3);
                                FvDataList packedData = new FvDataList.Builder("Message")
                                        .insertString("Srv", names.get(0))
                                        .insertString("Elem", names.get(1))
                                        .insertString("Evnt", names.get(2))
                                        .insertList((FvDataList)el2.getItemAt(0)) // Msg:Data
                                        .toFvList();
                                // The reply reuses the request's prefix, so "srv" requests get
                                // "xml::fv::srv::" replies and "appsrv" requests get
                                // "xml::fv::appsrv::" replies.
                                String msgStr = prefixResp + FvDataXmlStreamer.streamLight(packedData);
                                Trace.i(TAG, "sending response: " + msgStr);
                                // Type 2 marks a response; trigger drops any incoming message
                                // whose type is not 1.
                                GatsMacroSender.sendGatsMessageToBackend(
                                        127, // GATS macro 127
                                        2, // xml packed in std format -> this is response
                                        "RemoteSrv",
                                        0, // compNr = 0
                                        new FvDataArray("Content", msgStr.getBytes("ISO-8859-1")));
                            } catch (Exception e) {
                                Trace.e(TAG, "Failed to parse result of transaction '" + name + "': " + el.toString(), e);
                            }
                        }

                        @Override
                        public void onTransactionFailed(String name, FvDataList el, ActionFailedException e) {
                            Trace.e(TAG, "Transaction '" + name + "' failed: " + el.toString(), e);
                        }

                        @Override
                        public void onTransactionTimeout(String name, FvDataList el) {
                            Trace.e(TAG, "Transaction '" + name + "' timed out: " + el.toString());
                        }
                    })
                    .create();
            // The 10000 limit of the action only progresses through onTimer, which passes 1000 to
            // the manager on each timer-1 tick.
            mTransactionManager.startTransaction(trx, null);
        } catch (Exception e) {
            Trace.e(TAG, "onXmlFvSrv: failed to handle", e);
        }
    }

    @Override
    public void onTimer(int timerId) {
        // Only timer id 1 advances transactions; any other id is ignored.
        if (timerId == 1) {
            mTransactionManager.onTimer(1000);
        }
    }
}
