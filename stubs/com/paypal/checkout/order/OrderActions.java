// Stand-in for the PayPal checkout SDK (a billing service no registry here serves): only what
// PayPalActivity calls. See PayPalCheckout: every checkout ends unpaid unless a test approves it.
package com.paypal.checkout.order;

/** Captures an approved order: the capture completes the order. */
public class OrderActions {
	private final String orderId;

	public OrderActions(String orderId) {
		this.orderId = orderId;
	}

	public void capture(OnCaptureComplete onCaptureComplete) {
		// Always succeeds at once, unlike the SDK's networked capture.
		onCaptureComplete.onCaptureComplete(
				new CaptureOrderResult.Success(new OrderResponse(orderId, OrderStatus.COMPLETED)));
	}
}
