/*
 * Shows a support dialog with three buttons: close, a PayPal link and an Alipay link. Each payment
 * button dismisses the dialog first, then starts an ACTION_VIEW intent from the given activity, so
 * the choice leaves the app for a browser or the payment app.
 */
package com.github.prirodor.bilisound.actions;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.github.prirodor.bilisound3.R;
import com.github.prirodor.misc.PackageUtils;

public final class DonateDialog {
    /**
     * The dialog is built and shown at once, so this must run on the UI thread with an activity
     * that is not finishing.
     */
    public static void showDonateDialog(final Activity activity){
        new MaterialDialog.Builder(activity)
                .title(R.string.support_the_developer)
                .content(R.string.donate_description)
                .neutralText(R.string.ui_close)
                .onNeutral(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public final void onClick(MaterialDialog dialog, DialogAction which) {
                        dialog.dismiss();
                    }
                })
                .negativeText(R.string.paypal)
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public final void onClick(MaterialDialog dialog, DialogAction which) {
                        dialog.dismiss();
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.paypal.me/exampledonor"));
                        activity.startActivity(intent);
                    }
                })
                .positiveText(R.string.alipay)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public final void onClick(MaterialDialog dialog, DialogAction which) {
                        dialog.dismiss();
                        // When the Alipay app package is installed, the alipayqr scheme URI is
                        // used so that app opens directly; otherwise the https QR page goes to
                        // whatever handles web links.
                        boolean alipayInstalled = PackageUtils.exists("com.eg.android.AlipayGphone");
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(
                                alipayInstalled ?
                                        "alipayqr://platformapi/startapp?saId=10000007&qrcode=https%3a%2f%2fqr.alipay.com%2fYOUR_QR_CODE" :
                                        "https://qr.alipay.com/YOUR_QR_CODE"
                        ));
                        activity.startActivity(intent);
                    }
                })
                .show();
    }
}
