package com.evtetix.android.app.operadora.ui.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.evtetix.android.app.operadora.R;
import com.evtetix.android.app.operadora.sync.Locator;

/**
 * Launcher. It shows the init dialog, runs RedirectTask (first-run import, background tasks,
 * sync, area-code check) and then opens MainActivity.
 */
public class MainActivityRedirect extends Activity {

	/** Set by RedirectDialog on the UI thread once attached, polled by RedirectTask's thread. */
	volatile boolean ready = false;

	RedirectDialog dialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		View view = getLayoutInflater().inflate(R.layout.dialog_init, null);
		dialog = new RedirectDialog(this, this, view);
		dialog.setView(view);
		dialog.setCancelable(false);
		dialog.show();
		new RedirectTask(this).execute();
	}

	/**
	 * Called from RedirectTask's thread; the text is set on the UI thread.
	 */
	void showMessage(String message) {
		runOnUiThread(new RedirectMessageRunnable(this, message));
	}

	/**
	 * Progress of the database upgrade, called from RedirectTask's thread.
	 */
	public void showProgress(String message) {
		showMessage(message);
	}

	public boolean isAreaCodeDetected() {
		return Locator.findAreaCodeForOperators(this) != null;
	}

	/**
	 * Called from RedirectTask's thread: opens MainActivity on the UI thread and closes this
	 * screen. The first start is already recorded by the database upgrade (AppSettings.getVersionCode).
	 */
	void showMainUi(boolean neverStarted) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				dialog.dismiss();
				startActivity(new Intent(MainActivityRedirect.this, MainActivity.class));
				finish();
			}
		});
	}
}
