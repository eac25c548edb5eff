/*
 * Runs a one-item PayPal checkout for the price chosen by the MODE extra and reports the outcome
 * to the caller. onCreate reads MODE and CUSTOM and picks MainActivity.prices[mode]. It turns
 * decimal commas into points except for English and Dutch locales, then calls startCheckout, after
 * which the SDK drives the order through its callbacks. Capture, cancel and error all end in
 * finishWithResult, which returns RESULT_OK with PAYED and the original MODE.
 */
package com.ixtario;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;

import com.paypal.checkout.PayPalCheckout;
import com.paypal.checkout.approve.Approval;
import com.paypal.checkout.approve.OnApprove;
import com.paypal.checkout.cancel.OnCancel;
import com.paypal.checkout.createorder.CreateOrder;
import com.paypal.checkout.createorder.CreateOrderActions;
import com.paypal.checkout.createorder.CurrencyCode;
import com.paypal.checkout.createorder.OrderIntent;
import com.paypal.checkout.createorder.ProcessingInstruction;
import com.paypal.checkout.createorder.UserAction;
import com.paypal.checkout.error.ErrorInfo;
import com.paypal.checkout.error.OnError;
import com.paypal.checkout.order.Amount;
import com.paypal.checkout.order.AppContext;
import com.paypal.checkout.order.CaptureOrderResult;
import com.paypal.checkout.order.OnCaptureComplete;
import com.paypal.checkout.order.Order;
import com.paypal.checkout.order.PurchaseUnit;
import com.paypal.checkout.shipping.OnShippingChange;
import com.paypal.checkout.shipping.ShippingChangeActions;
import com.paypal.checkout.shipping.ShippingChangeData;

import java.util.ArrayList;
import java.util.Locale;

public class PayPalActivity extends Activity {
	int mode;
	String customId;
	Intent intent;

	/**
	 * PAYED is 0 for a cancel, an error or a capture that is not a success. Otherwise it is the
	 * ordinal of the order status, so its meaning follows the declaration order of the SDK's
	 * status enum.
	 */
	private void finishWithResult(int status) {
		Intent intent = new Intent();
		intent.putExtra("PAYED", status);
		intent.putExtra("MODE", mode);
		setResult(RESULT_OK, intent);
		finish();
	}
	
	protected void startCheckout(final String price) {
		// Below API 23 nothing is started, and the activity stays open without setting a result.
		if (Build.VERSION.SDK_INT >= 23) { 
			PayPalCheckout.start(new CreateOrder() {
            @Override
            public void create(CreateOrderActions createOrderActions) {
               // A single purchase unit in euros, carrying the price string as given and CUSTOM as
               // its custom id.
               ArrayList<PurchaseUnit> purchaseUnits = new ArrayList<>();
               purchaseUnits.add(
                     new PurchaseUnit.Builder()
                        .amount(
                           new Amount.Builder()
                              .currencyCode(CurrencyCode.EUR)
                              .value(price)
                              .build()
                        )
                        .customId(customId)
                        .build()
               );
	               Order order = new Order(
	                     OrderIntent.CAPTURE,
	                     new AppContext.Builder()
	                        .userAction(UserAction.PAY_NOW)
	                        .build(),
	                     purchaseUnits,
	                     ProcessingInstruction.NO_INSTRUCTION
	               );
	               // The order id handed back here is not used.
	               createOrderActions.create(order, (String orderId) -> {
	               });
	            }
	      },
	            new OnApprove() {
	            	@Override
	            	public void onApprove(Approval approval) {
	            		approval.getOrderActions().capture(new OnCaptureComplete() {
	            			@Override
	            			public void onCaptureComplete(CaptureOrderResult result) {
	            				// getClass() here is the anonymous callback class, so the log tag
	            				// is its nested name rather than PayPalActivity.
	            				Log.i(getClass().getName(), String.format("PayPal: CaptureOrderResult: %s", result));
	            				int status = 0;
	            				if (result instanceof CaptureOrderResult.Success) {
	            			    	// A success whose status has ordinal 0 reports the same PAYED
	            			    	// value as a failure.
	            			    	status = ((CaptureOrderResult.Success) result).getOrderResponse().getStatus().ordinal();
	            			    	Log.i(getClass().getName(), String.format("PayPal: CaptureOrderResult: %s", status));
	            			    }
	            				finishWithResult(status);
	            			} 
	            		});
	            	} 
	            },
	            new OnShippingChange() {
	            	@Override
	            	public void onShippingChanged(ShippingChangeData shippingChangeData,
                                          ShippingChangeActions shippingChangeActions) {
	            		// Shipping changes are only logged; no shipping action is called.
	            		Log.i(getClass().getName(), "PayPal: Shipping has been changed: "
                                             + shippingChangeData.toString()
                                             + " " + shippingChangeActions.toString());
	            	}
	            },
            new OnCancel() {
                  @Override
                  public void onCancel() {
                     Log.i(getClass().getName(), "PayPal: Cancelled Checkout.");
                     finishWithResult(0);
                  }
            },
            new OnError() {
                  @Override
                  public void onError(ErrorInfo errorInfo) {
                     Log.e(getClass().getName(), (String.format("PayPal return error: %s", errorInfo.getReason())));
                     finishWithResult(0);
                  }
            } 
         );
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.paypal_box);
		intent = getIntent();
		// mode defaults to 0 and indexes MainActivity.prices, so when prices is set it must be a
		// valid index into that array.
		mode = intent.getIntExtra("MODE", 0);
		customId = intent.getStringExtra("CUSTOM");
		// No price list in this version (nothing fills prices): the checkout refuses the empty amount.
		String price = MainActivity.prices == null ? "" : MainActivity.prices[mode];
		// For example, the price "4,99" under a German locale becomes "4.99", while under English
		// or Dutch it passes unchanged.
		if (!(Locale.getDefault().getLanguage().equals("en")) &
				!(Locale.getDefault().getLanguage().equals("nl"))) {
			price = price.replace(",", ".");
		}
		startCheckout(price);
	}

}
