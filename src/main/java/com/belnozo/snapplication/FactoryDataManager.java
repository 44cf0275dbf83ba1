/*
 * Reads and writes per-device factory records kept as text in sysfs files under
 * /sys/devices/platform/factory_data, or the folder that the system property factory_data.dir
 * names, and maps reader and keyboard codes to display names. Reads
 * go through readFactoryData, which returns a file's first line or null. readFactoryDataInt turns
 * that line into an int, with -1 for anything unparsable. Writes go through writeFactoryDataSafe,
 * which logs, reports 1 for success or 0 for failure, and hands the text to writeFactoryData to be
 * NUL-terminated and written. SNKeyboardManager caches the stored keyboard code once, on first
 * use, and asks the "device" system service which keyboards are offered.
 */
package com.belnozo.snapplication;

import android.os.IBinder;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.util.Log;

import com.belnozo.definitions.Keyboard;
import com.belnozo.definitions.Reader;
import com.belnozo.interfaces.device.IDeviceManager;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class FactoryDataManager
{
	static final String FACTORY_DATA_DIR = System.getProperty("factory_data.dir", "/sys/devices/platform/factory_data");

	/**
	 * Reader codes as stored in the reader-type file; each constant's display name comes from
	 * Reader.toString of its code, and MainActivity's spinner lists these names in declaration
	 * order.
	 */
	public enum ReaderType
	{
		UNKNOWN (0),
		HALOGEN (7),
		TUNGSTEN (8),
		NEON (15),
		HALOGEN_DL(18);

		private final int val;
		private final String name;

		ReaderType(int val)
		{
			this.val = val;
			this.name = Reader.toString(val);
		}

		public int id()
		{
			return val;
		}

		public String getName()
		{
			return name;
		}

		/**
		 * Linear scan by code; a code with no constant, such as the -1 that readFactoryDataInt
		 * gives for an unreadable file, yields UNKNOWN.
		 */
		public static ReaderType identify(int readerTypeInt)
		{
			for(ReaderType rType : values())
			{
				if(rType.equals(readerTypeInt))
				{
					return rType;
				}
			}

			return UNKNOWN;
		}

		/**
		 * Matches the argument against each constant's display name, so both the name of UNKNOWN
		 * and a name that matches nothing give UNKNOWN; a null argument throws
		 * NullPointerException inside equals(String).
		 */
		public static ReaderType identify(String readerTypeName)
		{
			for(ReaderType rType : values())
			{
				if(rType.equals(readerTypeName))
				{
					return rType;
				}
			}

			return UNKNOWN;
		}

		public boolean equals(int value) { return val == value;   }
		public boolean equals(String readerName) { return readerName.equals(name);	}
	}

	public static class SNKeyboardManager
	{
		private static int currentKeyboardValue;
		private static String currentKeyboardName;

		private static HashMap<Integer, String> keyboardsMapping = new HashMap<Integer, String>();
		/**
		 * Runs once, when SNKeyboardManager is first used, so the cached keyboard value and name
		 * do not follow a later setKeyboardType in the same process.
		 */
		static
		{
			keyboardsMapping.put(2, "SX4 Full Alpha");
			keyboardsMapping.put(3, "SX4 Alpha");
			keyboardsMapping.put(4, "SX4 Numeric");
			keyboardsMapping.put(8, "SX4 Full Alpha Terminal Emulation");
			keyboardsMapping.put(9, "SX4 Alpha Terminal Emulation");
			keyboardsMapping.put(5, "FX4 Full Alpha");
			keyboardsMapping.put(6, "FX4 Numeric F1F5");
			keyboardsMapping.put(7, "FX4 Numeric F1F11");

			// An unreadable or non-numeric file leaves -1 here; -1 is not a key of
			// keyboardsMapping, so the cached name is then null.
			currentKeyboardValue = readFactoryDataInt(FACTORY_DATA_DIR + "/factory_data_keyboard_type",
					"getKeyboardType");
			currentKeyboardName = getKeyboardNameById(currentKeyboardValue);
		}

		public static int getCurrentKeyboardValue()
		{
			return currentKeyboardValue;
		}

		public static String getCurrentKeyboardName()
		{
			return currentKeyboardName;
		}

		/**
		 * Each id from the service is looked up in keyboardsMapping, so an id absent from the map
		 * adds a null entry; on RemoteException the list keeps whatever was added before the
		 * failure, possibly nothing.
		 */
		public static ArrayList<String> getSupportedKeyboardsNames()
		{
			IBinder binder = ServiceManager.getService("device");
			IDeviceManager mDeviceManager = IDeviceManager.Stub.asInterface(binder);
			ArrayList<String> keyboardList = new ArrayList<String>();
			ArrayList<Integer> supportedKeyboard = null;

			try
			{
				supportedKeyboard = (ArrayList<Integer>)mDeviceManager.getSupportedKeyboards();

				for(Integer kbd: supportedKeyboard)
				{
					keyboardList.add(keyboardsMapping.get(kbd));
				}
			} catch (RemoteException e)
			{
				e.printStackTrace();
			}

			return keyboardList;
		}

		/**
		 * Returns null when Keyboard.isTypeValid rejects the number or when the map has no entry
		 * for it.
		 */
		public static String getKeyboardNameById(int number)
		{
			String result = null;
			if (Keyboard.isTypeValid(number))
				result = keyboardsMapping.get(number);

			return result;
		}

		/**
		 * Scans the map for the first entry whose name equals the argument and returns its key, or
		 * null when none matches; a null name throws NullPointerException.
		 */
		public static Integer getKeyboardIdByName(String name)
		{
			Integer result = null;
			for (Map.Entry<Integer, String> entry : keyboardsMapping.entrySet())
			{
				if (name.equals(entry.getValue()))
				{
					result = entry.getKey();
					break;
				}
			}

			return result;
		}
	}

	public static String getSerialNumber()
	{
		return readFactoryData(FACTORY_DATA_DIR + "/factory_data_serial_number",
				"getSerialNumber");
	}

    public static int getFinalTestDone()
    {
        return readFactoryDataInt(FACTORY_DATA_DIR + "/factory_data_final_test_done",
                "getFinalTestDone");
    }

    public static String getProductNumber()
    {
        return readFactoryData(FACTORY_DATA_DIR + "/factory_data_product_number",
                "getProductNumber");
    }

	public static ReaderType getReaderType()
	{
		return ReaderType.identify(readFactoryDataInt(FACTORY_DATA_DIR + "/factory_data_reader_type", "getReaderType"));
	}

	public static int setSerialNumber(String text)
	{
		return writeFactoryDataSafe(FACTORY_DATA_DIR + "/factory_data_serial_number", text,
				"setSerialNumber");
	}

    public static int setProductNumber(String text)
    {
        return writeFactoryDataSafe(FACTORY_DATA_DIR + "/factory_data_product_number", text,
                "setProductNumber");
    }

	public static int setReaderType(ReaderType readerType)
	{
		return writeFactoryDataSafe(FACTORY_DATA_DIR + "/factory_data_reader_type", readerType.id(),
				"setReaderType");
	}

	public static int setKeyboardType(int type)
	{
		return writeFactoryDataSafe(FACTORY_DATA_DIR + "/factory_data_keyboard_type", type, "setKeyboardType");
	}

	/**
	 * Trims before parsing, so " 8 " gives 8; any failure, including a null s whose trim throws
	 * NullPointerException, is swallowed and gives -1.
	 */
	public static int toInt(String s)
	{
		int r = -1;
		try {
			r = Integer.parseInt(s.trim());
		} catch (Exception e) {
		}
		return r;
	}

	private static int writeFactoryDataSafe(String fdp, int i, String tag)
	{
		return writeFactoryDataSafe(fdp, Integer.toString(i), tag);
	}

	/**
	 * Returns 1 after a completed write and 0 when s is null or the write throws IOException; the
	 * error is only logged. For example, setReaderType(HALOGEN) arrives here with the text "7".
	 */
	private static int writeFactoryDataSafe(String fdp, String s, String tag)
	{
		int r = 0;
		Log.d("SNapplication", "FactoryDataManager, " + tag + " writing: " + s);
		if (s != null) {
			try {
				writeFactoryData(fdp, s);
				r = 1;
			} catch (IOException e) {
				Log.e("SNapplication", "FactoryDataManager, " + tag + " error: ", e);
			}
		} else {
			Log.e("SNapplication", "FactoryDataManager, " + tag + " error: string null");
		}

		return r;
	}

	private static void writeFactoryData(String fdp, String s)
			throws IOException
	{
		// Appends one NUL unless the text already ends in a zero byte, so for the text "7" the
		// file receives '7' followed by a NUL, and for empty text a NUL alone.
		byte[] b = s.getBytes();

		/* if empty or last byte is not \0 */
		if (s.isEmpty() || b[s.length() - 1] != 0) {
			/* concatenate \0 to the String */
			s += '\000';
		}

		FileOutputStream fos = new FileOutputStream(fdp);
		try {
			fos.write(s.getBytes());
		} finally {
			fos.close();
		}
	}

	/**
	 * Returns only the first line, without its terminator; null comes back both for an empty file
	 * and for any IOException, which is logged under the caller's tag.
	 */
	private static String readFactoryData(String file, String tag)
	{
		String firstLine = null;
		try {
			FileInputStream fstream = new FileInputStream(file);
			DataInputStream in = new DataInputStream(fstream);
			BufferedReader br = new BufferedReader(
					new InputStreamReader(in));
			try {
				firstLine = br.readLine();
			} finally {
				br.close();
			}
		} catch (IOException e) {
			Log.e("SNapplication", "FactoryDataManager, " + tag + " error: ", e);
		}

		return firstLine;
	}

	/**
	 * A null or non-numeric first line becomes -1, for example when the file cannot be opened.
	 */
	private static int readFactoryDataInt(String file, String tag)
	{
		return toInt(readFactoryData(file, tag));
	}
}
