package com.amazon.device.iap.model;

import java.util.List;

/* Stand-in for Amazon's In-App Purchasing SDK, which no registry serves: only what
 * com.billing.AmazonBilling calls. */
public class PurchaseUpdatesResponse {
    public enum RequestStatus { SUCCESSFUL, FAILED }
    final RequestStatus m_status;
    final List<Receipt> m_receipts;
    final boolean m_bHasMore;
    /**
     * Holds no user data, unlike the SDK.
     */
    public PurchaseUpdatesResponse(RequestStatus status, List<Receipt> receipts, boolean hasMore) { m_status = status; m_receipts = receipts; m_bHasMore = hasMore; }
    public RequestStatus getRequestStatus() { return m_status; }
    public List<Receipt> getReceipts() { return m_receipts; }
    public boolean hasMore() { return m_bHasMore; }
}
