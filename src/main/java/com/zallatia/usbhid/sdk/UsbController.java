/*
 * Finds an attached card reader whose product ID is in the supported list, opens interface 0 and
 * its interrupt IN endpoint, and reports results through the IDTechUsbHidMsg and UsbControllerMsg
 * callbacks. Once a device is open, SwipeDataReceiver polls the endpoint for card data, and
 * CommandDataReceiver polls HID feature reports for the reply to a command that sendCommand
 * writes. CheckDeviceThread retries discovery every two seconds until a device opens. These
 * threads share connection, epIn and waitingForResult with the caller's thread, and
 * registerReceiver must run before init so that the permission request has its PendingIntent.
 */
package com.zallatia.usbhid.sdk;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.util.Log;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;

public final class UsbController
{
	private static final String TAG = "IDTECH USB-HID SDK: USB Controller";
	/**
	 * The same action string builds the PendingIntent and the receiver's filter, which is how the
	 * user's permission answer reaches mPermissionReceiver.
	 */
	private static final String ACTION_USB_PERMISSION = "com.zallatia.usbhid.USB_PERMISSION"; // broadcast action

	/**
	 * sendCommand sleeps this long after writing a command, before the response poller starts;
	 * command ID 6 uses the longer pause below.
	 */
	private static final int PAUSE_BEFORE_READ_BUFFER = 500; // in ms
	private static final int PAUSE_BEFORE_READ_BUFFER_LONGER = 1000; // in ms
	/**
	 * Idle pause after an endpoint read returns no data, so the swipe poller does not spin.
	 */
	private static final int PAUSE_SWIPE_READ = 10; // in ms
	/**
	 * Slept before each of up to 40 report reads, so a command with no reply times out after
	 * roughly 40 × 30 ms = 1.2 s plus read time.
	 */
	private static final int PAUSE_COMMAND_READ = 30; // in ms

	/**
	 * VID is read only by the detach receiver; PID is overwritten by findUsbHidDevice with each
	 * device it checks, and the detach receiver compares against it.
	 */
	private int VID = IDTechUsbHid.VID; // default Vendor ID
	private int PID = IDTechUsbHid.PID_SecureMag; // default Product ID
	/**
	 * Sorted in the constructors because findUsbHidDevice looks product IDs up with
	 * Arrays.binarySearch, which needs sorted input.
	 */
	private int[] pidArray = IDTechUsbHid.getSupportedPIDs();

	private UsbManager mManager = null;
	private UsbDevice usbDevice = null;
	private UsbInterface usbInterface = null;
	private UsbDeviceConnection connection = null;
	private UsbEndpoint epIn = null;
	private SwipeDataReceiver swipeThread;
	private CommandDataReceiver commandThread;
	private CheckDeviceThread checkThread;
	private PendingIntent pi;
	private Context ctx = null;
	private IDTechUsbHidMsg _msg = null;
	private UsbControllerMsg _usbMsg = null;
	/**
	 * One 8-byte feature report, overwritten by every readCommandBuffer call.
	 */
	private byte[] cmdBuffer;
	private IPermissionListener mlistener = null;
	private IntentFilter mUsbFilter = null;
	/**
	 * True while a swipe or command poller runs; enableSwipe will not start a poller while it is
	 * set.
	 */
	private boolean waitingForResult = false;
	/**
	 * Written by broadcast receivers and read from the threads that call the permission listener,
	 * hence volatile.
	 */
	private volatile boolean permissionPending = false;
	/**
	 * cmdID is echoed back with the result, dataCount counts read attempts, cmdBufferRet
	 * accumulates reports as hex text, and previousCmdBuffer holds the last report for repeat
	 * detection.
	 */
	private int cmdID = -1;
	private int swipeTimeoutSec;
	private int dataCount = 0;
	private String cmdBufferRet = "";
	private byte[] previousCmdBuffer = null;

	public UsbController(Context context, IDTechUsbHidMsg msg, UsbControllerMsg usbMsg)
	{
		ctx = context;
		Arrays.sort(pidArray);
		_msg = msg;
		_usbMsg = usbMsg;
		cmdBuffer = new byte[8];
		swipeTimeoutSec = 20;
	    mManager = (UsbManager) ctx.getSystemService(Context.USB_SERVICE);
	}
	
