// Stand-in for the PayPal checkout SDK (a billing service no registry here serves): only what
// PayPalActivity calls. See PayPalCheckout: every checkout ends unpaid unless a test approves it.
package com.paypal.checkout.createorder;

public enum OrderIntent {
	/**
	 * AUTHORIZE is missing here.
	 */
	CAPTURE
}
