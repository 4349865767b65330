/*
 * Tracks mediation ad events from creation to upload in an in-memory list, oldest first. Events
 * ready to send are mirrored in a private preference file as JSON records keyed by
 * "<millis>_<hex>". Callers create an event with addEvent, then drive it by key through the mark
 * and record methods, which append network results and move it toward SEND_NOW. SEND_NOW events,
 * and SEND_SOON events past their max age, are uploaded by flushPending on a background task.
 * removeSent then deletes the uploaded keys and flushes again if work arrived meanwhile. At most
 * 256 events are kept.
 */
package com.appbrain.cache;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.appbrain.AdId;
import com.appbrain.internal.AdRequester;
import com.appbrain.util.BackgroundTask;
import com.appbrain.util.AppContext;
import com.appbrain.messages.Mediation;
import com.appbrain.model.Ads;
import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;
import com.appbrain.errors.ServiceException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class EventQueue {
    private static EventQueue instance;
    private final SharedPreferences prefs;
    private final AdRequester client;

    /** Known events: may be complete, or still being assembled. */
    private final List events = new ArrayList();

    /** Whether we currently have an in-flight batch upload request. */
    private boolean fetching;
    /** True if more events arrived during the batch upload. */
    private boolean pendingRefresh;

    /**
     * Persisted records store these constants by ordinal, so reordering or inserting constants
     * would change the state of events read back by parse.
     */
    private enum EventState {
        /** Still loading an ad. */
        LOADING,
        /** Ready to be shown. */
        LOADED,
        /** Done: showing/showed. Wait for more.. */
        SEND_SOON,
        /** Complete: ready for upload. */
        SEND_NOW
    }

    /**
     * Immutable snapshot handed to the background upload, so the uploader never touches the live
     * builder.
     */
    private static final class PendingEvent {
        /** Event proto to upload. */
        final Mediation.Event proto;
        /** Key of the local event. */
        final String key;

        PendingEvent(Mediation.Event proto, String key) {
            this.proto = proto;
            this.key = key;
        }
    }

    /**
     * A local, in-memory event representation.
     */
    private static final class Event implements Comparable {
        private static Random random = new Random();

        /** Accumulated event state. */
        final Mediation.Event.Builder data;
        /** Unique event key. */
        final String key;
        /**
         * New events start in LOADING, which persistEvent does not write to storage.
         */
        EventState state = EventState.LOADING;

        private Event(Mediation.Event.Builder data, String key) {
            this.data = data;
            this.key = key;
        }

        static Event create(Ads.AdInfo adInfo) {
            long now = System.currentTimeMillis();
            Mediation.Event.Builder data = Mediation.Event.newBuilder()
                    .setAdInfo(adInfo)
                    .setTimestamp(now);
            // The key is creation millis plus a random hex int; for example, now=5000 and random
            // 255 give "5000_ff".
            String key = now + "_" + Integer.toHexString(random.nextInt());
            return new Event(data, key);
        }

        static Event parse(String key, String record) {
            try {
                JSONObject obj = new JSONObject(record);
                Mediation.Event.Builder data = Mediation.Event.newBuilder()
                    .mergeFrom(Base64.decode(obj.getString("proto"), Base64.DEFAULT));
                Event result = new Event(data, key);
                // The stored ordinal indexes EventState.values() directly.
                result.state = EventState.values()[obj.getInt("state")];
                return result;
            } catch (JSONException e) {
                // Records that cannot be parsed are dropped.
            } catch (InvalidProtocolBufferException e) {
                // Records that cannot be parsed are dropped.
            }
            return null;
        }

        /**
         * Besides returning the age, this rewrites the event's timestamp when the clock has gone
         * backwards. That changes both its sort order and the timestamp that gets uploaded.
         */
        final long getAge() {
            long now = System.currentTimeMillis();
            // If the clock went backwards, restart counting from now.
            long age = now - data.getTimestamp();
            if (age < 0) {
                data.setTimestamp(now);
                age = 0;
            }
            return age;
        }

        final void applyResult(ByteString res, Mediation.ResultStatus status) {
            data.addResult(Mediation.NetworkResult.newBuilder().setNetworkData(res).setStatus(status));
        }

        final long getMaxAge() {
            // Interstitial events wait 1 hour in SEND_SOON before flushPending uploads them; other
            // types wait 4 hours.
            long hours = data.getAdInfo().getType() == Ads.AdInfo.Type.INTERSTITIAL ? 1 : 4;
            return TimeUnit.HOURS.toMillis(hours);
        }

        /**
         * Only LOADING events older than 1 hour and LOADED events older than 2 days expire.
         * SEND_SOON and SEND_NOW events are kept until uploaded or evicted.
         */
        final boolean isExpired() {
            return (state == EventState.LOADING && getAge() > TimeUnit.HOURS.toMillis(1))
                || (state == EventState.LOADED && getAge() > TimeUnit.DAYS.toMillis(2));
        }

        @Override
        public final int compareTo(Object another) {
            Event o = (Event) another;
            // Returns a sign instead of casting the long difference to int, which could truncate
            // and flip the order for timestamps far apart.
            long diff = data.getTimestamp() - o.data.getTimestamp();
            if (diff < 0) {
                return -1;
            } else if (diff > 0) {
                return 1;
            } else {
                return 0;
            }
        }

        /**
         * The record is {"proto": Base64 of the built event, "state": ordinal}. A null return
         * tells persistEvent to skip the write.
         */
        final String toJson() {
            try {
                JSONObject obj = new JSONObject();
                obj.put("proto", Base64.encodeToString(data.build().toByteArray(), Base64.DEFAULT));
                obj.put("state", state.ordinal());
                return obj.toString();
            } catch (JSONException e) {
                return null;
            }
        }

        /**
         * build() captures the current data, so later changes to the event are not part of this
         * upload.
         */
        final PendingEvent toRecord() {
            return new PendingEvent(data.build(), key);
        }
    }

    /**
     * Synchronized so only one instance is created. Stored events are loaded inside the lock,
     * which may start an upload right away.
     */
    public static synchronized EventQueue getInstance() {
        if (instance == null) {
            instance = new EventQueue();
            instance.loadStored();
        }
        return instance;
    }

    private EventQueue() {
        prefs = AppContext.get().getSharedPreferences("ab_mediation_evs", Context.MODE_PRIVATE);
        client = AdRequester.getInstance();
    }

    /**
     * Only SEND_SOON and SEND_NOW events are written; LOADING and LOADED events live in memory
     * only. A SEND_NOW event is written before flushing, so it stays on disk until removeSent
     * confirms the upload. Every caller holds the queue's lock.
     */
    private void persistEvent(Event e) {
        if (e.state != EventState.SEND_NOW && e.state != EventState.SEND_SOON) {
            return;
        }
        String encoded = e.toJson();
        if (encoded != null) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(e.key, encoded);
            editor.apply();
        }
        if (e.state == EventState.SEND_NOW) {
            flushPending();
        }
    }

    /**
     * Runs on the background thread and consumes the records list from the front; 70 records go
     * out as batches of 32, 32 and 6. Only keys from batches the client accepted are returned.
     * Events in a failed batch stay queued and stored for a later flush.
     */
    private static Set sendBatch(AdRequester client, List records) {
        Set sent = new HashSet();
        // Send the records in batches of at most 32.
        while (records.size() > 0) {
            Mediation.EventBatch.Builder request = Mediation.EventBatch.newBuilder();
            // The keys of the records in this particular batch.
            List batch = new ArrayList();
            for (int i = 0, max = Math.min(records.size(), 32); i < max; ++i) {
                PendingEvent rec = (PendingEvent) records.remove(0);
                request.addEvent(rec.proto);
                batch.add(rec.key);
            }
            try {
                client.sendEvents(request.build());
                sent.addAll(batch);
            } catch (IOException e) {
                // Unsent records are kept for a later attempt.
            } catch (ServiceException e) {
                // Unsent records are kept for a later attempt.
            }
        }
        return sent;
    }

    /**
     * Runs after the upload with the lock held. fetching is cleared first so that the flush below
     * can start a new upload.
     */
    private synchronized void removeSent(Set sent) {
        fetching = false;
        SharedPreferences.Editor editor = prefs.edit();
        for (String key : (Set<String>) sent) {
            editor.remove(key);
        }
        editor.apply();
        for (Iterator it = events.iterator(); it.hasNext();) {
            Event e = (Event) it.next();
            // Besides uploaded events, expired ones are pruned from the list here.
            if (e.isExpired() || sent.contains(e.key)) {
                it.remove();
            }
        }
        if (pendingRefresh) {
            pendingRefresh = false;
            flushPending();
        }
    }

    /**
     * Load events persisted in this and previous sessions.
     */
    private synchronized void loadStored() {
        SharedPreferences.Editor editor = prefs.edit();

        // Records that fail to parse or have expired are deleted from storage as they are read.
        for (Map.Entry entry : prefs.getAll().entrySet()) {
            Event e = Event.parse((String) entry.getKey(), (String) entry.getValue());
            if (e == null || e.isExpired()) {
                editor.remove((String) entry.getKey());
            } else {
                events.add(e);
            }
        }

        // Sorting by timestamp puts the oldest first, matching the order in which addEvent
        // appends.
        Collections.sort(events);

        // Check for overflow.
        if (events.size() > 256) {
            // Keeps the newest 256. With 300 stored events, the first 44 are removed from storage,
            // and clearing the subList removes them from the list too.
            List oldest = events.subList(0, events.size() - 256);
            for (Event e : (List<Event>) oldest) {
                editor.remove(e.key);
            }
            oldest.clear();
        }

        editor.apply();

        // Process persisted events.
        flushPending();
    }

    /**
     * While an upload is in flight, this only records that another pass is needed; removeSent runs
     * that pass when the upload finishes. So at most one upload task runs at a time.
     */
    private void flushPending() {
        if (fetching) {
            pendingRefresh = true;
            return;
        }

        final List records = new ArrayList();
        for (Event e : (List<Event>) events) {
            if (e.state == EventState.SEND_NOW
                || (e.state == EventState.SEND_SOON && e.getAge() > e.getMaxAge())) {
                records.add(e.toRecord());
            }
        }

        if (!records.isEmpty()) {
            fetching = true;
            new BackgroundTask() {
                @Override
                protected final Object doInBackground() {
                    return sendBatch(client, records);
                }

                @Override
                protected final void onPostExecute(Object o) {
                    removeSent((Set) o);
                }
            }.execute();
        }
    }

    /**
     * Searches newest first. Returns null when the key was never issued, was evicted or was
     * already uploaded, and every caller then does nothing.
     */
    private Event findEvent(String key) {
        for (int i = events.size() - 1; i >= 0; --i) {
            if (((Event) events.get(i)).key.equals(key)) {
                return (Event) events.get(i);
            }
        }
        return null;
    }

    final synchronized String addEvent(AdId adId, Ads.AdInfo.Type type) {
        Ads.AdInfo adInfo = AdInfoResolver.resolve(adId, type);
        if (adInfo == null) {
            return null;
        }
        // At capacity the oldest event is evicted along with its stored record, so the list never
        // exceeds 256.
        if (events.size() == 256) {
            prefs.edit().remove(((Event) events.remove(0)).key).apply();
        }
        Event e = Event.create(adInfo);
        events.add(e);
        persistEvent(e);
        // Callers pass this key to the other methods; null means the ad could not be resolved and
        // no event exists.
        return e.key;
    }

    final synchronized void requestSend(String key) {
        Event e = findEvent(key);
        if (e == null) {
            return;
        }
        // Moving to SEND_NOW makes persistEvent store the event and start a flush.
        e.state = EventState.SEND_NOW;
        persistEvent(e);
    }

    final synchronized void markLoaded(String key, ByteString res) {
        Event e = findEvent(key);
        if (e == null) {
            return;
        }
        // LOADED is not persisted, so this result exists only in memory until a later state change
        // writes the event.
        e.state = EventState.LOADED;
        e.applyResult(res, Mediation.ResultStatus.LOADED);
        persistEvent(e);
    }

    final synchronized void markLoadedWith(String key, ByteString res, MediationOutcome status) {
        Event e = findEvent(key);
        if (e == null) {
            return;
        }
        // Adds a result without changing state, so it is stored only if the event is already
        // SEND_SOON or SEND_NOW.
        e.applyResult(res, status.toResultStatus());
        persistEvent(e);
    }

    final synchronized void setDetail(String key, String detail) {
        Event e = findEvent(key);
        if (e == null) {
            return;
        }
        e.data.setDetail(detail);
        persistEvent(e);
    }

    final synchronized void markSoon(String key) {
        Event e = findEvent(key);
        if (e == null) {
            return;
        }
        // Load time is measured from creation; an event created at T and marked here at T+2000 ms
        // gets 2000.
        e.data.setLoadTimeMillis((int) (System.currentTimeMillis() - e.data.getTimestamp()));
        e.state = EventState.SEND_SOON;
        persistEvent(e);
    }

    final synchronized void markShown(String key, ByteString res) {
        Event e = findEvent(key);
        if (e == null) {
            return;
        }
        e.applyResult(res, Mediation.ResultStatus.SHOWN);
        persistEvent(e);
    }

    final synchronized void markFinished(String key, ByteString res, MediationOutcome status) {
        Event e = findEvent(key);
        if (e == null) {
            return;
        }
        e.applyResult(res, status.toResultStatus());
        // Final result; moving to SEND_NOW makes persistEvent start a flush.
        e.state = EventState.SEND_NOW;
        persistEvent(e);
    }

    final synchronized void recordDwell(String key) {
        Event e = findEvent(key);
        if (e == null) {
            return;
        }
        // Show delay counts from the end of loading. With load time 2000 and this call at T+5000,
        // it is 5000 − 2000 = 3000 ms.
        long createTimestamp = e.data.getTimestamp() + e.data.getLoadTimeMillis();
        e.data.setShowDelayMillis((int) (System.currentTimeMillis() - createTimestamp));
        persistEvent(e);
    }

    final synchronized void markTimeout(String key, ByteString res) {
        Event e = findEvent(key);
        if (e == null) {
            return;
        }
        e.applyResult(res, Mediation.ResultStatus.TIMEOUT);
        persistEvent(e);
    }

    final synchronized void recordDuration(String key) {
        Event e = findEvent(key);
        if (e == null) {
            return;
        }
        long createTimestamp = e.data.getTimestamp() + e.data.getLoadTimeMillis();
        // Duration is in whole seconds from the same point; a call at T+62000 with load time 2000
        // gives 60. The event then becomes SEND_NOW and is uploaded.
        e.data.setDurationSeconds((int) ((System.currentTimeMillis() - createTimestamp) / 1000));
        e.state = EventState.SEND_NOW;
        persistEvent(e);
    }
}
