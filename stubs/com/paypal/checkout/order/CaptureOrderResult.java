// Stand-in for the PayPal checkout SDK (a billing service no registry here serves): only what
// PayPalActivity calls. See PayPalCheckout: every checkout ends unpaid unless a test approves it.
package com.paypal.checkout.order;

/**
 * Only Success exists here, unlike the SDK, which also has Error.
 */
public abstract class CaptureOrderResult {
	public static class Success extends CaptureOrderResult {
		private final OrderResponse orderResponse;

		public Success(OrderResponse orderResponse) {
			this.orderResponse = orderResponse;
		}

		public OrderResponse getOrderResponse() {
			return orderResponse;
		}

		@Override
		public String toString() {
			return "Success " + orderResponse;
		}
	}
}
