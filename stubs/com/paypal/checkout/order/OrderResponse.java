// Stand-in for the PayPal checkout SDK (a billing service no registry here serves): only what
// PayPalActivity calls. See PayPalCheckout: every checkout ends unpaid unless a test approves it.
package com.paypal.checkout.order;

public class OrderResponse {
	private final String id;
	private final OrderStatus status;

	public OrderResponse(String id, OrderStatus status) {
		this.id = id;
		this.status = status;
	}

	public String getId() {
		return id;
	}

	public OrderStatus getStatus() {
		return status;
	}

	@Override
	public String toString() {
		return id + " " + status;
	}
}
