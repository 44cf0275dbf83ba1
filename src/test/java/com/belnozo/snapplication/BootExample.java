/*
 * Runs the app in Robolectric, its host here. It does the Android system's part only:
 * registers the "device" service, broadcasts BOOT_COMPLETED to the manifest's receiver and starts
 * the activity that the receiver asked for, then prints what its screen shows.
 *   mvn -q test -Dtest=BootExample -Dfactory_data.dir=stubs/factory_data -Ddevice.id=14
 * device.keyboards sets the offered keyboard codes (default 2,3,4).
 */
package com.belnozo.snapplication;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.belnozo.interfaces.device.DeviceManagerService;
import com.belnozo.interfaces.device.IDeviceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowServiceManager;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BootExample {

    @Test
    public void boot() {
        List<Integer> keyboards = new ArrayList<Integer>();
        for (String code : System.getProperty("device.keyboards", "2,3,4").split(",")) {
            keyboards.add(Integer.parseInt(code.trim()));
        }
        ShadowServiceManager.addBinderService("device", IDeviceManager.class,
                new DeviceManagerService(Integer.getInteger("device.id", 14), keyboards));

        Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();

        Intent started = shadowOf(app).getNextStartedActivity();
        if (started == null) {
            System.out.println("Nothing was started.");
            return;
        }
        Activity activity = Robolectric.buildActivity(MainActivity.class, started).setup().get();
        System.out.println("Started " + started.getComponent().getClassName());
        System.out.println("Serial number: " + ((EditText) activity.findViewById(R.id.serialNumber)).getText());
        System.out.println("Product number: " + ((EditText) activity.findViewById(R.id.productNumber)).getText());
        for (int id : new int[] {R.id.readerType, R.id.keyboardType}) {
            Spinner spinner = activity.findViewById(id);
            if (spinner.getVisibility() == View.VISIBLE) {
                System.out.println(activity.getResources().getResourceEntryName(id) + ": " + spinner.getSelectedItem());
            }
        }
    }
}
