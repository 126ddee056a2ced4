/*
 * Tracks chat turns keyed by sequence number, one pending outgoing message, and a clear watermark
 * below which turns are discarded. start records the pending message along with the watermark at
 * that moment. sequence or merge later attaches the server sequence, and merge folds pages of
 * turns in, resolving the pending message when a turn's id equals its requestId. clearThrough and
 * merge both trim turns at or below the watermark.
 */
package fun.brinolia.catatin;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

final class NativeChatState {
    private final TreeMap<Long, JSONObject> turns = new TreeMap<>();
    private JSONObject pending;
    /**
     * Only ever raised, through Math.max, until reset sets it back to 0.
     */
    private long clearedThrough;

    JSONObject pending() { return pending; }
    /**
     * Returns a fresh list in ascending sequence order; the JSONObjects inside are the stored
     * instances.
     */
    List<JSONObject> turns() { return new ArrayList<>(turns.values()); }
    long clearedThrough() { return clearedThrough; }

    void reset() {
        turns.clear();
        pending = null;
        clearedThrough = 0L;
    }

    void start(JSONObject op) throws Exception {
        pending = op;
        // Stamping the watermark lets merge later tell whether a clear happened after this message
        // was started.
        pending.put("clearWatermark", clearedThrough);
    }

    /**
     * The op is accepted only if it has the same userId, a UUID-shaped requestId, and a non-blank
     * message of at most 8000 characters. Otherwise the current pending value is left unchanged.
     */
    void restore(JSONObject op, String userId) {
        if (op == null || !userId.equals(op.optString("userId"))
                || !op.optString("requestId").matches("[a-fA-F0-9]{8}-[a-fA-F0-9]{4}-[a-fA-F0-9]{4}-[a-fA-F0-9]{4}-[a-fA-F0-9]{12}")
                || op.optString("message").trim().isEmpty()
                || op.optString("message").length() > 8000) return;
        pending = op;
    }

    void sequence(long sequence) throws Exception {
        if (pending != null && sequence > 0) pending.put("sequence", sequence);
    }

    void clearThrough(long boundary, boolean clearPending) {
        clearedThrough = Math.max(clearedThrough, boundary);
        // Inclusive headMap removes every turn at or below the watermark; with turns 3, 5 and 8
        // and a boundary of 5, only 8 remains.
        turns.headMap(clearedThrough, true).clear();
        // A pending message with no sequence (0) survives unless clearPending is true.
        if (pending != null && (clearPending || pending.optLong("sequence") > 0
                && pending.optLong("sequence") <= clearedThrough)) pending = null;
    }

    void merge(JSONObject page, boolean lastFullPage) throws Exception {
        // The page's watermark is applied first, so its own items at or below it are skipped.
        clearThrough(page.optLong("clearedThroughSequence"), false);
        boolean matched = false;
        JSONArray data = page.optJSONArray("data");
        for (int index = 0; data != null && index < data.length(); index++) {
            JSONObject item = data.getJSONObject(index);
            long sequence = item.optLong("sequence");
            if (sequence <= clearedThrough) continue;
            JSONObject current = turns.get(sequence);
            // a finished turn is never replaced by a stale pending copy
            if (current != null && !"pending".equals(current.optString("status"))
                    && "pending".equals(item.optString("status"))) item = current;
            turns.put(sequence, item);
            if (pending != null && item.optString("id").equals(pending.optString("requestId"))) {
                pending.put("sequence", sequence);
                if (!"pending".equals(item.optString("status"))) pending = null;
                matched = true;
            }
        }
        // An unmatched pending message is dropped only on the final page (nextCursor null) and
        // only if a clear happened after it started. For example, if it was started at watermark
        // 10 and the page clears through 12, it is dropped.
        if (pending != null && !matched && lastFullPage && page.isNull("nextCursor")
                && clearedThrough > pending.optLong("clearWatermark")) pending = null;
    }
}
