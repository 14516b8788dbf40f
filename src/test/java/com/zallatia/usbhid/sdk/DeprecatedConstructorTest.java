/*
 * Checks that the deprecated three-argument constructor finds a reader plugged in beforehand once
 * registerListen runs. It also checks that after unregisterListen, an unplug reaches no one: the
 * SDK still reports connected, and the listener has received only the one connect event.
 */
package com.zallatia.usbhid.sdk;

import android.content.Context;
import android.os.Looper;

import com.zallatia.usbhid.stubs.CardReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A sandbox of its own (another instrumentation setting), so that, as in a caller's process that
 * uses only the deprecated constructor, no other constructor has run before this one.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.zallatia.usbhid.sdk")
public class DeprecatedConstructorTest
{
	@Test
	public void deprecatedConstructorFindsReaderAfterRegisterListen() throws Exception
	{
		Context app = RuntimeEnvironment.getApplication();
		IDTechUsbHidTest.Listener listener = new IDTechUsbHidTest.Listener();
		CardReader.reset();
		CardReader.plug(app, 0x2010, true);

		// 0x2010 is the product id the other tests show as a SecureMag reader.
		IDTechUsbHid sdk = new IDTechUsbHid(listener, app, IDTechUsbHid.ReaderType.SecureMag);
		sdk.registerListen();
		assertTrue(sdk.isReaderConnected());

		sdk.unregisterListen();
		CardReader.unplug(app);
		// Idling the main looper delivers the detach broadcast sent by unplug; with the receiver
		// unregistered, nothing changes.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(sdk.isReaderConnected());
		assertTrue(listener.events.remove("connected"));
		assertNull(listener.events.poll());
	}
}
