// Stand-in for the PayPal checkout SDK (a billing service no registry here serves): only what
// PayPalActivity calls. See PayPalCheckout: every checkout ends unpaid unless a test approves it.
package com.paypal.checkout.order;

public class PurchaseUnit {
	final Amount amount;
	final String customId;

	PurchaseUnit(Amount amount, String customId) {
		this.amount = amount;
		this.customId = customId;
	}

	public Amount getAmount() {
		return amount;
	}

	/**
	 * Only amount and customId can be set, unlike the SDK's fuller builder.
	 */
	public static class Builder {
		private Amount amount;
		private String customId;

		public Builder amount(Amount amount) {
			this.amount = amount;
			return this;
		}

		public Builder customId(String customId) {
			this.customId = customId;
			return this;
		}

		public PurchaseUnit build() {
			return new PurchaseUnit(amount, customId);
		}
	}
}
