package com.amazon.iap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EntitlementsDataSourceTest {

    @Test
    public void keepsTheLatestReceiptPerUserAndSkuAndItsCancellation() {
        EntitlementsDataSource store = new EntitlementsDataSource(RuntimeEnvironment.getApplication());
        store.open();
        String sku = MySku.ALL_CATEGORIES_SKU.getSku();
        store.insertOrUpdateEntitlementRecord("r1", "user", sku, 1000L, -1L);
        store.insertOrUpdateEntitlementRecord("r2", "user", sku, 2000L, -1L);
        store.insertOrUpdateEntitlementRecord("r3", "other", sku, 3000L, -1L);

        assertEquals("r2", store.getLatestEntitlementRecordBySku("user", sku).getReceiptId());
        assertNull(store.getLatestEntitlementRecordBySku("nobody", sku));
        assertEquals(-1L, store.getEntitlementRecordByReceiptId("r1").getCancelDate());

        store.cancelEntitlement("r1", 5000L);
        assertEquals(5000L, store.getEntitlementRecordByReceiptId("r1").getCancelDate());
        assertNull(store.getEntitlementRecordByReceiptId("missing"));
        assertEquals(MySku.ALL_CATEGORIES_SKU, MySku.fromSku(sku, "US"));
        assertNull(MySku.fromSku("unknown", "US"));
        store.close();
    }
}
