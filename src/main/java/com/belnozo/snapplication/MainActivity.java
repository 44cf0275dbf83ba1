/*
 * Screen for viewing and changing the serial number, product number, reader type and keyboard type
 * held by FactoryDataManager. onCreate fills the fields from the factory files and shows the
 * reader and keyboard spinners only for device ids 14 and 15. It also wires listeners that flag
 * fields as edited, and onStart then decides which fields still need confirming. The OK button
 * validates the inputs, then chains dialogs: NumberCheckDialogFragment for the serial and for the
 * product, a summary, and after storing, a reboot prompt. checkSN and checkPN carry state between
 * these steps, and the saved* fields hold the values captured when OK was pressed.
 */
package com.belnozo.snapplication;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.belnozo.interfaces.device.IDeviceManager;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class MainActivity extends Activity {
	/**
	 * True while a field must still go through its NumberCheckDialogFragment; set by the text
	 * watchers and by onStart, cleared by serialCheckPassed and productCheckPassed.
	 */
	boolean checkSN, checkPN;
	EditText inputSN, inputPN;
	String savedSerialNumber;
	String savedProductNumber;
	FactoryDataManager.ReaderType savedReaderType;
	Spinner keyboardType;
	Spinner readerType;
	TextView messageArea;
	Button btnOk;
	/**
	 * Spinner index of the stored reader type until the first selection callback arrives, -1
	 * afterwards.
	 */
	int originalReaderType = -1;

	/**
	 * Requires the whole string to be a letter, any four characters and four digits, nine
	 * characters in all; "A12XY3456" matches while "A12XY345" does not.
	 */
	protected boolean isSerialNumberValid(String serialNumber) {
		return Pattern.matches("[a-zA-Z].{4}[0-9]{4}", serialNumber);
	}

	/**
	 * Whole-string match of one to sixteen ASCII letters or digits, so an empty product number is
	 * invalid.
	 */
	protected boolean isProductNumberValid(String productNumber) {
		return Pattern.matches("[a-zA-Z0-9]{1,16}", productNumber);
	}

	/**
	 * Exact, case-sensitive comparison against the value captured on OK, which was already
	 * upper-cased there; a null argument throws NullPointerException.
	 */
	public boolean checkSerialNumber(String serialNumber) {
		return serialNumber.equals(savedSerialNumber);
	}

	public boolean checkProductNumber(String productNumber) {
		return productNumber.equals(savedProductNumber);
	}

	/**
	 * Marks the serial as confirmed, then moves on to the product check only if that field is
	 * visible and still flagged, otherwise straight to the summary dialog.
	 */
	public void serialCheckPassed()
	{
		checkSN = false;
		inputSN = (EditText) findViewById(R.id.serialNumber);
		inputSN.getBackground().mutate().
				setColorFilter(getResources().getColor(R.color.field_ok),
							   PorterDuff.Mode.SRC_ATOP);

		inputPN = (EditText) findViewById(R.id.productNumber);
		if(checkPN && inputPN.getVisibility() == View.VISIBLE)
		{
			showProductDialog();
		} else {
			showConfirmStoreDialog();
		}
	}

	public void productCheckPassed()
	{
		checkPN = false;
		inputPN = (EditText) findViewById(R.id.productNumber);
		inputPN.getBackground().mutate().
				setColorFilter(getResources().getColor(R.color.field_ok),
							   PorterDuff.Mode.SRC_ATOP);
		showConfirmStoreDialog();
	}

	/**
	 * Each value is validated again before it is written, and a failing one is only logged and
	 * skipped; the write results are not checked, and the reboot dialog is shown in every case.
	 */
	public void confirmStoreData()
	{
		if(isSerialNumberValid(savedSerialNumber))
		{
			FactoryDataManager.setSerialNumber(savedSerialNumber.toUpperCase());
			Log.i("SNapplication", "storing new serial number: " + savedSerialNumber);
		} else {
			Log.e("SNapplication", "trying to save malformed serial number: " + savedSerialNumber);
		}

		inputPN = (EditText) findViewById(R.id.productNumber);
		if(inputPN.getVisibility() == View.VISIBLE) {
			if (isProductNumberValid(savedProductNumber))
			{
				FactoryDataManager.setProductNumber(savedProductNumber.toUpperCase());
				Log.i("SNapplication", "storing new product number: " + savedProductNumber);
			} else {
				Log.e("SNapplication", "trying to save malformed product number: " + savedProductNumber);
			}
		}

		readerType = (Spinner) findViewById(R.id.readerType);
		if(readerType.getVisibility() == View.VISIBLE)
		{
			if(savedReaderType != FactoryDataManager.ReaderType.UNKNOWN)
			{
				FactoryDataManager.setReaderType(savedReaderType);
				Log.i("SNapplication", "storing new reader type: " + savedReaderType.getName());
			} else {
				Log.e("SNapplication", "trying to save unknown reader type");
			}
		}

		if(keyboardType.getVisibility() == View.VISIBLE)
		{
			String newKeyboardType = String.valueOf(keyboardType.getSelectedItem());
			// The spinner holds names only, so the id to store is looked up from the displayed
			// name.
			FactoryDataManager.setKeyboardType(FactoryDataManager.SNKeyboardManager.getKeyboardIdByName(newKeyboardType));
		}

		showRebootDialog();
	}

	private void showSerialDialog()
	{
		NumberCheckDialogFragment f = NumberCheckDialogFragment.newInstance(true);
		f.show(getFragmentManager(),"serial_check");
	}

	private void showProductDialog()
	{
		NumberCheckDialogFragment f = NumberCheckDialogFragment.newInstance(false);
		f.show(getFragmentManager(),"product_check");
	}

	/**
	 * Builds the summary from the captured serial and product values but reads reader and keyboard
	 * straight from the spinners, listing only visible fields; OK stores everything through
	 * confirmStoreData, Cancel closes without writing.
	 */
	private void showConfirmStoreDialog()
	{
		String confirmMessage = getString(R.string.dialog_confirm_head) + "\n\n" +
								getString(R.string.serial_number) + ": " +
								savedSerialNumber + "\n";

		inputPN = (EditText) findViewById(R.id.productNumber);
		readerType = (Spinner) findViewById(R.id.readerType);

		if(inputPN.getVisibility() == View.VISIBLE)
		{
			confirmMessage += getString(R.string.product_number) + ": " +
							  savedProductNumber + "\n";
		}

		if(readerType.getVisibility() == View.VISIBLE)
		{
			confirmMessage += getString(R.string.reader_type) + ": " +
							  readerType.getSelectedItem() + "\n";
		}

		if(keyboardType.getVisibility() == View.VISIBLE)
		{
			confirmMessage += getString(R.string.keyboard_type) + ": " +
					keyboardType.getSelectedItem() + "\n";
		}

		confirmMessage += "\n" + getString(R.string.dialog_confirm_tail);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(confirmMessage)
				.setTitle(getString(R.string.dialog_title_confirm))
				.setCancelable(true)
				.setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								confirmStoreData();
								dialog.dismiss();
							}
						})
				.setNegativeButton(android.R.string.cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								dialog.cancel();
							}
						});

		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * Not cancelable and with a single button, so after storing, the only way out of this dialog
	 * is a reboot through PowerManager.
	 */
	private void showRebootDialog()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getString(R.string.dialog_confirm_reboot))
				.setTitle(getString(R.string.dialog_title_confirm))
				.setCancelable(false)
				.setPositiveButton(R.string.button_reboot,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
								pm.reboot(null);
							}
						});

		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * Runs after onCreate, whose setText calls fired the text watchers and set both check flags;
	 * the checks here replace those flags with ones based on the current content.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();
		inputSN = (EditText) findViewById(R.id.serialNumber);
		inputPN = (EditText) findViewById(R.id.productNumber);

		// When both fields already hold text, finishAffinity finishes this activity and those
		// below it in the task with the same affinity; the rest of this method still runs.
		if(!inputPN.getText().toString().equals("") && !inputSN.getText().toString().equals(""))
		{
			finishAffinity();
		}

		/* disable the serial number field once it is set, then check if it is valid */
		if(!inputSN.getText().toString().equals(""))
		{
			inputSN.setEnabled(false);
		}
		// A serial that already matches the pattern needs no confirmation dialog; otherwise it is
		// colored as edited and checkSN forces the serial dialog on OK.
		if(isSerialNumberValid(inputSN.getText().toString()))
		{
			inputSN.getBackground().mutate().
					setColorFilter(getResources().getColor(R.color.field_ok),
								   PorterDuff.Mode.SRC_ATOP);
			checkSN = false;
		} else {
			inputSN.getBackground().mutate().
					setColorFilter(getResources().getColor(R.color.field_edited),
								   PorterDuff.Mode.SRC_ATOP);
			checkSN = true;
		}

		// A hidden product field never needs checking, whatever its content.
		if(!isProductNumberValid(inputPN.getText().toString()) && inputPN.getVisibility() == View.VISIBLE)
		{
			inputPN.getBackground().mutate().
					setColorFilter(getResources().getColor(R.color.field_edited),
								   PorterDuff.Mode.SRC_ATOP);
			checkPN = true;
		} else {
			inputPN.getBackground().mutate().
					setColorFilter(getResources().getColor(R.color.field_ok),
								   PorterDuff.Mode.SRC_ATOP);
			checkPN = false;
		}

		// The reader spinner is colored by whether its current selection names a known reader,
		// even when the spinner is hidden.
		readerType = (Spinner) findViewById(R.id.readerType);

		if(FactoryDataManager.ReaderType.identify(String.valueOf(readerType.getSelectedItem())) !=
		   FactoryDataManager.ReaderType.UNKNOWN)
		{
			readerType.getBackground().mutate().
					setColorFilter(getResources().getColor(R.color.field_ok),
								   PorterDuff.Mode.SRC_ATOP);
		} else {
			readerType.getBackground().mutate().
					setColorFilter(getResources().getColor(R.color.field_edited),
								   PorterDuff.Mode.SRC_ATOP);
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		// A RemoteException leaves deviceID at 0, which keeps the reader and keyboard controls
		// from being shown.
		IBinder binder = ServiceManager.getService("device");
		IDeviceManager mDeviceManager = IDeviceManager.Stub.asInterface(binder);
		int deviceID = 0;
		try
		{
			deviceID = mDeviceManager.getDeviceID();
		} catch (RemoteException e)
		{
		}

		messageArea = (TextView) findViewById(R.id.messageArea);

		/* retrieve current serial number */
		inputSN = (EditText) findViewById(R.id.serialNumber);
		// Any change, including the setText below, flags the serial for confirmation and colors it
		// as edited.
		inputSN.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				MainActivity.this.checkSN = true;
				MainActivity.this.inputSN.getBackground().mutate().
						setColorFilter(MainActivity.this.getResources().getColor(R.color.field_edited),
									   PorterDuff.Mode.SRC_ATOP);
			}
		});
		// Triggers the watcher above, so checkSN stays true until onStart re-evaluates it.
		inputSN.setText(FactoryDataManager.getSerialNumber());

		/* reader and keyboard type fields are shown only when deviceId == 14 || deviceId == 15 */
		readerType = (Spinner) findViewById(R.id.readerType);
		keyboardType = (Spinner) findViewById(R.id.keyboardType);

		/* manage Product Number */
		inputPN = (EditText) findViewById(R.id.productNumber);
		TextView pnl = (TextView) findViewById(R.id.productNumberLabel);

		// Nothing in this class hides the product label or field again, so the later visibility
		// checks on inputPN pass.
		pnl.setVisibility(View.VISIBLE);
		inputPN.setVisibility(View.VISIBLE);

		// Any change, including the setText below, sets checkPN and colors the field as edited
		// until onStart re-evaluates it.
		inputPN.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				MainActivity.this.checkPN = true;
				MainActivity.this.inputPN.getBackground().mutate().
						setColorFilter(MainActivity.this.getResources().getColor(R.color.field_edited),
									   PorterDuff.Mode.SRC_ATOP);
			}
		});
		inputPN.setText(FactoryDataManager.getProductNumber());

		// Only device ids 14 and 15 show the reader and keyboard controls; other ids leave them as
		// the layout defines them.
		if(deviceID == 14 || deviceID == 15)
		{
			TextView rtl = (TextView) findViewById(R.id.readerTypeLabel);
			rtl.setVisibility(View.VISIBLE);
			TextView ktl = (TextView) findViewById(R.id.keyboardTypeLabel);
			ktl.setVisibility(View.VISIBLE);
			readerType.setVisibility(View.VISIBLE);
			keyboardType.setVisibility(View.VISIBLE);

			FactoryDataManager.ReaderType activeReader = FactoryDataManager.getReaderType();
			int i = 0;
			List<String> values = new ArrayList<String>();
			// Names are added in declaration order, so a spinner index equals the constant's
			// ordinal; getReaderType always returns one of these constants, so originalReaderType
			// ends up set to its index.
			for(FactoryDataManager.ReaderType r: FactoryDataManager.ReaderType.values())
			{
				values.add(r.getName());
				if(r == activeReader)
				{
					originalReaderType = i;
				}
				i++;
			}
			ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this,
					android.R.layout.simple_spinner_item, values);

			dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			readerType.setAdapter(dataAdapter);
			if (originalReaderType >= 0)
			{
				readerType.setSelection(originalReaderType);
			}
			// The first reported selection is compared with the stored reader's index and the
			// index is then cleared to -1, so every later selection, even back to the stored
			// reader, colors the spinner as edited.
			readerType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view,
										   int position, long id) {
					if (position != originalReaderType) {
						readerType.getBackground().mutate().
								setColorFilter(getResources().getColor(R.color.field_edited),
											   PorterDuff.Mode.SRC_ATOP);
					}

					originalReaderType = -1;
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}
			});
		}

		/* manage Keypad Type */
		String currentKeyboardName = FactoryDataManager.SNKeyboardManager.getCurrentKeyboardName();
		// The names come from the device service; ArrayAdapter.getPosition returns -1 when the
		// cached keyboard name is not among them.
		ArrayAdapter<String> kpdAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, FactoryDataManager.SNKeyboardManager.getSupportedKeyboardsNames());
		kpdAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		keyboardType.setAdapter(kpdAdapter);
		keyboardType.setSelection(kpdAdapter.getPosition(currentKeyboardName));
		keyboardType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
									   int position, long id) {
				if(position != kpdAdapter.getPosition(currentKeyboardName))
				{
					keyboardType.getBackground().mutate().
									 setColorFilter(getResources().getColor(R.color.field_edited),
											PorterDuff.Mode.SRC_ATOP);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		// With one choice or none there is nothing to change, so the spinner is disabled.
		if(kpdAdapter.getCount() <= 1)
		{
			keyboardType.setEnabled(false);
		}

		btnOk = (Button) findViewById(R.id.ButtonOK);
		btnOk.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Collects every validation error into one message so a single dialog reports all
				// of them.
				String message = "";
				boolean proceed = true;

				MainActivity.this.savedSerialNumber = MainActivity.this.inputSN.getText().toString().toUpperCase();
				// Only a flagged serial is checked against the pattern; a flagged invalid one is
				// colored as wrong and its captured value cleared.
				if (checkSN && !isSerialNumberValid(MainActivity.this.savedSerialNumber)) {
					message += "\n" + getString(R.string.error_sn_not_compliant);
					proceed = false;
					MainActivity.this.inputSN.getBackground().mutate().
							setColorFilter(getResources().getColor(R.color.field_wrong),
										   PorterDuff.Mode.SRC_ATOP);
					savedSerialNumber = "";
				}

				if (inputPN.getVisibility() == View.VISIBLE)
				{
					savedProductNumber = MainActivity.this.inputPN.getText().toString().toUpperCase();
					if (checkPN && !isProductNumberValid(MainActivity.this.savedProductNumber)) {
						message += "\n" + getString(R.string.error_pn_not_compliant);
						proceed = false;
						inputPN.getBackground().mutate().
								setColorFilter(getResources().getColor(R.color.field_wrong),
											   PorterDuff.Mode.SRC_ATOP);
						savedProductNumber = "";
					}
				}

				if (readerType.getVisibility() == View.VISIBLE)
				{
					// The selected name is turned back into a constant; a selection that resolves
					// to UNKNOWN blocks proceeding.
					savedReaderType = FactoryDataManager.ReaderType.identify(String.valueOf(readerType.getSelectedItem()));
					if (savedReaderType == FactoryDataManager.ReaderType.UNKNOWN) {
						message += "\n" + getString(R.string.error_unknown_reader);
						proceed = false;
						readerType.getBackground().mutate().
								setColorFilter(getResources().getColor(R.color.field_wrong),
											   PorterDuff.Mode.SRC_ATOP);
						savedReaderType = FactoryDataManager.ReaderType.UNKNOWN;
					} else {
						readerType.getBackground().mutate().
								setColorFilter(getResources().getColor(R.color.field_ok),
											   PorterDuff.Mode.SRC_ATOP);
					}
				}

				// The error dialog only reports; proceed is false whenever a message was added, so
				// no confirmation step follows it.
				if(!message.equals(""))
				{
					AlertDialog alertDialog = new AlertDialog.Builder(MainActivity.this).create();
					alertDialog.setTitle("Error");
					alertDialog.setMessage(message);
					alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which)
								{
									dialog.dismiss();
								}
							});
					alertDialog.show();
				}

				// Confirmations run in the order serial, product, summary, and each step is
				// skipped when its flag is clear.
				if(proceed)
				{
					if (checkSN) {
						showSerialDialog();
					} else if (checkPN && inputPN.getVisibility() == View.VISIBLE) {
						showProductDialog();
					} else {
						showConfirmStoreDialog();
					}
				}
			}
		});

	}
}
