/*
 * Shows the light-ring settings screen and forwards every toggle to a bound LightRingService.
 * onCreate binds the service and may ask for READ_PHONE_STATE. Nothing else can run until
 * onServiceConnected calls initView, which takes the LightRingManager from the service, sets the
 * switches and icons from its stored state, and wires click handlers. Reads go to the manager and
 * actions go to the service. A LightRingListener registered on the service redraws the SOS, flash
 * and interval views when the service reports changes. onDestroy removes that listener and
 * unbinds.
 */
package com.weldera.lightring;

import android.Manifest;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.suke.widget.SwitchButton;

public class LightRingActivity extends BaseActivity {

    /**
     * Stays null until onServiceConnected runs, so any code that uses it must run from initView or
     * later.
     */
    private LightRingService service;
    private LightRingManager lightRingManager;
    /**
     * Created on the first tap of the interval setting and reused after that.
     */
    private LightTimeSpaceDialog lightTimeSpaceDialog;

    /**
     * The binder is cast to LightRingServiceBinder, so this connection only works with the
     * in-process LightRingService.
     */
    private ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            LightRingService.LightRingServiceBinder binder = (LightRingService.LightRingServiceBinder) iBinder;
            service = binder.getLightRingService();
            // Views are set up only once the service exists, because each handler in initView
            // calls into it.
            initView();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_light_ring);

        Intent intent = new Intent(this, LightRingService.class);
        // BIND_AUTO_CREATE starts the service if it is not already running. The callback comes
        // later, not during this call.
        bindService(intent, connection, BIND_AUTO_CREATE);

        // Asks only when the permission is not yet granted. Request code 1001 is the value a
        // permission-result handler would match.
        if (ContextCompat.checkSelfPermission(LightRingActivity.this, Manifest.permission.READ_PHONE_STATE)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(LightRingActivity.this, new String[]{Manifest.permission.READ_PHONE_STATE}, 1001);
        }

    }

    /**
     * Runs once, after binding. Each switch and icon is set from the manager's stored state before
     * its listener is attached or its own handler runs.
     */
    private void initView() {
        lightRingManager = service.getLightRingManager();
        SwitchButton lightRingSwitchBtn = findViewById(R.id.lightring_switch_btn);
        // The state is set before setOnCheckedChangeListener, so this initial setChecked cannot
        // reach the toggle handler below.
        lightRingSwitchBtn.setChecked(lightRingManager.isLightRingOpen());

        SwitchButton notifySwitchBtn = findViewById(R.id.notification_switch_btn);
        notifySwitchBtn.setChecked(lightRingManager.isNotificationOpen());
        lightRingSwitchBtn.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SwitchButton view, boolean isChecked) {
                // Flips the stored flag instead of reading isChecked, so each change event inverts
                // whatever the manager holds.
                if (lightRingManager.isLightRingOpen()) {
                    lightRingManager.setLightRingOpen(LightRingActivity.this, false);
                } else {
                    lightRingManager.setLightRingOpen(LightRingActivity.this, true);
                }
            }
        });

        notifySwitchBtn.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SwitchButton view, boolean isChecked) {
                if (lightRingManager.isNotificationOpen()) {
                    // The service shows or removes its notification first, and then the choice is
                    // saved through the manager.
                    service.removeNotify();
                    lightRingManager.setNotificationOpen(LightRingActivity.this, false);
                } else {
                    service.addNotify();
                    lightRingManager.setNotificationOpen(LightRingActivity.this, true);
                }
            }
        });

        findViewById(R.id.setting_light_time_space).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Built once, and the try listener is attached only then. Later taps reuse the
                // same dialog.
                if (lightTimeSpaceDialog == null) {
                    lightTimeSpaceDialog = new LightTimeSpaceDialog(LightRingActivity.this);
                    lightTimeSpaceDialog.setTryClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Starts a preview with the interval selected in the dialog at the
                            // moment of the tap, which may not be saved yet.
                            service.startLightRingTry(lightTimeSpaceDialog.getCurSpace());
                        }
                    });
                }
                // Reloads the saved interval each time, so a value chosen earlier but not saved
                // does not carry over.
                lightTimeSpaceDialog.setCurSpace(lightRingManager.getLightNotifySpace());
                lightTimeSpaceDialog.showDialogAtCenter();
            }
        });

        // Opening the screen with auto-lighting enabled turns the flash on, unless SOS is running
        // and already controls it.
        if (lightRingManager.isAutoLightingOpen()) {
            if (!lightRingManager.isSOSing()) {
                service.setLightOpen();
            }
        }
        findViewById(R.id.auto_light).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (lightRingManager.isAutoLightingOpen()) {
                    // The icon and text colour are updated here together with the saved flag,
                    // because no listener callback covers auto-lighting.
                    lightRingManager.setAutoLightingOpen(LightRingActivity.this, false);
                    ((ImageView) findViewById(R.id.auto_light_image)).setImageResource(R.mipmap.auto_light_close);
                    ((TextView) findViewById(R.id.auto_light_text)).setTextColor(getResources().getColor(R.color.auto_light_text_gray));
                } else {
                    lightRingManager.setAutoLightingOpen(LightRingActivity.this, true);
                    ((ImageView) findViewById(R.id.auto_light_image)).setImageResource(R.mipmap.auto_light_open);
                    ((TextView) findViewById(R.id.auto_light_text)).setTextColor(getResources().getColor(R.color.auto_light_text));
                }
            }
        });
        // Sets the initial auto-light icon and colour to match the saved flag.
        if (lightRingManager.isAutoLightingOpen()) {
            ((ImageView) findViewById(R.id.auto_light_image)).setImageResource(R.mipmap.auto_light_open);
            ((TextView) findViewById(R.id.auto_light_text)).setTextColor(getResources().getColor(R.color.auto_light_text));
        } else {
            ((ImageView) findViewById(R.id.auto_light_image)).setImageResource(R.mipmap.auto_light_close);
            ((TextView) findViewById(R.id.auto_light_text)).setTextColor(getResources().getColor(R.color.auto_light_text_gray));
        }

        findViewById(R.id.sos).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Taps are ignored while the light ring is active. The SOS icon is not redrawn
                // here; the listener's startSos and stopSos callbacks redraw it.
                if(service.getRingingState()){
                    return;
                }
                if(service.getSosState()){
                    service.setSosClose();
                }else{
                    service.setSosOpen();
                }
            }
        });

        findViewById(R.id.flash_light).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Ignored while ringing. Otherwise it toggles from the service's own light state.
                if(service.getRingingState()){
                    return;
                }
                if(service.getLightState()){
                    service.setLightClose();
                }else{
                    service.setLightOpen();
                }
                // Redraws from the manager after the toggle, so the icon shows what the manager
                // reports, not what was requested.
                if (lightRingManager.isLighting()) {
                    ((ImageView) findViewById(R.id.flash_light)).setImageResource(R.mipmap.light_open);
                } else {
                    ((ImageView) findViewById(R.id.flash_light)).setImageResource(R.mipmap.light_close);

                }
            }
        });

        // Syncs the views once at setup. After that, the listener below keeps them current.
        checkLightState();
        checkSOSState();
        setLightRingTimeText();

        // SOS start and stop both redraw the flash icon, because SOS drives the same flash.
        service.setLightRingListener(new LightRingListener() {
            @Override
            public void startSos() {
                super.startSos();
                checkSOSState();
                checkLightState();
            }

            @Override
            public void stopSos() {
                super.stopSos();
                checkSOSState();
                checkLightState();
            }

            @Override
            public void startLightRing() {
                super.startLightRing();
            }

            @Override
            public void stopLightRing() {
                super.stopLightRing();
            }

            @Override
            public void lightRingTimeChanged(int spaceTime) {
                super.lightRingTimeChanged(spaceTime);
                setLightRingTimeText();
            }
        });
    }

    /**
     * Maps the saved interval in milliseconds to its label. Only 200, 500, 2000 and 5000 have
     * their own strings, and every other value uses the 1000 label, so a stored 750 shows as the
     * 1000 item.
     */
    public void setLightRingTimeText() {
        int time = lightRingManager.getLightNotifySpace();
        String text = "";
        if (time == 200) {
            text = getResources().getString(R.string.light_ring_time_space_popup_setting_item_200);
        } else if (time == 500) {
            text = getResources().getString(R.string.light_ring_time_space_popup_setting_item_500);
        } else if (time == 2000) {
            text = getResources().getString(R.string.light_ring_time_space_popup_setting_item_2000);
        } else if (time == 5000) {
            text = getResources().getString(R.string.light_ring_time_space_popup_setting_item_5000);
        } else {
            text = getResources().getString(R.string.light_ring_time_space_popup_setting_item_1000);
        }
        ((TextView) findViewById(R.id.light_ring_time_space)).setText(text);
    }

    /**
     * The icon follows the manager's isLighting flag, not the service's light state.
     */
    private void checkLightState() {
        if (lightRingManager.isLighting()) {
            ((ImageView) findViewById(R.id.flash_light)).setImageResource(R.mipmap.light_open);
        } else {
            ((ImageView) findViewById(R.id.flash_light)).setImageResource(R.mipmap.light_close);
        }
    }

    private void checkSOSState() {
        if (lightRingManager.isSOSing()) {
            ((ImageView) findViewById(R.id.sos)).setImageResource(R.mipmap.sos_open);
        } else {
            ((ImageView) findViewById(R.id.sos)).setImageResource(R.mipmap.sos_close);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The service outlives this screen, so it must not keep calling back into it.
        if (service != null) {
            service.setLightRingListener(null);
        }
        // unbindService throws when the connection is not registered, and the catch keeps teardown
        // from crashing in that case.
        try {
            unbindService(connection);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
