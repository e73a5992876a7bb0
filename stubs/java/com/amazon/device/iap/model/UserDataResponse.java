package com.amazon.device.iap.model;

/* Stand-in for Amazon's In-App Purchasing SDK, which no registry serves: only what
 * com.billing.AmazonBilling calls. */
public class UserDataResponse {
    public enum RequestStatus { SUCCESSFUL, FAILED }
    /**
     * Holds no user data, unlike the SDK.
     */
    final RequestStatus m_status;
    public UserDataResponse(RequestStatus status) { m_status = status; }
    public RequestStatus getRequestStatus() { return m_status; }
}
