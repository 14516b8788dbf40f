/*
 * Stand-in for a USB-HID magnetic card reader (a device, not rebuilt) under Robolectric.
 * It plugs a reader into the shadowed UsbManager, answers the permission request as the user
 * would, answers command frames through HID GET_REPORTs and serves card swipes through the
 * interrupt IN endpoint. ShadowReaderUsbManager and ShadowReaderConnection call it.
 */
package com.zallatia.usbhid.stubs;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import org.robolectric.shadows.ShadowUsbManager;

import java.util.Arrays;

import static org.robolectric.Shadows.shadowOf;

public final class CardReader
{
	private static final int VID = 0xACD;
	private static final byte ACK = 0x06;
	private static final byte NAK = 0x15;

	/** Connections opened before the last reset answer nothing. */
	static int generation = 0;
	/** The UsbManager the reader is plugged into; an earlier run's manager sees no reader. */
	static ShadowReaderUsbManager manager;

	private static UsbDevice device;
	private static PendingIntent permissionIntent;
	private static int permissionRequests;
	private static byte[] lastCommand;
	private static byte[] nextReply;
	private static boolean nextReplySet;
	private static byte[] reply;
	private static int replyPos;
	private static byte[] card;

	// the reader's own state, read by the read commands (02 52 nn 03 LRC)
	private static final byte[] VERSION = "MSR V1.21".getBytes();
	private static final byte[] SERIAL = "0A1B2C3D4E".getBytes();
	private static final byte[] SETTINGS = { 0x1A, 0x01, 0x30, 0x4C, 0x31, 0x50, 0x30, 0x19, 0x34 };
	private static final byte[] KSN = { 0x62, (byte) 0x99, 0x49, 0x01, 0x23, 0x45, 0x67, 0x00, 0x00, 0x0A };

	/** Forgets everything from an earlier run: devices, permission, replies and swipes. */
	public static synchronized void reset()
	{
		generation++;
		ShadowUsbManager.reset();
		manager = null;
		device = null;
		permissionIntent = null;
		permissionRequests = 0;
		lastCommand = null;
		nextReplySet = false;
		reply = null;
		card = null;
		CardReader.class.notifyAll();
	}

