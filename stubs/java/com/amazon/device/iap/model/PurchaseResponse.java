package com.amazon.device.iap.model;

/* Stand-in for Amazon's In-App Purchasing SDK, which no registry serves: only what
 * com.billing.AmazonBilling calls. */
public class PurchaseResponse {
    /**
     * The SDK also has NOT_SUPPORTED.
     */
    public enum RequestStatus { SUCCESSFUL, FAILED, INVALID_SKU, ALREADY_PURCHASED }
    final RequestStatus m_status;
    final Receipt m_receipt;
    public PurchaseResponse(RequestStatus status, Receipt receipt) { m_status = status; m_receipt = receipt; }
    public RequestStatus getRequestStatus() { return m_status; }
    public Receipt getReceipt() { return m_receipt; }
}
