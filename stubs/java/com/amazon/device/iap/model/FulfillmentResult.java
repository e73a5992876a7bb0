package com.amazon.device.iap.model;

/* Stand-in for Amazon's In-App Purchasing SDK, which no registry serves: only what
 * com.billing.AmazonBilling calls. */
public enum FulfillmentResult { FULFILLED }
