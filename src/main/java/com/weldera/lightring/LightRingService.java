/*
 * Runs as a bound, sticky service that drives the flash through LightRingHandler: a steady light,
 * an SOS pattern, and a ring flash started by incoming calls or by a ten-second trial. Call-state
 * events start and stop the ring flash. When the ring ends, the steady light or SOS that was on
 * before is brought back from flags kept in the shared LightRingManager. Events from the handler
 * and manager reach the internal listener, which updates those flags and forwards them to the
 * listener a bound client has set. With notifications enabled, the service runs in the foreground
 * with a notification that opens LightRingActivity.
 */
package com.weldera.lightring;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.Color;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.RemoteViews;

public class LightRingService extends Service {
    private LightRingListener lightRingListener;
    private LightRingHandler lightRingHandler;
    private LightRingManager lightRingManager; // 全局manager

    public static final String INTENT_BUTTONID_TAG = "ButtonId";
    public static final int BUTTON_OPEN_APP = 1;

    public static final String START_FORM_SERVICE = "start_form_service";//从 Notify 启动 LightRingActivity 的Intent

    /**
     * Lets a client in the same process that is bound to this service call its methods directly.
     */
    public class LightRingServiceBinder extends Binder {
        public LightRingService getLightRingService() {
            return LightRingService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {

        // A new binder on each bind, but every one returns this same service instance.
        return new LightRingServiceBinder();
    }

    @Override
    public boolean onUnbind(Intent intent) {

        return super.onUnbind(intent);
    }


    public void setLightRingListener(LightRingListener lightRingListener) {
        this.lightRingListener = lightRingListener;
    }

    public LightRingManager getLightRingManager() {
        return lightRingManager;
    }

    /**
     * 闪光灯 开
     */
    public void setLightOpen() {
        // SOS and the steady light are kept apart: SOS is switched off first so both modes are
        // never flagged on together.
        if (lightRingManager.isSOSing()) {
            setSosClose();
            if (lightRingListener != null) {
                lightRingListener.stopSos();
            }
        }
        lightRingManager.setLighting(true);
        lightRingHandler.lightRingFlashSDK(true);
    }

    /**
     * 闪光灯 关
     */
    public void setLightClose() {
        lightRingManager.setLighting(false);
        lightRingHandler.lightRingFlashSDK(false);
    }

    /**
     * 获得闪光灯状态
     * True开启，False关闭
     */
    public boolean getLightState() {
        return lightRingManager.isLighting();
    }

    /**
     * 闪光灯 SOS
     */
    public void setSosOpen() {

        // Reverse of setLightOpen: a steady light is turned off before SOS starts, which leaves
        // isLighting false.
        if (lightRingManager.isLighting()) {
            setLightClose();
        }
        lightRingManager.setSOSing(true);
        lightRingHandler.startLightSos();
    }

    /**
     * 关闭 SOS
     */
    public void setSosClose() {
        // The handler's one stopLight call ends SOS here; stopLightRing uses the same call to end
        // the ring flash.
        lightRingManager.setSOSing(false);
        lightRingHandler.stopLight();
        if (lightRingListener != null) {
            lightRingListener.stopSos();
        }
    }

    /**
     * 获得SOS的状态
     * True开启，False关闭
     */
    public boolean getSosState() {
        return lightRingManager.isSOSing();
    }

    /**
     * 获得响铃闪光的状态
     * True，正在闪，False结束
     */
    public boolean getRingingState() {
        return lightRingManager.isRinging();
    }


    private PhoneStateListener listener = new PhoneStateListener() {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            super.onCallStateChanged(state, incomingNumber);
            // Hang-up and answer both end the ring flash. On ringing, a trial still counting down
            // has its delayed stop cancelled and is stopped, so the call's ring starts again with
            // the saved interval.
            switch (state) {
                case TelephonyManager.CALL_STATE_IDLE:
                    Log.i("SDY", "挂断");//电话挂断
                    LightRingService.this.stopLightRing();
                    break;
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    Log.i("SDY", "接听");//电话接听
                    LightRingService.this.stopLightRing();
                    break;
                case TelephonyManager.CALL_STATE_RINGING:
                    if (isTrying) {
                        tryHandler.removeCallbacksAndMessages(null);
                        LightRingService.this.stopLightRing();
                    }
                    LightRingService.this.startLightRing(lightRingManager.getLightNotifySpace());
                    Log.i("SDY", "响铃:来电号码" + incomingNumber);//输出来电号码
                    break;
            }
        }
    };

    /**
     * True from a trial start until its delayed stop runs; tells the call listener that a trial
     * flash may be running.
     */
    private boolean isTrying = false;
    /**
     * Bound to the main looper, so the trial's delayed stop runs on the main thread.
     */
    private Handler tryHandler = new Handler(Looper.getMainLooper());

