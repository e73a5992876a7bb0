package com.amazon.device.iap.model;

/* Stand-in for Amazon's In-App Purchasing SDK, which no registry serves: only what
 * com.billing.AmazonBilling calls. */
public class Product {
    /**
     * Holds only SKU and price.
     */
    final String m_sku, m_price;
    public Product(String sku, String price) { m_sku = sku; m_price = price; }
    public String getSku() { return m_sku; }
    public String getPrice() { return m_price; }
}
