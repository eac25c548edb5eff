// Stand-in for the PayPal checkout SDK (a billing service no registry here serves): only what
// PayPalActivity calls. See PayPalCheckout: every checkout ends unpaid unless a test approves it.
package com.paypal.checkout.order;

import com.paypal.checkout.createorder.UserAction;

public class AppContext {
	final UserAction userAction;

	AppContext(UserAction userAction) {
		this.userAction = userAction;
	}

	/**
	 * This builder takes only userAction, of the SDK's many options.
	 */
	public static class Builder {
		private UserAction userAction;

		public Builder userAction(UserAction userAction) {
			this.userAction = userAction;
			return this;
		}

		public AppContext build() {
			return new AppContext(userAction);
		}
	}
}
