/*
 * Wraps a UsbController for card readers with one vendor ID. It maps product IDs to reader models
 * and relays controller events to the app's IDTechUsbHidMsg callback. The main constructor
 * registers the USB receiver and tries init at once. An inner listener then sets the shared
 * connected flag on attach and clears it on detach, enables swipe after each successful init, and
 * restarts connection checks when the device goes away or is not found. Card data reaches the app
 * only when the last reported product ID maps to a non-keyboard model, and the public command
 * methods send fixed byte arrays through the controller.
 */
package com.zallatia.usbhid.sdk;

import android.content.Context;
import android.util.Log;

import java.io.File;

public class IDTechUsbHid {
	private static final String LOG_PREFIX = "IDT_USB_HID_Log_Txt_";
	private static final String TAG                  = "ID TECH USB-HID SDK";
	private static final String SDK_VER_STRING       = "ID TECH USB-HID SDK Ver 1.2.1";
	
	static final int VID = 0xACD;
	static final int PID_SecureMag              = 0x2010;
	private static final int PID_SecureMag_KB   = 0x2030;
	private static final int PID_MiniMagII      = 0x500;
	private static final int PID_MiniMagII_KB   = 0x520;
	private static final int PID_ValueMag       = 0x2110;
	private static final int PID_ValueMag_KB    = 0x2120;
	private static final int PID_SecuRED        = 0x2810;
	private static final int PID_SecuRED_KB     = 0x2820;
	/**
	 * Product IDs returned by getSupportedPIDs; the keyboard-mode IDs for MiniMagII, ValueMag and
	 * SecuRED are not listed here, though getReaderTypeByPid still recognises them.
	 */
	private static final int[] PID_LIST = {PID_SecureMag_KB, PID_SecureMag, PID_MiniMagII, PID_ValueMag, PID_SecuRED};	
	
	private final IDTechUsbHidMsg _msg;
	private UsbController _usb = null;
	private Context _context;
	/**
	 * Set true only after a successful init and false on detach; volatile, so a write made on one
	 * thread is seen by threads reading it through isReaderConnected or getReaderType.
	 */
	private volatile boolean _state_isConnected;
	/**
	 * Stays SecureMag until the controller reports a product ID or the deprecated constructor
	 * supplies a type; it decides whether card data is forwarded.
	 */
	private ReaderType readerType = ReaderType.SecureMag;
	
	public enum ReaderType {
		SecureMag, SecureMag_KB, MiniMagII, MiniMagII_KB, ValueMag, ValueMag_KB, SecuRED, SecuRED_KB, Unknown
	}

	private class UsbControllerMsgImpl implements UsbControllerMsg {
		@Override
		public void onDeviceAttached() {
			// Same sequence as registerListen: only a successful init marks the reader connected,
			// notifies the app and then enables swipe, while a failed init leaves the state
			// unchanged.
			if(_usb.init() == true)
			{
				_state_isConnected = true;
				_msg.onReceiveMsgConnected();
				_usb.enableSwipe();	
			}
		}

		@Override
		public void onDeviceDetached() {
			_state_isConnected = false;
			_msg.onReceiveMsgDisconnected();

			if (_usb != null) {
				_usb.disableSwipe();
				// Checking again lets a later attach be detected after this detach.
				_usb.startCheckingConnection();
			}
		}

		@Override
		public void onDeviceNotFound() {
			// No device was found, so the controller is asked to keep checking.
			if (_usb != null) {
				_usb.startCheckingConnection();
			}
		}
		
		@Override
		public void onDeviceFoundPID(int pid) {
			// An unlisted PID yields Unknown, which isHIDDevice treats like keyboard mode, so card
			// data from such a device is dropped.
			readerType = getReaderTypeByPid(pid);
			
			Log.e(TAG, "Found device: " + readerType);
		}

		@Override
		public void onDeviceMSRData(byte[] data) {
			// Keyboard-mode readers deliver card data as keystrokes, not via HID
			if (isHIDDevice(readerType) == true) {
				_msg.onReceiveMsgCardData(data);
			}
		}
	}

	/**
	 * Every model counts as HID except the four _KB types and Unknown; for example MiniMagII gives
	 * true and ValueMag_KB gives false.
	 */
	private static boolean isHIDDevice(ReaderType device) {
		boolean isHID = true;
		switch (device) {
		case SecureMag_KB:
		case MiniMagII_KB:
		case ValueMag_KB:
		case SecuRED_KB:
		case Unknown:
			isHID = false;
			break;
		}

		return isHID;
	}
	
	public ReaderType getReaderType() {
		// Reports Unknown while disconnected even if a type was detected earlier, because
		// readerType keeps its last value across a detach.
		return _state_isConnected ? readerType : ReaderType.Unknown;
	}