	/**
	 * Same as the other constructor but with caller-chosen IDs; the stored PID is replaced on the
	 * next scan.
	 */
	@Deprecated
	public UsbController(Context context, IDTechUsbHidMsg msg, UsbControllerMsg usbMsg, int VID, int PID)
	{
		ctx = context;
		this.VID = VID;
		this.PID = PID;
		Arrays.sort(pidArray);
		_msg = msg;
		_usbMsg = usbMsg;
		cmdBuffer = new byte[8];
		swipeTimeoutSec = 20;
	    mManager = (UsbManager) ctx.getSystemService(Context.USB_SERVICE);
	}

	/**
	 * The permission listener built here is handed to findUsbHidDevice, which calls it for a
	 * matching device without permission; a miss is reported through onDeviceNotFound.
	 */
	public boolean init()
	{
		boolean ret = false;
		
		mlistener = new IPermissionListener()
		{
			@Override
			public void onPermissionDenied(UsbDevice d)
			{
				// One request at a time: the next is made only after the user has answered.
				if (permissionPending) return;
				permissionPending = true;
				SDKLog.i(TAG, "Asking a permission for accessing USB-HID device");
				mManager.requestPermission(d, pi);
			}
		};
		
		if (findUsbHidDevice(mlistener) == true) // usb hid device found
		{
			SDKLog.i(TAG, "USB-HID device is found.");
			ret = true;
		}
		else // usb hid device not found
		{
			SDKLog.i(TAG, "USB-HID device is not found.");
			_usbMsg.onDeviceNotFound();
		}

		return ret;
	}
	
	/**
	 * Same as init but silent on a miss, since CheckDeviceThread calls it repeatedly and would
	 * otherwise report every failed attempt.
	 */
	public boolean initWithThread()
	{
		boolean ret = false;
		
		mlistener = new IPermissionListener()
		{
			@Override
			public void onPermissionDenied(UsbDevice d)
			{
				// One request at a time: the next is made only after the user has answered.
				if (permissionPending) return;
				permissionPending = true;
				SDKLog.i(TAG, "Asking a permission for accessing USB-HID device");
				mManager.requestPermission(d, pi);
			}
		};
		
		if (findUsbHidDevice(mlistener) == true) // usb hid device found
		{
			SDKLog.i(TAG, "USB-HID device is found.");
			ret = true;
		}
		
		return ret;
	}
	
	public void startCheckingConnection()
	{
		SDKLog.i(TAG, "SDK starts monitoring if reader is connected.");
		checkThread = new CheckDeviceThread();
		checkThread.start();
	}

	public void registerReceiver()
	{
		SDKLog.i(TAG, "Register a Broadcast receiver to get UsbManager.ACTION_USB_DEVICE_DETACHED.");
		if (mUsbFilter == null)
		{
			mUsbFilter = new IntentFilter();
			mUsbFilter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
		}
		// The filter is built once and reused until unregisterReceiver clears it.
		ctx.registerReceiver(mUsbReceiver, mUsbFilter);
		// pi is set here and the permission listener created in init uses it, so this should run
		// before init. The system adds the device and the answer to its intent, so it is mutable,
		// which Android 12 and later need said, and names this package, as Android 14 needs then.
		pi = PendingIntent.getBroadcast(ctx, 0, new Intent(ACTION_USB_PERMISSION).setPackage(ctx.getPackageName()),
				Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0);
		ctx.registerReceiver(mPermissionReceiver, new IntentFilter(ACTION_USB_PERMISSION));
	}

	/**
	 * Context.unregisterReceiver throws IllegalArgumentException for a receiver that is not
	 * registered, so this must follow registerReceiver.
	 */
	public void unregisterReceiver()
	{
		SDKLog.i(TAG, "A Broadcast receiver unregistered.");
		ctx.unregisterReceiver(mUsbReceiver);
		ctx.unregisterReceiver(mPermissionReceiver);
		// an answer to a request still open can no longer arrive
		permissionPending = false;
		close();
		mUsbFilter = null;
	}

	/**
	 * Returns false when no connection is open or when a swipe or command poller is already
	 * running.
	 */
	public boolean enableSwipe()
	{
		boolean ret = false;

		if (connection != null && waitingForResult == false)
        {
			SDKLog.i(TAG, "SDK starts polling card data from reader.");
			swipeThread = new SwipeDataReceiver();
			waitingForResult = true;
			swipeThread.start();
			ret = true;
        }

		return ret;
	}

	/**
	 * Only sets the cancel flag; the thread ends after its current read, which can take up to the
	 * 300 ms read timeout.
	 */
	public void disableSwipe()
	{
		SDKLog.i(TAG, "SDK stops polling card data from reader.");
		if (swipeThread != null)
		{
			swipeThread.close();
		}
		waitingForResult = false;
	}

