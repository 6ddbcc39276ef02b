/*
 * Robolectric tests for MainActivity's two entry paths and its permission callback. When both
 * permissions are already held, no dialog is shown and the labels show telephony values. Otherwise
 * a non-cancelable dialog asks for both permissions with request code 100. The callback finishes
 * the activity unless code 100 arrives with every result granted. The tests share the application,
 * its telephony shadow and the activity field. start() rebuilds the activity from the current
 * shadow state, so every change to phone, grants or rationale flags must come before the start()
 * that should see it.
 */
package com.belrozo.simcardinfo;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.READ_PHONE_STATE;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTelephonyManager;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The order matters because the test compares the requested array to this one with
     * assertArrayEquals.
     */
    private static final String[] PERMISSIONS = {READ_PHONE_STATE, ACCESS_FINE_LOCATION};
    private static final String DECLINED =
            "You've declined the required permissions, please grant them from your phone settings";
    private static final String NEEDED = "We need some permissions to run this APP!";

    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowTelephonyManager phone = shadowOf(app.getSystemService(TelephonyManager.class));
    private MainActivity activity;

    private void start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private String label(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String dialogText(int id) {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheDetailsWhenBothPermissionsAreHeld() {
        shadowOf(app).grantPermissions(PERMISSIONS);
        phone.setDeviceId("490154203237518");
        phone.setNetworkOperatorName("Example Mobile");
        phone.setNetworkOperator("310260");
        phone.setNetworkCountryIso("us");
        phone.setSimCountryIso("us");
        phone.setSimOperatorName("Example SIM");
        // A null serial is expected to appear in label4 as the literal text "null".
        phone.setSimSerialNumber(null);
        phone.setNetworkType(TelephonyManager.NETWORK_TYPE_EDGE);
        phone.setPhoneType(TelephonyManager.PHONE_TYPE_CDMA);
        phone.setDeviceSoftwareVersion("01");
        start();

        // No dialog at all is expected once both permissions are granted.
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals("490154203237518", label(R.id.label1));
        assertEquals("OP NAME : Example Mobile \nOP CODE : 310260 \nOP ISO : us", label(R.id.label3));
        assertEquals("SIM COUNTRY CODE : us \nSIM OP : Example SIM \nSIM SRNO : null", label(R.id.label4));
        assertEquals("NETWORK_TYPE_EDGE", label(R.id.label5));
        assertEquals("CDMA NETWORK", label(R.id.label6));
        assertEquals("01", label(R.id.label9));

        // LTE and SIP have no expected text here, so labels 5 and 6 are expected to be empty.
        phone.setNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
        phone.setPhoneType(TelephonyManager.PHONE_TYPE_SIP);
        start();
        assertEquals("", label(R.id.label5));
        assertEquals("", label(R.id.label6));
    }

    @Test
    public void asksForBothPermissionsInADialog() {
        start();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The title is looked up by the appcompat id because the dialog is the support-library
        // AlertDialog.
        assertEquals("Permissions Required", dialogText(android.support.v7.appcompat.R.id.alertTitle));
        assertEquals(NEEDED, dialogText(android.R.id.message));
        assertFalse(shadowOf(dialog).isCancelable());

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(PERMISSIONS, request.requestedPermissions);
        assertEquals(100, request.requestCode);

        // The rationale flags stay on the package manager shadow across start() calls. With only
        // READ_PHONE_STATE flagged, DECLINED is expected. With both flagged, NEEDED is expected
        // again.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(READ_PHONE_STATE, true);
        start();
        assertEquals(DECLINED, dialogText(android.R.id.message));

        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(ACCESS_FINE_LOCATION, true);
        start();
        assertEquals(NEEDED, dialogText(android.R.id.message));
    }

    @Test
    public void closesUnlessEveryPermissionIsGrantedToItsOwnRequest() {
        int[] granted = {PERMISSION_GRANTED, PERMISSION_GRANTED};
        // Code 100 with both results granted keeps the activity open and fills label3. One denial
        // finishes it, and so does code 7 even with both results granted.
        assertFalse(finishesOn(100, granted));
        assertTrue(label(R.id.label3).startsWith("OP NAME"));
        assertTrue(finishesOn(100, new int[] {PERMISSION_GRANTED, PERMISSION_DENIED}));
        assertTrue(finishesOn(7, granted));
    }

    /**
     * The grants are applied before the callback so that a surviving activity can read telephony
     * data. The grantResults array is passed as given, whatever the real grant state is.
     */
    private boolean finishesOn(int requestCode, int[] grantResults) {
        start();
        shadowOf(app).grantPermissions(PERMISSIONS);
        activity.onRequestPermissionsResult(requestCode, PERMISSIONS, grantResults);
        return activity.isFinishing();
    }
}
