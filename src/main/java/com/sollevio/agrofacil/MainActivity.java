package com.sollevio.agrofacil;

import android.content.Intent;
import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        registerPlugin(RoomOfflinePlugin.class);
        super.onCreate(savedInstanceState);

        // The dashboard's logout comes back here with force_logout: go on to the offline login.
        if (getIntent().getBooleanExtra("force_logout", false)) {
            startActivity(new Intent(this, NativeLoginActivity.class));
        }
    }
}
