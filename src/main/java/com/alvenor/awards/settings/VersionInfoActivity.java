/*
 * Shows the installed app version beside the latest version reported by the server. The update
 * button either says the app is current or offers to open the store listing. onCreate requests the
 * version data once; the response listener fills msVersion, msMessage and msPackageName and the
 * two labels. The click handler reads those fields, so the button does nothing until a response
 * has been parsed.
 */
package com.alvenor.awards.settings;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.alvenor.awards.R;
import com.alvenor.awards.base.BaseActivity;
import com.alvenor.awards.tools.AlertDialogListener;
import com.alvenor.awards.tools.AlertDialogManager;
import com.alvenor.awards.tools.DefaultHttpApi;
import com.alvenor.awards.tools.HttpApi;
import com.alvenor.awards.utils.OSUtil;

import org.json.JSONObject;

public class VersionInfoActivity extends BaseActivity {

    private static final String TAG = "VersionInfoActivity";

    private TextView mtxtVersionLocal;
    private TextView mtxtVersionServer;

    private String msVersion = "";
    private String msMessage;
    private String msPackageName;

    private View.OnClickListener mClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()){
                case R.id.btnVersionUpdate:
                    // Nothing to compare until the version answer has been read.
                    if (msPackageName == null) break;

                    // An exact string comparison, so "1.2.0" against "1.2" counts as different and
                    // offers the update.
                    if(OSUtil.getAppVersion(VersionInfoActivity.this).equals(msVersion)) {
                        AlertDialogManager.showAlertDialog(VersionInfoActivity.this, R.string.alert_already_latest_version);
                    } else {
                        AlertDialogManager.showAlertDialog(
                                VersionInfoActivity.this,
                                msMessage,
                                getString(R.string.alert_confirm),
                                AlertDialogListener.goMarketClickListener(VersionInfoActivity.this, msPackageName),
                                getString(R.string.alert_cancel),null);
                    }

                    break;
            }
        }
    };

    private DefaultHttpApi.ResponseSuccessListener mResponseVersionOkConnectListener = new DefaultHttpApi.ResponseSuccessListener(){

        @Override
        public void onResponse(JSONObject response) {
            try {
                // The response must hold a data object with Version, UpgradeMessage and
                // PackageName objects, each with an _Android key; a missing key throws and shows
                // the unknown-error dialog instead.
                response = response.getJSONObject("data");
                msVersion = response.getJSONObject("Version").getString("Version_Android");
                msMessage = response.getJSONObject("UpgradeMessage").getString("UpgradeMessage_Android");
                // Assigned last, so a non-null msPackageName means all three values were parsed,
                // which is what the button's null check relies on.
                msPackageName = response.getJSONObject("PackageName").getString("PackageName_Android");

                // The labels change only after all three values parse, so on failure they keep
                // their layout text.
                mtxtVersionLocal.setText(getString(R.string.version_info_versoin_local, OSUtil.getAppVersion(VersionInfoActivity.this)));
                mtxtVersionServer.setText(getString(R.string.version_info_versoin_server, msVersion));

            } catch (Exception e) {
                AlertDialogManager.unknownErrorAlertDialog(VersionInfoActivity.this, e);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_version_info);
        setTopBar(getString(R.string.title_version_info),ICON_TYPE.BACK,ICON_TYPE.NONE);

        mtxtVersionLocal = findViewById(R.id.txtVersionLocal);
        mtxtVersionServer = findViewById(R.id.txtVersionServer);

        Button btnVersionUpdate = findViewById(R.id.btnVersionUpdate);
        btnVersionUpdate.setOnClickListener(mClickListener);

        connectVersion();
    }

    /**
     * The answer arrives later in mResponseVersionOkConnectListener, which fills the fields the
     * update button depends on.
     */
    public void connectVersion(){
       HttpApi.version(VersionInfoActivity.this, mResponseVersionOkConnectListener);
    }

}