	/** Plugs in a reader with this product id: one HID interface with an interrupt IN endpoint. */
	public static synchronized UsbDevice plug(Context context, int pid, boolean hasPermission)
	{
		UsbEndpoint in = new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_INT, 8, 1);
		UsbInterface hid = new UsbInterface(0, 0, "HID", UsbConstants.USB_CLASS_HID, 0, 0);
		hid.setEndpoints(new Parcelable[] { in });
		UsbConfiguration config = new UsbConfiguration(1, "reader", 0x80, 50);
		config.setInterfaces(new Parcelable[] { hid });
		device = new UsbDevice.Builder("/dev/bus/usb/001/002", VID, pid, 0, 0, 0, "Reader maker",
				"Card reader", "1.0", new UsbConfiguration[] { config }, "0A1B2C3D4E",
				false, false, false, false, false).build(new IUsbSerialReader.Default()
		{
		});
		manager = usbManager(context);
		manager.addOrUpdateUsbDevice(device, hasPermission);
		return device;
	}

	/** Unplugs the reader and sends ACTION_USB_DEVICE_DETACHED as Android does. */
	public static void unplug(Context context)
	{
		UsbDevice d = device;
		usbManager(context).removeUsbDevice(d);
		context.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, d));
	}

	/** True once the app has asked for permission and not yet been answered. */
	public static synchronized boolean permissionAsked()
	{
		return permissionIntent != null;
	}

	/** How many times the app has asked for permission since the last reset. */
	public static synchronized int permissionRequests()
	{
		return permissionRequests;
	}

	/** Answers the permission dialog as the user would: sets the permission and tells the app. */
	public static void answerPermission(Context context, boolean granted) throws PendingIntent.CanceledException
	{
		PendingIntent pi;
		synchronized (CardReader.class)
		{
			pi = permissionIntent;
			permissionIntent = null;
		}
		usbManager(context).addOrUpdateUsbDevice(device, granted);
		pi.send(context, 0, new Intent().putExtra(UsbManager.EXTRA_DEVICE, device)
				.putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted));
	}

	/** The reply to the next command instead of the reader's own: null for no reply at all. */
	public static synchronized void setNextReply(byte[] bytes)
	{
		nextReply = bytes;
		nextReplySet = true;
	}

	public static synchronized byte[] lastCommand()
	{
		return lastCommand;
	}

	/** A card is swiped: its bytes are served once through the IN endpoint. */
	public static synchronized void swipe(byte[] bytes)
	{
		card = bytes;
		CardReader.class.notifyAll();
	}

	static synchronized void requestPermission(PendingIntent pi)
	{
		permissionIntent = pi;
		permissionRequests++;
	}

	/** SET_REPORT: a command frame 02 .. 03 LRC arrives. */
	static synchronized void receive(byte[] frame)
	{
		lastCommand = frame;
		reply = nextReplySet ? nextReply : answer(frame);
		nextReplySet = false;
		replyPos = 0;
	}

	/** GET_REPORT: the next 8 bytes of the reply, or -1 when there are none. */
	static synchronized int report(byte[] buffer, int offset, int length)
	{
		if (reply == null || replyPos >= reply.length)
		{
			return -1;
		}
		Arrays.fill(buffer, offset, offset + length, (byte) 0);
		System.arraycopy(reply, replyPos, buffer, offset, Math.min(length, reply.length - replyPos));
		replyPos += length;
		return length;
	}

	/** Waits up to timeout ms for a swipe and hands its bytes over once. */
	static synchronized int read(int connectionGeneration, byte[] buffer, int offset, int length, int timeout)
	{
		if (card == null || connectionGeneration != generation)
		{
			try
			{
				// With a timeout of 0, this waits only 1 ms, whereas Android's bulkTransfer treats
				// 0 as waiting with no limit. A reset or swipe also ends the wait early.
				CardReader.class.wait(Math.max(timeout, 1));
			}
			catch (InterruptedException e)
			{
				Thread.currentThread().interrupt();
			}
		}
		if (card == null || connectionGeneration != generation)
		{
			return -1;
		}
		int n = Math.min(length, card.length);
		System.arraycopy(card, 0, buffer, offset, n);
		card = null;
		return n;
	}

	private static byte[] answer(byte[] frame)
	{
		int n = frame.length;
		if (n < 4 || frame[0] != 0x02 || frame[n - 2] != 0x03 || lrc(frame, 0, n - 1) != frame[n - 1])
		{
			return new byte[] { NAK };
		}
		if (frame[1] == 0x53)
		{
			return new byte[] { ACK };
		}
		byte[] data = null;
		if (frame[1] == 0x52 && n == 5)
		{
			switch (frame[2])
			{
			case 0x22: data = VERSION; break;
			case 0x4E: data = SERIAL; break;
			case 0x1F: data = SETTINGS; break;
			case 0x51: data = KSN; break;
			}
		}
		if (data == null)
		{
			return new byte[] { NAK };
		}
		// 06 02 data 03 LRC, the LRC over 02 .. 03
		byte[] ret = new byte[data.length + 4];
		ret[0] = ACK;
		ret[1] = 0x02;
		System.arraycopy(data, 0, ret, 2, data.length);
		ret[data.length + 2] = 0x03;
		ret[data.length + 3] = lrc(ret, 1, data.length + 3);
		return ret;
	}

	private static byte lrc(byte[] bytes, int from, int to)
	{
		byte ret = 0;
		for (int i = from; i < to; i++)
		{
			ret ^= bytes[i];
		}
		return ret;
	}

	private static ShadowReaderUsbManager usbManager(Context context)
	{
		return (ShadowReaderUsbManager) shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE));
	}
}
