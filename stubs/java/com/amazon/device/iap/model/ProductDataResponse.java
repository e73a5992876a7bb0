package com.amazon.device.iap.model;

import java.util.Map;

/* Stand-in for Amazon's In-App Purchasing SDK, which no registry serves: only what
 * com.billing.AmazonBilling calls. */
public class ProductDataResponse {
    public enum RequestStatus { SUCCESSFUL, FAILED }
    final RequestStatus m_status;
    final Map<String, Product> m_products;
    public ProductDataResponse(RequestStatus status, Map<String, Product> products) { m_status = status; m_products = products; }
    public RequestStatus getRequestStatus() { return m_status; }
    /**
     * Has no unavailable-SKU list, unlike the SDK.
     */
    public Map<String, Product> getProductData() { return m_products; }
}
