package com.alvonix.manager;

import com.alvonix.manager.interfaces.IOnBackEndResponseOrFailure;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import retrofit2.Response;

/**
 * Keeps one pending query per fragment tag. A newer request for the same tag replaces the older
 * one, so a late outcome of the older request is ignored.
 */
public class BackEndResponseManager
{
    /** This class is to prevent requests from continuing to be processed when the result of
     * the query is no longer needed (in the case where the fragment no longer exists or another
     * query that supercedes is has already been performed.
     */
    private static final Map<String, BackEndQuery> fragment2queryMap = new ConcurrentHashMap<>();
    /**
     * Ids come from one counter shared by all tags, so an id does not repeat across fragments
     * until the int wraps.
     */
    private static final AtomicInteger nextRequestId = new AtomicInteger(0);

    private static final Map<String, IOnBackEndResponseOrFailure> listeners = new ConcurrentHashMap<>();

    public static synchronized int insertRequest(String fragmentTag)
    {
        // return value is a request id for this fragment only.
        int reqId = nextRequestId.incrementAndGet();
        long reqTime = System.currentTimeMillis();
        // BackEndQuery is an inner class and needs an enclosing instance, so a throwaway one is
        // created here.
        BackEndQuery newReq = (new BackEndResponseManager()).new BackEndQuery(reqId, reqTime);
        fragment2queryMap.put(fragmentTag, newReq);
        return reqId;
    }

    public static synchronized void insertResponse(String fragmentTag,
                                                   int requestId,
                                                   Response<?> response)
    {
        BackEndQuery currentReq = fragment2queryMap.get(fragmentTag);
        if(currentReq != null)
        {
            // Outcomes count only for the current request id, and the first outcome wins: a
            // failure after a response, or a response after a failure, is dropped.
            if (currentReq.requestId == requestId && !currentReq.wasFailure)
            {
                currentReq.wasResponse = true;
                currentReq.response = response;
                // Every listener is told whichever tag changed, so each must check its own tag
                // with containsResponseOrFailure.
                notifyListeners();
            }
        }

    }

    public static synchronized void insertFailure(String fragmentTag,
                                                  int requestId, Throwable reason)
    {
        BackEndQuery currentReq = fragment2queryMap.get(fragmentTag);
        if(currentReq != null)
        {
            if (currentReq.requestId == requestId && !currentReq.wasResponse)
            {
                currentReq.wasFailure = true;
                currentReq.failureReason = reason;
                notifyListeners();
            }
        }

    }

    public static synchronized boolean containsResponseOrFailure(String fragmentTag)
    {
        BackEndQuery req = fragment2queryMap.get(fragmentTag);
        return req != null && (req.wasResponse || req.wasFailure);
    }

    /**
     * Returns null and keeps the entry while the request is still pending, so a later outcome can
     * still be stored.
     */
    public static synchronized BackEndQuery removeEntry(String fragmentTag)
    {
        // if the object was found and there was a response or failure, it will return the
        // object, then remove the entry and return the object.

        Map<String, BackEndQuery> map = fragment2queryMap;

        BackEndQuery req = map.get(fragmentTag);

        // if both are false, the probably wasn't a response, so leave the request on the map.
        boolean ok = req != null && (req.wasResponse || req.wasFailure);

        BackEndQuery removed;
        if(ok)
            removed = map.remove(fragmentTag);
        else
            removed = null;

        return removed;
    }

    public static synchronized void registerListener(String ownerTag,
                                                     IOnBackEndResponseOrFailure listener)
    {
        listeners.put(ownerTag, listener);
    }

    public static synchronized void unregisterListener(String ownerTag,
                                                       IOnBackEndResponseOrFailure listener)
    {
        IOnBackEndResponseOrFailure currentListener = listeners.get(ownerTag);

        // Reference comparison means a stale owner cannot remove a newer listener registered under
        // the same tag.
        if(currentListener == listener)
            listeners.remove(ownerTag);

    }

    private static synchronized void notifyListeners()
    {
        for(IOnBackEndResponseOrFailure listener : listeners.values())
            listener.responseOrFailureNotification();
    }


    public class  BackEndQuery
    {
        public boolean wasFailure = false;
        public boolean wasResponse = false;
        public int requestId;
        public long requestTime;
        public Throwable failureReason;
        public Response<?> response;

        BackEndQuery(int requestId, long requestTime)
        {
            this.requestId = requestId;
            this.requestTime = requestTime;
        }


    }
}
