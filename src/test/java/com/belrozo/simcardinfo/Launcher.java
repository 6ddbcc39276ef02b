/*
 * Runs MainActivity once under Robolectric and writes what a user would see to standard output.
 * start() fills the telephony shadow from a properties file and drives the app through its
 * permission flow, calling print() on the dialog and again on the activity's views. The properties
 * file sets both the phone values and the permission answer.
 */
package com.belrozo.simcardinfo;

import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.beans.Introspector;
import java.io.FileReader;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Properties;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTelephonyManager;

// The start: sets the phone from stubs/phone.properties or -Dphone, starts MainActivity, prints it
// and answers its permission request.
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    @Test
    public void start() throws Exception {
        Properties phone = new Properties();
        try (FileReader reader = new FileReader(System.getProperty("phone", "stubs/phone.properties"))) {
            phone.load(reader);
        }
        Application app = RuntimeEnvironment.getApplication();
        ShadowTelephonyManager tm = shadowOf(app.getSystemService(TelephonyManager.class));
        // Each public method of ShadowTelephonyManager maps to a property key by dropping a
        // leading "set" and lower-casing the first letter, so setNetworkOperatorName reads key
        // networkOperatorName.
        for (Method setter : ShadowTelephonyManager.class.getMethods()) {
            String key = Introspector.decapitalize(setter.getName().replaceFirst("^set", ""));
            if (setter.getName().startsWith("set") && setter.getParameterCount() == 1 && phone.containsKey(key)) {
                String value = phone.getProperty(key);
                // An int parameter is parsed with Integer.valueOf, so a non-numeric value throws
                // NumberFormatException. Every other parameter type is passed the raw String.
                setter.invoke(tm, setter.getParameterTypes()[0] == int.class ? Integer.valueOf(value) : value);
            }
        }
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // This assumes setup() showed an appcompat AlertDialog; if it showed none, getLatestDialog
        // returns null.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        print(dialog.getWindow().getDecorView());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the work the click posted to the main looper, so the permission request is recorded
        // before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        System.out.println("OK requested " + Arrays.toString(request.requestedPermissions)
                + " with request code " + request.requestCode);
        // Only the exact value "grant" grants. A missing key or any other value denies every
        // permission.
        int answer = PERMISSION_DENIED;
        if ("grant".equals(phone.getProperty("answer"))) {
            // Marks the permissions as granted on the application too, so later permission checks
            // agree with the results passed in.
            shadowOf(app).grantPermissions(request.requestedPermissions);
            answer = PERMISSION_GRANTED;
        }
        int[] grantResults = new int[request.requestedPermissions.length];
        Arrays.fill(grantResults, answer);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, grantResults);
        if (activity.isFinishing()) {
            System.out.println("The app closed.");
        } else {
            print(activity.getWindow().getDecorView());
        }
    }

    /**
     * Walks the tree depth-first and prints each non-empty TextView, Buttons included, parent
     * before children.
     */
    private static void print(View view) {
        if (view instanceof TextView && ((TextView) view).length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            print(((ViewGroup) view).getChildAt(i));
        }
    }
}