	public void setTimeoutOfSwipeCard(int seconds)
	{
		SDKLog.i(TAG, "Timeout for card swipe changed to " + seconds + " seconds.");
		swipeTimeoutSec = seconds;
	}

	/**
	 * Takes the first listed device whose product ID is supported, without checking the vendor ID.
	 * It asks for permission when missing but still tries to open the device, claims interface 0
	 * and keeps the last interrupt IN endpoint found.
	 */
	public boolean findUsbHidDevice(IPermissionListener listener)
	{
	    boolean ret = false;

	    if (mManager == null)
	    {
			mManager = (UsbManager) ctx.getSystemService(Context.USB_SERVICE);
	    }

	    usbDevice = null;
	    HashMap<String, UsbDevice> deviceList = mManager.getDeviceList();
	    Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();
	    while (deviceIterator.hasNext())
	    {
	     	UsbDevice device = deviceIterator.next();
            PID = device.getProductId();

            Log.e(TAG, "Checking PID " + PID + " exists: " + Arrays.binarySearch(pidArray, PID) );

	    	// A non-negative result from binarySearch means the product ID is in pidArray.
	    	if(Arrays.binarySearch(pidArray, PID) >= 0){ // non-negative index: array includes PID
		    	if (!mManager.hasPermission(device)){
		    		listener.onPermissionDenied(device);
				}
		    	usbDevice = device;
		    	break;
	    	}
	    }

	    if (usbDevice == null)
	    {
	    	ret = false;
	    }
	    else
	    {

	    	usbInterface = usbDevice.getInterface(0);
	    	connection = mManager.openDevice(usbDevice);

	    	if (connection != null)
			{
				// With force set, Android detaches a kernel driver bound to the interface before
				// claiming it.
				connection.claimInterface(usbInterface, true);
				for (int i = 0; i < usbInterface.getEndpointCount(); i++)
				{
					if (usbInterface.getEndpoint(i).getType() == UsbConstants.USB_ENDPOINT_XFER_INT
							&& usbInterface.getEndpoint(i).getDirection() == UsbConstants.USB_DIR_IN)
					{
						epIn = usbInterface.getEndpoint(i);
					}
				}

				if (epIn == null) return false;

				_usbMsg.onDeviceFoundPID(PID);
				ret = true;
			}else
			{
				ret = false;
			}
	    }

		return ret;
	}

	/**
	 * Writes the command as a HID SET_REPORT control request (0x21, 0x09), feature report type 3
	 * with ID 0 (0x300). It blocks the caller for the pause, then starts the response poller. It
	 * refuses when no device is open or an earlier command poller is still alive.
	 */
	public boolean sendCommand(byte[] command, int commandID)
	{
		boolean ret = false;

		if (connection == null)
		{
			SDKLog.i(TAG, "Failed to send a command: ");
		}
		else
		{
			if (commandThread != null && commandThread.isAlive() == true)
			{
				SDKLog.i(TAG, "Failed to send a command: ");
			}
			else
			{
				cmdID = commandID;
				connection.controlTransfer(0x21, 0x09, 0x300, 0, command, command.length, 0);
				if (commandID == 6) // this command needs a longer pause before reading
				{
					try
					{
						Thread.sleep(PAUSE_BEFORE_READ_BUFFER_LONGER);
					}
					catch (InterruptedException e1)
					{
						e1.printStackTrace();
					}
				}
				else
				{
					try
					{
						Thread.sleep(PAUSE_BEFORE_READ_BUFFER);
					}
					catch (InterruptedException e1)
					{
						e1.printStackTrace();
					}
				}

				// The accumulated text, counter and repeat history are reset so a reply never
				// mixes with the previous command's data.
				commandThread = new CommandDataReceiver();
				waitingForResult = true;
				cmdBufferRet = "";
				dataCount = 0;
				previousCmdBuffer = null;
				commandThread.start();

				ret = true;
			}
		}

		return ret;
	}

	/**
	 * Reads one feature report with a HID GET_REPORT request (0xA1, 0x01) into cmdBuffer; returns
	 * the byte count, a negative value on failure, or 0 with no connection.
	 */
	private int readCommandBuffer()
	{
		int length = 0;

		if (connection != null)
		{
			length = connection.controlTransfer(0xA1, 0x01, 0x300, 0, cmdBuffer, 8, 0);
		}

		return length;
	}