    @Override
    public void onCreate() {
        super.onCreate();
        TelephonyManager tm = (TelephonyManager) this.getSystemService(Service.TELEPHONY_SERVICE);
        // Manager and handler both get the internal listener, so their events pass through it
        // before any client sees them.
        lightRingManager = LightRingManager.getManager(LightRingService.this);
        lightRingManager.setLightRingListener(mLightRingListener);
        lightRingHandler = new LightRingHandler(LightRingService.this);
        lightRingHandler.setLightRingListener(mLightRingListener);
        // The listener is registered after the manager and handler are assigned, since a
        // call-state event may be delivered at once.
        tm.listen(listener, PhoneStateListener.LISTEN_CALL_STATE);

        // The foreground notification follows the saved setting; with it off, the service is not
        // put in the foreground.
        if (lightRingManager.isNotificationOpen()) {
            addNotify();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops call-state events, a pending trial stop and any running flash, so nothing reaches
        // or keeps this instance after it is gone.
        ((TelephonyManager) getSystemService(Service.TELEPHONY_SERVICE)).listen(listener, PhoneStateListener.LISTEN_NONE);
        tryHandler.removeCallbacksAndMessages(null);
        lightRingHandler.stopLight();
        removeNotify();
    }

    /**
     * Does nothing when the light ring setting is off, so neither the ringing flag nor the client
     * is touched. lightTimeMS is the flash interval, in the same units as the stored default of
     * 1000.
     */
    public void startLightRing(int lightTimeMS) {
        if (!lightRingManager.isLightRingOpen()) {
            return;
        }
        lightRingManager.setRinging(true);
        lightRingHandler.startLightRing(lightTimeMS);
        if (lightRingListener != null) {
            lightRingListener.startLightRing();
        }
    }

    /**
     * Example: startLightRingTry(500) flashes at 500 for 10000 ms, then the posted runnable stops
     * it, unless an incoming call has already removed that callback.
     */
    public void startLightRingTry(int lightTimeMS) {
        startLightRing(lightTimeMS);
        isTrying = true;
        tryHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                stopLightRing();
                isTrying = false;
            }
        }, 10000);//试响10s
    }

    public void stopLightRing() {
        // The isRinging guard makes a second stop do nothing, such as a call being answered after
        // a trial has ended. startLightRing leaves the lighting and SOS flags as they were, so the
        // mode that was on before the ring is restarted through setLightOpen or setSosOpen.
        if (lightRingManager.isRinging()) {
            lightRingManager.setRinging(false);
            lightRingHandler.stopLight();
            if (lightRingListener != null) {
                lightRingListener.stopLightRing();
            }
            if (lightRingManager.isLighting()) {
                setLightOpen();
            } else if (lightRingManager.isSOSing()) {
                setSosOpen();
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed; the start
        // intent is not read here.
        return START_STICKY;
    }


    /**
     * Receives events from the handler and manager. startSos clears isLighting and sets isSOSing
     * so the flags match a pattern the handler started. Each event is then passed on to the client
     * listener if one is set.
     */
    private LightRingListener mLightRingListener = new LightRingListener() {
        @Override
        public void startSos() {
            super.startSos();
            lightRingManager.setLighting(false);
            lightRingManager.setSOSing(true);
            if (lightRingListener != null) {
                lightRingListener.startSos();
            }
        }

        @Override
        public void stopSos() {
            super.stopSos();
            lightRingManager.setSOSing(false);
            if (lightRingListener != null) {
                lightRingListener.stopSos();
            }
        }

        @Override
        public void lightRingTimeChanged(int lightTimeSpace) {
            super.lightRingTimeChanged(lightTimeSpace);
            if (lightRingListener != null) {
                lightRingListener.lightRingTimeChanged(lightTimeSpace);
            }
        }
    };


    //通知栏目相关属性
    private RemoteViews remoteViews;
    private Notification.Builder builder;

    /**
     * Channel used on Android 8.0 and later, where a notification must name a channel.
     */
    public final String CHANNEL_ONE_ID = "com.lightRing";
    public final String CHANNEL_ONE_NAME = "ChannelLightRing";

    /**
     * Builds the notification and calls startForeground with it. Must run after lightRingManager
     * is assigned, because it marks the manager as notifying.
     */
    public void addNotify() {
        builder = new Notification.Builder(getApplicationContext());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel whose id already exists does not add a second one, so repeated
            // calls reuse it.
            NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ONE_ID, CHANNEL_ONE_NAME, NotificationManager.IMPORTANCE_HIGH);
            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(Color.RED);
            notificationChannel.setShowBadge(true);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            manager.createNotificationChannel(notificationChannel);
            builder.setChannelId(CHANNEL_ONE_ID);
        }

        remoteViews = new RemoteViews(getPackageName(), R.layout.notify_layout);

        //notify 整体点击事件，启动 LightRingActivity
        Intent intent = new Intent(this, LightRingActivity.class);
        intent.putExtra(START_FORM_SERVICE, true);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // FLAG_UPDATE_CURRENT makes a later call refresh the extras of the existing PendingIntent
        // with request code BUTTON_OPEN_APP.
        PendingIntent intentSet = PendingIntent.getActivity(this, BUTTON_OPEN_APP, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setOnClickPendingIntent(R.id.notify_root_layout, intentSet);

        remoteViews.setTextViewText(R.id.notify_image_title, Utils.getTopTitleName(LightRingService.this));
        builder.setSmallIcon(R.mipmap.ic_launcher);
        builder.setContent(remoteViews);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder.setVisibility(Notification.VISIBILITY_SECRET);
        }
        // Id 110 identifies this notification; removeNotify ends it with stopForeground(true),
        // which also removes it from the shade.
        startForeground(110, builder.build());
        lightRingManager.setNotifying(true);
    }

    public void removeNotify() {
        lightRingManager.setNotifying(false);
        stopForeground(true);
    }
}
