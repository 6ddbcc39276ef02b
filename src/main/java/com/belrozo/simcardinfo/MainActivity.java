/*
 * Shows the device's telephony and SIM details in nine labels once the phone-state and
 * fine-location permissions are held. onCreate calls checkPermissions, which either asks for the
 * permissions through a dialog or, when all are granted, loads a banner ad and fills the labels
 * from TelephonyManager. The answer to the request arrives in onRequestPermissionsResult, which
 * closes the activity on any denial or runs checkPermissions again, whose second pass then takes
 * the granted branch. A stored flag records that the request was made at least once.
 */
package com.belrozo.simcardinfo;

import android.Manifest;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.Arrays;

import static android.content.pm.PackageManager.PERMISSION_GRANTED;

public class MainActivity extends AppCompatActivity {

    /**
     * Assigned only in the granted branch of checkPermissions, so they stay null while permissions
     * are missing.
     */
    TextView lbl1,lbl2,lbl3,lbl4,lbl5,lbl6,lbl7,lbl8,lbl9;
    TelephonyManager tm;

    /**
     * The value onRequestPermissionsResult matches to recognise this activity's own request.
     */
    private static final int REQUEST_PERMISSIONS=100;
    // Set by the first request, so the dialog tells of a decline only after one.
    private static final String PREF_REQUESTED="requested";
    private static final String [] PERMISSIONS_REQUIRED ={
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.ACCESS_FINE_LOCATION
    };