	/**
	 * Reads from the interrupt IN endpoint with a 300 ms timeout; the result is the byte count,
	 * negative when nothing arrived.
	 */
	private int readBuffer(byte[] buffer)
	{
		int length = 0;

		// close() clears epIn before it releases the connection.
		if (connection != null && epIn != null)
		{
			length = connection.bulkTransfer(epIn, buffer, buffer.length, 300);
		}

		return length;
	}

	public UsbDeviceConnection getConnection()
	{
		return connection;
	}

	public UsbEndpoint getEndpoint()
	{
		return epIn;
	}

	/**
	 * On this path a denial is only logged, so refusing the dialog does not reopen it; the
	 * listener built in init is the one that asks.
	 */
	private BroadcastReceiver mPermissionReceiver = new PermissionReceiver(new IPermissionListener()
	{

		@Override
		public void onPermissionDenied(UsbDevice d)
		{
			SDKLog.i(TAG, "Permission denied on " + d.getDeviceId());
		}
	});

	/**
	 * Clears permissionPending so a later request can be made, then reports a grant through
	 * onDeviceAttached and hands a denial to the listener it was built with.
	 */
	private class PermissionReceiver extends BroadcastReceiver
	{
		private final IPermissionListener mPermissionListener;

		public PermissionReceiver(IPermissionListener permissionListener)
		{
			mPermissionListener = permissionListener;
		}

