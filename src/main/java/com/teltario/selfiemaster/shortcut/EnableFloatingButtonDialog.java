/*
 * Shows an alert asking the user to turn on the floating button, with the message rendered from
 * HTML. The positive button sends the user to settings through the controller. The negative button
 * goes ahead and launches the pending shortcut app. Both the controller and the item are plain
 * fields set only in newInstance.
 */
package com.teltario.selfiemaster.shortcut;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;

import com.teltario.selfiemaster.R;
import com.teltario.selfiemaster.live.BeautyLiveController;

public class EnableFloatingButtonDialog extends DialogFragment {

	private static final String TAG = "SelfieMaster";
	private ShortcutItem pendingItem;
	private BeautyLiveController controller;

	/**
	 * The fields are assigned directly, not through fragment arguments. A fragment the system
	 * recreates through its no-argument constructor therefore has a null controller and item, and
	 * the buttons then only log.
	 */
	public static DialogFragment newInstance(BeautyLiveController controller, ShortcutItem item) {
		EnableFloatingButtonDialog fragment = new EnableFloatingButtonDialog();
		fragment.controller = controller;
		fragment.pendingItem = item;
		return fragment;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Forces the light device-default alert theme, whatever the activity theme is.
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(),
				android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);

		builder.setTitle(R.string.enable_floating_button_dialog_title)
				.setMessage(Html.fromHtml(getString(R.string.enable_floating_button_dialog_content)))
				.setPositiveButton(R.string.enable_floating_button_dialog_setting_button,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								if (controller != null) {
									controller.openSettings();
								} else {
									Log.d(TAG, "EnableFloatingButtonDialogFragment dialog positive button, mController = null");
								}
							}
						})
				.setNegativeButton(R.string.enable_floating_button_dialog_ignore_button,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								if (controller != null) {
									// Choosing to ignore still opens the app that led to this
									// dialog.
									controller.launchThirdPartyApp(pendingItem);
								} else {
									Log.d(TAG, "EnableFloatingButtonDialogFragment dialog negative button, mController = null");
								}
							}
						});
		return builder.create();
	}
}