    /**
     * Lets the anonymous click listener reach the activity; set in onCreate before
     * checkPermissions can show the dialog that uses it.
     */
    private MainActivity mActivity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        mActivity=this;
        checkPermissions();
    }

    /**
     * True only if every listed permission is granted; the loop stops at the first one that is
     * not, and an empty array yields true.
     */
    private boolean checkPermission(String[] permissions){
        boolean permissionsGranted=true;
        for(String permission :permissions){
            if (ContextCompat.checkSelfPermission(
                    getApplicationContext(),permission)!= PERMISSION_GRANTED){
                permissionsGranted=false;
                break;
            }
        }
        return permissionsGranted;
    }

    private void checkPermissions(){
        boolean permissionsGranted=checkPermission(PERMISSIONS_REQUIRED);
        if(!permissionsGranted){
            // Ends true only if every permission wants a rationale; the first permission that does
            // not breaks the loop with false.
            boolean rationaleNeeded =true;
            for (String per :PERMISSIONS_REQUIRED){
                rationaleNeeded=ActivityCompat.shouldShowRequestPermissionRationale(this,per);
                if(!rationaleNeeded)
                    break;
            }
            // For example, after an earlier decline the flag is true, and with no rationale wanted
            // the second message, about settings, is shown. On first launch the flag is false, so
            // the first message is shown.
            String msg=rationaleNeeded||!getPreferences(MODE_PRIVATE).getBoolean(PREF_REQUESTED,false)?"We need some permissions to run this APP!":
                    "You've declined the required permissions, please grant them from your phone settings";
            // Not cancelable, so the only way out of the dialog is OK, which always sends the
            // request.
            new AlertDialog.Builder(this)
                    .setTitle("Permissions Required")
                    .setMessage(msg).
                    setCancelable(false)
                    .setPositiveButton("OK",new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Written before requesting, so a later pass after a decline can pick
                            // the settings message; apply saves in the background.
                            mActivity.getPreferences(MODE_PRIVATE).edit().putBoolean(PREF_REQUESTED,true).apply();
                            ActivityCompat.requestPermissions(
                                mActivity,
                                PERMISSIONS_REQUIRED,
                                    REQUEST_PERMISSIONS
                            );
                        }
                    })
                    .create()
                    .show();

        } else{

            // The ad is loaded only once all permissions are granted, on the same pass that fills
            // the labels.
            AdView mAdView = (AdView) findViewById(R.id.adView);
            AdRequest adRequest = new AdRequest.Builder().build();
            mAdView.loadAd(adRequest);

            tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
            String imei = tm.getDeviceId();
            lbl1=(TextView)findViewById(R.id.label1);
            lbl1.setText(imei);

            String number = tm.getLine1Number();
            lbl2=(TextView)findViewById(R.id.label2);
            lbl2.setText(number);

            String opName=tm.getNetworkOperatorName();
            String opCode=tm.getNetworkOperator();
            String opISO=tm.getNetworkCountryIso();
            lbl3=(TextView)findViewById(R.id.label3);
            // String concatenation renders a null value as the text null.
            lbl3.setText("OP NAME : "+opName+" "+"\nOP CODE : "+opCode+" "+"\nOP ISO : "+opISO);

            String simOp = tm.getSimCountryIso();
            String simName = tm.getSimOperatorName();
            String simNum = tm.getSimSerialNumber();
            lbl4=(TextView)findViewById(R.id.label4);
            lbl4.setText("SIM COUNTRY CODE : "+simOp+" "+"\nSIM OP : "+simName+" "+"\nSIM SRNO : "+simNum);

            int type= tm.getNetworkType();
            lbl5=(TextView)findViewById(R.id.label5);
            // Only these four types set text; for any other value label5 keeps whatever the layout
            // gave it.
            switch (type){
                case TelephonyManager.NETWORK_TYPE_UNKNOWN:
                    lbl5.setText("NETWORK_TYPE_UNKNOWN");
                    break;
                case TelephonyManager.NETWORK_TYPE_GPRS:
                    lbl5.setText("NETWORK_TYPE_GPRS");
                    break;
                case TelephonyManager.NETWORK_TYPE_EDGE:
                    lbl5.setText("NETWORK_TYPE_EDGE");
                    break;
                case TelephonyManager.NETWORK_TYPE_UMTS:
                    lbl5.setText("NETWORK_TYPE_UMTS");
                    break;

            }

            lbl6=(TextView)findViewById(R.id.label6);
            int network=tm.getPhoneType();
            // Other phone types leave label6 unchanged, as with label5 above.
            switch (network){
                case TelephonyManager.PHONE_TYPE_NONE:
                    lbl6.setText("NONE NETWORK");
                    break;
                case TelephonyManager.PHONE_TYPE_GSM:
                    lbl6.setText("GSM NETWORK");
                    break;
                case TelephonyManager.PHONE_TYPE_CDMA:
                    lbl6.setText("CDMA NETWORK");
                    break;
            }

            String subsId=tm.getSubscriberId();
            lbl7=(TextView)findViewById(R.id.label7);
            lbl7.setText(subsId);

            String voiceNo=tm.getVoiceMailNumber();
            lbl8=(TextView)findViewById(R.id.label8);
            lbl8.setText(voiceNo);

            String softwareVer=tm.getDeviceSoftwareVersion();
            lbl9=(TextView)findViewById(R.id.label9);
            lbl9.setText(softwareVer);
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults){
        // The log lines that follow record the raw request code, permissions and results.
        super.onRequestPermissionsResult(requestCode,permissions,grantResults);
        Log.d("MainActivity","requestCode: " + requestCode);
        Log.d("MainActivity","Permissions:"+ Arrays.toString(permissions));
        Log.d("MainActivity","grantResults: " + Arrays.toString(grantResults));

        if(requestCode == REQUEST_PERMISSIONS){
            // With an empty grantResults array this stays true, so checkPermissions re-reads the
            // real state and shows the dialog again if anything is still missing.
            boolean hasGrantedPermissions=true;
            for (int i=0;i<grantResults.length;i++){
                if(grantResults[i]!=PERMISSION_GRANTED){
                    hasGrantedPermissions=false;
                    break;
                }
            }
            if(!hasGrantedPermissions){
                // Any single denial closes the activity; the next launch starts over from the
                // permission check.
                finish();
            }else{
                checkPermissions();
            }
        }else {
            // A result for any other request code also closes the activity.
            finish();
        }

    }

}
