/*
 * Keeps pending requests in a map keyed by their context string, so that a later reply can be
 * matched to the request that caused it. add stores a request, findAndTake returns and removes it,
 * and cleanupExpiredRequests drops requests past their deadline; all three are synchronized on the
 * manager.
 */
package com.solmetor.lib.proxy.common.remoterequest;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class MacroRestReqMgr {

    public static class MrRequest
    {
        public OnResponseFromServer mCallback;
        public String mRequestId;
        public long mExpirationTimeMilliseconds;
        Collection<IJsonToSignalParser> mParsersToHandleReply;
        public String mCtx;

        /**
         * The parser collection is kept by reference, not copied. The deadline is fixed here: a
         * request created at time T ms expires at T + 900000.
         */
        public MrRequest(String ctx, String requestId, Collection<IJsonToSignalParser> parsersToHandleReply, OnResponseFromServer listener) {
            mCallback = listener;
            mCtx = ctx;
            mRequestId = requestId;
            mParsersToHandleReply = parsersToHandleReply;
            mExpirationTimeMilliseconds = System.currentTimeMillis() + 15 * 60 * 1000;    // expire in 15 minutes
        }

        public interface OnResponseFromServer {
            void onResponse(JSONObject jReply);
        }
    };

    private HashMap<String, MrRequest> mRequests = new HashMap<>();

    public synchronized void add(MrRequest request) {
        // A second request with the same context replaces the first.
        mRequests.put(request.mCtx, request);
    }

    /**
     * Removing on lookup means each context is answered at most once; an unknown or already taken
     * context returns null.
     */
    public synchronized MrRequest findAndTake(String ctx) {
        MrRequest result = mRequests.get(ctx);
        if (result != null)
            mRequests.remove(ctx);
        return result;
    }

    public synchronized void cleanupExpiredRequests() {
        long now = System.currentTimeMillis();
        Iterator<Map.Entry<String, MrRequest>> it = mRequests.entrySet().iterator();
        while (it.hasNext()) {
            MrRequest mrRequest = it.next().getValue();
            // Removal goes through the iterator, which avoids ConcurrentModificationException
            // while walking the map.
            if (now > mrRequest.mExpirationTimeMilliseconds)
                it.remove();
        }
    }


}
