// Stand-in for the PayPal checkout SDK (a billing service no registry here serves): only what
// PayPalActivity calls. See PayPalCheckout: every checkout ends unpaid unless a test approves it.
package com.paypal.checkout.createorder;

import com.paypal.checkout.order.Order;

/** Takes the order the caller built and gives it an id. */
public class CreateOrderActions {
	public interface OnOrderCreated {
		void created(String orderId);
	}

	private static int orderCount;
	private Order order;
	private String orderId;

	public void create(Order order, OnOrderCreated onOrderCreated) {
		this.order = order;
		// The id comes at once from a local counter, not from PayPal's servers as in the SDK.
		orderId = "ORDER-" + (++orderCount);
		if (onOrderCreated != null)
			onOrderCreated.created(orderId);
	}

	public Order getOrder() {
		return order;
	}

	public String getOrderId() {
		return orderId;
	}
}
