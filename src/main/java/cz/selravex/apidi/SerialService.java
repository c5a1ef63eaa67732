/*
 * Bound service that receives serial-port callbacks and hands them to one attached SerialCallback
 * on the main thread. While no callback is attached, each event is queued as a PendingOp in
 * pendingEvents instead. Events are ignored unless active is true, and an I/O or disconnect error
 * that arrives with no callback also leaves the foreground and clears the state. detach keeps the
 * service in the foreground with an ongoing notification that offers a Disconnect action and
 * reopens the main activity when tapped. The callback methods check the listener and queue under
 * the instance lock.
 */
package cz.selravex.apidi;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.RemoteInput;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Icon;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;
import androidx.core.graphics.drawable.IconCompat;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import app.dialog.DelayedTask;
import app.dialog.SerialCallback;
import app.dialog.SerialServiceNotifier;

/**
 * create notification and queue serial data while no callback is attached
 */
public class SerialService extends Service implements SerialCallback {

    /**
     * Bound to the main looper, so posted notifiers run on the UI thread whatever thread the
     * callback came from.
     */
    public final Handler mainHandler;
    public final LocalBinder binder;
    /**
     * Events that arrived while no listener was attached. Each one holds a type code and its data
     * or exception.
     */
    public final LinkedList<PendingOp> pendingEvents;
    public final LinkedList<PendingOp> pendingOps;

    /**
     * Text shown in the foreground notification; reset clears it.
     */
    public String contentText;
    /**
     * Every callback below returns at once while this is false, and reset sets it to false.
     */
    public boolean active;

    /**
     * A non-null value means events are posted on; detach and reset both set it to null.
     */
    public SerialCallback listener;

    /**
     * Binder returned to clients from onBind.
     */
    public final class LocalBinder extends Binder {
        /**
         * Gives a bound client direct access to this instance.
         */
        public final SerialService service = SerialService.this;
    }

    public SerialService() {
        mainHandler = new Handler(Looper.getMainLooper());
        binder = new SerialService.LocalBinder();
        pendingOps = new LinkedList<>();
        pendingEvents = new LinkedList<>();
    }

    @Override
    public final void onDestroy() {
        // Leaves the foreground and removes the notification before clearing the state.
        stopForeground(true);
        reset();
        super.onDestroy();
    }

    public final void reset() {
        listener = null;
        active = false;
        contentText = null;
    }

