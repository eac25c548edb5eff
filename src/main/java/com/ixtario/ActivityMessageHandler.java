/*
 * Handler callback that turns status messages into UI feedback, license updates and device-mode
 * changes on one activity. Each message carries a status in arg1, a detail code in arg2 and an
 * optional "account" string in its data bundle. Every message first may mark the connection as up
 * and always dismisses any open progress dialog. A switch on the status then reads and writes
 * static MainActivity fields (registration, license state, account ids) and calls the activity's
 * toast, alert and license methods. Every message ends by clearing the activity's silentCheck
 * flag.
 */
package com.ixtario;

import android.app.AlertDialog;
import android.os.Handler;
import android.os.Message;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;

class ActivityMessageHandler implements Handler.Callback {

    /**
     * Receives every toast, alert, license and view call made by the switch below.
     */
    final MainActivity activity;

    ActivityMessageHandler(MainActivity activity) {
        this.activity = activity;
    }

    // Status code arrives in arg1, detail code in arg2.
    public boolean handleMessage(Message message) {
        int status = message.arg1;
        int resultCode = message.arg2;
        String account = message.getData().getString("account");
        // Detail codes 100 and 106 mark the connection as up for any status except 81, which only
        // reports progress. The single | and & evaluate both sides.
        if ((resultCode == 100 | resultCode == 106) & message.arg1 != 81) {
            this.activity.setConnectionState(true, -1);
        }
        // The progress dialog is cancelled for every message before dispatch, so status 81 has to
        // open it again in its own branch.
        AlertDialog progress = this.activity.progressDialog;
        if (progress != null) {
            progress.cancel();
        }
        switch (status) {
            case -10:
                if (resultCode == 1) {
                    this.activity.showToast(this.activity.getText(R.string.unregistered).toString(), 0, true);
                    this.activity.updateLicense(true, false);
                    // revokedIds is one concatenated string, so contains is a substring test and
                    // keeps the same device id from being appended twice.
                    if (!MainActivity.revokedIds.contains(MainActivity.deviceId)) {
                        MainActivity.revokedIds = MainActivity.revokedIds.concat(MainActivity.deviceId);
                    }
                }
                break;
            case -2:
                // Unless the license state is -2, this status only shows a missing-license toast
                // for detail code 13 and changes nothing else.
                if (MainActivity.licenseState != -2) {
                    if (resultCode == 13) {
                        this.activity.showToast(new StringBuilder().append(this.activity.getText(R.string.miss_license).toString()).append(" (").append(account).append(")").toString(), 0, true);
                    }
                    break;
                }
                if (MainActivity.autoConnect) {
                    // Walbro mode goes to the break mode; otherwise it goes to the null mode with
                    // an FTDI timeout of 8. The same choice recurs in statuses 1 and 17.
                    if (AppGlobals.walbroMode) {
                        AppGlobals.setMode(EcuMode.MODE_WALBRO_BREAK);
                    } else {
                        AppGlobals.setMode(EcuMode.MODE_NULL);
                        FtdiModeControl.setTimeout(8);
                    }
                }
                // The mode is set again only if the device is both online and registered and
                // checkLicense passes; otherwise the user is told which account lacks a license.
                if (!(MainActivity.online & MainActivity.registered)) {
                    this.activity.showToast(new StringBuilder().append(this.activity.getText(R.string.miss_license).toString()).append(" (").append(account).append(")").toString(), 0, true);
                } else if (this.activity.checkLicense(MainActivity.deviceId, false)) {
                    if (AppGlobals.walbroMode) {
                        AppGlobals.setMode(EcuMode.MODE_WALBRO_BREAK);
                    } else {
                        AppGlobals.setMode(EcuMode.MODE_NULL);
                        FtdiModeControl.setTimeout(8);
                    }
                }
                break;
            case -1:
                // Status -1 reports an update check; the account and the detail code are kept on
                // the activity for later use.
                MainActivity.updateAccount = account;
                this.activity.updateResult = resultCode;

                if (resultCode == 1 | resultCode == 13) {
                    this.activity.showAlert(null, null, null, R.string.no_update, 23, 3, 47);
                } else if (resultCode == 11 | resultCode == 21) {
                    int workingRemainDays = 6;
                    // Grace days are 6, or 20 when bit 8 of licenseFlags is set, then halved and
                    // reduced by the working days since the update day. Example: without the flag,
                    // workingDays 5 and updateDay 4 give 6/2 - (5-4) = 2, so the plural text is
                    // used. A result of 1 or less picks the singular text, and the count can reach
                    // zero or go negative.
                    if ((MainActivity.licenseFlags & 8) == 8) {
                        workingRemainDays = 20;
                    }
                    workingRemainDays = workingRemainDays / 2;
                    workingRemainDays -= (this.activity.workingDays - this.activity.updateDay);
                    String licenseUpdate = this.activity.getText(R.string.no_update).toString() + " ";
                    String days_remain = this.activity.getText(workingRemainDays > 1 ? R.string.days_remain : R.string.day_remain).toString();
                    String to_update = this.activity.getText(R.string.to_update).toString();
                    String daysWLict = String.valueOf(workingRemainDays);
                    // The "^1" placeholder in the days text is replaced by the computed count, for
                    // both the alert and the toast.
                    licenseUpdate += days_remain.replace("^1", daysWLict);
                    String toastText = days_remain.replace("^1", daysWLict) + " " + to_update;

                    // The first notice on a given working day appears as an alert and records that
                    // day; any later notice on the same day appears only as a toast.
                    if (this.activity.notifiedDay != this.activity.workingDays) {
                        this.activity.notifiedDay = this.activity.workingDays;
                        this.activity.showAlert(null, null, licenseUpdate, 0, 23, 3, 47);
                    } else {
                        this.activity.showToast(toastText, 0, true);
                    }
                } else if (resultCode == 48) {
                    this.activity.showAlert(null, null, null, R.string.no_internet, 26, 3, 47);
                } else if (resultCode == 60 | resultCode == 100) {
                    this.activity.showToast(this.activity.getText(R.string.error_internet).toString(), 0, true);
                } else if (!this.activity.silentCheck) {
                    this.activity.showAlert(null, null, null, R.string.no_internet, 24, 3, 47);
                }
                break;
            case 0:
                // updateLicense runs only when registered, because && short-circuits; the toast
                // needs it to return true.
                if (MainActivity.registered && this.activity.updateLicense(false, false)) {
                    this.activity.showToast(this.activity.getText(R.string.app_registered).toString(), 0, true);
                }
                break;
            case 1:
                // A pending reset deletes the license and key files, if present, and clears the
                // flag, so the next status 1 takes the auto-connect branch instead.
                if (this.activity.resetPending) {
                    File regFile = new File(MainActivity.licenseFile);
                    if (regFile.exists()) {
                        regFile.delete();
                    }
                    File regKeyFile = new File(MainActivity.keyFile);
                    if (regKeyFile.exists()) {
                        regKeyFile.delete();
                    }
                    this.activity.resetPending = false;
                } else if (MainActivity.autoConnect) {
                    this.activity.showToast(this.activity.getText(R.string.registered).toString(), 0, true);
                    if (AppGlobals.walbroMode) {
                        AppGlobals.setMode(EcuMode.MODE_WALBRO_BREAK);
                    } else {
                        AppGlobals.setMode(EcuMode.MODE_NULL);
                        FtdiModeControl.setTimeout(8);
                    }
                }
                break;
            case 4:
            case 5:
                // An unregistered device gets request type 1 for status 4 or 2 for status 5
                // (status minus 3); a registered one always gets 4. Only type 2 is told to expect
                // verification, and every other type is told to expect payment.
                if (!MainActivity.registered) {
                    MainActivity.requestType = status - 3;
                } else {
                    MainActivity.requestType = 4;
                }
                String messageReq = this.activity.getText(R.string.request_sent).toString() + " ";
                if (MainActivity.requestType == 2) {
                    messageReq += this.activity.getText(R.string.after_verif).toString();
                } else {
                    messageReq += this.activity.getText(R.string.after_pay).toString();
                }
                this.activity.showAlert(null, null, messageReq, 0, 3, 2, 0);
                break;
            case 7:
            case 22:
                // Statuses 7 and 22 request a license with code 15; status 205 below uses 30.
                this.activity.requestLicense(MainActivity.accountId, 15);
                break;
            case 8:
                // Shows the missing-license alert and copies accountId into savedAccount when
                // savedAccount is the same object as the empty literal.
                if (MainActivity.savedAccount == "") {
                    this.activity.showAlert(null, null, null, R.string.miss_license, 1, 2, 0);
                    MainActivity.savedAccount = MainActivity.accountId;
                    MainActivity.accountRestored = true;
                }
                break;
            case 9:
            case 28:
                // Registration is dropped and the views refreshed for both statuses; only the
                // follow-up toast differs.
                MainActivity.registered = false;
                this.activity.updateLicense(false, true);
                this.activity.refreshLicenseViews();
                if (status != 9) {
                    // For status 28, the pay notice appears only for request type 1 and only when
                    // payNotice is below payLevel. Raising payNotice to payLevel shows it once per
                    // level, with "^1" and "^2" filled from payInfo.
                    if ((MainActivity.requestType == 1) & (this.activity.payNotice < MainActivity.payLevel)) {
                        this.activity.payNotice = MainActivity.payLevel;
                        String toastText = this.activity.getText(R.string.must_pay).toString();
                        if (toastText.contains("^1")) {
                            toastText = toastText.replace("^1", this.activity.payInfo[0]);
                        }
                        if (toastText.contains("^2")) {
                            toastText = toastText.replace("^2", this.activity.payInfo[1]);
                        }
                        this.activity.showToast(toastText, 0, true);
                    }
                } else {
                    this.activity.showToast(new StringBuilder().append(this.activity.getText(R.string.miss_license).toString()).append(" (").append(account).append(")").toString(), 0, true);
                }
                break;
            case 11:
            case 19:
                if (MainActivity.online) {
                    // Statuses 11 and 19 start request type 6 with an empty argument and 60, but
                    // only while online.
                    this.activity.startRequest("", 6, 60);
                }
                break;
            case 12:
                String status3 = this.activity.readLicense(false);
                this.activity.applyLicense(status3);
                // The toast reports the registration state that results from applying the license
                // that was just read.
                this.activity.showToast(this.activity.getText(MainActivity.registered ? R.string.app_registered : R.string.app_unregistered).toString(), 0, true);
                break;
            case 13:
            case 15:
                // Only detail codes 11 and 13 change anything. The license file is re-read and
                // applied for detail 13, when offline, or when the license state is -2.
                if (resultCode == 11 | resultCode == 13) {
                    this.activity.updateLicense(false, false);
                    if (resultCode == 13 | !MainActivity.online | MainActivity.licenseState == -2) {
                        this.activity.licenseChanged = true;
                        String license2 = this.activity.readLicense(false);
                        this.activity.applyLicense(license2);
                        // This test uses licenseState after applyLicense, so a state that is now
                        // -2 suppresses the toast.
                        if (MainActivity.licenseState != -2) {
                            this.activity.showToast(this.activity.getText(R.string.license_up).toString(), 0, true);
                        }
                    }
                    this.activity.refreshLicenseViews();
                }
                break;
            case 17:
                if (this.activity.checkLicense(MainActivity.deviceId, false)) {
                    if (AppGlobals.walbroMode) {
                        AppGlobals.setMode(EcuMode.MODE_WALBRO_BREAK);
                    } else {
                        AppGlobals.setMode(EcuMode.MODE_NULL);
                        FtdiModeControl.setTimeout(8);
                    }
                }
                break;
            case 18:
                this.activity.showToast(this.activity.getText(R.string.miss_license).toString() + " (" + account + ")", 0, true);
                FtdiModeControl.setTimeout(8);
                break;
            case 23:
                this.activity.licenseChanged = true;
                if (this.activity.updateLicense(false, false)) {
                    this.activity.showToast(this.activity.getText(R.string.license_up).toString(), 0, true);
                }
                // The license is re-read with true and the returned value is ignored; only the
                // refreshed views use the outcome.
                this.activity.readLicense(true);
                this.activity.refreshLicenseViews();
                break;
            case 24:
                if (this.activity.updateLicense(false, false)) {
                    this.activity.showToast(this.activity.getText(R.string.lic_done).toString(), 0, true);
                }
                break;
            case 32:
                String status2 = this.activity.readLicense(false);
                this.activity.applyLicense(status2);
                this.activity.refreshLicenseViews();
                // An app update check starts only when the freshly applied license leaves the
                // device registered.
                if (MainActivity.registered) {
                    this.activity.checkAppUpdate();
                }
                break;
            case 60:
                try {
                    // workDir is joined by plain concatenation, so it must already end with a path
                    // separator. The list file is loaded and then deleted, so each file is read
                    // once. A missing file is skipped silently by the exists check.
                    File listFile = new File(MainActivity.workDir + "tmpList.txt");
                    if (listFile.exists()) {
                        BufferedReader reader = new BufferedReader(new FileReader(listFile));
                        this.activity.loadList(reader);
                        listFile.delete();
                    }
                } catch (FileNotFoundException fileNotFoundException) {
                    fileNotFoundException.printStackTrace();
                }
                break;
            case 80:
                this.activity.refreshView(8);
                break;
            case 81:
                // The detail code is passed to showProgress as its first argument. This is the
                // status excluded from the connection update above.
                this.activity.showProgress(message.arg2, 1000, 0L);
                break;
            case 200:
                this.activity.showToast(this.activity.getText(R.string.download_done).toString(), 0, true);
                // A finished download is opened as the map file tpmMap.hex in workDir.
                this.activity.openMap(MainActivity.workDir + "tpmMap.hex", false);
                break;
            case 201:
            case 202:
            case 203:
                String pdfName;
                // Statuses 201, 202 and 203 open Mapping, Basics and ChangeLog PDFs from docsDir.
                if (status == 201) {
                    pdfName = "Mapping.pdf";
                } else if (status == 202) {
                    pdfName = "Basics.pdf";
                } else {
                    pdfName = "ChangeLog.pdf";
                }
                File pdfFile = new File(MainActivity.docsDir, pdfName);
                this.activity.openPdf(pdfFile.getPath());
                break;
            case 204:
                // The "app updated" alert appears only when checkAppUpdate returns false.
                if (!this.activity.checkAppUpdate()) {
                    this.activity.showAlert(null, null, null, R.string.app_updated, 3, 2, 0);
                }
                break;
            case 205:
                this.activity.requestLicense(MainActivity.accountId, 30);
                break;
            case 206:
                this.activity.showAlert(null, null, null, R.string.apk_done, 3, 2, 0);
                break;
            default:
                break;
        }

        // Clearing the flag here means a silent check mutes the fallback alert for one message
        // only.
        this.activity.silentCheck = false;
        // Returning false lets the Handler also run its own handleMessage after this callback.
        return false;
    }
}