	/**
	 * Reverse of getReaderTypeByPid for the eight known types; Unknown falls back to the SecureMag
	 * PID.
	 */
	private int getPID(ReaderType type) {
		int pid = PID_SecureMag;

		if (type == ReaderType.SecureMag) {
			pid = PID_SecureMag;
		}
		else if (type == ReaderType.SecureMag_KB) {
			pid = PID_SecureMag_KB;
		}
		else if (type == ReaderType.MiniMagII) {
			pid = PID_MiniMagII;
		}
		else if (type == ReaderType.MiniMagII_KB) {
			pid = PID_MiniMagII_KB;
		}
		else if (type == ReaderType.ValueMag) {
			pid = PID_ValueMag;
		}
		else if (type == ReaderType.ValueMag_KB) {
			pid = PID_ValueMag_KB;
		}
		else if (type == ReaderType.SecuRED) {
			pid = PID_SecuRED;
		}
		else if (type == ReaderType.SecuRED_KB) {
			pid = PID_SecuRED_KB;
		}

		return pid;
	}

	public static int[] getSupportedPIDs() {
		return PID_LIST;
	}

	private static ReaderType getReaderTypeByPid(int pid) {
		ReaderType type = ReaderType.Unknown;
		switch(pid) {
		case PID_SecureMag:
			type = ReaderType.SecureMag;
			break;
		case PID_SecureMag_KB:
			type = ReaderType.SecureMag_KB;
			break;
		case PID_MiniMagII:
			type = ReaderType.MiniMagII;
			break;
		case PID_MiniMagII_KB:
			type = ReaderType.MiniMagII_KB;
			break;
		case PID_ValueMag:
			type = ReaderType.ValueMag;
			break;
		case PID_ValueMag_KB:
			type = ReaderType.ValueMag_KB;
			break;
		case PID_SecuRED:
			type = ReaderType.SecuRED;
			break;
		case PID_SecuRED_KB:
			type = ReaderType.SecuRED_KB;
			break;
		}
		
		return type;
	}

	public static String getSDKVersionInfo() {
		return SDK_VER_STRING;
	}

	public void setSaveLogEnable(boolean enableLog) {
		
		// Logs go to the folder from Common.getDir_externalOrSandbox. If that is null, no file is
		// opened, but verbose logging below is still switched on.
		if(enableLog == true)
		{
			File dir = Common.getDir_externalOrSandbox(_context);
			if (dir != null) {
				SDKLog.open(dir, LOG_PREFIX);
			}
		} 
		else
		{	
			SDKLog.close();
		}
		
		SDKLog.setEnableVerbose(enableLog);
	}

	public int deleteLogs() {
		int count = 0;
		// The same folder setSaveLogEnable writes the logs to.
		File dirRootFile = Common.getDir_externalOrSandbox(_context);
		if (dirRootFile != null) {
			// Returns 0 when no folder is available, otherwise the count SDKLog reports for files
			// matching LOG_PREFIX.
			count = SDKLog.deleteLogs(dirRootFile, LOG_PREFIX);
		}
		return count;
	}

	public IDTechUsbHid(IDTechUsbHidMsg callback,
			Context context) {

		_msg = callback;
		_context = context;

		// The controller must exist before registerListen runs, since that method calls straight
		// into it; a reader that is already plugged in is reported connected during construction.
		_usb = new UsbController(context, _msg, new UsbControllerMsgImpl());
		_state_isConnected = false;
		
		registerListen();
	}

	@Deprecated
	public IDTechUsbHid(IDTechUsbHidMsg callback,
			Context context, ReaderType type) {

		_msg = callback;
		_context = context;
		readerType = type;

		// Targets the vendor ID and the single product ID fixed by the given type. Unlike the
		// other constructor, this one does not call registerListen, so nothing is registered or
		// initialised until the caller invokes it.
		_usb = new UsbController(context, _msg, new UsbControllerMsgImpl(),
				VID, getPID(readerType));
		_state_isConnected = false;
	}

	public void registerListen() {
		_usb.registerReceiver();
		if(_usb.init() == true)
		{
			_state_isConnected = true;
			_msg.onReceiveMsgConnected();
			_usb.enableSwipe();
		}
	}

	public void unregisterListen() {
		// Only unregisters the receiver; the connected flag keeps its current value.
		if (_usb != null) {
			_usb.unregisterReceiver();
		}
	}

	public boolean isReaderConnected() {
		return _state_isConnected;
	}
	
	@Deprecated
	public boolean startSwipeCard() {
		// Returns true whenever connected, even if enableSwipe fails; the swipe prompt callback
		// fires only on success.
		if (_state_isConnected  == false) {
			return false;
		}

		if (_usb.enableSwipe() == true) {
			_msg.onReceiveMsgToSwipeCard();
		}
		
		return true;
	}

	@Deprecated
	public void stopSwipeCard() {
		// do nothing
	}
	
	@Deprecated
	public boolean setTimeoutOfSwipeCard(int timeoutValue) {
		// The value is passed on without checking connection or range, and true is returned
		// whatever happens.
		_usb.setTimeoutOfSwipeCard(timeoutValue);
		return true;
	}

	public boolean switchToHidMode() {
		SDKLog.i(TAG, "To switch to USB-HID mode...");
		byte[] data = new byte[] { 0x02, 0x53, 0x23, 0x01, 0x30, 0x03, 0x40 };
		// Each command method sends a fixed byte array plus a number that differs per command, and
		// returns whatever sendCommand reports.
		return _usb.sendCommand(data, 16);
	}

