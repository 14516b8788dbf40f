/*
 * Callbacks for a USB device being attached, detached or not found, its product id, and card data.
 */
package com.zallatia.usbhid.sdk;

/**
 * UsbController reports the USB device's events to IDTechUsbHid through this.
 */
public interface UsbControllerMsg
{
	void onDeviceAttached();

	void onDeviceDetached();

	void onDeviceNotFound();

	void onDeviceFoundPID(int pid);

	void onDeviceMSRData(byte[] data);
}
