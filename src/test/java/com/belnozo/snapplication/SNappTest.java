/*
 * Drives the app under Robolectric end to end: the boot broadcast, MainActivity's fields and
 * spinners, the two number-check dialogs, the summary and reboot dialogs, then the static rules in
 * MainActivity and FactoryDataManager. Every test shares the factory files in DIR and the "device"
 * binder, so freshDevice resets both before each one. Clicks and broadcasts post work to the main
 * looper, and the helpers call idle() to run it. The flow must go in order: enter() first, then
 * the "serial_check" dialog, then "product_check", then the summary, then the reboot dialog.
 */
package com.belnozo.snapplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.DrawableWrapper;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Looper;
import android.os.PowerManager;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.belnozo.interfaces.device.DeviceManagerService;
import com.belnozo.interfaces.device.IDeviceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowServiceManager;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

/** Each task of the app through its own classes, then the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class SNappTest {
    /**
     * The same directory the app reads. Each value lives in a file named "factory_data_" plus its
     * name.
     */
    static final File DIR = new File(FactoryDataManager.FACTORY_DATA_DIR);
    Application app = RuntimeEnvironment.getApplication();

    /** A fresh device 14 offering keyboards 2, 3, 4; the stored keyboard is always 4, since it is read once per JVM. */
    @Before
    public void freshDevice() throws IOException {
        // Empty serial and product files count as not yet entered, which is the state that makes
        // boot start the screen and the screen stay open.
        write("serial_number", "");
        write("product_number", "");
        write("reader_type", "8");
        write("keyboard_type", "4");
        write("final_test_done", "1");
        device(14);
    }

    /**
     * Registering under the same name again replaces the earlier binder, so a test can switch
     * device IDs partway through, as bootRules does.
     */
    static void device(int id) {
        ShadowServiceManager.addBinderService("device", IDeviceManager.class,
                new DeviceManagerService(id, Arrays.asList(2, 3, 4)));
    }

    /**
     * Writes the text exactly, with no trailing NUL. read() returns the raw bytes, so any NUL the
     * app wrote shows up in the result.
     */
    static void write(String name, String text) throws IOException {
        Files.write(new File(DIR, "factory_data_" + name).toPath(), text.getBytes());
    }

    static String read(String name) throws IOException {
        return new String(Files.readAllBytes(new File(DIR, "factory_data_" + name).toPath()));
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns null when the receiver started nothing. getNextStartedActivity removes the intent it
     * returns, so each boot() call in bootRules sees only its own start.
     */
    Intent boot() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        return shadowOf(app).getNextStartedActivity();
    }

    /**
     * setup() runs create, start and resume, and the extra idle() lets work the activity posted
     * during those steps run before the test inspects it.
     */
    static MainActivity open() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return activity;
    }

    /** The colour filter on the drawable that a field's background draws last. */
    static ColorFilter tintOf(View view) {
        // Unwraps wrappers, takes the top layer of a layer list and follows getCurrent() through
        // state drawables until nothing changes. A nine-patch keeps its filter on its Paint rather
        // than on the drawable.
        Drawable d = view.getBackground();
        while (true) {
            if (d instanceof DrawableWrapper) d = ((DrawableWrapper) d).getDrawable();
            else if (d instanceof LayerDrawable) d = ((LayerDrawable) d).getDrawable(((LayerDrawable) d).getNumberOfLayers() - 1);
            else if (d.getCurrent() != d) d = d.getCurrent();
            else return d instanceof NinePatchDrawable ? ((NinePatchDrawable) d).getPaint().getColorFilter() : d.getColorFilter();
        }
    }

    /**
     * The expected value for tintOf: the colour resource with SRC_ATOP. assertEquals works because
     * these filters compare by colour and mode.
     */
    ColorFilter tint(int color) {
        return new PorterDuffColorFilter(app.getColor(color), PorterDuff.Mode.SRC_ATOP);
    }

    /** An AlertDialog's own buttons hand their listener to the main looper. */
    static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        idle();
    }

    /**
     * The leading idle() lets the fragment shown by the previous click be added before it is
     * looked up by tag. The fragment is returned so a test can read its message and input after
     * the click.
     */
    static NumberCheckDialogFragment check(MainActivity activity, String tag, String text) {
        idle();
        NumberCheckDialogFragment f = (NumberCheckDialogFragment) activity.getFragmentManager().findFragmentByTag(tag);
        f.input.setText(text);
        ((AlertDialog) f.getDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        return f;
    }

    /**
     * The fields are filled in lower case. Later checks expect A12XY3456 and P123, so the app
     * stores and shows upper case.
     */
    static void enter(MainActivity activity) {
        ((EditText) activity.findViewById(R.id.serialNumber)).setText("a12xy3456");
        ((EditText) activity.findViewById(R.id.productNumber)).setText("p123");
        activity.findViewById(R.id.ButtonOK).performClick();
    }

    /** Enters and confirms serial A12XY3456 and product P123 up to the summary dialog. */
    static AlertDialog summary(MainActivity activity) {
        enter(activity);
        // The confirmations differ in letter case from what enter() typed ("a12xy3456" for the
        // serial, "P123" for "p123"), yet both pass, so matching ignores case.
        check(activity, "serial_check", "a12xy3456");
        check(activity, "product_check", "P123");
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void bootStartsMainActivityWhenProductNumberIsMissing() throws IOException {
        // With only the serial set and the product empty, boot still opens the screen.
        write("serial_number", "A12XY3456");
        assertEquals(MainActivity.class.getName(), boot().getComponent().getClassName());
    }

    @Test
    public void screenShowsStoredDataWithUnchangedSpinnersUntinted() throws IOException {
        write("serial_number", "A12XY3456");
        MainActivity activity = open();
        EditText serial = activity.findViewById(R.id.serialNumber);
        assertEquals("A12XY3456", serial.getText().toString());
        assertFalse(serial.isEnabled());
        // A stored serial is locked and tinted as accepted, while the empty product gets the
        // edited tint.
        assertEquals(tint(R.color.field_ok), tintOf(serial));
        assertEquals(tint(R.color.field_edited), tintOf(activity.findViewById(R.id.productNumber)));
        Spinner reader = activity.findViewById(R.id.readerType);
        assertEquals(View.VISIBLE, reader.getVisibility());
        // Reader code 8 from freshDevice shows as "Tungsten", and keyboard code 4 shows as "SX4
        // Numeric" among the three offered codes 2, 3 and 4.
        assertEquals("Tungsten", reader.getSelectedItem());
        Spinner keyboard = activity.findViewById(R.id.keyboardType);
        assertEquals(View.VISIBLE, keyboard.getVisibility());
        assertEquals(3, keyboard.getCount());
        assertEquals("SX4 Numeric", keyboard.getSelectedItem());
        assertNotEquals(tint(R.color.field_edited), tintOf(keyboard));
    }

    @Test
    public void mismatchStaysOpenThenSummaryListsValues() {
        MainActivity activity = open();
        enter(activity);
        // "A12XY0000" differs from the entered serial, so the dialog shows the error, clears its
        // input and stays open for another try.
        NumberCheckDialogFragment serial = check(activity, "serial_check", "A12XY0000");
        assertEquals(app.getString(R.string.error_sn_wrong), serial.messageArea.getText().toString());
        assertEquals("", serial.input.getText().toString());
        assertTrue(serial.getDialog().isShowing());
        check(activity, "serial_check", "a12xy3456");
        check(activity, "product_check", "P123");
        String message = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        for (String value : new String[] {"A12XY3456", "P123", "Tungsten", "SX4 Numeric"}) {
            assertTrue(message, message.contains(value));
        }
    }

    @Test
    public void summaryOkStoresEachValueWithOneNul() throws IOException {
        // Confirming the summary appends exactly one NUL to each stored value, for example "P123"
        // becomes "P123\0".
        click(summary(open()), Dialog.BUTTON_POSITIVE);
        assertEquals("A12XY3456\0", read("serial_number"));
        assertEquals("P123\0", read("product_number"));
        assertEquals("8\0", read("reader_type"));
        assertEquals("4\0", read("keyboard_type"));
    }

    @Test
    public void rebootDialogCannotBeCancelledAndReboots() {
        click(summary(open()), Dialog.BUTTON_POSITIVE);
        AlertDialog reboot = ShadowAlertDialog.getLatestAlertDialog();
        assertFalse(shadowOf(reboot).isCancelable());
        click(reboot, Dialog.BUTTON_POSITIVE);
        assertEquals(1, shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).getTimesRebooted());
    }

    @Test
    public void bootRules() throws IOException {
        // Called directly with another action, the receiver starts nothing.
        new SNappReceiver().onReceive(app, new Intent(Intent.ACTION_SCREEN_ON));
        assertNull("other action", shadowOf(app).getNextStartedActivity());

        // Here the product is set and the serial is empty. Device 13 boots the screen only while
        // final_test_done is "1", device 16 never does, and once both numbers are set nothing
        // starts.
        write("product_number", "P123");
        device(13);
        assertEquals(MainActivity.class.getName(), boot().getComponent().getClassName());
        write("final_test_done", "0");
        assertNull("13 before the final test", boot());
        write("final_test_done", "1");
        device(16);
        assertNull("other ID", boot());
        device(14);
        write("serial_number", "A12XY3456");
        assertNull("both set", boot());
    }

    @Test
    public void screenRules() throws IOException {
        // Device 13 hides both spinners but keeps the screen open. With both numbers stored, the
        // screen finishes itself straight away.
        device(13);
        MainActivity activity = open();
        assertEquals(View.GONE, activity.findViewById(R.id.readerType).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.keyboardType).getVisibility());
        assertFalse(activity.isFinishing());

        write("serial_number", "A12XY3456");
        write("product_number", "P123");
        assertTrue("both set", open().isFinishing());
    }

    @Test
    public void okCollectsEveryErrorAndShowsNoCheck() {
        MainActivity activity = open();
        ((EditText) activity.findViewById(R.id.serialNumber)).setText("A12");
        Spinner reader = activity.findViewById(R.id.readerType);
        reader.setSelection(0);
        idle();
        activity.findViewById(R.id.ButtonOK).performClick();
        String message = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        for (int error : new int[] {R.string.error_sn_not_compliant, R.string.error_pn_not_compliant, R.string.error_unknown_reader}) {
            assertTrue(message, message.contains(app.getString(error)));
        }
        assertEquals(tint(R.color.field_wrong), tintOf(activity.findViewById(R.id.serialNumber)));
        assertEquals(tint(R.color.field_wrong), tintOf(reader));
        assertNull(activity.getFragmentManager().findFragmentByTag("serial_check"));
    }

    @Test
    public void summaryCancelWritesNothing() throws IOException {
        // Cancelling the summary leaves the files exactly as freshDevice wrote them.
        click(summary(open()), Dialog.BUTTON_NEGATIVE);
        assertEquals("", read("serial_number"));
        assertEquals("", read("product_number"));
    }

    @Test
    public void numberPatterns() {
        // Without setup() the activity is never created, which is enough to call the pattern
        // methods.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).get();
        // A serial is a letter followed by eight more characters, so 8 or 10 characters fail, as
        // does a leading digit. A product number is 1 to 16 letters or digits, so 17 characters,
        // an empty string or a hyphen fail.
        assertTrue(activity.isSerialNumberValid("a12XY3456"));
        assertFalse(activity.isSerialNumberValid("A12XY345"));
        assertFalse(activity.isSerialNumberValid("112XY3456"));
        assertFalse(activity.isSerialNumberValid("A12XY34567"));
        assertTrue(activity.isProductNumberValid("1234567890123456"));
        assertFalse(activity.isProductNumberValid("12345678901234567"));
        assertFalse(activity.isProductNumberValid(""));
        assertFalse(activity.isProductNumberValid("P-1"));
    }

    @Test
    public void readerTypeIdentify() {
        // Codes and display names both map to members, and any unmatched code or name gives
        // UNKNOWN.
        assertEquals(FactoryDataManager.ReaderType.NEON, FactoryDataManager.ReaderType.identify(15));
        assertEquals(FactoryDataManager.ReaderType.UNKNOWN, FactoryDataManager.ReaderType.identify(-1));
        assertEquals(FactoryDataManager.ReaderType.HALOGEN_DL, FactoryDataManager.ReaderType.identify("Halogen DL"));
        assertEquals(FactoryDataManager.ReaderType.UNKNOWN, FactoryDataManager.ReaderType.identify("Xenon"));
    }

    @Test
    public void factoryFileRules() throws IOException {
        // Surrounding spaces are trimmed, while non-numbers and null give -1.
        assertEquals(8, FactoryDataManager.toInt(" 8 "));
        assertEquals(-1, FactoryDataManager.toInt("x"));
        assertEquals(-1, FactoryDataManager.toInt(null));

        // A setter returns 1 and adds a NUL only when the text lacks one: "P1\0" is stored
        // unchanged, but "" becomes "\0".
        assertEquals(1, FactoryDataManager.setProductNumber("P1\0"));
        assertEquals("P1\0", read("product_number"));
        // Only the first line of a stored file is returned.
        write("serial_number", "A12XY3456\nsecond");
        assertEquals("A12XY3456", FactoryDataManager.getSerialNumber());
        new File(DIR, "factory_data_product_number").delete();
        assertNull(FactoryDataManager.getProductNumber());
        assertEquals(1, FactoryDataManager.setSerialNumber(""));
        assertEquals("\0", read("serial_number"));
        // A null value writes nothing and returns 0.
        assertEquals(0, FactoryDataManager.setSerialNumber(null));
    }

    @Test
    public void keyboardLookups() {
        // The lookups go both ways, by code and by display name, and an unknown code or name gives
        // null.
        assertEquals("SX4 Numeric", FactoryDataManager.SNKeyboardManager.getKeyboardNameById(4));
        assertNull(FactoryDataManager.SNKeyboardManager.getKeyboardNameById(1));
        assertEquals(Integer.valueOf(9), FactoryDataManager.SNKeyboardManager.getKeyboardIdByName("SX4 Alpha Terminal Emulation"));
        assertNull(FactoryDataManager.SNKeyboardManager.getKeyboardIdByName("QWERTY"));
    }
}
