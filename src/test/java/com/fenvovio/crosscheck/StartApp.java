/*
 * Runs the app once against the replacement server and prints what a user would see. It prints
 * every shown TextView of the start screen's view tree, and then the message of a dialog if one is
 * still showing.
 */
package com.fenvovio.crosscheck;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Starts the app in its host, as the README's start command does: the replacement server runs,
 * Robolectric launches the launcher activity, and the start screen's texts are printed.
 */
public class StartApp extends AppTest {

	/**
	 * Walks the tree depth first. Buttons count too, since they are TextViews. isShown skips any
	 * view whose ancestors are hidden.
	 */
	private static void print(View view) {
		if (view instanceof TextView && view.isShown()) {
			System.out.println("  " + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			print(((ViewGroup) view).getChildAt(i));
		}
	}

	@Test
	public void start() throws Exception {
		try (Server server = Server.start()) {
			CrossCheckActivity start = launch();
			settle();
			System.out.println("Start screen:");
			print(start.getWindow().getDecorView());
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			// Prints the latest dialog only if it is still open, since a dismissed one may still
			// be returned as latest.
			if (dialog != null && dialog.isShowing()) {
				System.out.println("Dialog: " + org.robolectric.Shadows.shadowOf(dialog).getMessage());
			}
		}
	}
}
