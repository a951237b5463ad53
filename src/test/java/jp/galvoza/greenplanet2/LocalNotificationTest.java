/*
 * Checks LocalNotification's scheduling through Robolectric's alarm and notification shadows. Each
 * test schedules by category, finds the alarm whose PendingIntent request code equals the
 * identifier argument, and checks its type, trigger time and interval. A firing is simulated by
 * calling the receiver with the alarm's saved intent. Cancelling is checked against both the
 * alarms left and the notifications shown.
 */
package jp.galvoza.greenplanet2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import java.util.Calendar;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class LocalNotificationTest {
    /**
     * Values of the first argument of scheduleLocalNotification, with 5 outside them. The tests
     * pass TIME epoch seconds, LAST a day offset and hour, DAILY an hour, WEEKLY a Calendar day of
     * week and hour, and MONTHLY a day of month and hour.
     */
    private static final int TIME = 0, LAST = 1, DAILY = 2, WEEKLY = 3, MONTHLY = 4;
    /**
     * One day in milliseconds, the repeat interval of DAILY; WEEKLY repeats every 7 and MONTHLY
     * every 30 of them.
     */
    private static final long DAY = 86400000L;

    private MainActivity activity;
    private ShadowAlarmManager alarms;
    private ShadowNotificationManager notifications;

    @Before
    public void launch() {
        activity = App.launch().get();
        alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
        notifications = shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /**
     * The request code is the identifier argument, so this finds the one alarm for that identifier
     * and fails the test if none was scheduled.
     */
    private ScheduledAlarm alarm(int identifier) {
        for (ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            if (shadowOf(alarm.operation).getRequestCode() == identifier) {
                return alarm;
            }
        }
        throw new AssertionError("no alarm " + identifier);
    }

    /** Checks the alarm's interval and that it rings at hour:00:00 on the given date. */
    private static void assertRings(ScheduledAlarm alarm, long interval, Calendar date, int hour) {
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.triggerAtTime);
        assertEquals(interval, alarm.interval);
        // Year plus day of year pins the calendar date, both Calendars using the default time
        // zone.
        assertEquals(date.get(Calendar.YEAR), at.get(Calendar.YEAR));
        assertEquals(date.get(Calendar.DAY_OF_YEAR), at.get(Calendar.DAY_OF_YEAR));
        assertEquals(hour, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(0, at.get(Calendar.MINUTE));
        assertEquals(0, at.get(Calendar.SECOND));
    }

    /**
     * Today plus days at the current time of day; assertRings reads only its date fields.
     */
    private static Calendar daysOn(int days) {
        Calendar date = Calendar.getInstance();
        date.add(Calendar.DATE, days);
        return date;
    }

    @Test
    public void scheduleRegistersAnAlarmForTheReceiver() {
        // Epoch seconds an hour ahead; the method takes seconds as an int while the alarm holds
        // milliseconds, hence at * 1000 below.
        long at = System.currentTimeMillis() / 1000 + 3600;
        LocalNotification.scheduleLocalNotification(TIME, 7, (int) at, 0, "Come back");

        ScheduledAlarm alarm = alarm(7);
        assertEquals(1, alarms.getScheduledAlarms().size());
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        assertEquals(at * 1000, alarm.triggerAtTime);
        assertEquals(0, alarm.interval);
        Intent intent = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(LocalNotification.LocalNotificationReceiver.class.getName(), intent.getComponent().getClassName());
        assertEquals("Come back", intent.getStringExtra("Message"));
        // The intent carries the category, TIME, not the identifier 7;
        // firedAlarmShowsTheNotification shows the receiver using it as the notification id.
        assertEquals(TIME, intent.getIntExtra("Identifier", -1));
    }

    @Test
    public void eachCategoryRingsAtItsTimeAndInterval() {
        // Taken before scheduling, so every next ring must fall strictly after it.
        long now = System.currentTimeMillis();
        LocalNotification.scheduleLocalNotification(LAST, 1, 2, 9, "last");
        LocalNotification.scheduleLocalNotification(DAILY, 2, 5, 0, "daily");
        LocalNotification.scheduleLocalNotification(WEEKLY, 3, Calendar.SATURDAY, 6, "weekly");
        LocalNotification.scheduleLocalNotification(MONTHLY, 4, 15, 7, "monthly");

        // LAST: two days from today at 9:00, once, so interval 0.
        assertRings(alarm(1), 0, daysOn(2), 9);
        // A repeating alarm's date depends on today, so assertRings gets the alarm's own date and
        // checks only hour, minutes, seconds and interval; the bounds below pin the date.
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm(2).triggerAtTime);
        assertRings(alarm(2), DAY, at, 5);
        // The next 5:00, at most a day away: at 14:00 that is tomorrow 5:00, 15 hours on.
        assertTrue(alarm(2).triggerAtTime > now && alarm(2).triggerAtTime <= now + DAY);
        at.setTimeInMillis(alarm(3).triggerAtTime);
        assertRings(alarm(3), 7 * DAY, at, 6);
        assertEquals(Calendar.SATURDAY, at.get(Calendar.DAY_OF_WEEK));
        // The coming Saturday at 6:00, at most a week away.
        assertTrue(alarm(3).triggerAtTime > now && alarm(3).triggerAtTime <= now + 7 * DAY);
        at.setTimeInMillis(alarm(4).triggerAtTime);
        assertRings(alarm(4), 30 * DAY, at, 7);
        assertEquals(15, at.get(Calendar.DAY_OF_MONTH));
        // Day 15 at 7:00 lies within 31 days, the longest month, while the repeat interval is a
        // fixed 30 days.
        assertTrue(alarm(4).triggerAtTime > now && alarm(4).triggerAtTime <= now + 31 * DAY);
    }

    @Test
    public void pastRepeatingTimesMoveOnOneInterval() {
        Calendar today = Calendar.getInstance();
        // The current hour at minute 0 has already begun, so each repeating category must move on
        // by one interval.
        int hour = today.get(Calendar.HOUR_OF_DAY);
        LocalNotification.scheduleLocalNotification(DAILY, 2, hour, 0, "daily");
        LocalNotification.scheduleLocalNotification(WEEKLY, 3, today.get(Calendar.DAY_OF_WEEK), hour, "weekly");
        LocalNotification.scheduleLocalNotification(MONTHLY, 4, today.get(Calendar.DAY_OF_MONTH), hour, "monthly");

        // Daily moves to tomorrow, weekly to the same weekday a week on, monthly to the same day
        // next month; on the 10th at 14:20, MONTHLY for day 10 at hour 14 gives the 10th of next
        // month at 14:00.
        assertRings(alarm(2), DAY, daysOn(1), hour);
        assertRings(alarm(3), 7 * DAY, daysOn(7), hour);
        Calendar nextMonth = Calendar.getInstance();
        nextMonth.add(Calendar.MONTH, 1);
        assertRings(alarm(4), 30 * DAY, nextMonth, hour);
    }

    @Test
    public void pastOneShotsEmptyTextAndUnknownCategoriesScheduleNothing() {
        // now - 60 is a minute past; LAST with day offset -1 is yesterday noon; the DAILY call is
        // valid except for its empty text.
        int now = (int) (System.currentTimeMillis() / 1000);
        LocalNotification.scheduleLocalNotification(TIME, 1, now - 60, 0, "gone");
        LocalNotification.scheduleLocalNotification(LAST, 2, -1, 12, "yesterday");
        LocalNotification.scheduleLocalNotification(DAILY, 3, 8, 0, "");
        LocalNotification.scheduleLocalNotification(5, 4, now + 60, 0, "unknown");

        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void firedAlarmShowsTheNotification() {
        LocalNotification.scheduleLocalNotification(DAILY, 9, 8, 0, "Crops are ready");
        // The system delivers the alarm's intent to the receiver.
        Intent fired = shadowOf(alarm(9).operation).getSavedIntent();
        new LocalNotification.LocalNotificationReceiver().onReceive(activity.getApplicationContext(), fired);

        assertEquals(1, notifications.size());
        // The notification id is the category from the intent, DAILY, not the identifier 9.
        Notification shown = notifications.getNotification(DAILY);
        assertEquals(activity.getString(R.string.app_name), shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Crops are ready", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("Crops are ready", shown.tickerText.toString());
        assertEquals(R.mipmap.ic_notification, shown.getSmallIcon().getResId());
        assertTrue((shown.flags & Notification.FLAG_AUTO_CANCEL) != 0);
        // Tapping the notification opens MainActivity.
        Intent opens = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), opens.getComponent().getClassName());
    }

    @Test
    public void cancelRemovesThoseAlarmsAndClearsNotifications() {
        LocalNotification.scheduleLocalNotification(DAILY, 1, 8, 0, "one");
        LocalNotification.scheduleLocalNotification(WEEKLY, 2, Calendar.MONDAY, 8, "two");
        LocalNotification.scheduleLocalNotification(MONTHLY, 3, 1, 8, "three");
        // Shows a notification for alarm 1, so the cancel below can be seen removing it.
        new LocalNotification.LocalNotificationReceiver().onReceive(activity, shadowOf(alarm(1).operation).getSavedIntent());

        // Only identifiers 1 and 2 are listed: alarm 3 must survive, and the notification shown
        // for alarm 1 must be gone.
        LocalNotification.cancelAllLocalNotifications(new int[] {1, 2});

        List<ScheduledAlarm> left = alarms.getScheduledAlarms();
        assertEquals(1, left.size());
        assertEquals(3, shadowOf(left.get(0).operation).getRequestCode());
        assertEquals(0, notifications.size());
    }
}
