/*
 * Stand-in for a connection to the card reader stand-in: HID SET_REPORT (0x21, 0x09) hands a
 * command frame to CardReader, GET_REPORT (0xA1, 0x01) reads its reply, and bulkTransfer on the
 * IN endpoint reads a swipe. A connection opened before CardReader.reset answers -1.
 */
package com.zallatia.usbhid.stubs;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

import java.util.Arrays;

@Implements(UsbDeviceConnection.class)
public class ShadowReaderConnection extends ShadowUsbDeviceConnection
{
	private final int generation = CardReader.generation;

	@Implementation
	protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int length,
			int timeout)
	{
		return controlTransfer(requestType, request, value, index, buffer, 0, length, timeout);
	}

	@Implementation
	protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int offset,
			int length, int timeout)
	{
		if (generation != CardReader.generation)
		{
			return -1;
		}
		if (requestType == 0x21 && request == 0x09)
		{
			CardReader.receive(Arrays.copyOfRange(buffer, offset, offset + length));
			return length;
		}
		if (requestType == 0xA1 && request == 0x01)
		{
			return CardReader.report(buffer, offset, length);
		}
		// Other control requests return -1 here; a real connection would send them to the device.
		return -1;
	}

	@Implementation
	protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout)
	{
		return bulkTransfer(endpoint, buffer, 0, length, timeout);
	}

	@Implementation
	protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout)
	{
		// Only IN endpoints work here, while a real bulkTransfer also sends data out on OUT
		// endpoints.
		if (endpoint == null || endpoint.getDirection() != UsbConstants.USB_DIR_IN)
		{
			return -1;
		}
		return CardReader.read(generation, buffer, offset, length, timeout);
	}
}
