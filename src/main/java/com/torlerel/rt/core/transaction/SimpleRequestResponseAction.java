/*
 * Sends one request message when started and then waits for response events that match a
 * configured list of service/element/event patterns. The Builder collects the request, the
 * response patterns and the context-path settings, and create() passes them to the private
 * constructor. The constructor reads a context string from the request's FvDataList payload, and
 * onResult then accepts only events that carry the same value under the response context path. A
 * matched response is appended to the results list: a FAIL pattern throws, SUCCESS completes the
 * action, and INTERMEDIATE keeps it running.
 */
package com.torlerel.rt.core.transaction;

import com.torlerel.rt.core.event.AppEvent;
import com.torlerel.rt.core.fvdata.FvDataList;
import com.torlerel.rt.core.fvdata.IFvData;
import com.torlerel.rt.core.msg.ETFMessage;
import com.torlerel.rt.core.msg.Messaging;

import java.util.ArrayList;
import java.util.List;

public class SimpleRequestResponseAction extends Action {
    public static final int RESPONSE_RESULT_SUCCESS = 1;
    public static final int RESPONSE_RESULT_INTERMEDIATE = 2;
    public static final int RESPONSE_RESULT_FAIL = 3;

    private static class ResponseDescr {
        final AppEvent event;
        final int responseResult;
        ResponseDescr(AppEvent event, int responseResult) {
            this.event = event;
            this.responseResult = responseResult;
        }
    }

    /**
     * Response patterns, scanned in insertion order; the first pattern that matches both the event
     * names and the context decides the outcome.
     */
    final List<ResponseDescr> mResponses;
    private final String mContext;
    private final String mRequestContextPath;
    private final String mResponseContextPath;
    private ETFMessage mRequest;

    private SimpleRequestResponseAction(String name, int timeout, ETFMessage request, List<ResponseDescr> responses, boolean checkContext, String requestContextPath, String responseContextPath) {
        super(name, timeout, null);

        mRequest = request;
        mResponses = responses;
        // Both paths fall back to "Ctx" when the Builder never set them.
        mRequestContextPath = requestContextPath!=null?requestContextPath:"Ctx";
        mResponseContextPath = responseContextPath!=null?responseContextPath:"Ctx";

        // Check request for context path
        if (checkContext) {
            // A context is only read when the request payload is an AppEvent whose data is an
            // FvDataList; in every other case mContext stays null, which switches off the context
            // comparison in onResult.
            if (request.getPayload() instanceof AppEvent && ((AppEvent) request.getPayload()).mData instanceof FvDataList) {
                mContext = ((FvDataList) ((AppEvent) request.getPayload()).mData).findValueAsString(mRequestContextPath, null);
            } else {
                mContext = null;
            }
        } else {
            mContext = null;
        }
    }

    @Override
    public boolean start(Transaction transaction, FvDataList results) throws ActionFailedException {
        Messaging.trigger(mRequest);
        // With no response patterns configured, the action counts as complete as soon as the
        // request is sent, so the transaction moves straight on.
        return mResponses.isEmpty();
    }

    @Override
    public boolean onResult(AppEvent event, Transaction transaction, FvDataList results) throws ActionFailedException {
        // Service must be equal, while an empty element or event in a pattern acts as a wildcard;
        // for example, pattern ("Svc", "", "Done") accepts ("Svc", "X", "Done").
        for (ResponseDescr responseDescr : mResponses) {
            // Match response
            if (event.mService.equals(responseDescr.event.mService) &&
                    (responseDescr.event.mElement.isEmpty() || event.mElement.equals(responseDescr.event.mElement)) &&
                    (responseDescr.event.mEvent.isEmpty() || event.mEvent.equals(responseDescr.event.mEvent))) {

                // Get context from event
                FvDataList eventData = null;
                // Only FvDataList data can carry a context value or be copied into the results.
                if (event.mData instanceof FvDataList) {
                    eventData = (FvDataList) event.mData;
                }

                // Match context
                boolean ctxMatch = (mContext==null || (eventData!=null && eventData.findValueAsString(mResponseContextPath, "n/a").equals(mContext)));

                // A null mContext accepts any name-matched event; otherwise the event's value
                // under the response path must equal it, with "n/a" used when the value is
                // missing. For example, with request Ctx "42", an event with Ctx "41" is skipped
                // and the next pattern is tried.
                if (ctxMatch) {
                    // Check fail
                    if (responseDescr.responseResult == RESPONSE_RESULT_FAIL) {
                        // Throwing here leaves the results untouched and makes the transaction
                        // fail.
                        throw new ActionFailedException(mName + " failed: " + event);
                    }

                    // Insert response to action result list
                    FvDataList rspList = (FvDataList) results.insertAndReturnItem(new FvDataList(event.mService + "-" + event.mElement + "-" + event.mEvent));
                    // The results list gets one child per accepted response, named
                    // service-element-event (for example "Svc-X-Done"), with the event data nested
                    // inside when there is any.
                    if (eventData != null) {
                        // Insert response data containing all configured data and context
                        rspList.insertItem(eventData);
                    }

                    // Action is done if we received a success response
                    return (responseDescr.responseResult == RESPONSE_RESULT_SUCCESS);
                }
            }
        }

        // No pattern and context matched, so the event is ignored and the action keeps waiting.
        return false;
    }

    /**
     * The context check is on by default; create() needs a name and a request, set through either
     * setRequest variant.
     */
    public static class Builder {
        private final String mActionName;
        private final int mTimeout;
        private final int mSrcCompId;
        private ETFMessage mRequest;
        final List<ResponseDescr> mResponses = new ArrayList<>(10);
        private boolean mCheckContext = true;
        private String mRequestContextPath = null;
        private String mResponseContextPath = null;

        public Builder(String actionName, int timeout, int srcCompId) {
            mActionName = actionName;
            mTimeout = timeout;
            mSrcCompId = srcCompId;
        }

        public Builder setRequest(String service, String element, String event, IFvData data) {
            // No destination id is given here; the message is built by
            // ETFMessage.subscribedMessage from the source component and the event.
            mRequest = ETFMessage.subscribedMessage(mSrcCompId, new AppEvent(service, element, event, data));
            return this;
        }

        public Builder setRequest(String service, String element, String event, IFvData data, int dstCompId) {
            // Addresses the request to an explicit destination component.
            mRequest = new ETFMessage(1, 0, mSrcCompId, dstCompId, 0L, 0L, new AppEvent(service, element, event, data));
            return this;
        }

        public Builder addResponse(String service, String element, String event, int result) {
            // Only the service, element and event names of this AppEvent are used, for matching;
            // result is expected to be one of the RESPONSE_RESULT_* constants.
            mResponses.add(new ResponseDescr(new AppEvent(service, element, event, null), result));
            return this;
        }

        public Builder disableContextCheck() {
            // Leaves mContext null in the action, so every name-matched event is accepted.
            mCheckContext = false;
            return this;
        }

        public Builder setRequestContextPath(String path) {
            mRequestContextPath = path;
            return this;
        }

        public Builder setResponseContextPath(String path) {
            mResponseContextPath = path;
            return this;
        }

        /**
         * Only the name and the request are checked; the timeout and the response list are passed
         * on as they are.
         */
        public Action create() {
            if (mActionName == null) {
                throw new NullPointerException("Action name is required");
            }
            if (mRequest == null) {
                throw new NullPointerException("Request not specified");
            }
            return new SimpleRequestResponseAction(mActionName, mTimeout, mRequest, mResponses, mCheckContext, mRequestContextPath, mResponseContextPath);
        }
    }

}
