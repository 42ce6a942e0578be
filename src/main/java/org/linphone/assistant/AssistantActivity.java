/*
 * Hosts the account assistant: a menu view plus a container into which LoginFragment is swapped.
 * displayLogin hides the menu and shows the login; displayMenu removes the login and shows the
 * menu. Back from the login goes to LoginFragment.leave instead of closing the activity. The
 * static instance lets LoginFragment reach the activity.
 */
package org.linphone.assistant;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.View;

import org.linphone.R;

/**
 * Adds an account to the core: a menu with one entry, the login screen.
 */
public class AssistantActivity extends Activity {
	private static AssistantActivity instance;
	private View menu;

	public static AssistantActivity instance() {
		// Null before onCreate and after the current activity's onDestroy.
		return instance;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;
		setContentView(R.layout.assistant);
		menu = findViewById(R.id.assistant_menu);
		findViewById(R.id.assistant_login).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				displayLogin();
			}
		});
	}

	@Override
	protected void onDestroy() {
		// Clears only when this is the current instance, so a newer activity created before this
		// one is destroyed stays reachable.
		if (instance == this) {
			instance = null;
		}
		super.onDestroy();
	}

	/** Closes the login screen, if open, and shows the menu. */
	public void displayMenu() {
		Fragment login = getFragmentManager().findFragmentById(R.id.assistant_container);
		if (login != null) {
			getFragmentManager().beginTransaction().remove(login).commitAllowingStateLoss();
			// Applies the removal at once, so findFragmentById no longer returns the login;
			// commitAllowingStateLoss lets it run even after the state is saved.
			getFragmentManager().executePendingTransactions();
		}
		menu.setVisibility(View.VISIBLE);
	}

	public void displayLogin() {
		menu.setVisibility(View.GONE);
		getFragmentManager().beginTransaction().replace(R.id.assistant_container, new LoginFragment()).commitAllowingStateLoss();
		getFragmentManager().executePendingTransactions();
	}

	@Override
	public void onBackPressed() {
		Fragment login = getFragmentManager().findFragmentById(R.id.assistant_container);
		if (login instanceof LoginFragment) {
			((LoginFragment) login).leave();
		} else {
			super.onBackPressed();
		}
	}
}
