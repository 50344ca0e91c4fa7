package com.FensaLio.WebServices.CentralSystemService;

/**
 * Implemented by user to receive events of asynchronous finished requests
 */
public interface IFensaLioEvents {
    void FensaLioFinishedWithException(Exception ex);

    void FensaLioEndedRequest();

    void FensaLioStartedRequest();

    /**
     * Data is typed Object; receivers cast it according to MethodName.
     */
    void FensaLioFinished(String MethodName, Object Data);
}
