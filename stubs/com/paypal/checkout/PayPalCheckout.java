// Stand-in for the PayPal checkout SDK (a billing service no registry here serves): only what
// PayPalActivity calls. See PayPalCheckout: every checkout ends unpaid unless a test approves it.
package com.paypal.checkout;

import android.os.Handler;
import android.os.Looper;

import com.paypal.checkout.approve.Approval;
import com.paypal.checkout.approve.OnApprove;
import com.paypal.checkout.cancel.OnCancel;
import com.paypal.checkout.createorder.CreateOrder;
import com.paypal.checkout.createorder.CreateOrderActions;
import com.paypal.checkout.error.ErrorInfo;
import com.paypal.checkout.error.OnError;
import com.paypal.checkout.order.Amount;
import com.paypal.checkout.order.OrderActions;
import com.paypal.checkout.shipping.OnShippingChange;

/**
 * Builds the order through the caller's CreateOrder, then answers on the main looper as a buyer
 * would: by default the buyer cancels (nothing is paid). Only a test's own call to
 * approveNextCheckout() makes the next checkout approve, and its capture then completes.
 */
public final class PayPalCheckout {
	private static boolean approveNext;

	private PayPalCheckout() {
	}

	/** For tests only: the next checkout is approved by the buyer instead of cancelled. */
	public static void approveNextCheckout() {
		approveNext = true;
	}

	/** An amount is a plain decimal number with a dot, as the checkout service takes it. */
	private static boolean validAmount(Amount amount) {
		return amount != null && amount.getValue() != null && amount.getValue().matches("\\d+(\\.\\d{1,2})?");
	}

	/**
	 * No PayPal sheet is shown, unlike the SDK, and onShippingChange is never called; the result
	 * is picked here as an error, an approval or a cancel.
	 */
	public static void start(CreateOrder createOrder, final OnApprove onApprove,
			OnShippingChange onShippingChange, final OnCancel onCancel, final OnError onError) {
		final CreateOrderActions actions = new CreateOrderActions();
		createOrder.create(actions);
		final boolean approve = approveNext;
		approveNext = false;
		new Handler(Looper.getMainLooper()).post(() -> {
			if (actions.getOrder() == null || actions.getOrder().getPurchaseUnits().isEmpty())
				onError.onError(new ErrorInfo("no order was created"));
			else if (!validAmount(actions.getOrder().getPurchaseUnits().get(0).getAmount()))
				onError.onError(new ErrorInfo("the order has no valid amount"));
			else if (approve)
				onApprove.onApprove(new Approval(new OrderActions(actions.getOrderId())));
			else
				onCancel.onCancel();
		});
	}
}