	public boolean switchToKeyboardMode() {
		SDKLog.i(TAG, "To switch to USB-Keyboard mode...");
        byte[] data = new byte[] { 0x02, 0x53, 0x23, 0x01, 0x38, 0x03, 0x48 };
        return _usb.sendCommand(data, 17);
    }

	public boolean sendCommandEnableTDES() {
		SDKLog.i(TAG, "To send EnableTDES command...");
		byte[] data = new byte[] { 0x02, 0x53, 0x4C, 0x01, 0x31, 0x03, 0x2E };
		return _usb.sendCommand(data, 1);
	}

	public boolean sendCommandEnableAES() {
		SDKLog.i(TAG, "To send EnableAES command...");
		byte[] data = new byte[] { 0x02, 0x53, 0x4C, 0x01, 0x32, 0x03, 0x2D };
		return _usb.sendCommand(data, 2);
	}

	public boolean sendCommandGetVersion() {
		SDKLog.i(TAG, "To send GetVersion command...");
		byte[] data = new byte[] { 0x02, 0x52, 0x22, 0x03, 0x71 };
		return _usb.sendCommand(data, 3);
	}
	
	public boolean sendCommandGetSettings() {
		SDKLog.i(TAG, "To send GetSettings command...");
		final byte[] data = new byte[] { 0x02, 0x52, 0x1F, 0x03, 0x4C };
		return _usb.sendCommand(data, 4);
	}
	
	public boolean sendCommandDefaultGeneralSettings() {
		SDKLog.i(TAG, "To send SetDefaultSettings command...");
		final byte[] data = new byte[] { 0x02, 0x53, 0x18, 0x03, 0x4A };
		return _usb.sendCommand(data, 6);
	}

	public boolean sendCommandGetSerialNumber() {
		SDKLog.i(TAG, "To send GetSerialNumber command...");
		final byte[] data = new byte[] { 0x02, 0x52, 0x4E, 0x03, 0x1D };
		return _usb.sendCommand(data, 7);
	}

	public boolean sendCommandGetNextKSN() {
		SDKLog.i(TAG, "To send GetNextKSN command...");
		final byte[] data = new byte[] { 0x02, 0x52, 0x51, 0x03, 0x02 };
		return _usb.sendCommand(data, 8);
	}

	public boolean sendCommandEnableErrNotification() {
		SDKLog.i(TAG, "To send EnableErrorNotification command...");
		final byte[] data = new byte[] { 0x02, 0x53, 0x19, 0x01, 0x34, 0x03, 0x7E };
		return _usb.sendCommand(data, 9);
	}

	public boolean sendCommandDisableErrNotification() {
		SDKLog.i(TAG, "To send DisableErrorNotification command...");
		final byte[] data = new byte[] { 0x02, 0x53, 0x19, 0x01, 0x30, 0x03, 0x7A };
		return _usb.sendCommand(data, 10);
	}

	public boolean sendCommandEnableExpDate() {
		SDKLog.i(TAG, "To send EnableExpirationDate command...");
		final byte[] data = new byte[] { 0x02, 0x53, 0x50, 0x01, 0x31, 0x03, 0x32 };
		return _usb.sendCommand(data, 11);
	}

	public boolean sendCommandDisableExpDate() {
		SDKLog.i(TAG, "To send DisableExpirationDate command...");
		final byte[] data = new byte[] { 0x02, 0x53, 0x50, 0x01, 0x30, 0x03, 0x33 };
		return _usb.sendCommand(data, 12);
	}

	public boolean sendCommandEnableForceEncryption() {
	    SDKLog.i(TAG, "To send EnableForceEncryption command...");
	    final byte[] data = new byte[] { 0x02, 0x53, (byte) 0x84, 0x01, 0x33, 0x03, (byte) 0xE4 };
	    return _usb.sendCommand(data, 13);
	}
	
	public boolean sendCommandDisableForceEncryption() {
	    SDKLog.i(TAG, "To send DisableForceEncryption command...");
	    final byte[] data = new byte[] { 0x02, 0x53, (byte) 0x84, 0x01, 0x30, 0x03, (byte) 0xE7 };
	    return _usb.sendCommand(data, 14);
	}
	
	public boolean sendCommandSetPrePAN(int prePAN) {
	    SDKLog.i(TAG, "To send SetPrePAN command...");
	    // The cast keeps only the low 8 bits as a signed value before clamping to 0..6. For
	    // example, 300 becomes 44 and then 6, and 200 becomes -56 and then 0.
	    int value = (byte) prePAN;
	    if (value < 0) value = 0;
	    if (value > 6) value = 6;
	    // n is the raw count 0..6, not a character code; with prePAN 4 the last byte becomes 4 ^
	    // 0x1A = 0x1E.
	    byte n = (byte) value;
	    // last byte is the checksum over the payload
	    final byte[] data = new byte[] { 0x02, 0x53, 0x49, 0x01, n, 0x03, (byte)(n ^ 0x1A) };
	    return _usb.sendCommand(data, 15);
	}
}
