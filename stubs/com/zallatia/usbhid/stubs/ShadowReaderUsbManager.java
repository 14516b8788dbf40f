/*
 * Stand-in for Android's UsbManager permission handling, for the card reader stand-in: without
 * permission openDevice gives null, and requestPermission keeps the PendingIntent until
 * CardReader.answerPermission answers it as the user would.
 */
package com.zallatia.usbhid.stubs;

import android.app.PendingIntent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbManager;

@Implements(UsbManager.class)
public class ShadowReaderUsbManager extends ShadowUsbManager
{
	@Implementation
	protected UsbDeviceConnection openDevice(UsbDevice device)
	{
		// For any manager other than the one CardReader holds, this stub gives null even with
		// permission, where Android would open the device.
		return CardReader.manager == this && hasPermission(device) ? super.openDevice(device) : null;
	}

	@Implementation
	protected void requestPermission(UsbDevice device, PendingIntent pi)
	{
		if (CardReader.manager == this)
		{
			CardReader.requestPermission(pi);
		}
	}
}
