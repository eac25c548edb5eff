// Stand-in for the PayPal checkout SDK (a billing service no registry here serves): only what
// PayPalActivity calls. See PayPalCheckout: every checkout ends unpaid unless a test approves it.
package com.paypal.checkout.error;

public class ErrorInfo {
	private final String reason;

	public ErrorInfo(String reason) {
		this.reason = reason;
	}

	public String getReason() {
		return reason;
	}
}