    /**
     * While active, moves the service to the foreground with an ongoing notification;
     * the callback is dropped in any case.
     */
    public final void detach() {
        // The notification is built only while active; otherwise detach just drops the listener.
        if (active) {
            // Channels exist from Android O. Creating one again with the same id does not make a
            // duplicate, so calling detach again is harmless.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel notificationChannel = new NotificationChannel("cz.selravex.apidi.Channel", "Background service", NotificationManager.IMPORTANCE_LOW);
                notificationChannel.setShowBadge(false);
                ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(notificationChannel);
            }

            /*  Disconnect action */
            Intent disconnectIntent = new Intent()
                    .setAction("cz.selravex.apidi.Disconnect")
                    .setPackage(getPackageName());

            /* Open UI intent */
            Intent restartIntent = new Intent()
                    .setClassName(this, "cz.selravex.apidi.ActivityMain")
                    .setAction(Intent.ACTION_MAIN)
                    .addCategory(Intent.CATEGORY_LAUNCHER);
            // Request code 1 with FLAG_UPDATE_CURRENT reuses any matching earlier PendingIntent
            // and replaces its extras; FLAG_IMMUTABLE keeps other apps from altering it.
            PendingIntent disconnectPendingIntent = PendingIntent.getBroadcast(this, 1, disconnectIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            PendingIntent restartPendingIntent = PendingIntent.getActivity(this, 1, restartIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            List<NotificationCompat.Action> actions = new ArrayList<>();
            List<NotificationCompat.Action> wearableExtenderActions = new ArrayList<>();

            // Serves only as a holder of default field values for the builder below. Apart from
            // when, icon and flags, its fields keep their defaults.
            Notification notification = new Notification();
            notification.when = System.currentTimeMillis();
            notification.audioStreamType = -1;
            List<String> people = new ArrayList<>();
            notification.icon = R.drawable.ic_notification;

            int colorId = getResources().getColor(R.color.colorPrimary);
            CharSequence title = getResources().getString(R.string.app_name);
            CharSequence text = contentText;
            String subText = null;
            CharSequence info = null;
            String channelId = "cz.selravex.apidi.Channel";

            // This flag is read back by setOngoing below, so the user cannot swipe the
            // notification away.
            notification.flags |= Notification.FLAG_ONGOING_EVENT;
            // Icon 0 means the action carries no icon image.
            actions.add(new NotificationCompat.Action(0, "Disconnect", disconnectPendingIntent));
            Bundle extras = new Bundle();

            Notification.Builder notificationBuilder;
            // On O and later the builder must be tied to the channel created above.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                notificationBuilder = new Notification.Builder(this, channelId);
            } else {
                notificationBuilder = new Notification.Builder(this);
            }
            notificationBuilder
                    .setWhen(notification.when)
                    .setSmallIcon(notification.icon, notification.iconLevel)
                    .setContent(notification.contentView)
                    .setTicker(notification.tickerText, null)
                    .setVibrate(notification.vibrate)
                    .setLights(notification.ledARGB, notification.ledOnMS, notification.ledOffMS)
                    .setOngoing((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0)
                    .setOnlyAlertOnce((notification.flags & Notification.FLAG_ONLY_ALERT_ONCE) != 0)
                    .setAutoCancel((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0)
                    .setDefaults(notification.defaults)
                    .setContentTitle(title)
                    .setContentText(text)
                    .setContentInfo(info)
                    .setContentIntent(restartPendingIntent)
                    .setDeleteIntent(notification.deleteIntent)
                    .setFullScreenIntent(null, (notification.flags & Notification.FLAG_HIGH_PRIORITY) != 0)
                    .setLargeIcon((Bitmap)null)
                    .setNumber(0)
                    .setProgress(0, 0, false);

            notificationBuilder.setSubText(subText)
                    .setUsesChronometer(false)
                    .setPriority(0);
            // Turns each compat action into a platform action. Icon, generated replies, semantic
            // action and contextual flag are set only on API levels that support them, and the
            // same values are also written into the action's extras.
            for (NotificationCompat.Action action : actions) {
                IconCompat icon = action.getIconCompat();
                Notification.Action.Builder actionBuilder;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    Icon platformIcon = icon != null ? icon.toIcon() : null;
                    actionBuilder = new Notification.Action.Builder(platformIcon, action.title, action.actionIntent);
                } else {
                    int iconRes = icon != null ? icon.getResId() : 0;
                    actionBuilder = new Notification.Action.Builder(iconRes, action.title, action.actionIntent);
                }
                androidx.core.app.RemoteInput[] remoteInputs = action.getRemoteInputs();
                if (remoteInputs != null) {
                    RemoteInput[] platformInputs = new RemoteInput[remoteInputs.length];
                    if (remoteInputs.length > 0) {
                        throw null;
                    }
                    for (int k = 0; k < platformInputs.length; k++) {
                        actionBuilder.addRemoteInput(platformInputs[k]);
                    }
                }
                Bundle actionExtras;
                if (action.getExtras() != null) {
                    actionExtras = new Bundle(action.getExtras());
                } else {
                    actionExtras = new Bundle();
                }
                actionExtras.putBoolean("android.support.allowGeneratedReplies", action.getAllowGeneratedReplies());
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    actionBuilder.setAllowGeneratedReplies(action.getAllowGeneratedReplies());
                }
                actionExtras.putInt("android.support.action.semanticAction", action.getSemanticAction());
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    actionBuilder.setSemanticAction(action.getSemanticAction());
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    actionBuilder.setContextual(action.isContextual());
                }
                actionExtras.putBoolean("android.support.action.showsUserInterface", action.getShowsUserInterface());
                actionBuilder.addExtras(actionExtras);
                notificationBuilder.addAction(actionBuilder.build());
            }
            // Shows the timestamp taken from notification.when.
            notificationBuilder.setShowWhen(true);
            notificationBuilder.setLocalOnly(false)
                    .setGroup(null)
                    .setGroupSummary(false)
                    .setSortKey(null);
            // VISIBILITY_PRIVATE hides the content on a secure lock screen, because no public
            // version is given.
            notificationBuilder.setCategory(null)
                    .setColor(colorId)
                    .setVisibility(Notification.VISIBILITY_PRIVATE)
                    .setPublicVersion(null)
                    .setSound(notification.sound, notification.audioAttributes);
            for (String person : people) {
                notificationBuilder.addPerson(person);
            }
            Bundle wearableBundle = null;
            if (!wearableExtenderActions.isEmpty()) {
                Bundle wearableExtenderBundle = new Bundle();
                Bundle androidAutoBundle = wearableExtenderBundle.getBundle("android.car.EXTENSIONS");
                if (androidAutoBundle == null) {
                    androidAutoBundle = new Bundle();
                }
                Bundle actionExtrasBundle = new Bundle();
                for (int i = 0; i < wearableExtenderActions.size(); i++) {
                    String key = Integer.toString(i);
                    NotificationCompat.Action action = wearableExtenderActions.get(i);
                    Bundle actionBundle = new Bundle();
                    IconCompat icon = action.getIconCompat();
                    actionBundle.putInt("icon", icon != null ? icon.getResId() : 0);
                    actionBundle.putCharSequence("title", action.title);
                    actionBundle.putParcelable("actionIntent", action.actionIntent);
                    Bundle actionExtras;
                    if (action.getExtras() != null) {
                        actionExtras = new Bundle(action.getExtras());
                    } else {
                        actionExtras = new Bundle();
                    }
                    actionExtras.putBoolean("android.support.allowGeneratedReplies", action.getAllowGeneratedReplies());
                    actionBundle.putBundle("extras", actionExtras);
                    androidx.core.app.RemoteInput[] remoteInputs = action.getRemoteInputs();
                    Bundle[] remoteInputBundles;
                    if (remoteInputs == null) {
                        remoteInputBundles = null;
                    } else {
                        remoteInputBundles = new Bundle[remoteInputs.length];
                        if (remoteInputs.length > 0) {
                            new Bundle();
                            throw null;
                        }
                    }
                    actionBundle.putParcelableArray("remoteInputs", remoteInputBundles);
                    actionBundle.putBoolean("showsUserInterface", action.getShowsUserInterface());
                    actionBundle.putInt("semanticAction", action.getSemanticAction());
                    actionExtrasBundle.putBundle(key, actionBundle);
                }
                androidAutoBundle.putBundle("invisible_actions", actionExtrasBundle);
                wearableExtenderBundle.putBundle("android.car.EXTENSIONS", androidAutoBundle);
                wearableBundle = wearableExtenderBundle;
                extras.putBundle("android.car.EXTENSIONS", androidAutoBundle);
            }
            // On N and later the extras are replaced by wearableBundle.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                notificationBuilder.setExtras(wearableBundle)
                        .setRemoteInputHistory((CharSequence[]) null);
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                notificationBuilder.setBadgeIconType(0)
                        .setShortcutId(null)
                        .setTimeoutAfter(0L)
                        .setGroupAlertBehavior(0);
                // channelId is always non-empty here, so per-notification sound, lights and
                // vibration are cleared. On O and later these come from the low-importance
                // channel.
                if (!TextUtils.isEmpty(channelId)) {
                    notificationBuilder
                            .setSound(null)
                            .setDefaults(0)
                            .setLights(0, 0, 0)
                            .setVibrate(null);
                }
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                notificationBuilder.setAllowSystemGeneratedContextualActions(true);
                notificationBuilder.setBubbleMetadata(null);
            }
            // The condition reduces to "below N". Older versions get the extras Bundle here
            // instead of wearableBundle.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N && Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                notificationBuilder.setExtras(extras);
            }

            // Moves the service to the foreground with notification id 1001; startForeground needs
            // a non-zero id.
            startForeground(1001, notificationBuilder.build());
        }
        // Cleared even when no notification was built, so events after this point are queued.
        listener = null;
    }

    /**
     * Events are forwarded to the attached callback on the main thread,
     * or queued while no callback is attached.
     */
    @Override
    public final void onIoError(Exception e) {
        // active is checked outside the lock; the listener check and the queuing happen inside it,
        // so two callbacks cannot interleave them. With no listener the error is queued as type 2,
        // and reset then makes active false, so later events are dropped.
        if (active) {
            synchronized (this) {
                if (listener != null) {
                    mainHandler.post(new SerialServiceNotifier(this, e, 1));
                } else {
                    pendingEvents.add(new PendingOp(2, null, e));
                    stopForeground(true);
                    reset();
                }
            }
        }
    }

    /**
     * Same pattern as onIoError, but the notifier gets code 0 and the queued entry type 4.
     */
    @Override
    public final void onDisconnectError(Exception cause) {
        if (active) {
            synchronized (this) {
                if (listener != null) {
                    mainHandler.post(new SerialServiceNotifier(this, cause, 0));
                } else {
                    pendingEvents.add(new PendingOp(4, null, cause));
                    stopForeground(true);
                    reset();
                }
            }
        }
    }

    /**
     * Unlike the error callbacks, a stop with no listener only queues type 1. It does not leave
     * the foreground or reset.
     */
    @Override
    public final void onStopped() {
        if (active) {
            synchronized (this) {
                if (listener != null) {
                    mainHandler.post(new DelayedTask(2, this));
                } else {
                    pendingEvents.add(new PendingOp(1, null, null));
                }
            }
        }
    }

    @Override
    public final IBinder onBind(Intent intent) {
        return this.binder;
    }

    /**
     * With no listener the array is queued as type 3 by reference, without a copy.
     */
    @Override
    public final void onDataReceived(byte[] data) {
        if (active) {
            synchronized (this) {
                if (listener != null) {
                    mainHandler.post(new SerialServiceNotifier(this, data, 2));
                } else {
                    pendingEvents.add(new PendingOp(3, data, null));
                }
            }
        }
    }

    /**
     * Queued event. In this class type 1 is a stop, 2 an I/O error, 3 received data and 4 a
     * disconnect error.
     */
    public static final class PendingOp {

        public final int type;
        public final byte[] data;
        public final Exception error;

        public PendingOp(int type, byte[] data, Exception error) {
            this.type = type;
            this.data = data;
            this.error = error;
        }
    }
}
