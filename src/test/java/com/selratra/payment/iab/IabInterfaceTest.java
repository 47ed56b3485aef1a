/*
 * Drives the in-app billing bridge against the in-memory BillingClient and checks the strings
 * recorded for Lua callback handles, each read as "HANDLE <- TEXT". Each test sets handles 1 to 4
 * for initialize, deliver, inventory and purchase, then initializes. BillingClient answers through
 * posts to the main looper, so every step is followed by settle() before the recorded list is
 * read. Its owned items and its approval flag are static and outlive a test, so tests consume what
 * they buy, and approval is switched off after each test.
 */
package com.selratra.payment.iab;

import com.android.billingclient.api.BillingClient;
import com.selratra.base.framework.GameTestCase;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class IabInterfaceTest extends GameTestCase {

    private void setUpBilling() {
        IabInterface.initIabBean("public-key");
        IabInterface.setInitializeCallback(1);
        IabInterface.setDeliverCallback(2);
        IabInterface.setQueryIventoryCallback(3);
        IabInterface.setPurchaseCallback(4);
        // Initialize comes last so that its answer, true on handle 1, finds the handle already
        // set.
        IabInterface.initialize();
        settle();
    }

    private JSONObject lastPurchase() throws Exception {
        String last = lua().get(lua().size() - 1);
        // The newest record must be for the purchase handle; the JSON after its prefix is the
        // purchase.
        assertTrue(last, last.startsWith("4 <- {"));
        return new JSONObject(last.substring("4 <- ".length()));
    }

    /** A sale that the store completes, as only a test can make it. */
    private JSONObject buy(String sku) throws Exception {
        // A purchase fails for a SKU whose inventory was not queried first, as
        // purchaseBeforeInventoryFails shows.
        IabInterface.queryIventory(sku);
        BillingClient.setPurchasesApproved(true);
        IabInterface.purchase("o1", "pay9", sku, "uid7", "google");
        settle();
        return lastPurchase();
    }

    @After
    public void unpaid() {
        BillingClient.setPurchasesApproved(false);
    }

    @Test
    public void setupReportsTrueAndDeliversOwnedPurchases() throws Exception {
        setUpBilling();
        assertTrue(lua().contains("1 <- true"));
        assertTrue(IabInterface.isInitialized());
        assertTrue(IabInterface.isSupport());

        String token = buy("ring").getString("token");

        lua().clear();
        setUpBilling();
        // A second setup finds the ring still owned, delivers it on handle 2 first, and only then
        // reports true on handle 1.
        JSONObject delivered = new JSONObject(lua().get(0).substring("2 <- ".length()));
        assertEquals(token, delivered.getString("token"));
        assertEquals("1 <- true", lua().get(1));
        IabInterface.consume(token);
        settle();
    }

    @Test
    public void inventoryThenPurchaseFailsWhileUnpaid() {
        setUpBilling();
        IabInterface.queryIventory("gold,gem");
        settle();
        assertTrue(lua().contains("3 <- succ"));
        IabInterface.purchase("o1", "p1", "gold", "u1", "c1");
        settle();
        // With approval off, BillingClient cancels the flow, and that ends as fail on handle 4.
        assertEquals("4 <- fail", lua().get(lua().size() - 1));
    }

    @Test
    public void completedSaleCarriesPayloadAndConsumeLetsItBeBoughtAgain() throws Exception {
        setUpBilling();
        JSONObject purchase = buy("gem");
        assertEquals("gem", purchase.getString("sku"));
        assertEquals(1, purchase.getInt("purchaseState"));
        // uid7, pay9 and google are the fourth, second and fifth arguments that buy passes to
        // purchase.
        assertEquals("uid=uid7&paymentId=pay9&channel=google",
                new JSONObject(purchase.getString("originalJson")).getString("developerPayload"));

        IabInterface.consume(purchase.getString("token"));
        settle();
        JSONObject again = buy("gem");
        assertTrue(!again.getString("token").equals(purchase.getString("token")));
        IabInterface.consume(again.getString("token"));
        settle();
    }

    @Test
    public void purchaseBeforeInventoryFails() {
        setUpBilling();
        BillingClient.setPurchasesApproved(true);
        IabInterface.purchase("o1", "p1", "coin", "u1", "c1");
        settle();
        assertEquals("4 <- fail", lua().get(lua().size() - 1));
    }

    @Test
    public void ownedItemBoughtAgainReportsItsPurchaseThenFail() throws Exception {
        setUpBilling();
        String token = buy("sword").getString("token");
        IabInterface.purchase("o2", "p2", "sword", "u1", "c1");
        settle();
        assertEquals("4 <- fail", lua().get(lua().size() - 1));
        // Buying an owned SKU makes BillingClient answer ITEM_ALREADY_OWNED with the owned
        // purchase, so the record before the fail carries its token.
        assertTrue(lua().get(lua().size() - 2).contains(token));
        IabInterface.consume(token);
        settle();
    }

    @Test
    public void callbacksRaisedInTheBackgroundReachLuaAfterResume() {
        IabInterface.initIabBean("public-key");
        IabInterface.setInitializeCallback(5);
        controller.pause().stop();
        IabInterface.initialize();
        settle();
        // While the activity is stopped, initialize's true is not yet recorded.
        assertTrue(lua().isEmpty());
        controller.restart().resume();
        settle();
        assertEquals("5 <- true", lua().get(0));
    }
}
