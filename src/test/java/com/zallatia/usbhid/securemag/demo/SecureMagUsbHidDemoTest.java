package com.zallatia.usbhid.securemag.demo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbManager;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.webkit.WebView;
import android.widget.TextView;

import com.zallatia.usbhid.stubs.CardReader;
import com.zallatia.usbhid.stubs.StartDemo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SecureMagUsbHidDemoTest
{
	/**
	 * The LRC 40 is 02^53^23^01^30^03. The switch-to-HID menu item is expected to send exactly
	 * these bytes.
	 */
	private static final byte[] SWITCH_TO_HID = { 0x02, 0x53, 0x23, 0x01, 0x30, 0x03, 0x40 };

	private final Context app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp()
	{
		CardReader.reset();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	private Activity start(int pid) throws Exception
	{
		// Permission is granted up front, so the launched screen connects without a permission
		// request.
		CardReader.plug(app, pid, true);
		return StartDemo.launch().get();
	}

	private static String text(Activity activity, int id)
	{
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static void waitFor(BooleanSupplier condition) throws InterruptedException
	{
		// Up to 250 tries of 20 ms, about five seconds. The looper is idled after each sleep so
		// that posted screen updates run, and the final assert fails the test if the condition
		// never held.
		for (int i = 0; i < 250 && !condition.getAsBoolean(); i++)
		{
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(condition.getAsBoolean());
	}

	private static void waitForInfo(Activity activity, String info) throws InterruptedException
	{
		waitFor(() -> text(activity, R.id.text_area_top).equals(info));
	}

	/** Taps a menu item in the action bar's overflow menu. */
	private static void menu(Activity activity, int id)
	{
		((Toolbar) activity.findViewById(android.support.v7.appcompat.R.id.action_bar)).getMenu().performIdentifierAction(id, 0);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Picks a command as a person does, slower than the last command's reader thread ends. */
	private static void command(Activity activity, int which) throws InterruptedException
	{
		Thread.sleep(100);
		activity.findViewById(R.id.btn_command).performClick();
		// Indexes used below: 0 is firmware version, 2 is settings, 3 is enable TDES and 10 is
		// disable expiration date, as the expected texts show.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(11, dialog.getListView().getAdapter().getCount());
		shadowOf(dialog).clickOnItem(which);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void startShowsReaderScreenDisconnected() throws Exception
	{
		Activity activity = StartDemo.launch().get();

		// Without a reader, swiping is disabled but the command button stays enabled, so that it
		// can report that no reader is connected.
		assertEquals("Disconnected", text(activity, R.id.status_text));
		String info = text(activity, R.id.text_area_top);
		for (String line : new String[] { "Manufacturer: ", "Model: ", "OS Version: ", "SDK Version: " })
		{
			assertTrue(info, info.contains(line));
		}
		assertFalse(activity.findViewById(R.id.btn_swipeCard).isEnabled());
		assertTrue(activity.findViewById(R.id.btn_command).isEnabled());
	}

	@Test
	public void pluggedReaderIsConnectedByItsProductId() throws Exception
	{
		Activity activity = start(0x2010);
		assertEquals("Connected", text(activity, R.id.status_text));
		assertEquals("SecureMag is connected", text(activity, R.id.text_area_top));
		assertTrue(text(activity, R.id.text_area_bottom).contains("USB-KB"));
		assertEquals("Reader Connected", ShadowToast.getTextOfLatestToast());

		// Resetting between launches leaves the next plug as the only device. 0x1234 is not a
		// supported id, so the screen stays disconnected.
		CardReader.reset();
		assertEquals("SecureMag_KB is connected", text(start(0x2030), R.id.text_area_top));

		CardReader.reset();
		assertEquals("Disconnected", text(start(0x1234), R.id.status_text));
	}

	@Test
	public void permissionIsAskedUntilGranted() throws Exception
	{
		CardReader.plug(app, 0x2010, false);
		Activity activity = StartDemo.launch().get();
		assertTrue(CardReader.permissionAsked());
		// polling asks no more while the first request is open
		Thread.sleep(500);
		assertEquals(1, CardReader.permissionRequests());

		// answerPermission clears the pending request, so permissionAsked turning true again at
		// the next waitFor means the app asked a second time.
		CardReader.answerPermission(app, false);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Disconnected", text(activity, R.id.status_text));

		waitFor(CardReader::permissionAsked);
		CardReader.answerPermission(app, true);
		waitFor(() -> text(activity, R.id.status_text).equals("Connected"));
	}

	@Test
	public void unplugDisconnectsAndPollingFindsReaderAgain() throws Exception
	{
		Activity activity = start(0x2010);

		CardReader.unplug(app);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Disconnected", text(activity, R.id.status_text));
		assertEquals("Reader disconnected", text(activity, R.id.text_area_top));

		// The reader comes back without permission, so polling is expected to ask for it again.
		CardReader.plug(app, 0x2010, false);
		waitFor(CardReader::permissionAsked);
	}

	@Test
	public void cardSwipeShowsCardDataOrError() throws Exception
	{
		Activity activity = start(0x2010);

		CardReader.swipe("%B4111111111111111^CARD/TEST^2512?".getBytes());
		waitForInfo(activity, "%B4111111111111111^CARD/TEST^2512?");
		// The bottom area shows the swiped bytes in hex, starting with 25 for the % sign.
		assertEquals("2542343131313131313131313131313131315E434152442F544553545E323531323F",
				text(activity, R.id.text_area_bottom));

		// 02, two header bytes, "ABC", LRC 0x40 and checksum 0xC6 over "ABC", 03
		CardReader.swipe(new byte[] { 0x02, 0x05, 0x00, 0x41, 0x42, 0x43, 0x40, (byte) 0xC6, 0x03 });
		// The bottom area shows the whole frame in hex.
		waitFor(() -> text(activity, R.id.text_area_bottom).equals("020500414243" + "40C603"));
		// This is the same frame with an LRC byte of 41 instead of 40 (41^42^43), which must
		// produce the error.
		CardReader.swipe(new byte[] { 0x02, 0x05, 0x00, 0x41, 0x42, 0x43, 0x41, (byte) 0xC6, 0x03 });
		waitForInfo(activity, "Error; Detected incorrect card data.");
	}

	@Test
	public void keyboardReaderShowsNoCardData() throws Exception
	{
		Activity activity = start(0x2030);

		CardReader.swipe("%B4111111111111111^CARD/TEST^2512?".getBytes());
		// 0x2030 is the keyboard-mode reader; after the wait, an unchanged top area means no card
		// data reached the screen.
		Thread.sleep(1000);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("SecureMag_KB is connected", text(activity, R.id.text_area_top));
	}

	@Test
	public void commandDialogSendsCommandsAndShowsReplies() throws Exception
	{
		Activity activity = StartDemo.launch().get();
		command(activity, 0);
		// With no reader plugged, the command only produces a prompt to connect one.
		assertEquals("Connect a reader first", text(activity, R.id.text_area_top));

		CardReader.reset();
		activity = start(0x2010);
		command(activity, 0);
		// The reply is shown raw: ACK 06, STX 02, the version text, 03, and the LRC 27, which is
		// the XOR of 02 through 03 as CardReader.answer builds it.
		waitForInfo(activity, "Firmware Version: \n" + new String(new byte[] { 0x06, 0x02 }) + "MSR V1.21"
				+ new String(new byte[] { 0x03, 0x27 }));
		// The request frame is 02 52 22 03 with LRC 02^52^22^03 = 71.
		assertArrayEquals(new byte[] { 0x02, 0x52, 0x22, 0x03, 0x71 }, CardReader.lastCommand());

		command(activity, 2);
		waitForInfo(activity, "Firmware Settings:");
		// This is ACK 06, 02, the nine settings bytes, 03 and LRC 1A, in hex.
		assertEquals("06021A01304C3150301934031A", text(activity, R.id.text_area_bottom));

		command(activity, 10);
		waitForInfo(activity, "Disable Exp. Date: Success");
		// A NAK (15) reply is reported as failure.
		CardReader.setNextReply(new byte[] { 0x15 });
		command(activity, 3);
		waitForInfo(activity, "Failed to enable TDES");
		// A null next reply leaves nothing for GET_REPORT to return, so the command times out.
		CardReader.setNextReply(null);
		command(activity, 3);
		waitForInfo(activity, "Timeout on command...");
		// A reply that does not start with ACK is reported as a format error.
		CardReader.setNextReply(new byte[] { 0x41, 0x42 });
		command(activity, 3);
		waitForInfo(activity, "Error; Detected incorrect data format.");
	}

	@Test
	public void menuSwitchesReaderMode() throws Exception
	{
		// Without a keyboard-mode reader, the switch is refused with a toast.
		menu(StartDemo.launch().get(), R.id.action_switch_hid);
		assertEquals("Please connect USB-KB reader first.", ShadowToast.getTextOfLatestToast());

		CardReader.reset();
		Activity activity = start(0x2030);
		menu(activity, R.id.action_switch_hid);
		assertEquals("USB-HID mode will be enabled in few seconds.", text(activity, R.id.text_area_top));
		// The reader's ACK then appears as "06" in the bottom area.
		assertArrayEquals(SWITCH_TO_HID, CardReader.lastCommand());
		waitFor(() -> text(activity, R.id.text_area_bottom).equals("06"));

		// A NAK reply to the switch-to-keyboard command is reported as failure.
		CardReader.setNextReply(new byte[] { 0x15 });
		menu(activity, R.id.action_switch_kb);
		waitForInfo(activity, "Failed to switch to USB-KB mode");
	}

	@Test
	public void productInfoShowsPageAndBackReturns() throws Exception
	{
		ActivityController<? extends Activity> controller = StartDemo.launch();
		Activity activity = controller.get();
		String url = activity.getString(R.string.product_url);

		menu(activity, R.id.action_product_info);
		// Product info loads the product_url page into the webPage view.
		assertEquals(url, shadowOf((WebView) activity.findViewById(R.id.webPage)).getLastLoadedUrl());
		// the screen turns: the page comes back, and a reader menu item can be picked
		activity = controller.recreate().get();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(url, shadowOf((WebView) activity.findViewById(R.id.webPage)).getLastLoadedUrl());
		menu(activity, R.id.action_sdk_info);

		// Back returns to the reader screen, which shows no reader.
		activity.onBackPressed();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Disconnected", text(activity, R.id.status_text));
	}

	@Test
	public void sdkInfoIsShownAgain() throws Exception
	{
		CardReader.plug(app, 0x2010, true);
		// the screen turns first: the menu reaches the recreated reader screen
		Activity activity = StartDemo.launch().recreate().get();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("SecureMag is connected", text(activity, R.id.text_area_top));

		menu(activity, R.id.action_sdk_info);
		// SDK info puts the device and SDK details back into the top area.
		assertTrue(text(activity, R.id.text_area_top).startsWith("Manufacturer: "));
	}

	@Test
	public void enableLogWritesSdkMessagesToLogFile() throws Exception
	{
		Activity activity = start(0x2010);

		menu(activity, R.id.action_enable_log);
		// Storage is mounted by setUp, so the log is created in the external root, and exactly one
		// file is expected.
		File[] logs = Environment.getExternalStorageDirectory().listFiles((d, name) -> name.startsWith("IDT_USB_HID_Log_Txt_"));
		assertEquals(1, logs.length);
		menu(activity, R.id.action_switch_hid);
		// The second tap turns logging off, so only what was logged between the two taps is in the
		// file.
		menu(activity, R.id.action_enable_log);
		menu(activity, R.id.action_switch_kb);
		String log = new String(Files.readAllBytes(logs[0].toPath()));
		assertTrue(log, log.contains("To switch to USB-HID mode..."));
		assertFalse(log, log.contains("To switch to USB-Keyboard mode..."));

		// no external storage: the app's own files folder
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		menu(activity, R.id.action_enable_log);
		// Tapping on and then off creates exactly one log file in the files folder.
		menu(activity, R.id.action_enable_log);
		assertEquals(1, app.getFilesDir().list((d, name) -> name.startsWith("IDT_USB_HID_Log_Txt_")).length);
	}

	@Test
	public void deleteLogsDeletesOnlyLogFiles() throws Exception
	{
		Activity activity = StartDemo.launch().get();
		File other = new File(Environment.getExternalStorageDirectory(), "other.txt");
		// A file without the log prefix must survive the delete.
		assertTrue(other.createNewFile());
		menu(activity, R.id.action_enable_log);
		menu(activity, R.id.action_enable_log);

		// Two taps on enable log made one prefixed file, so one file is deleted; a second delete
		// finds none.
		menu(activity, R.id.action_delete_log);
		assertEquals("1 file(s) deleted.", ShadowToast.getTextOfLatestToast());
		assertTrue(other.exists());
		menu(activity, R.id.action_delete_log);
		assertEquals("0 file(s) deleted.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void exitFinishesAndReleasesReader() throws Exception
	{
		// Pollers left over from earlier tests are recorded first, so only the ones started here
		// must end.
		Set<Thread> before = swipePollers();
		CardReader.plug(app, 0x2010, true);
		ActivityController<? extends Activity> controller = StartDemo.launch();
		Activity activity = controller.get();

		menu(activity, R.id.action_exit_app);
		assertTrue(activity.isFinishing());
		controller.pause().stop().destroy();
		// After destroy, no receiver for device detach is still registered.
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(
				new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED)).isEmpty());
		// the SDK's swipe polling ends too
		waitFor(() -> before.containsAll(swipePollers()));
	}

	private static Set<Thread> swipePollers()
	{
		// Poller threads are picked out by the ending of their class name.
		return Thread.getAllStackTraces().keySet().stream()
				.filter(t -> t.getClass().getName().endsWith("SwipeDataReceiver")).collect(Collectors.toSet());
	}
}
