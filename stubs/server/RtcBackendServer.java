// Replacement for the RTC calling SDK's business backend (not available): a small HTTP server on loopback (JDK
// com.sun.net.httpserver) serving what com.jalvevan.rtc.signaling.SignalingClient calls: PUT /refreshToken,
// POST /webrtc/private/*, POST /webrtc/group/* and GET /webrtc/group/info. Each answer is HTTP 200 with
// {"code","message","data"}; code 200 is success, 401 a missing or stale accessToken header, other codes a refusal.
//
// Java API for the host app's part (example, tests):
//   new RtcBackendServer(port) (0: a free port), start(), baseUrl(), stop();
//   login(userId) -> {accessToken, refreshToken} of a new device of that user; refresh(refreshToken) -> the same with
//   a new accessToken (the old one then gets 401), as PUT /refreshToken answers {"accessToken","refreshToken"};
//   takePushes(userId) drains the pushes queued for the user's first device, takePushes(refreshToken) for any device:
//   RtcMessage JSON strings {"id","sendId","recvId","groupId","type","content","selfSend"}, content always a string;
//   the host app forwards 1xx with forwardPrivateRtcMessage and 2xx with forwardGroupRtcMessage.
//   A push to a user goes to all the user's devices; the echo of an accept, reject or cancel (selfSend=true) goes to
//   the acting user's other devices.
//   Group invitees who do not answer within the invite timeout (setInviteTimeoutMillis, default 60 s), or at once
//   through expireGroupInvites(groupId), are reported with 203 {"userIds":[...]} to them and to the call's members.
package server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class RtcBackendServer {

    /** A refusal: answered as {"code": code, "message": message}. */
    private static class Refusal extends RuntimeException {
        final int code;

        Refusal(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private static class Device {
        final long userId;
        final String refreshToken = UUID.randomUUID().toString();
        String accessToken = UUID.randomUUID().toString();
        final Deque<String> pushes = new ArrayDeque<>();

        Device(long userId) {
            this.userId = userId;
        }
    }

    private static class PrivateCall {
        final long caller;
        final long callee;
        boolean chatting;

        PrivateCall(long caller, long callee) {
            this.caller = caller;
            this.callee = callee;
        }

        long other(long userId) {
            return userId == caller ? callee : caller;
        }
    }

    private static class GroupCall {
        final long groupId;
        long startTime;
        /** Every member invited so far, by id: GroupUserInfo objects, device state kept up to date. */
        final Map<Long, JsonObject> members = new LinkedHashMap<>();
        final Set<Long> inCall = new LinkedHashSet<>();
        /** Invitees still ringing, with the time they were invited. */
        final Map<Long, Long> ringing = new LinkedHashMap<>();

        GroupCall(long groupId) {
            this.groupId = groupId;
        }
    }

    private final Gson gson = new Gson();
    private final HttpServer http;
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "rtc-backend-timer");
        thread.setDaemon(true);
        return thread;
    });
    private final Map<Long, List<Device>> devices = new HashMap<>();
    private final Map<Long, PrivateCall> privateCalls = new HashMap<>();
    private final Map<Long, GroupCall> groupCalls = new HashMap<>();
    private long nextMessageId = 1;
    private long inviteTimeoutMillis = 60_000;

    public RtcBackendServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
    }

    public void start() {
        http.start();
    }

    public void stop() {
        http.stop(0);
        timer.shutdownNow();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public synchronized String[] login(long userId) {
        Device device = new Device(userId);
        devices.computeIfAbsent(userId, id -> new ArrayList<>()).add(device);
        return new String[]{device.accessToken, device.refreshToken};
    }

    /** A new accessToken for the device of this refreshToken, or null when there is no such device. */
    public synchronized String[] refresh(String refreshToken) {
        Device device = byRefreshToken(refreshToken);
        if (device == null) {
            return null;
        }
        device.accessToken = UUID.randomUUID().toString();
        return new String[]{device.accessToken, device.refreshToken};
    }

    public synchronized List<String> takePushes(long userId) {
        List<Device> own = devices.get(userId);
        return own == null ? new ArrayList<>() : drain(own.get(0));
    }

    public synchronized List<String> takePushes(String refreshToken) {
        Device device = byRefreshToken(refreshToken);
        return device == null ? new ArrayList<>() : drain(device);
    }

    public synchronized void setInviteTimeoutMillis(long millis) {
        inviteTimeoutMillis = millis;
    }

    public synchronized void expireGroupInvites(long groupId) {
        GroupCall call = groupCalls.get(groupId);
        if (call != null) {
            expireInvites(call, Long.MAX_VALUE);
        }
    }

    // ==================== HTTP ====================

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, Object> reply = new LinkedHashMap<>();
        try {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Object data;
            synchronized (this) {
                data = route(exchange, body);
            }
            reply.put("code", 200);
            reply.put("message", "ok");
            reply.put("data", data);
        } catch (Refusal refusal) {
            reply.put("code", refusal.code);
            reply.put("message", refusal.getMessage());
        } catch (RuntimeException e) {
            reply.put("code", 400);
            reply.put("message", "bad request: " + e.getMessage());
        }
        byte[] bytes = gson.toJson(reply).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private Object route(HttpExchange exchange, String body) {
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();
        if (method.equals("PUT") && path.equals("/refreshToken")) {
            String[] tokens = refresh(exchange.getRequestHeaders().getFirst("refreshToken"));
            if (tokens == null) {
                throw new Refusal(401, "refreshToken invalid");
            }
            return Map.of("accessToken", tokens[0], "refreshToken", tokens[1]);
        }
        Device device = null;
        for (List<Device> own : devices.values()) {
            for (Device d : own) {
                if (d.accessToken.equals(exchange.getRequestHeaders().getFirst("accessToken"))) {
                    device = d;
                }
            }
        }
        if (device == null) {
            throw new Refusal(401, "accessToken expired");
        }
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        if (path.startsWith("/webrtc/private/") && method.equals("POST")) {
            privateCall(device, path.substring(16), Long.parseLong(require(query, "uid")), query, body);
            return null;
        }
        if (path.startsWith("/webrtc/group/")) {
            JsonObject json = body.isEmpty() ? new JsonObject() : JsonParser.parseString(body).getAsJsonObject();
            long groupId = query.containsKey("groupId") ? Long.parseLong(query.get("groupId")) : json.get("groupId").getAsLong();
            if (method.equals("GET") && path.equals("/webrtc/group/info")) {
                return groupInfo(device, groupId);
            }
            if (method.equals("POST")) {
                groupCall(device, path.substring(14), groupId, json);
                return null;
            }
        }
        throw new Refusal(404, "no such endpoint: " + method + " " + path);
    }

    // ==================== private calls ====================

    private void privateCall(Device device, String action, long uid, Map<String, String> query, String body) {
        long me = device.userId;
        PrivateCall call = privateCalls.get(me);
        if (action.equals("setup")) {
            String mode = require(query, "mode");
            if (!mode.equals("video") && !mode.equals("voice")) {
                throw new Refusal(400, "mode must be video or voice");
            }
            if (uid == me || !devices.containsKey(uid)) {
                throw new Refusal(404, "user " + uid + " not found");
            }
            if (busy(me)) {
                throw new Refusal(409, "you are already in a call");
            }
            if (busy(uid)) {
                throw new Refusal(409, "对方正忙");
            }
            call = new PrivateCall(me, uid);
            privateCalls.put(me, call);
            privateCalls.put(uid, call);
            push(device, uid, null, mode.equals("video") ? 101 : 100, null, false);
            return;
        }
        if (call == null || call.other(me) != uid) {
            throw new Refusal(404, "no call with user " + uid);
        }
        switch (action) {
            case "accept":
            case "reject":
                if (call.callee != me || call.chatting) {
                    throw new Refusal(409, "the call is not ringing on this side");
                }
                if (action.equals("accept")) {
                    call.chatting = true;
                } else {
                    endPrivateCall(call);
                }
                push(device, uid, null, action.equals("accept") ? 102 : 103, null, true);
                break;
            case "cancel":
                if (call.caller != me || call.chatting) {
                    throw new Refusal(409, "the call is no longer ringing");
                }
                endPrivateCall(call);
                push(device, uid, null, 104, null, true);
                break;
            case "handup":
                endPrivateCall(call);
                push(device, uid, null, 106, null, false);
                break;
            case "failed":
                endPrivateCall(call);
                push(device, uid, null, 105, require(query, "reason"), false);
                break;
            case "offer":
            case "answer":
            case "candidate":
                if (!call.chatting) {
                    throw new Refusal(409, "the call has not been accepted");
                }
                JsonParser.parseString(body).getAsJsonObject();
                push(device, uid, null, action.equals("offer") ? 107 : action.equals("answer") ? 108 : 109, body, false);
                break;
            case "heartbeat":
                break;
            default:
                throw new Refusal(404, "no such endpoint: " + action);
        }
    }

    private void endPrivateCall(PrivateCall call) {
        privateCalls.remove(call.caller);
        privateCalls.remove(call.callee);
    }

    private boolean busy(long userId) {
        if (privateCalls.containsKey(userId)) {
            return true;
        }
        for (GroupCall call : groupCalls.values()) {
            if (call.inCall.contains(userId)) {
                return true;
            }
        }
        return false;
    }

    // ==================== group calls ====================

    private void groupCall(Device device, String action, long groupId, JsonObject body) {
        long me = device.userId;
        GroupCall call = groupCalls.get(groupId);
        if (action.equals("setup")) {
            if (call != null) {
                throw new Refusal(409, "a call of group " + groupId + " is already on");
            }
            if (busy(me)) {
                throw new Refusal(409, "you are already in a call");
            }
            call = new GroupCall(groupId);
            call.inCall.add(me);
            groupCalls.put(groupId, call);
            invite(device, call, body.getAsJsonArray("userInfos"));
            return;
        }
        if (call == null || !call.members.containsKey(me)) {
            throw new Refusal(404, "no call of group " + groupId + " for you");
        }
        boolean inCall = call.inCall.contains(me);
        switch (action) {
            case "accept":
            case "reject":
                if (call.ringing.remove(me) == null) {
                    throw new Refusal(409, "the call is not ringing for you");
                }
                List<Long> others = new ArrayList<>(call.inCall);
                if (action.equals("accept")) {
                    call.inCall.add(me);
                    if (call.startTime == 0) {
                        call.startTime = System.currentTimeMillis();
                    }
                }
                String offering = action.equals("accept") ? gson.toJson(others) : null;
                for (long id : others) {
                    push(device, id, call, action.equals("accept") ? 201 : 202, offering, false);
                }
                echo(device, call, action.equals("accept") ? 201 : 202, offering);
                break;
            case "cancel":
                groupCalls.remove(groupId);
                for (long id : participants(call)) {
                    if (id != me) {
                        push(device, id, call, 204, null, false);
                    }
                }
                echo(device, call, 204, null);
                break;
            case "quit":
                if (!call.inCall.remove(me)) {
                    throw new Refusal(409, "you are not in the call");
                }
                for (long id : call.inCall) {
                    push(device, id, call, 205, null, false);
                }
                if (call.inCall.isEmpty()) {
                    groupCalls.remove(groupId);
                    for (long id : call.ringing.keySet()) {
                        push(device, id, call, 204, null, false);
                    }
                }
                break;
            case "join":
                if (inCall || call.inCall.isEmpty()) {
                    throw new Refusal(409, inCall ? "you are already in the call" : "the call is over");
                }
                call.ringing.remove(me);
                for (long id : call.inCall) {
                    push(device, id, call, 207, call.members.get(me).toString(), false);
                }
                call.inCall.add(me);
                break;
            case "invite":
                requireInCall(inCall);
                invite(device, call, body.getAsJsonArray("userInfos"));
                break;
            case "offer":
            case "answer":
            case "candidate":
                requireInCall(inCall);
                long target = body.get("userId").getAsLong();
                if (!call.inCall.contains(target)) {
                    throw new Refusal(409, "user " + target + " is not in the call");
                }
                JsonElement sdp = body.get(action);
                String content = sdp.isJsonPrimitive() ? sdp.getAsString() : sdp.toString();
                push(device, target, call, action.equals("offer") ? 208 : action.equals("answer") ? 209 : 210, content, false);
                break;
            case "device":
                requireInCall(inCall);
                JsonObject state = new JsonObject();
                for (String key : new String[]{"isCamera", "isMicroPhone", "isShareScreen"}) {
                    state.addProperty(key, body.get(key).getAsBoolean());
                    call.members.get(me).addProperty(key, body.get(key).getAsBoolean());
                }
                for (long id : call.inCall) {
                    if (id != me) {
                        push(device, id, call, 211, state.toString(), false);
                    }
                }
                break;
            case "heartbeat":
                requireInCall(inCall);
                break;
            default:
                throw new Refusal(404, "no such endpoint: " + action);
        }
    }

    /**
     * Adds the users that are neither in the call nor ringing: 200 to each (content: the members in the call or ringing),
     * 206 to the others there (content: the new ones), and the timer of their 203.
     */
    private void invite(Device device, GroupCall call, JsonArray userInfos) {
        JsonArray added = new JsonArray();
        Set<Long> addedIds = new LinkedHashSet<>();
        for (JsonElement element : userInfos) {
            JsonObject info = element.getAsJsonObject().deepCopy();
            long id = (info.has("id") ? info.get("id") : info.get("userId")).getAsLong();
            if (id == device.userId) {
                call.members.putIfAbsent(id, info);
            } else if (!call.inCall.contains(id) && !call.ringing.containsKey(id)) {
                call.members.put(id, info);
                call.ringing.put(id, System.currentTimeMillis());
                addedIds.add(id);
                added.add(info);
            }
        }
        JsonObject self = new JsonObject();
        self.addProperty("id", device.userId);
        call.members.putIfAbsent(device.userId, self);
        if (addedIds.isEmpty()) {
            return;
        }
        List<JsonObject> present = new ArrayList<>();
        for (long id : participants(call)) {
            present.add(call.members.get(id));
        }
        for (long id : participants(call)) {
            if (addedIds.contains(id)) {
                push(device, id, call, 200, gson.toJson(present), false);
            } else if (id != device.userId) {
                push(device, id, call, 206, added.toString(), false);
            }
        }
        long timeout = inviteTimeoutMillis;
        timer.schedule(() -> {
            synchronized (this) {
                if (groupCalls.get(call.groupId) == call) {
                    expireInvites(call, System.currentTimeMillis() - timeout);
                }
            }
        }, timeout, TimeUnit.MILLISECONDS);
    }

    /** The members in the call, then those ringing. */
    private static Set<Long> participants(GroupCall call) {
        Set<Long> ids = new LinkedHashSet<>(call.inCall);
        ids.addAll(call.ringing.keySet());
        return ids;
    }

    /** 203 for the invitees ringing since before this time, to them and to the members in the call. */
    private void expireInvites(GroupCall call, long invitedBefore) {
        List<Long> expired = new ArrayList<>();
        call.ringing.entrySet().removeIf(e -> e.getValue() <= invitedBefore && expired.add(e.getKey()));
        if (expired.isEmpty()) {
            return;
        }
        String content = gson.toJson(Map.of("userIds", expired));
        Set<Long> told = new LinkedHashSet<>(expired);
        told.addAll(call.inCall);
        for (long id : told) {
            pushTo(id, message(null, id, call.groupId, 203, content, false));
        }
    }

    private Object groupInfo(Device device, long groupId) {
        GroupCall call = groupCalls.get(groupId);
        if (call == null || !call.members.containsKey(device.userId)) {
            throw new Refusal(404, "no call of group " + groupId + " for you");
        }
        List<JsonObject> infos = new ArrayList<>();
        for (long id : call.inCall) {
            infos.add(call.members.get(id));
        }
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("groupId", groupId);
        data.put("startTime", call.startTime);
        data.put("userInfos", infos);
        return JsonParser.parseString(gson.toJson(data));
    }

    private static void requireInCall(boolean inCall) {
        if (!inCall) {
            throw new Refusal(409, "you are not in the call");
        }
    }

    // ==================== pushes ====================

    /** Queues a message from this device's user to every device of recvId; with echo, also to the sender's other devices. */
    private void push(Device from, long recvId, GroupCall call, int type, String content, boolean echo) {
        Long groupId = call == null ? null : call.groupId;
        pushTo(recvId, message(from.userId, recvId, groupId, type, content, false));
        if (echo) {
            echo(from, recvId, groupId, type, content);
        }
    }

    private void echo(Device from, GroupCall call, int type, String content) {
        echo(from, from.userId, call.groupId, type, content);
    }

    private void echo(Device from, long recvId, Long groupId, int type, String content) {
        String json = message(from.userId, recvId, groupId, type, content, true);
        for (Device d : devices.get(from.userId)) {
            if (d != from) {
                d.pushes.add(json);
            }
        }
    }

    private void pushTo(long userId, String json) {
        for (Device d : devices.getOrDefault(userId, List.of())) {
            d.pushes.add(json);
        }
    }

    private String message(Long sendId, long recvId, Long groupId, int type, String content, boolean selfSend) {
        Map<String, Object> message = new LinkedHashMap<>();
        message.put("id", nextMessageId++);
        message.put("sendId", sendId);
        message.put("recvId", recvId);
        message.put("groupId", groupId);
        message.put("type", type);
        message.put("content", content);
        message.put("selfSend", selfSend);
        return gson.toJson(message);
    }

    private static List<String> drain(Device device) {
        List<String> pushes = new ArrayList<>(device.pushes);
        device.pushes.clear();
        return pushes;
    }

    private Device byRefreshToken(String refreshToken) {
        for (List<Device> own : devices.values()) {
            for (Device d : own) {
                if (d.refreshToken.equals(refreshToken)) {
                    return d;
                }
            }
        }
        return null;
    }

    private static String require(Map<String, String> query, String name) {
        String value = query.get(name);
        if (value == null) {
            throw new Refusal(400, "missing " + name);
        }
        return value;
    }
}
