// Stand-in for the PayPal checkout SDK (a billing service no registry here serves): only what
// PayPalActivity calls. See PayPalCheckout: every checkout ends unpaid unless a test approves it.
package com.paypal.checkout.order;

import com.paypal.checkout.createorder.OrderIntent;
import com.paypal.checkout.createorder.ProcessingInstruction;

import java.util.List;

public class Order {
	final OrderIntent intent;
	final AppContext appContext;
	final List<PurchaseUnit> purchaseUnits;
	final ProcessingInstruction processingInstruction;

	public Order(OrderIntent intent, AppContext appContext, List<PurchaseUnit> purchaseUnits,
			ProcessingInstruction processingInstruction) {
		this.intent = intent;
		this.appContext = appContext;
		this.purchaseUnits = purchaseUnits;
		this.processingInstruction = processingInstruction;
	}

	public List<PurchaseUnit> getPurchaseUnits() {
		return purchaseUnits;
	}
}
