package com.amazon.iap;

/**
 * One stored entitlement receipt; a cancel date of -1 means it is not cancelled.
 */
public class EntitlementRecord {
    private final String receiptId;
    private final long cancelDate;

    EntitlementRecord(String receiptId, long cancelDate) {
        this.receiptId = receiptId;
        this.cancelDate = cancelDate;
    }

    public String getReceiptId() {
        return receiptId;
    }

    public long getCancelDate() {
        return cancelDate;
    }
}
