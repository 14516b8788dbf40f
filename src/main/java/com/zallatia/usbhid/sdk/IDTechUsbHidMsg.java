/*
 * Callbacks the SDK makes for reader events: connection changes, command replies tagged with their
 * command id, swipe prompts, card data and failure codes.
 */
package com.zallatia.usbhid.sdk;

/**
 * The SDK's listener: IDTechUsbHid and UsbController report the reader's events through it.
 */
public interface IDTechUsbHidMsg
{
	void onReceiveMsgConnected();

	void onReceiveMsgDisconnected();

	void onReceiveMsgCommandResult(int commandID, byte[] cmdReturn);

	void onReceiveMsgCommandTimeout();

	void onReceiveMsgToSwipeCard();

	void onReceiveMsgCardData(byte[] cardData);

	@Deprecated
	void onReceiveMsgSwipeTimeout();

	void onReceiveMsgFailureInfo(int what);
}
