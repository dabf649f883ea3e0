package com.sellerio.lib.activity;

import static com.sellerio.lib.TestScreens.await;
import static com.sellerio.lib.TestScreens.launch;
import static com.sellerio.lib.TestScreens.result;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sellerio.lib.R;
import com.sellerio.lib.TestAccounts;
import com.sellerio.lib.core.CoreManager;
import com.sellerio.lib.core.KeyStore;
import com.sellerio.lib.data.model.AccountData;
import com.sellerio.lib.data.model.AppSettings;
import com.sellerio.sdk.backend.BackendApi;
import com.sellerio.sdk.backend.updates.IncomingMessageUpdate;
import com.sellerio.sdk.backend.updates.InfoMessageUpdate;
import com.sellerio.sdk.backend.updates.MessageStatusUpdate;
import com.sellerio.sdk.backend.websocket.WebSocketApi;
import com.sellerio.sdk.crypto.CryptoManagerImpl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.Callable;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** Steps the screen tests take as a user would: the app from its launcher, list rows, menus, dialogs. */
final class UiSteps {
	private UiSteps() {
	}

	/** Registers the users on the server and signs the first one in on this device. */
	static CoreManager signIn(String serverUrl, String user, String... others) throws Exception {
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
		TestAccounts.register(serverUrl, user, "secret");
		for (String other : others) TestAccounts.register(serverUrl, other, "secret");
		CoreManager core = CoreManager.getInstance();
		result(core.getSessionManager().signIn(user + "@chat.example", "secret", true));
		return core;
	}

	/** Another user's device, signed in to the chat backend with keys uploaded. */
	static WebSocketApi device(String serverUrl, String user) throws Exception {
		final WebSocketApi device = new WebSocketApi(RuntimeEnvironment.getApplication(), new CryptoManagerImpl(RuntimeEnvironment.getApplication()),
				serverUrl.replaceFirst("^http", "ws"), null);
		device.setListener(new BackendApi.Listener() {
			@Override public void onUpdates(Collection<IncomingMessageUpdate> incoming, Collection<MessageStatusUpdate> statuses,
					Collection<InfoMessageUpdate> infos) {}
			@Override public void onSessionStateChanged() {}
			@Override public void onDeviceLocked() {}
			@Override public void onAuthorizationFailed() {}
		});
		device.login(user + "@chat.example", "secret");
		device.activate();
		await(user + " connected", new Callable<Boolean>() {
			@Override public Boolean call() { return device.getSession() != null; }
		});
		device.uploadKeys(KeyStore.forSettings(new AppSettings(new ArrayList<AccountData>()) {
			@Override public void setCryptoState(byte[] state) {}
		}).takePendingKeys(5), true);
		return device;
	}

	/** Starts the activity the given one started last, as Android would. */
	static <T extends Activity> ActivityController<T> next(Activity from, Class<T> type) throws Exception {
		return launch(type, started(from, type));
	}

	/** Waits for the activity the given one starts (intents may be prepared in the background). */
	static Intent started(final Activity from, Class<?> type) throws Exception {
		await("started " + type.getSimpleName(), new Callable<Boolean>() {
			@Override public Boolean call() { return shadowOf(from).peekNextStartedActivity() != null; }
		});
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return intent;
	}

	/** The app from its launcher: the signed-in user lands on the favorites screen. */
	static ActivityController<FavoritesActivity> start() throws Exception {
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.sellerio.lib");
		return next(launch(LoginActivity.class, launch).get(), FavoritesActivity.class);
	}

	/** The favorites screen's "new message" opens the contacts and groups tabs. */
	static ActivityController<ContactsActivity> contactsScreen() throws Exception {
		FavoritesActivity favorites = start().get();
		shadowOf(favorites).clickMenuItem(R.id.sf__menu_action_new_message);
		return next(favorites, ContactsActivity.class);
	}

	/** The shown list row under the view whose title holds the text, or null. */
	static View row(View parent, String title) {
		parent.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
		parent.layout(0, 0, 480, 2000);
		return find(parent, title);
	}

	private static View find(View view, String title) {
		if (view.getParent() instanceof RecyclerView) {
			TextView label = (TextView) view.findViewById(R.id.title_label);
			if (label != null && label.getText().toString().contains(title)) return view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = find(((ViewGroup) view).getChildAt(i), title);
				if (found != null) return found;
			}
		}
		return null;
	}

	/** Waits for the row and taps it. */
	static View tap(View parent, String title) throws Exception {
		View row = shown(parent, title);
		row.performClick();
		ShadowLooper.idleMainLooper();
		return row;
	}

	/** Waits for the row. */
	static View shown(final View parent, final String title) throws Exception {
		await("row " + title, new Callable<Boolean>() {
			@Override public Boolean call() { return row(parent, title) != null; }
		});
		return row(parent, title);
	}

	/** Opens the view's context menu (a long press) and picks the item with the title. */
	static void contextMenu(View view, String item) {
		ContextMenuBuilder menu = new ContextMenuBuilder(view.getContext());
		view.createContextMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).getTitle().toString().equals(item)) {
				menu.performItemAction(menu.getItem(i), 0);
				ShadowLooper.idleMainLooper();
				return;
			}
		}
		throw new AssertionError("no menu item " + item);
	}

	/** Presses the positive button of the dialog shown last. */
	static void confirm() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}

	static String text(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	static ViewGroup content(Activity activity) {
		return (ViewGroup) activity.findViewById(android.R.id.content);
	}
}
