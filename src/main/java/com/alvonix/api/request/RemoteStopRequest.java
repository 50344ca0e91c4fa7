/*
 * Names the device and transaction to stop remotely; both IDs are boxed, so either may be null.
 */
package com.alvonix.api.request;

public class RemoteStopRequest {
    public Integer NexusId;
    public Integer TransactionId;

    public RemoteStopRequest(Integer nexusId, Integer transactionId) {
        NexusId = nexusId;
        TransactionId = transactionId;
    }
}
