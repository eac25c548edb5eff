/*
 * Click handler that starts a device scan on the owning DeviceListActivity and then hides the
 * clicked view.
 */
package com.ixtario;

import android.view.View;

class DeviceListHideClickListener implements View.OnClickListener {
   final DeviceListActivity activity;

   DeviceListHideClickListener(DeviceListActivity deviceListActivity) {
      activity = deviceListActivity;
   }

   @Override
   public void onClick(View v) {
      activity.startScan();
      // The view is hidden only after startScan returns, so it is gone and cannot be tapped again
      // once the scan has begun.
      v.setVisibility(View.GONE);
   }
}
