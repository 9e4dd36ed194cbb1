/*
 * Robolectric tests that drive ActiveBrowser through the Screen helpers and check three flows. One
 * sets the home page and history saving in AnSettingsList and then checks that the browser uses
 * them. One uses the exit dialog to cancel, then clear history and close, and checks that the tick
 * is remembered on the next start. The last accepts the first-run shortcut prompt.
 */
package com.obmedor.anbrowser;

import static com.obmedor.anbrowser.Screen.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.obmedor.anbrowser.Dialog.ExitDialog;
import com.obmedor.anbrowser.Download.DownloadService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageWebView.class)
public class SettingsExitTest {

	/**
	 * Builds the row view through the list's adapter and clicks it as a user tap would, then
	 * drains the main looper so the resulting dialog or change is in place; position 0 is the home
	 * page, 1 the history setting.
	 */
	private static void tapPreference(AnSettingsList settings, int position) {
		ListView list = settings.getListView();
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		idle();
	}

	/**
	 * Relies on the home page dialog's content view holding its EditText as first child; the OK
	 * press saves the text.
	 */
	private static void setHomePage(AnSettingsList settings, String text) {
		tapPreference(settings, 0);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		EditText edit = (EditText) ((android.view.ViewGroup) shadowOf(dialog).getView()).getChildAt(0);
		edit.setText(text);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	@Test
	public void settingsSetTheHomePageAndHistorySavingThatTheBrowserUsesAfterwards() {
		ActiveBrowser browser = start();
		// Options item 3 opens the settings; the settings activity is built from the intent the
		// browser started.
		option(browser, 3);
		ActivityController<AnSettingsList> controller =
				Robolectric.buildActivity(AnSettingsList.class, shadowOf(browser).getNextStartedActivity()).setup();
		AnSettingsList settings = controller.get();
		// A pause and resume cycle runs before the preferences are read, so the screen must hold
		// up through it.
		controller.pause().resume();
		assertEquals(2, settings.getPreferenceScreen().getPreferenceCount());
		setHomePage(settings, "HTTP://Example.org/Up");
		assertEquals("HTTP://Example.org/Up", settings.findPreference("home_page").getSummary());
		setHomePage(settings, "");
		assertEquals(BrowserTest.HOME, settings.findPreference("home_page").getSummary());
		setHomePage(settings, "example.org/start");
		assertEquals("http://example.org/start", settings.findPreference("home_page").getSummary());
		// Taps the second preference; the empty history below shows this turns saving off.
		tapPreference(settings, 1);
		controller.pause().stop();

		browser.findViewById(R.id.btnAddTab).performClick();
		// A new tab opens on the home page saved above.
		assertEquals("http://example.org/start", current(browser).getUrl());
		page(current(browser), "http://example.org/page", "Page", false);
		HistoryManager history = new HistoryManager(browser);
		// Nothing is recorded for the loaded page because saving was turned off.
		assertEquals(0, history.getAllItem().size());
		history.db.cleanup();

		DBHelper db = DBHelper.getDb(browser);
		// Round trip of five flags through a fresh DBHelper; read starts as the opposite of each
		// saved value, so every slot must be overwritten for the assertion to pass.
		db.saveOption(new boolean[] { false, true, true, false, false });
		db.cleanup();
		db = DBHelper.getDb(browser);
		boolean[] read = { true, false, false, true, true };
		db.getOption(read);
		db.cleanup();
		assertArrayEquals(new boolean[] { false, true, true, false, false }, read);
	}

	@Test
	public void exitCancelsOrClearsWhatIsTickedKeepsTheChoicesStopsDownloadsAndCloses() {
		ActiveBrowser browser = start();
		page(current(browser), "http://example.org/page", "Page", false);
		// Options item 5 opens the exit dialog, with clear history unticked on a first run.
		option(browser, 5);
		Dialog exit = ShadowDialog.getLatestDialog();
		assertTrue(exit instanceof ExitDialog);
		assertFalse(((CheckBox) exit.findViewById(R.id.clear_histroy)).isChecked());
		// Cancel only dismisses; the activity keeps running.
		exit.findViewById(R.id.cancel).performClick();
		assertFalse(exit.isShowing());
		assertFalse(browser.isFinishing());

		// The earlier reference is used again, so this relies on the same dialog instance being
		// shown again.
		option(browser, 5);
		((CheckBox) exit.findViewById(R.id.clear_histroy)).setChecked(true);
		exit.findViewById(R.id.ok).performClick();
		// Exit work happens on the looper, so a second of looper time passes before finishing is
		// checked.
		idleFor(1);
		assertTrue(browser.isFinishing());
		// Exiting stops the download service and empties the history.
		Intent stopped = shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService();
		assertEquals(DownloadService.class.getName(), stopped.getComponent().getClassName());
		HistoryManager history = new HistoryManager(browser);
		assertEquals(0, history.getAllItem().size());
		history.db.cleanup();

		// A new start shows the tick kept from the last exit.
		ActiveBrowser next = start();
		option(next, 5);
		assertTrue(((CheckBox) ShadowDialog.getLatestDialog().findViewById(R.id.clear_histroy)).isChecked());
	}

	@Test
	public void firstRunOffersTheShortcutWhoseSetupAsksTheLauncherForIt() {
		ActiveBrowser browser = start();
		// The shortcut prompt appears only after a delay, hence eight seconds of looper time.
		idleFor(8);
		AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
		assertNotNull(prompt);
		assertEquals(browser.getString(R.string.setup_shot_title), shadowOf(prompt).getTitle().toString());
		prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		java.util.List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		// The most recent broadcast must be the launcher's install-shortcut request, carrying the
		// app name and an icon resource.
		Intent shortcut = sent.get(sent.size() - 1);
		assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", shortcut.getAction());
		assertEquals("AnBrowser", shortcut.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
		assertNotNull(shortcut.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE));
	}
}
