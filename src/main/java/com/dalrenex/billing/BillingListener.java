/*
 * Callback contract through which BillingManager reports setup, inventory, purchase and consume
 * outcomes. It also asks the UI to lock and unlock: disableUi comes when setup, a purchase, a
 * consume or a scheduled check starts, and enableUi comes when such a flow ends. The isFromSetup
 * flag tells whether an inventory result belongs to the query made right after setup.
 */
package com.dalrenex.billing;

import com.dalrenex.billing.iab.IabResult;
import com.dalrenex.billing.iab.Inventory;
import com.dalrenex.billing.iab.Purchase;

/**
 * Failures that the manager builds itself because the helper was busy carry response code -1012.
 * In those cases onQueryInventoryFailed always receives isFromSetup true.
 */
public interface BillingListener {
	
	/**
	 * this will be called when you start initializing
	 */
	void onSetupStarted();
	/**
	 * this will be called when the setup has finished successfully
	 */
	void onSetupSucceeded();
	/**
	 * this will be called when a billing flow has finished
	 * you should enable the button to allow purchase
	 */
	void enableUi();
	/**
	 * you should disable the purchase button
	 */
	void disableUi();
	/**
	 * this method will be called when iabSetup Fail
	 */
	void onSetupFailed(IabResult result);
	/**
	 * this will be called when the purchase flow succeeded
	 */
	void onPurchaseSucceeded(IabResult result, Purchase purchase);
	/**
	 * this will be called when consuming a purchase failed
	 * @param result
	 * @param purchase
	 */
	void onConsumeFailed(Purchase purchase, IabResult result);
	/**
	 * this will be called when consuming a purchase succeeded
	 * @param result
	 * @param purchase
	 */
	void onConsumeSucceeded(Purchase purchase, IabResult result);
	/**
	 * this method will be called when querying the inventory fails
	 * @param result
	 */
	void onQueryInventoryFailed(IabResult result, boolean isFromSetup);
	/**
	 * this method will be called when querying the inventory succeeds
	 * @param result
	 * @param products
	 */
	void onQueryInventorySucceeded(IabResult result, Inventory products, boolean isFromSetup);
	/**
	 * called with an owned or just bought purchase that is waiting for a response
	 */
	void onExpectPurchaseResponse(Purchase purchase);
	/**
	 * called when the purchase flow failed
	 */
	void onPurchaseFailed(IabResult result, Purchase purchase);
}
