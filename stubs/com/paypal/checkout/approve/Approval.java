// Stand-in for the PayPal checkout SDK (a billing service no registry here serves): only what
// PayPalActivity calls. See PayPalCheckout: every checkout ends unpaid unless a test approves it.
package com.paypal.checkout.approve;

import com.paypal.checkout.order.OrderActions;

public class Approval {
	private final OrderActions orderActions;

	public Approval(OrderActions orderActions) {
		this.orderActions = orderActions;
	}

	public OrderActions getOrderActions() {
		return orderActions;
	}
}
