package com.cyneria.calfeedreaderlibrary;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;
import android.provider.CalendarContract.Reminders;

import net.fortuna.ical4j.model.Calendar;
import net.fortuna.ical4j.model.Component;
import net.fortuna.ical4j.model.DateTime;
import net.fortuna.ical4j.model.component.VAlarm;
import net.fortuna.ical4j.model.component.VEvent;
import net.fortuna.ical4j.model.property.DtEnd;
import net.fortuna.ical4j.model.property.DtStart;
import net.fortuna.ical4j.model.property.Trigger;

import java.time.Duration;
import java.time.Period;
import java.time.temporal.TemporalAmount;
import java.util.List;
import java.util.TimeZone;

import de.pridaren.werkself.mobile.android.R;

/**
 * Writes a feed into the device calendar: one read-only calendar per feed account, holding the
 * feed's events. It writes as the account's sync adapter, so the rows belong to that account.
 */
class CalfeedParser {

    private final Context context;
    private final ContentResolver contentResolver;
    /**
     * The account of the calendar last inserted or updated; its events are written for it.
     */
    private Account account;

    CalfeedParser(Context context) {
        this.context = context;
        this.contentResolver = context.getContentResolver();
    }

    /**
     * The calendar provider lets only a sync adapter insert calendars and write sync columns, and
     * it needs the account name and type with the flag.
     */
    private static Uri asSyncAdapter(Uri uri, Account account) {
        return uri.buildUpon()
                .appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true")
                .appendQueryParameter(Calendars.ACCOUNT_NAME, account.name)
                .appendQueryParameter(Calendars.ACCOUNT_TYPE, account.type)
                .build();
    }

    /**
     * Name and color come from the account's user data, as the preferences screen stored them.
     */
    private ContentValues getCalendarValues(Account account, AccountManager accountManager) {
        final String name = accountManager.getUserData(account, context.getString(R.string.preferences_name_key));
        final String color = accountManager.getUserData(account, context.getString(R.string.preferences_color_key));
        ContentValues values = new ContentValues();
        // Without a stored name the account name stands in for both the internal and the display
        // name.
        values.put(Calendars.NAME, name == null ? account.name : name);
        values.put(Calendars.CALENDAR_DISPLAY_NAME, name == null ? account.name : name);
        if (color != null) {
            // Color.parseColor throws IllegalArgumentException on a string it cannot read; without
            // a stored color the column is left out, so an update keeps the old color.
            values.put(Calendars.CALENDAR_COLOR, Color.parseColor(color));
        }
        return values;
    }

    /**
     * Creates the calendar of the account.
     *
     * @return The id of the new calendar, or -1 if it could not be created.
     */
    long insertCalendar(Account account, AccountManager accountManager, Calendar calendar) {
        // Set first, so the following insertEvents writes its rows for this account.
        this.account = account;
        ContentValues values = getCalendarValues(account, accountManager);
        values.put(Calendars.ACCOUNT_NAME, account.name);
        values.put(Calendars.ACCOUNT_TYPE, account.type);
        values.put(Calendars.OWNER_ACCOUNT, account.name);
        // Read-only for the user, since the next update deletes every event of this calendar
        // anyway.
        values.put(Calendars.CALENDAR_ACCESS_LEVEL, Calendars.CAL_ACCESS_READ);
        values.put(Calendars.VISIBLE, 1);
        values.put(Calendars.SYNC_EVENTS, 1);
        final Uri uri = contentResolver.insert(asSyncAdapter(Calendars.CONTENT_URI, account), values);
        // parseId reads the new row's id from the last path segment of the returned URI.
        return uri == null ? -1 : ContentUris.parseId(uri);
    }

    /**
     * Updates name and color of the account's calendar and deletes all its events.
     *
     * @return The id of the calendar, or -1 if the account has none.
     */
    long updateCalendarAndRemoveEvents(Account account, AccountManager accountManager, Calendar calendar) {
        this.account = account;
        // Stays -1 when the query fails or finds no calendar for the account.
        long calendarId = -1;
        final Cursor cursor = contentResolver.query(
                asSyncAdapter(Calendars.CONTENT_URI, account),
                new String[]{Calendars._ID},
                Calendars.ACCOUNT_NAME + "=? AND " + Calendars.ACCOUNT_TYPE + "=?",
                new String[]{account.name, account.type},
                null);
        if (cursor != null) {
            // Only the first matching calendar is used; any further calendar of the account is
            // neither updated nor cleared.
            if (cursor.moveToFirst()) {
                calendarId = cursor.getLong(0);
            }
            cursor.close();
        }
        if (calendarId != -1) {
            contentResolver.update(
                    asSyncAdapter(ContentUris.withAppendedId(Calendars.CONTENT_URI, calendarId), account),
                    getCalendarValues(account, accountManager), null, null);
            // Events are replaced, not merged: all are deleted here and insertEvents writes the
            // whole feed again. Deleted as sync adapter, the rows are removed rather than only
            // marked deleted.
            contentResolver.delete(asSyncAdapter(Events.CONTENT_URI, account),
                    Events.CALENDAR_ID + "=?", new String[]{String.valueOf(calendarId)});
        }
        return calendarId;
    }

