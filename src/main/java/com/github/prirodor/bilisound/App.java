package com.github.prirodor.bilisound;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.github.prirodor.avx.Avx;
import com.github.prirodor.bilisound.actions.ProfileStore;
import com.github.prirodor.bilisound.actions.TaskQueue;
import com.github.prirodor.bilisound.actions.UpdateChecker;
import com.github.prirodor.bilisound.actions.VideoTaskStore;
import com.github.prirodor.bilisound.api.RemoteConfig;
import com.github.prirodor.bilisound3.R;

import java.util.HashMap;

import im.fir.sdk.FIR;

public class App extends Application {
    private static final String NOTIFICATION_CHANNEL = "tasks";
    private static App instance;
    private static int notificationId = 0;
    /**
     * Objects handed from one screen to another under a key that travels in the intent.
     */
    public static final HashMap<String, Object> extras = new HashMap<>();

    public static App getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        FIR.init(this);
        Fresco.initialize(this);
        ProfileStore.instance = new ProfileStore(this);
        VideoTaskStore.instance = new VideoTaskStore(this);
        RemoteConfig.load(this);
        UpdateChecker.instance = new UpdateChecker();
        Avx.init(this);
        TaskQueue.init();
    }

    public static void showNotification(int icon, String ticker, String title, String text, PendingIntent pendingIntent) {
        NotificationManager manager = (NotificationManager) instance.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= 26) {
            manager.createNotificationChannel(new NotificationChannel(NOTIFICATION_CHANNEL,
                    instance.getString(R.string.taskmgr), NotificationManager.IMPORTANCE_DEFAULT));
        }
        manager.notify(++notificationId, new NotificationCompat.Builder(instance, NOTIFICATION_CHANNEL)
                .setSmallIcon(icon)
                .setTicker(ticker)
                .setContentTitle(title)
                .setContentText(text)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .build());
    }

    /**
     * Starts the app anew from its launcher screen and ends this process.
     */
    public static void restartApp() {
        Intent intent = instance.getPackageManager().getLaunchIntentForPackage(instance.getPackageName());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        instance.startActivity(intent);
        android.os.Process.killProcess(android.os.Process.myPid());
    }
}
