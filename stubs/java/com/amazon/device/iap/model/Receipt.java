package com.amazon.device.iap.model;

/* Stand-in for Amazon's In-App Purchasing SDK, which no registry serves: only what
 * com.billing.AmazonBilling calls. */
public class Receipt {
    /**
     * Holds only id and SKU.
     */
    final String m_receiptId, m_sku;
    public Receipt(String receiptId, String sku) { m_receiptId = receiptId; m_sku = sku; }
    public String getReceiptId() { return m_receiptId; }
    public String getSku() { return m_sku; }
}
