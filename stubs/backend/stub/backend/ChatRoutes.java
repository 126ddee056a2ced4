/*
 * Part of the backend stand-in (see StubServer): assistant chat history and stream, with the stand-in model.
 */
package stub.backend;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ChatRoutes {
    /** One user's turns in sequence order, the last sequence given and the clear boundary. */
    private static final class Chat {
        final List<JSONObject> turns = new ArrayList<>();
        long sequence;
        long clearedThrough;
    }

    private static final Map<String, Chat> CHATS = new HashMap<>();

    private ChatRoutes() {}

    static void register() {
        StubServer.route("GET", "/api/chat/history", ChatRoutes::history);
        StubServer.route("DELETE", "/api/chat/history", call -> {
            Chat chat = chat(call.active());
            if (!call.body().optBoolean("confirmed")) throw new Fail(400, "Konfirmasi diperlukan untuk membersihkan riwayat.");
            chat.clearedThrough = Math.max(chat.clearedThrough, chat.sequence);
            return new JSONObject().put("data", new JSONObject().put("throughSequence", chat.clearedThrough));
        });
        StubServer.route("POST", "/api/chat/stream", ChatRoutes::stream);
    }

    private static Chat chat(Store.User user) {
        return CHATS.computeIfAbsent(user.id, key -> new Chat());
    }

    /** The newest `limit` visible turns below the exclusive `before`, newest first. */
    private static Object history(Call call) throws Exception {
        Chat chat = chat(call.active());
        int limit;
        long before;
        try {
            limit = Math.max(1, Math.min(100, Integer.parseInt(call.query.getOrDefault("limit", "30"))));
            before = call.query("before") == null ? Long.MAX_VALUE : Long.parseLong(call.query("before"));
        } catch (NumberFormatException error) {
            throw new Fail(400, "Parameter riwayat tidak valid.");
        }
        JSONArray data = new JSONArray();
        long oldest = 0;
        boolean more = false;
        for (int i = chat.turns.size() - 1; i >= 0; i--) {
            JSONObject turn = chat.turns.get(i);
            long sequence = turn.getLong("sequence");
            if (sequence <= chat.clearedThrough) break;
            if (sequence >= before) continue;
            if (data.length() == limit) {
                more = true;
                break;
            }
            data.put(turn);
            oldest = sequence;
        }
        return new JSONObject().put("data", data)
                .put("nextCursor", more ? (Object) String.valueOf(oldest) : JSONObject.NULL)
                .put("clearedThroughSequence", chat.clearedThrough);
    }

    /**
     * Answers a message as server-sent events. A requestId already answered replays its stored turn
     * instead of asking the model again, so nothing is recorded twice.
     */
    private static Object stream(Call call) throws Exception {
        Store.User user = call.writer();
        JSONObject body = call.body();
        String requestId = call.requestId();
        String message = body.optString("message").trim();
        if (message.isEmpty() || message.length() > 8000) throw new Fail(400, "Pesan harus berisi 1 sampai 8.000 karakter.");
        Chat chat = chat(user);
        JSONObject turn = null;
        for (JSONObject item : chat.turns) if (item.getString("id").equals(requestId)) turn = item;
        if (turn == null) {
            StandInModel.Reply reply = StandInModel.answer(user, message);
            JSONArray toolCalls = new JSONArray();
            for (JSONObject toolCall : reply.toolCalls()) toolCalls.put(toolCall);
            turn = new JSONObject().put("id", requestId).put("sequence", ++chat.sequence).put("userMessage", message)
                    .put("assistantMessage", reply.text()).put("status", "completed").put("toolCalls", toolCalls)
                    .put("createdAt", java.time.Instant.now().toString());
            chat.turns.add(turn);
        }
        OutputStream output = call.stream("text/event-stream; charset=utf-8");
        send(output, new JSONObject().put("type", "start").put("historySequence", turn.getLong("sequence")));
        // The reply goes out a few words at a time, as a model streams it.
        String[] words = turn.getString("assistantMessage").split("(?<= )");
        for (int i = 0; i < words.length; i += 3) {
            StringBuilder delta = new StringBuilder();
            for (int j = i; j < Math.min(words.length, i + 3); j++) delta.append(words[j]);
            send(output, new JSONObject().put("type", "text-delta").put("delta", delta.toString()));
        }
        JSONArray toolCalls = turn.getJSONArray("toolCalls");
        for (int i = 0; i < toolCalls.length(); i++) {
            JSONObject report = toolCalls.getJSONObject(i).optJSONObject("report");
            if (report != null) send(output, new JSONObject().put("type", "tool-output-available")
                    .put("toolCallId", requestId + "-" + i).put("output", report));
        }
        output.write("data: [DONE]\n\n".getBytes(StandardCharsets.UTF_8));
        output.flush();
        return Call.STREAMED;
    }

    private static void send(OutputStream output, JSONObject event) throws Exception {
        output.write(("data: " + event + "\n\n").getBytes(StandardCharsets.UTF_8));
        output.flush();
    }
}
