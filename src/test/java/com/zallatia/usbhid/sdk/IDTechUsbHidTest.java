package com.zallatia.usbhid.sdk;

import android.content.Context;
import android.os.Looper;

import com.zallatia.usbhid.stubs.CardReader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class IDTechUsbHidTest
{
	private final Context app = RuntimeEnvironment.getApplication();
	private final Listener listener = new Listener();

	/** A caller's listener: records each callback as a line. */
	static class Listener implements IDTechUsbHidMsg
	{
		/**
		 * A blocking queue, so the test thread can wait for lines that callbacks add from other
		 * threads.
		 */
		final BlockingQueue<String> events = new LinkedBlockingQueue<String>();

		String next() throws InterruptedException
		{
			return events.poll(5, TimeUnit.SECONDS);
		}

		public void onReceiveMsgConnected() { events.add("connected"); }
		public void onReceiveMsgDisconnected() { events.add("disconnected"); }
		/**
		 * A command result becomes "id: HEX". For example, command 13 with the reply 06 gives "13:
		 * 06".
		 */
		public void onReceiveMsgCommandResult(int commandID, byte[] r) { events.add(commandID + ": " + Common.getHexStringFromBytes(r, r.length)); }
		public void onReceiveMsgCommandTimeout() { events.add("timeout"); }
		public void onReceiveMsgToSwipeCard() { events.add("swipe"); }
		public void onReceiveMsgCardData(byte[] cardData) { events.add("card"); }
		public void onReceiveMsgSwipeTimeout() { events.add("swipe timeout"); }
		public void onReceiveMsgFailureInfo(int what) { events.add("failure " + what); }
	}

	/** Sends as a caller does: the SDK refuses a command until the last one's reader thread has ended. */
	private static void send(BooleanSupplier command) throws InterruptedException
	{
		// The command is retried every 20 ms, up to 50 times (about one second), until it returns
		// true. If it never does, the loop simply ends, and the following next() returns null and
		// fails its assertion.
		for (int i = 0; i < 50 && !command.getAsBoolean(); i++)
		{
			Thread.sleep(20);
		}
	}

	@Before
	public void setUp()
	{
		CardReader.reset();
	}

	@Test
	public void encryptionAndPrePanCommandsReachReaderAndReplyComesBack() throws Exception
	{
		CardReader.plug(app, 0x2010, true);
		IDTechUsbHid sdk = new IDTechUsbHid(listener, app);
		assertEquals("connected", listener.next());

		send(sdk::sendCommandEnableForceEncryption);
		assertEquals("13: 06", listener.next());
		// The frame is 02 53 84 01, the value 33, 03, then the XOR of everything before it:
		// 02^53^84^01^33^03 = E4. With the value 30, the last byte is E7.
		assertArrayEquals(new byte[] { 0x02, 0x53, (byte) 0x84, 0x01, 0x33, 0x03, (byte) 0xE4 }, CardReader.lastCommand());
		send(sdk::sendCommandDisableForceEncryption);
		assertEquals("14: 06", listener.next());
		assertArrayEquals(new byte[] { 0x02, 0x53, (byte) 0x84, 0x01, 0x30, 0x03, (byte) 0xE7 }, CardReader.lastCommand());

		// 300 is cut to the byte 44, then clamped to 6; -1 is clamped to 0
		send(() -> sdk.sendCommandSetPrePAN(300));
		assertEquals("15: 06", listener.next());
		// The LRC is 02^53^49^01^06^03 = 1C; with 00 in place of 06 it becomes 1A.
		assertArrayEquals(new byte[] { 0x02, 0x53, 0x49, 0x01, 0x06, 0x03, 0x1C }, CardReader.lastCommand());
		send(() -> sdk.sendCommandSetPrePAN(-1));
		assertEquals("15: 06", listener.next());
		assertArrayEquals(new byte[] { 0x02, 0x53, 0x49, 0x01, 0x00, 0x03, 0x1A }, CardReader.lastCommand());

		// a reply whose LRC is 0x00, and one cut off before its 03, still come back
		CardReader.setNextReply(new byte[] { 0x06, 0x02, 0x31, 0x30, 0x03, 0x00 });
		send(sdk::sendCommandEnableForceEncryption);
		// A reply set with setNextReply comes back whole, ACK included, as the reader gave it.
		assertEquals("13: 060231300300", listener.next());
		CardReader.setNextReply(new byte[] { 0x06, 0x02, 0x41, 0x42 });
		send(sdk::sendCommandEnableForceEncryption);
		assertEquals("13: 06024142", listener.next());
	}

	@Test
	public void startSwipeCardPromptsWhenNoPollingRuns() throws Exception
	{
		// A one-slot array lets the anonymous listener reach the instance that is built after it.
		IDTechUsbHid[] sdk = new IDTechUsbHid[1];
		Listener caller = new Listener()
		{
			@Override
			public void onReceiveMsgConnected()
			{
				super.onReceiveMsgConnected();
				// a caller that asks for a swipe as soon as the reader is there, before polling runs
				assertTrue(sdk[0].startSwipeCard());
			}
		};
		sdk[0] = new IDTechUsbHid(caller, app, IDTechUsbHid.ReaderType.SecureMag);
		// With no reader plugged and registerListen not yet called, startSwipeCard returns false.
		assertFalse(sdk[0].startSwipeCard());

		CardReader.plug(app, 0x2010, true);
		sdk[0].registerListen();
		assertEquals("connected", caller.next());
		// The prompt follows right after connected, caused by the startSwipeCard call inside the
		// callback.
		assertEquals("swipe", caller.next());
		CardReader.swipe("%B4111^CARD^2512?".getBytes());
		assertEquals("card", caller.next());

		// polling goes on through a command, so no second poller and no second prompt start
		send(sdk[0]::sendCommandEnableTDES);
		assertEquals("1: 06", caller.next());
		// The pause lets the command's thread end. startSwipeCard still returns true while polling
		// is already running.
		Thread.sleep(100);
		assertTrue(sdk[0].startSwipeCard());
		assertNull(caller.events.poll(500, TimeUnit.MILLISECONDS));
		sdk[0].stopSwipeCard();
		// After stopSwipeCard, a swipe timeout of 5 is accepted.
		assertTrue(sdk[0].setTimeoutOfSwipeCard(5));
	}

	@Test
	public void readerStateAndSdkInfo() throws Exception
	{
		IDTechUsbHid sdk = new IDTechUsbHid(listener, app);
		// Built with no reader plugged, the SDK reports Unknown.
		assertFalse(sdk.isReaderConnected());
		assertEquals(IDTechUsbHid.ReaderType.Unknown, sdk.getReaderType());

		// Product id 0x2110 is expected to map to ValueMag.
		CardReader.plug(app, 0x2110, true);
		sdk = new IDTechUsbHid(listener, app);
		assertTrue(sdk.isReaderConnected());
		assertEquals(IDTechUsbHid.ReaderType.ValueMag, sdk.getReaderType());

		CardReader.unplug(app);
		// Idling delivers the detach broadcast, after which the type falls back to Unknown.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(sdk.isReaderConnected());
		assertEquals(IDTechUsbHid.ReaderType.Unknown, sdk.getReaderType());

		assertEquals("ID TECH USB-HID SDK Ver 1.2.1", IDTechUsbHid.getSDKVersionInfo());
		// Sorting a clone leaves the returned array untouched; only the set of ids is checked, not
		// their order.
		int[] pids = IDTechUsbHid.getSupportedPIDs().clone();
		Arrays.sort(pids);
		assertArrayEquals(new int[] { 0x500, 0x2010, 0x2030, 0x2110, 0x2810 }, pids);
	}

	@Test
	public void commonHexAndLrc()
	{
		// This is the same frame and LRC that SecureMagUsbHidDemoTest expects for switching to HID
		// mode.
		assertEquals(0x40, Common.getLRC(new byte[] { 0x02, 0x53, 0x23, 0x01, 0x30, 0x03 }));
		assertEquals("0AFF00", Common.getHexStringFromBytes(new byte[] { 0x0A, (byte) 0xFF, 0x00, 0x11 }, 3));
		assertArrayEquals(new byte[] { 0x0A, (byte) 0xFF, 0x00 }, Common.getBytesFromHexString("0AFF00"));
		// Without a mounted state set through ShadowEnvironment, as the demo tests do, the path is
		// null.
		assertNull(Common.getSDRootFilePath());
	}
}