    /**
     * Inserts every event of the feed into the calendar.
     *
     * @param alarms Whether the events' alarms become reminders.
     */
    void insertEvents(Calendar calendar, long calendarId, boolean alarms) {
        // Uses the account set by the last insertCalendar or updateCalendarAndRemoveEvents; before
        // either, account is null and building the insert URI throws NullPointerException.
        final List<VEvent> events = calendar.getComponents(Component.VEVENT);
        for (VEvent event : events) {
            final DtStart start = event.getStartDate();
            // Events without a start are skipped, as the provider needs DTSTART.
            if (start == null) {
                continue;
            }
            // A date without a time is an all-day event; ical4j holds it at midnight UTC, as the
            // calendar provider expects.
            final boolean allDay = !(start.getDate() instanceof DateTime);
            // Milliseconds since the epoch, the unit of DTSTART and DTEND.
            final long dtStart = start.getDate().getTime();
            final DtEnd end = event.getEndDate();
            final String timeZone;
            // All-day and UTC starts are stored as UTC, a zoned start keeps its zone id, and a
            // floating time takes the device's default zone.
            if (allDay || start.isUtc()) {
                timeZone = "UTC";
            } else if (start.getTimeZone() != null) {
                timeZone = start.getTimeZone().getID();
            } else {
                timeZone = TimeZone.getDefault().getID();
            }

            ContentValues values = new ContentValues();
            values.put(Events.CALENDAR_ID, calendarId);
            values.put(Events.TITLE, event.getSummary() == null ? null : event.getSummary().getValue());
            values.put(Events.DESCRIPTION, event.getDescription() == null ? null : event.getDescription().getValue());
            values.put(Events.EVENT_LOCATION, event.getLocation() == null ? null : event.getLocation().getValue());
            values.put(Events.DTSTART, dtStart);
            // A missing end gives a zero-length event at the start time.
            values.put(Events.DTEND, end == null ? dtStart : end.getDate().getTime());
            values.put(Events.EVENT_TIMEZONE, timeZone);
            values.put(Events.ALL_DAY, allDay ? 1 : 0);
            values.put(Events.UID_2445, event.getUid() == null ? null : event.getUid().getValue());
            // Set whenever alarms are imported and the event has any alarm, even if none of them
            // becomes a reminder.
            values.put(Events.HAS_ALARM, alarms && !event.getAlarms().isEmpty() ? 1 : 0);
            final Uri uri = contentResolver.insert(asSyncAdapter(Events.CONTENT_URI, account), values);

            // A failed insert yields no event id, so its reminders are skipped too.
            if (uri != null && alarms) {
                insertReminders(event, ContentUris.parseId(uri));
            }
        }
    }

    /**
     * Alarms set relative to the start become reminders that many minutes before it; alarms at a
     * fixed time are left out.
     */
    private void insertReminders(VEvent event, long eventId) {
        for (VAlarm alarm : event.getAlarms()) {
            final Trigger trigger = alarm.getTrigger();
            final TemporalAmount offset = trigger == null ? null : trigger.getDuration();
            if (offset == null) {
                continue;
            }
            // A Period counts only its days: P1D gives 1440 minutes, while months and years are
            // dropped. Other amounts go through Duration: -PT15M gives -15.
            final long minutes = offset instanceof Period
                    ? ((Period) offset).getDays() * 24L * 60L
                    : Duration.from(offset).toMinutes();
            ContentValues values = new ContentValues();
            values.put(Reminders.EVENT_ID, eventId);
            // Negated because the provider counts minutes before the start: -PT15M is stored as
            // 15, and a trigger after the start such as PT10M as -10.
            values.put(Reminders.MINUTES, -minutes);
            values.put(Reminders.METHOD, Reminders.METHOD_ALERT);
            contentResolver.insert(asSyncAdapter(Reminders.CONTENT_URI, account), values);
        }
    }
}