		@Override
		public void onReceive(Context context, Intent intent)
		{
			if (intent.getAction().equals(ACTION_USB_PERMISSION))
			{
				SDKLog.i(TAG, "ACTION_USB_PERMISSION received, asking permission to user");
				permissionPending = false;
				UsbDevice dev = (UsbDevice) intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);

				if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false))
				{
					// permission granted
					SDKLog.i(TAG, "User granted permission");

					_usbMsg.onDeviceAttached();
				}
				else
				{
					SDKLog.i(TAG, "User denied permission");
					mPermissionListener.onPermissionDenied(dev);
				}
			}
		}
	};

	/**
	 * Reports a detach only for the device matching VID and the current PID, and only when both
	 * callbacks are set; it does not close the connection itself.
	 */
	private BroadcastReceiver mUsbReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			if (intent.getAction().equals(UsbManager.ACTION_USB_DEVICE_DETACHED))
			{
				UsbDevice device = (UsbDevice)intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
				if (device != null && device.getVendorId() == VID && device.getProductId() == PID)
				{
					SDKLog.i(TAG, "USB device detached: " + device.getVendorId());
					permissionPending = false;
					if (_usbMsg != null && _msg != null)
					{
						_msg.onReceiveMsgDisconnected();
						_usbMsg.onDeviceDetached();
					}
				}
			}
		}
	};

	private interface IPermissionListener
	{
		void onPermissionDenied(UsbDevice d);
	}

	/**
	 * Each new 8-byte report is appended as 16 hex characters. The reply is complete when a report
	 * repeats the previous one, or when a read fails after at least one report. Example: reports
	 * A, B, B leave A and B (32 characters) and stop on the third read without appending B twice.
	 * The text is then trimmed; a null result is reported as failure 102, and 40 attempts without
	 * completion as a timeout.
	 */
	private class CommandDataReceiver extends Thread
	{
		@Override
		public void run()
		{
			byte[] retByte = null;

			while (dataCount < 40)
			{
				try
				{
					sleep(PAUSE_COMMAND_READ);
				}
				catch (InterruptedException e1)
				{
					e1.printStackTrace();
				}
				int length = readCommandBuffer();
				if (length > 0)
				{
					if (isDataRepeated() == true)
					{
						retByte = trimCommandResponse(Common.getBytesFromHexString(cmdBufferRet));
						if (retByte == null)
						{
							SDKLog.i(TAG, "Wrong command response received: " + cmdBufferRet);
							_msg.onReceiveMsgFailureInfo(102);
						}
						else
						{
							SDKLog.i(TAG, "Command response received: " + Common.getHexStringFromBytes(retByte, retByte.length));
							_msg.onReceiveMsgCommandResult(cmdID, retByte);
						}
						break;
					}

					cmdBufferRet += Common.getHexStringFromBytes(cmdBuffer, cmdBuffer.length);
				}
				else
				{
					if (cmdBufferRet.length() >= 16)
					{
						retByte = trimCommandResponse(Common.getBytesFromHexString(cmdBufferRet));
						if (retByte == null)
						{
							SDKLog.i(TAG, "Wrong command response received: " + cmdBufferRet);
							_msg.onReceiveMsgFailureInfo(102);
						}
						else
						{
							SDKLog.i(TAG, "Command response received: " + Common.getHexStringFromBytes(retByte, retByte.length));
							_msg.onReceiveMsgCommandResult(cmdID, retByte);
						}
						break;
					}
				}

				dataCount++;
			}

			if (dataCount >= 40)
			{
				dataCount = 0;
				_msg.onReceiveMsgCommandTimeout();
			}

			// A swipe poller that is still running keeps the flag, so no second poller can start.
			waitingForResult = swipeThread != null && swipeThread.isAlive();
		}
	}

	/**
	 * Returns true only when all 8 bytes of cmdBuffer equal the previous report; otherwise it
	 * stores cmdBuffer as the new previous report, allocating it on the first call, which
	 * therefore never counts as a repeat.
	 */
	private boolean isDataRepeated()
	{
		boolean result = false;

		if (previousCmdBuffer != null)
		{
			for (int i = 0; i < cmdBuffer.length; i++)
			{
				if (previousCmdBuffer[i] != cmdBuffer[i])
				{
					System.arraycopy(cmdBuffer, 0, previousCmdBuffer, 0, 8);
					return result;
				}
			}
			return true;
		}
		else
		{
			previousCmdBuffer = new byte[8];
			System.arraycopy(cmdBuffer, 0, previousCmdBuffer, 0, 8);
		}

		return result;
	}

	/**
	 * Returns null unless the first byte is 0x06 or 0x15. If the second byte is not 0x02, only the
	 * first byte is returned, e.g. 06 41 00 … gives 06. Otherwise trailing zeros are stripped and
	 * the frame is checked further.
	 */
	private byte[] trimCommandResponse(byte[] bytes)
	{
		byte[] ret = null;
		int pos = -1;
		byte LRC = -1;
		byte[] temp = null;

		if (bytes[0] == 0x06 || bytes[0] == 0x15)
		{
			if (bytes.length > 1 && bytes[1] != 0x02)
			{
				temp = new byte[1];
				temp[0] = bytes[0];
				return temp;
			}
		}
		else
		{
			return ret;
		}

		// Leaves pos on the last nonzero byte, so ret is the data with trailing zero padding
		// removed.
		for (pos = bytes.length - 1; pos >= 0; pos--)
		{
			if (bytes[pos] != 0x00) break;
		}

		ret = new byte[pos + 1];
		System.arraycopy(bytes, 0, ret, 0, pos + 1);

		// pos now marks the last 0x03 in the data, or is -1 when there is none. If the byte before
		// it is also 0x03, the last one is taken as the LRC value and pos steps back to the end
		// marker.
		for (; pos >= 0; pos--)
		{
			if (bytes[pos] == 0x03) break;
		}

		// include LRC
		if (pos > 0 && bytes[pos - 1] == 0x03)
		{
			pos--;
		}

		// The LRC is taken over ret[1..pos], from 0x02 through 0x03, and compared with bytes[pos+1],
		// which an LRC of 0x00 keeps though the stripping drops it. Example: 06 02 AA 03 L 00 00
		// strips to 5 bytes, pos=3, and is cut to 06 02 AA 03 L. On a mismatch, or with no 0x03 or
		// no LRC byte, the zero-stripped array is returned as is.
		if ((ret[0] == 0x06 || ret[0] == 0x15) && ret[1] == 0x02)
		{
			if (pos > 2 && pos + 1 < bytes.length)
			{
				temp = new byte[pos];
				System.arraycopy(ret, 1, temp, 0, pos);
				LRC = Common.getLRC(temp);

				if (LRC == bytes[pos + 1])
				{
					temp = new byte[pos + 2];
					System.arraycopy(bytes, 0, temp, 0, pos + 2);
					ret = temp;
				}
			}
		}

		return ret;
	}

	/**
	 * Each read that returns data has its trailing zeros stripped. Data framed by 0x02 … 0x03 is
	 * delivered only if its LRC and checksum match, otherwise it is reported as failure 103;
	 * unframed data is delivered unchecked. When the loop ends, waitingForResult is cleared.
	 */
	private class SwipeDataReceiver extends Thread
	{
		/**
		 * Set by close from another thread to end the loop.
		 */
		private boolean swipeCancelled = false;

		@Override
		public void run()
		{
			byte[] retByte = null;

			while (swipeCancelled == false)
			{
				byte[] swipeBuffer = new byte[1024]; // own buffer: another poller may be reading too
				int length = readBuffer(swipeBuffer);
				if (length <= 0)
				{
					try
					{
						sleep(PAUSE_SWIPE_READ);
					}
					catch (InterruptedException e)
					{
						e.printStackTrace();
					}
					continue;
				}
				retByte = parseCardData(swipeBuffer);
				// Also skips a read whose only nonzero byte is the first one, for which
				// parseCardData returns null.
				if (retByte == null || retByte.length <= 0)
				{
					continue;
				}
				else
				{
					if (retByte[0] == 0x02 && retByte[retByte.length - 1] == 0x03)
					{
						if (checkLRCAndChecksum(retByte) == true)
						{
							SDKLog.i(TAG, "Card data received: " + Common.getHexStringFromBytes(retByte, retByte.length));
							_usbMsg.onDeviceMSRData(retByte);
						}
						else
						{
							SDKLog.e(TAG, "Card data error: " + Common.getHexStringFromBytes(retByte, retByte.length));
							_msg.onReceiveMsgFailureInfo(103);
						}
					}
					else
					{
						SDKLog.i(TAG, "Card data received: clean text cannot shown shown in Log");
						_usbMsg.onDeviceMSRData(retByte);
					}
				}
			}

			waitingForResult = false;
		}

		public void close()
		{
			swipeCancelled = true;
		}

		/**
		 * The LRC is expected third from the end and the checksum second from the end, just before
		 * the final 0x03. Example: 02 h1 h2 A B L C 03 has length 8, so both sums cover A and B,
		 * and L must equal A^B and C must equal (A+B) mod 256.
		 */
		private boolean checkLRCAndChecksum(byte[] bytes)
		{
			boolean ret = false;

			if (bytes[bytes.length - 3] == calculateLRC(bytes)
					&& bytes[bytes.length - 2] == calculateCheckSum(bytes))
			{
				ret = true;
			}

			return ret;
		}

		/**
		 * Adds bytes[3] through bytes[length-4]; byte addition wraps, so the sum is modulo 256.
		 */
		private byte calculateCheckSum(byte[] bytes)
		{
			byte ret = 0;

			for (int i = 3; i < bytes.length - 3; i++)
			{
				ret += bytes[i];
			}

			return ret;
		}

		/**
		 * XORs the same range as the checksum, skipping the three header bytes and the three
		 * trailer bytes.
		 */
		private byte calculateLRC(byte[] bytes)
		{
			byte ret = 0;

			for (int i = 3; i < bytes.length - 3; i++)
			{
				ret ^= bytes[i];
			}

			return ret;
		}

		/**
		 * Returns an empty array when the buffer is all zeros and null when only the first byte is
		 * nonzero.
		 */
		private byte[] parseCardData(byte[] bytes)
		{
			byte[] ret = null;

			int pos = -1;
			for (pos = bytes.length - 1; pos >= 0; pos--)
			{
				if (bytes[pos] != 0x00) break;
			}

			if (pos == 0)
			{
				return ret;
			}

			ret = new byte[pos + 1];
			System.arraycopy(bytes, 0, ret, 0, pos + 1);

			return ret;
		}
	};

	/**
	 * Waits 300 ms, then calls initWithThread every 2 s until a device opens and stops once it
	 * does.
	 */
	private class CheckDeviceThread extends Thread
	{
		boolean res = false;

		@Override
		public void run()
		{
			try
			{
				sleep(300);
			}
			catch (InterruptedException e1)
			{
				e1.printStackTrace();
			}

			while (res == false && mManager != null)
			{
				res = initWithThread();

				try
				{
					sleep(2000);
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}
			}
		}
	};

	/**
	 * Stops the swipe poller and drops the endpoint first, then tries up to 3 times, 500 ms apart,
	 * to release the interface. If every try fails, it returns false and leaves the connection
	 * open. With nothing open it returns true.
	 */
	public boolean close()
	{
		boolean ret = false;

		// The swipe poller stops after its current read, so it does not go on polling a closed
		// connection.
		disableSwipe();

		if (epIn != null)
		{
			epIn = null;
		}

		if (connection != null)
		{
			int count = 0;
			for (count = 0; count < 3; count++)
			{
				if (connection.releaseInterface(usbInterface) == true)
				{
					break;
				}

				try
				{
					Thread.sleep(500);
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}
			}

			if (count >= 3)
			{
				return ret;
			}
			else
			{
				connection.close();
			}

			usbInterface = null;
			connection = null;
		}

		System.gc();

		ret = true;

		return ret;
	}
}
