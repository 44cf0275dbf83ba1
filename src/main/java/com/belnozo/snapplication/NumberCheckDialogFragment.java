/*
 * Shows a confirmation dialog that asks the user to re-enter either a serial number or a product
 * number, chosen by the "serial" argument set in newInstance. onCreateDialog builds the view and
 * picks the title and prompt, onAttach keeps the host MainActivity, and onStart rewires the OK
 * button so the typed value is checked by that activity. A match reports success to the activity
 * and closes the dialog. A mismatch shows an error, clears the field and keeps the dialog open for
 * another try.
 */
package com.belnozo.snapplication;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

/**
 * Fragment class for the Serial Number and Product Number confirmation dialog boxes.
 */
public class NumberCheckDialogFragment extends DialogFragment {
 
    /**
     * The input field and message area are looked up in onCreateDialog and read later by the OK
     * click handler, so they only hold views after the dialog has been created.
     */
    EditText input;
    TextView messageArea;
    /**
     * Host activity set in onAttach; the OK handler calls its check and success methods on it.
     */
    MainActivity activity;

    /**
     * Creates a new instance of a NumberCheckDialogFragment.
     * @param sn
     *      True if this dialog is a serial number check dialog, false for a product number dialog.
     * @return
     *      A new NumberCheckDialogFragment
     */
    public static NumberCheckDialogFragment newInstance(boolean sn) {
        NumberCheckDialogFragment dialog = new NumberCheckDialogFragment();
        // Supply sn input as an argument.
        Bundle args = new Bundle();
        // The framework keeps the arguments bundle across fragment recreation, so every later read
        // of "serial" comes from this value.
        args.putBoolean("serial", sn);
        dialog.setArguments(args);
        return dialog;
    }
    
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);
        
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();
        String title;
        // True selects the serial-number title and prompt, false the product-number ones; the same
        // flag is read again below and in onStart.
        if (getArguments().getBoolean("serial")) {
            title = getString(R.string.dialog_title_sn);
            
        } else {
            title = getString(R.string.dialog_title_pn);
        }

        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        View v = inflater.inflate(R.layout.dialog_input, null);
        // Add action buttons
        builder.setView(v)
               .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                   @Override
                   public void onClick(DialogInterface dialog, int id) {
                    // Leave empty. Click action defined in onStart().
                   }
               })
               .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
                       // Cancelling closes the dialog without any check or call to the activity.
                       NumberCheckDialogFragment.this.getDialog().cancel();
                   }
               })
               .setTitle(title);
        
        // An AlertDialog's buttons are only available once it is shown, which is why the OK
        // listener is attached in onStart rather than here.
        Dialog d = builder.create();
        // Get references to these views
        input = (EditText) v.findViewById(R.id.input);
        messageArea = (TextView) v.findViewById(R.id.msg_area);
        
        if (getArguments().getBoolean("serial")) {
            messageArea.setText(getString(R.string.dialog_confirm_sn));
            
        } else {
            messageArea.setText(getString(R.string.dialog_confirm_pn));
        }
        
        return d;
    }
    
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Throws ClassCastException if the host is not a MainActivity, so this dialog can only be
        // shown from that activity.
        this.activity = (MainActivity) activity;
    }
    
    @Override
    public void onStart() {
        super.onStart();
        // getDialog returns null when the fragment is not shown as a dialog, so the listener is
        // only wired when one exists.
        AlertDialog d = (AlertDialog)getDialog();
        final boolean isSerial = getArguments().getBoolean("serial");
        if (d != null) {
            Button positiveButton = d.getButton(Dialog.BUTTON_POSITIVE);
            // Setting the button's own View listener replaces the AlertDialog handler that would
            // dismiss on every click, so a wrong entry leaves the dialog open.
            positiveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (isSerial) {
                        // Check serial number
                        if (activity.checkSerialNumber(input.getText().toString().toUpperCase())) {
                            activity.serialCheckPassed();
                            getDialog().dismiss();
                        } else {
                            messageArea.setText(getString(R.string.error_sn_wrong));
                            // Clearing the field lets the user retype from scratch while the error
                            // text stays visible.
                            input.setText("");
                        }
                        
                    } else {
                        // Check product number
                        if (activity.checkProductNumber(input.getText().toString().toUpperCase())) {
                            activity.productCheckPassed();
                            getDialog().dismiss();
                        } else {
                            messageArea.setText(getString(R.string.error_pn_wrong));
                            input.setText("");
                        }
                    }
                }
            });
        }
    }
}
