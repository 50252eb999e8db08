/*
 * Forwards a message to a web service over SOAP and reports the outcome, either by a direct call
 * or in response to a published application event. `sendMessage` copies the message, adds the
 * target URI as a "URL" item and passes the result to `SoapUtil.soapCall`. It turns failures into
 * the communication exception types. `trigger` unpacks a "Send" request carrying URL and
 * MessageData, calls `sendMessage` and answers with a "Res" or "SendError" reply. `onLoad` and
 * `onShutdown` add and remove the one subscriber used for these requests.
 */
package com.torlerel.android.comp.comm;

import android.util.Log;

import com.torlerel.android.util.SoapUtil;
import com.torlerel.rt.core.Component;
import com.torlerel.rt.core.event.AppEvent;
import com.torlerel.rt.core.fvdata.FvDataException;
import com.torlerel.rt.core.fvdata.FvDataList;
import com.torlerel.rt.core.fvdata.FvDataString;
import com.torlerel.rt.core.fvdata.IFvData;
import com.torlerel.rt.core.msg.AppEventSubscriber;
import com.torlerel.rt.core.msg.ETFMessage;
import com.torlerel.rt.core.msg.Messaging;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParserException;

public class CompCommServiceSoap extends Component implements ICommService {

    public static final String TAG = "CommServiceSoap";

    /**
     * Created once so that `onShutdown` removes the same subscriber instance that `onLoad`
     * registered.
     */
    private final AppEventSubscriber mAppEventSubscriber = new AppEventSubscriber(TAG, "Msg_REQ", mCompId, 0L);

    public CompCommServiceSoap(String name) {
        super(name);
    }

    /**
     * The exception type decides how a caller treats the failure. XML parse and I/O errors become
     * `InvalidUriException`, and `RecoverableException` passes through unchanged. Data errors and
     * any other exception become `InvalidMessageFormatException`, including a `ClassCastException`
     * when the message is not an `FvDataList`.
     */
    @Override
    public IFvData sendMessage(String uri, IFvData msg) throws InvalidUriException, InvalidMessageFormatException, RecoverableException {

        try {

            // Works on a clone so that inserting the URL item leaves the caller's message
            // unchanged.
            FvDataList serviceData = (FvDataList) msg.clone();

            serviceData.insertItem(new FvDataString("URL", uri));
            return SoapUtil.soapCall(serviceData);
        }
        catch (FvDataException e) {
            throw new InvalidMessageFormatException(e);
        }
        catch (XmlPullParserException e) {
            throw new InvalidUriException(e);
        }
        catch (IOException e) {
            throw new InvalidUriException(e);
        }
        catch (RecoverableException e) {
            // Rethrown as is; without this clause the generic handler below would turn it into a
            // format error.
            throw e;
        }
        catch (Exception e) {
            throw new InvalidMessageFormatException(e);
        }
    }

    @Override
    public void onLoad() {
        Messaging.addSubscriber(1, mAppEventSubscriber);
    }

    @Override
    public void onShutdown() {
        Messaging.removeSubscriber(1, mAppEventSubscriber);
    }

    @Override
    public void onTimer(int aTimerId) {
    }

    @Override
    public void trigger(ETFMessage aMessage) {
        AppEvent appEvent = (AppEvent)aMessage.getPayload();

        Log.d(TAG, "trigger: " + appEvent.mService + "/" + appEvent.mElement + "/" + appEvent.mEvent);

        // Anything other than this exact service, element and event, or data that is not a list,
        // is ignored with no reply.
        if (appEvent.mService.equals(TAG)) {
            if (appEvent.mElement.equals("Msg_REQ")) {
                if (appEvent.mEvent.equals("Send")) {
                    if (appEvent.mData instanceof FvDataList) {
                        FvDataList msg = (FvDataList)appEvent.mData;

                        try {
                            String uri = msg.getItemOrThrow("URL", FvDataString.class).mValue;
                            IFvData messageData = msg.getItemOrThrow("MessageData");

                            IFvData response = sendMessage(uri, messageData);

                            sendReplyMessage(aMessage, TAG, "Msg_IND", "Res", response);
                        }
                        catch (FvDataException | InvalidUriException | InvalidMessageFormatException | RecoverableException e) {
                            // Every expected failure, including a missing URL or MessageData item,
                            // gets the same "SendError" reply with no data.
                            sendReplyMessage(aMessage, TAG, "Msg_IND", "SendError", null);
                        }
                    }
                }
            }
        }
    }

}
