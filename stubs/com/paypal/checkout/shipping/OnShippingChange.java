// Stand-in for the PayPal checkout SDK (a billing service no registry here serves): only what
// PayPalActivity calls. See PayPalCheckout: every checkout ends unpaid unless a test approves it.
package com.paypal.checkout.shipping;

public interface OnShippingChange {
	void onShippingChanged(ShippingChangeData shippingChangeData, ShippingChangeActions shippingChangeActions);
}
