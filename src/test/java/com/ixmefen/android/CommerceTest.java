/*
 * Fires every commerce call on AndroidCSA in dry run with the device connected. It then checks
 * that each call produced exactly one event with the expected aE type and the fields it was given.
 * The events are collected through HostTestCase and compared in the order in which the calls were
 * made.
 */
package com.ixmefen.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.List;
import java.util.Map;

import org.junit.Test;

public class CommerceTest extends HostTestCase {

    @Test
    public void commerceCallsSendTheirEventTypesAndFields() throws Exception {
        startDryRun(Communications.REAL_TIME);
        setConnected(true);

        AndroidCSA.sendBasketAdd("p1", "9.99", "GBP", "Pen");
        AndroidCSA.sendBasketAdd("p1", "9.99", "GBP", "Pen", "sku1", "2", true);
        AndroidCSA.sendWishlistAdd("p2", "5", "GBP", "Ink", "sku2", "1", false);
        AndroidCSA.sendBasketAddFailure("p3", "out of stock");
        AndroidCSA.sendBasketAmend("p1", "3");
        AndroidCSA.sendBasketRemove("p1");
        AndroidCSA.sendWishlistRemove("p2");
        AndroidCSA.sendBasketTotal("29.97", "GBP");
        AndroidCSA.sendBasketClear("abandoned");
        AndroidCSA.sendBasketCheckout("29.97", "GBP", "b1", "2", "5", "post", "card");
        AndroidCSA.sendProductView("p4", "Nib", "pens", "GBP", "1", "sku4", "1.5", "in stock", "free", "10%");
        AndroidCSA.sendProductInBasket("p1", "Pen", "pens", "GBP", "3", "sku1", "9.99", null, null, null);
        AndroidCSA.sendProductInWishlist("p2", "Ink", "inks", "GBP", "sku2", "5");
        AndroidCSA.sendPurchase("o1", "31.97", "GBP");

        // The key is FE and the value is T, so this collects the events whose FE attribute is T.
        // The fourteen calls above should yield fourteen such events, and the wait fails after ten
        // seconds if fewer arrive.
        List<Map<String, String>> events = awaitEvents("FE", "T", 14);
        // Basket adds and wishlist adds both send aE add, and both kinds of remove send remove.
        // Only the ap attribute tells them apart, which the asserts below check.
        String[] types = {"add", "add", "add", "failedAdd", "amend", "remove", "remove", "basketTotal", "clear",
                "basketCheckout", "productView", "productInBasket", "productInWishlist", "purchase"};
        assertEquals(types.length, events.size());
        for (int i = 0; i < types.length; i++) {
            assertEquals(types[i], events.get(i).get("aE"));
        }
        assertEquals("Pen", events.get(0).get("productDisplayName"));
        // Both the short sendBasketAdd and the long form with valuePerItem true are expected to
        // leave ap out. The wishlist add sets it to wishlist.
        assertFalse(events.get(0).containsKey("ap"));
        assertEquals("true", events.get(1).get("valuePerItem"));
        assertFalse(events.get(1).containsKey("ap"));
        assertEquals("wishlist", events.get(2).get("ap"));
        assertEquals("out of stock", events.get(3).get("errorMessage"));
        assertEquals("3", events.get(4).get("newQuantity"));
        assertFalse(events.get(5).containsKey("ap"));
        assertEquals("wishlist", events.get(6).get("ap"));
        assertEquals("basket", events.get(8).get("ap"));
        assertEquals("abandoned", events.get(8).get("reason"));
        assertEquals("card", events.get(9).get("paymentType"));
        assertEquals("10%", events.get(10).get("savingMsg"));
        // The eighth argument of sendProductInBasket was null. A null availability message is
        // expected to be left out entirely rather than sent empty.
        assertFalse(events.get(11).containsKey("availabilityMsg"));
        assertEquals("1", events.get(12).get("quantity"));
        assertEquals("o1", events.get(13).get("orderNumber"));
        assertEquals("31.97", events.get(13).get("totalValue"));
    }
}
