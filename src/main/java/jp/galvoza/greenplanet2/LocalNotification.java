/*
 * Schedules and cancels local notifications through AlarmManager, and shows them when an alarm
 * fires. scheduleLocalNotification turns a category plus time and hour values into a first trigger
 * time. When a repeating time has already passed, it moves that time forward one interval, then
 * registers a broadcast PendingIntent keyed by the caller's identifier. When the alarm fires,
 * LocalNotificationReceiver reads the message and category back out of the intent extras and posts
 * a notification that opens the app's launch activity. cancelAllLocalNotifications rebuilds the
 * same PendingIntents by identifier to cancel those alarms, then clears the app's shown
 * notifications.
 */
package jp.galvoza.greenplanet2;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class LocalNotification {

    /**
     * Builds and posts one notification for each alarm broadcast, using the extras set in
     * scheduleLocalNotification.
     */
    public static class LocalNotificationReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i("Java", "LocalNotificationReceiver::onReceive");

            String message = intent.getStringExtra(LocalNotificationIntentMessageKey);
            // The notification id is the category that scheduleLocalNotification stored under the
            // identifier key, or 0 when the extra is absent, so a new notification of the same
            // category replaces one still on screen.
            int identifier = intent.getIntExtra(LocalNotificationIntentIdentifierKey, LocalNotificationCategoryTime/* category */);

            PackageManager packageManager = context.getPackageManager();
            Intent launchActivity = packageManager.getLaunchIntentForPackage(context.getPackageName());
            // Request code 0 with FLAG_CANCEL_CURRENT replaces any earlier content intent with
            // this one, which launches the app's main entry activity.
            PendingIntent contentIntent = PendingIntent.getActivity(context, 0, launchActivity, PendingIntent.FLAG_CANCEL_CURRENT);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
            builder.setContentIntent(contentIntent);
            builder.setContentTitle(context.getString(R.string.app_name));
            builder.setContentText(message);
            builder.setTicker(message);
            builder.setSmallIcon(R.mipmap.ic_notification);
            builder.setDefaults(Notification.DEFAULT_ALL);
            // Auto-cancel removes the notification once the user taps it.
            builder.setAutoCancel(true);
            NotificationManager manager = (NotificationManager) context.getSystemService(context.NOTIFICATION_SERVICE);
            manager.notify(identifier, builder.build());
        }
    }

    private static final String LocalNotificationIntentMessageKey = "Message";
    private static final String LocalNotificationIntentIdentifierKey = "Identifier";
    /**
     * The caller passes these category values: 0 is an absolute time, 1 a day offset, and 2 to 4
     * are daily, weekly and monthly repeats.
     */
    private static final int LocalNotificationCategoryTime = 0;
    private static final int LocalNotificationCategoryLast = 1;
    private static final int LocalNotificationCategoryDaily = 2;
    private static final int LocalNotificationCategoryWeekly = 3;
    private static final int LocalNotificationCategoryMonthly = 4;
    /**
     * Repeat intervals in days, multiplied by 86400 seconds to give the AlarmManager period; the
     * monthly one is a fixed 30 days.
     */
    private static final int NotificationIntervalDay = 1;
    private static final int NotificationIntervalWeek = 7;
    private static final int NotificationIntervalMonth = 30;

    /**
     * What time and hour mean depends on the category (see the switch). text must be non-null, and
     * an empty text schedules nothing. identifier is the PendingIntent request code, and
     * cancelAllLocalNotifications needs that same value to cancel this alarm.
     */
    static public void scheduleLocalNotification(int category, int identifier, int time, int hour, String text) {
        Log.i("Java", "registerLocalNotification: " + category + " / (" + identifier + ") / " + time + " / " + hour + " : " + text);
        if ( text.length() <= 0 ) {
            return;
        }

        long timeMS = System.currentTimeMillis();
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(timeMS);

        // The calendar starts at the current time, and nowMs keeps that instant for the past-time
        // check below; fields not set later, such as milliseconds, carry over from now.
        long nowMs = cal.getTimeInMillis();

        int interval = 0;   // 0: リピートなし
        boolean repeat = false;
        switch (category) {
        case LocalNotificationCategoryTime:
            // Here time is absolute epoch seconds; the 1000L widens the multiply to long, so large
            // second counts don't overflow int.
            cal.setTimeInMillis(time * 1000L);  // sec->ms
            break;
        case LocalNotificationCategoryLast:
            // time日後のhour時
            cal.add(Calendar.DATE, time);
            // Example: time 3 and hour 9, called on Monday at 14:00, gives Thursday 09:00:00. As a
            // one-shot, it is dropped below if it lands in the past, e.g. time 0 with an hour
            // already gone.
            cal.set(Calendar.HOUR_OF_DAY, hour);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            break;
        case LocalNotificationCategoryDaily:
            // 毎日hour時
            cal.set(Calendar.HOUR_OF_DAY, time);   // hour = time
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            // hour is ignored for this category; e.g. time 8 at 10:00 gives today 08:00, which the
            // past-time check then moves to tomorrow 08:00.
            interval = NotificationIntervalDay;
            repeat = true;
            break;
        case LocalNotificationCategoryWeekly:
            // 毎週time曜日のhour時
            cal.set(Calendar.DAY_OF_WEEK, time);
            // time is a Calendar day-of-week value (SUNDAY=1 to SATURDAY=7) set within the current
            // week, so the result can be earlier than now and is then moved seven days on.
            cal.set(Calendar.HOUR_OF_DAY, hour);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            interval = NotificationIntervalWeek;
            repeat = true;
            break;
        case LocalNotificationCategoryMonthly:
            // 毎月time日のhour時
            cal.set(Calendar.DAY_OF_MONTH, time);
            cal.set(Calendar.HOUR_OF_DAY, hour);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            // The first alarm falls on day time of this month, or of next month if that has
            // passed, but later repeats follow the fixed 30-day period rather than calendar
            // months.
            interval = NotificationIntervalMonth;
            repeat = true;
            break;
        default:
            // An unknown category schedules nothing.
            return;
        }

        SimpleDateFormat dateFm = new SimpleDateFormat("yyyy'年'MMMM'月'dd'日('EEEEE')' a hh'時'mm'分'ss'秒'");
        Log.i("Java", "LN: " + dateFm.format(cal.getTime()));
        // A one-shot at or before now is dropped. A repeating time is moved forward a single
        // interval, which is enough because each target was built within the current day, week or
        // month.
        if ( cal.getTimeInMillis() <= nowMs ) {
            if ( !repeat ) {
                return;
            }
            else {
                // 繰り返します。現在時間を過ぎている場合、次回に持ち越します。
                switch ( interval ) {
                case NotificationIntervalDay:
                    cal.add(Calendar.DATE, 1);      // 1 Day
                    break;
                    
                case NotificationIntervalWeek:
                    cal.add(Calendar.DATE, 7);      // 1 Week
                    break;
                    
                case NotificationIntervalMonth:
                    cal.add(Calendar.MONTH, 1);     // 1 Month
                    break;
                }
            }
        }

        Intent intent = new Intent(MainActivity.getInstance().getApplicationContext(), LocalNotificationReceiver.class);
        // The category, not the identifier, goes under the identifier key; the receiver uses it as
        // the notification id.
        intent.putExtra(LocalNotificationIntentIdentifierKey, category);
        intent.putExtra(LocalNotificationIntentMessageKey, text);

        // The request code identifier tells alarms apart, because the intent's extras play no part
        // in PendingIntent matching.
        PendingIntent alarmIntent = PendingIntent.getBroadcast(MainActivity.getInstance().getApplicationContext(), identifier, intent, 0 );
        AlarmManager alarm = (AlarmManager)MainActivity.getInstance().getSystemService(MainActivity.getInstance().ALARM_SERVICE);
        if ( repeat ) {
            // The period is interval days in milliseconds, e.g. weekly is 7 * 86400 * 1000 =
            // 604800000; the 1000L keeps the product in long.
            alarm.setRepeating(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), 1000L*interval*86400, alarmIntent);
        }
        else {
            alarm.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), alarmIntent);
        }
    }

    /**
     * Each identifier should be one given to scheduleLocalNotification. PendingIntents match on
     * request code and the intent's component while ignoring extras, so this extra-less intent
     * finds the scheduled one.
     */
    public static void cancelAllLocalNotifications(int []identifiers) {
        Intent intent = new Intent(MainActivity.getInstance().getApplicationContext(), LocalNotificationReceiver.class);

        AlarmManager alarm = (AlarmManager)MainActivity.getInstance().getSystemService(MainActivity.getInstance().ALARM_SERVICE);

        for ( int i : identifiers ) {
            PendingIntent alarmIntent = PendingIntent.getBroadcast(MainActivity.getInstance().getApplicationContext(), i, intent, 0 );
            if ( alarmIntent != null ) {
                alarm.cancel(alarmIntent);
                alarmIntent.cancel();
            }
        }

        NotificationManager manager = (NotificationManager)MainActivity.getInstance().getSystemService(MainActivity.getInstance().NOTIFICATION_SERVICE);
        // Clears every notification the app has shown, not only those for the given identifiers.
        manager.cancelAll();
    }
}
