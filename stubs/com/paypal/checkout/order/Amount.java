// Stand-in for the PayPal checkout SDK (a billing service no registry here serves): only what
// PayPalActivity calls. See PayPalCheckout: every checkout ends unpaid unless a test approves it.
package com.paypal.checkout.order;

import com.paypal.checkout.createorder.CurrencyCode;

public class Amount {
	final CurrencyCode currencyCode;
	final String value;

	Amount(CurrencyCode currencyCode, String value) {
		this.currencyCode = currencyCode;
		this.value = value;
	}

	public String getValue() {
		return value;
	}

	public static class Builder {
		private CurrencyCode currencyCode;
		private String value;

		public Builder currencyCode(CurrencyCode currencyCode) {
			this.currencyCode = currencyCode;
			return this;
		}

		public Builder value(String value) {
			this.value = value;
			return this;
		}

		public Amount build() {
			return new Amount(currencyCode, value);
		}
	}
}
