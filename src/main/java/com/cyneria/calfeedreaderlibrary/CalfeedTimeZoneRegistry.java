package com.cyneria.calfeedreaderlibrary;

import android.content.Context;

import net.fortuna.ical4j.data.CalendarBuilder;
import net.fortuna.ical4j.data.ParserException;
import net.fortuna.ical4j.model.TimeZone;
import net.fortuna.ical4j.model.TimeZoneRegistry;
import net.fortuna.ical4j.util.ResourceLoader;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import timber.log.Timber;

/**
 * Time zones for reading a feed: those the feed defines itself (its VTIMEZONE components), else
 * the definitions bundled with ical4j. Unlike ical4j's default registry it never goes online to
 * update a definition, so reading a feed opens no other connection than the feed's own.
 */
class CalfeedTimeZoneRegistry implements TimeZoneRegistry {

    /**
     * ConcurrentHashMap rejects null keys and values, so registering a time zone without an id
     * throws NullPointerException.
     */
    private final Map<String, TimeZone> timeZones = new ConcurrentHashMap<>();

    /**
     * The context is not used.
     */
    CalfeedTimeZoneRegistry(Context context) {
    }

    @Override
    public void register(TimeZone timeZone) {
        timeZones.put(timeZone.getID(), timeZone);
    }

    @Override
    public void register(TimeZone timeZone, boolean update) {
        // The update flag is ignored; no definition is ever fetched online.
        register(timeZone);
    }

    @Override
    public void clear() {
        timeZones.clear();
    }

    /**
     * @return The time zone with this id, or null if neither the feed nor ical4j defines it.
     */
    @Override
    public TimeZone getTimeZone(String id) {
        TimeZone timeZone = timeZones.get(id);
        if (timeZone == null) {
            // The id Europe/Berlin, for example, loads zoneinfo/Europe/Berlin.ics from ical4j's
            // resources; an unknown id finds no resource and the result stays null.
            try (InputStream in = ResourceLoader.getResourceAsStream("zoneinfo/" + id + ".ics")) {
                if (in != null) {
                    // Building the bundled definition registers its VTIMEZONE here.
                    new CalendarBuilder(this).build(in);
                    // Read back from the map: the zone is found only if the bundled VTIMEZONE
                    // carries exactly this id.
                    timeZone = timeZones.get(id);
                }
            } catch (IOException | ParserException e) {
                // Failures are logged and not remembered, so the next lookup of the same id reads
                // the resource again.
                Timber.e(e, "Could not load time zone %s", id);
            }
        }
        return timeZone;
    }
}
