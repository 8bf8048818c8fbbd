/*
 * Wraps the game server's JSON-over-HTTP API for Android callers and keeps the server account id
 * in SharedPreferences. Each public method checks local state where needed, builds a JSON body and
 * passes it to request(). request() runs the call on a fresh background thread and hands the
 * outcome to the main thread through post(). Register and login store the returned id, and most
 * later calls send it as "id" and fail at once while it is 0. Typed wrapper callbacks parse the
 * raw JSON into item objects such as RankItem, DuelItem and FriendItem before calling the caller's
 * own interface.
 */
package com.e123;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Used as a process-wide singleton through get(), so every caller shares one main-thread Handler
 * and one preferences file.
 */
public class NetManager {
    /**
     * Default server root; request() appends each endpoint path to it unless the shelter60.server
     * system property supplies another root.
     */
    public static final String BASE = "http://203.0.113.10:8080";
    /**
     * Milliseconds allowed to open the socket; exceeding it surfaces as a SocketTimeoutException,
     * which friendlyError turns into the timeout message.
     */
    private static final int CONNECT_TIMEOUT = 8000;
    /**
     * Milliseconds a blocked read may wait for data before it fails the same way as a connect
     * timeout.
     */
    private static final int READ_TIMEOUT = 12000;

    // 本地账号 ↔ 服务器账号 映射（存本地）。0 表示未登录服务器账号。
    private static final String PREF = "shelter60_net";
    /**
     * Key holding the server id as an int; a missing key reads back as 0, which every id check (id
     * <= 0) treats as not logged in.
     */
    private static final String KEY_UID = "server_id";

    /**
     * Holds the application context rather than the one passed in, so the long-lived singleton
     * does not keep an Activity alive.
     */
    private final Context appCtx;
    /**
     * Bound to the main looper so that post() can run callbacks on the UI thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Created lazily by get() and never reset.
     */
    private static NetManager instance;

    /**
     * Synchronized so that two threads racing on the first call still create only one instance;
     * ctx matters only on that first call and is ignored afterwards.
     */
    public static synchronized NetManager get(Context ctx) {
        if (instance == null) instance = new NetManager(ctx);
        return instance;
    }

    /**
     * Package-private, so code outside the package must go through get().
     */
    NetManager(Context ctx) {
        this.appCtx = ctx.getApplicationContext();
    }

    /**
     * Returns 0 when nothing is stored or after clearServerId().
     */
    public int getServerId() {
        return appCtx.getSharedPreferences(PREF, Context.MODE_PRIVATE).getInt(KEY_UID, 0);
    }

    /**
     * apply() writes to disk in the background, but the new value is visible to getServerId()
     * immediately.
     */
    public void setServerId(int id) {
        appCtx.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit().putInt(KEY_UID, id).apply();
    }

    /**
     * After removal getServerId() falls back to 0, so every account-bound call fails locally until
     * the next register or login.
     */
    public void clearServerId() {
        appCtx.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit().remove(KEY_UID).apply();
    }

    // ===== 回调接口：回到主线程执行 =====
    public interface Callback { void onResult(boolean ok, JSONObject data, String msg); }

    // ===== 内部：POST/GET 到服务器（后台线程），结果回主线程 =====
    private void request(final String method, final String path, final JSONObject body,
                         final Callback cb) {
        // Each request gets its own thread with no queue, so several calls in flight may finish
        // and report back in any order.
        new Thread(new Runnable() {
            @Override public void run() {
                HttpURLConnection conn = null;
                try {
                    // the server address is a setting: -Dshelter60.server=http://127.0.0.1:PORT
                    URL url = new URL(System.getProperty("shelter60.server", BASE) + path);
                    // Opening the connection does not contact the server yet; the socket is opened
                    // by getOutputStream() or getResponseCode().
                    conn = (HttpURLConnection) url.openConnection();
                    conn.setRequestMethod(method);
                    conn.setConnectTimeout(CONNECT_TIMEOUT);
                    conn.setReadTimeout(READ_TIMEOUT);
                    conn.setRequestProperty("Accept", "application/json");
                    // Only calls with a body write one; ping, announce and the leaderboards pass
                    // null and send a plain GET.
                    if (body != null) {
                        conn.setDoOutput(true);
                        conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                        // The body is encoded first so its exact byte length is known for
                        // fixed-length streaming, which sends a Content-Length header instead of
                        // buffering the body.
                        byte[] payload = body.toString().getBytes("UTF-8");
                        conn.setFixedLengthStreamingMode(payload.length);
                        OutputStream os = conn.getOutputStream();
                        os.write(payload);
                        os.flush();
                        os.close();
                    }
                    // Blocks until the status line arrives, under the connect and read timeouts
                    // set above.
                    int code = conn.getResponseCode();
                    // 2xx bodies come from the input stream and all others from the error stream,
                    // which can be null when the server sent no body; readAll then returns "" and
                    // the parse below fails.
                    String text = readAll(code >= 200 && code < 300 ? conn.getInputStream()
                                                                    : conn.getErrorStream());
                    // Stays null when the body is not a JSON object, for example an HTML error
                    // page or an empty body.
                    JSONObject json = null;
                    try {
                        json = new JSONObject(text);
                    } catch (Exception ignore) {
                        // 返回了非 JSON：走下面的通用错误分支
                    }
                    // A non-2xx status whose body is valid JSON does not stop here; it goes
                    // through the "ok" check below, so the server's own msg still reaches the
                    // caller.
                    if (json == null) {
                        // 服务器异常（返回 HTML 错误页、非 JSON 等）
                        post(cb, false, null, "服务器返回异常");
                        return;
                    }
                    // Success is decided only by the JSON "ok" flag, not by the HTTP status, and a
                    // missing flag counts as failure.
                    boolean ok = json.optBoolean("ok", false);
                    // A successful reply without msg yields "", and a failed one without msg gets
                    // the generic failure text.
                    String msg = json.optString("msg", ok ? "" : "服务器返回失败");
                    // The full JSON object is passed as data whether ok is true or false.
                    post(cb, ok, json, msg);
                } catch (Exception e) {
                    // 网络/服务器问题：把底层错误转成玩家能看懂的中文
                    post(cb, false, null, friendlyError(e));
                } finally {
                    // Runs on every path, including the early return for non-JSON replies, so the
                    // connection is always released.
                    if (conn != null) conn.disconnect();
                }
            }
        }, "net-thread").start();
    }

    // 把常见网络异常转为中文提示
    private static String friendlyError(Exception e) {
        // getMessage() may return null; turning it into "" lets the contains() checks below run
        // without a NullPointerException.
        String m = e.getMessage() == null ? "" : e.getMessage();
        String cls = e.getClass().getSimpleName();
        // Checks run top to bottom and the first match wins, matching on either the exception's
        // simple class name or its message text.
        if (cls.contains("UnknownHost") || m.contains("Unable to resolve host")) {
            return "无法解析服务器地址，请检查网络";
        }
        // Because this branch comes before the next, a SocketTimeoutException whose message also
        // says "Failed to connect" still gets the timeout text.
        if (cls.contains("SocketTimeout") || m.contains("timed out")) {
            return "连接服务器超时，请检查网络后重试";
        }
        if (cls.contains("ConnectException") || m.contains("Connection refused")
                || m.contains("Failed to connect")) {
            return "无法连接服务器，请检查网络";
        }
        // Fallback, for example an IOException with no message becomes the prefix followed by
        // "IOException".
        return "网络错误：" + (m.isEmpty() ? cls : m);
    }

    /**
     * readLine() drops line breaks and lines are joined with no separator; for JSON that only
     * removes whitespace between tokens, because strings cannot hold raw newlines.
     */
    private static String readAll(InputStream in) {
        // A null stream, such as an error stream with no body, reads as empty text.
        if (in == null) return "";
        StringBuilder sb = new StringBuilder();
        try {
            BufferedReader r = new BufferedReader(new InputStreamReader(in, "UTF-8"));
            String line;
            while ((line = r.readLine()) != null) sb.append(line);
            r.close();
        } catch (Exception ignore) {
            // 流读取失败：返回已读到的部分
        }
        // After a read error this returns whatever was read before it, which usually fails to
        // parse and takes the generic error branch.
        return sb.toString();
    }

    /**
     * A null callback makes the call fire-and-forget, but the request still runs. Results are
     * queued on the main looper, so even local validation failures reach cb only after the current
     * main-thread work finishes.
     */
    private void post(final Callback cb, final boolean ok, final JSONObject data, final String msg) {
        if (cb == null) return;
        main.post(new Runnable() {
            @Override public void run() { cb.onResult(ok, data, msg); }
        });
    }

    // ===== 对外API =====

    /** 连通自检 */
    public void ping(Callback cb) { request("GET", "/ping", null, cb); }

    /** 注册：成功后服务器返回 id，自动落到 getServerId() */
    public void register(String username, String password, final Callback cb) {
        // Any exception while building the body becomes a "参数错误" failure delivered on the main
        // thread.
        try {
            JSONObject b = new JSONObject();
            b.put("username", username);
            b.put("password", password);
            // This wrapper already runs on the main thread because request() posts to it; it
            // stores the id before forwarding, so the caller's callback can at once make calls
            // that need getServerId().
            request("POST", "/register", b, new Callback() {
                @Override public void onResult(boolean ok, JSONObject data, String msg) {
                    if (ok && data != null && data.has("id")) {
                        // optInt falls back to 0 for a non-numeric id, and storing 0 leaves the
                        // app logged out.
                        setServerId(data.optInt("id", 0));
                    }
                    // The caller receives the server's ok, data and msg unchanged.
                    if (cb != null) cb.onResult(ok, data, msg);
                }
            });
        } catch (Exception e) {
            if (cb != null) post(cb, false, null, "参数错误");
        }
    }

    /** 登录：成功后把服务器给的 id 存为本地账号的 server_id */
    public void login(String username, String password, final Callback cb) {
        // Same flow as register but posts to /login; a successful reply with an id overwrites any
        // previously stored server id.
        try {
            JSONObject b = new JSONObject();
            b.put("username", username);
            b.put("password", password);
            // On success the wrapper records the server's id before passing the result on.
            request("POST", "/login", b, new Callback() {
                @Override public void onResult(boolean ok, JSONObject data, String msg) {
                    if (ok && data != null && data.has("id")) {
                        setServerId(data.optInt("id", 0));
                    }
                    if (cb != null) cb.onResult(ok, data, msg);
                }
            });
        } catch (Exception e) {
            if (cb != null) post(cb, false, null, "参数错误");
        }
    }

    /** 改名 */
    public void rename(String newName, String password, Callback cb) {
        // The stored id is checked before any network traffic; without a positive id the call
        // fails locally.
        int id = getServerId();
        if (id <= 0) {
            if (cb != null) post(cb, false, null, "尚未登录服务器账号");
            return;
        }
        try {
            JSONObject b = new JSONObject();
            b.put("id", id);
            b.put("password", password);
            b.put("newUsername", newName);
            // The body carries the stored id, the supplied password and newUsername.
            request("POST", "/rename", b, cb);
        } catch (Exception e) {
            if (cb != null) post(cb, false, null, "参数错误");
        }
    }

    /** 上报战绩 */
    public void report(RecordData d, Callback cb) {
        // Needs a stored positive id, like rename.
        int id = getServerId();
        if (id <= 0) {
            if (cb != null) post(cb, false, null, "尚未登录服务器账号");
            return;
        }
        try {
            JSONObject b = new JSONObject();
            b.put("id", id);
            // A null record sends only the id; otherwise writeTo adds every RecordData field to
            // the same body.
            if (d != null) d.writeTo(b);
            request("POST", "/report", b, cb);
        } catch (Exception e) {
            if (cb != null) post(cb, false, null, "参数错误");
        }
    }

    /** 同步当前头衔与已拥有头衔 */
    public void setTitles(String currentTitle, String ownedTitles, Callback cb) {
        // Shortest overload: level and coins default to 0 and the chain continues, so
        // setTitles("A", "B", cb) finally sends level 0, coins 0, exp -1 and forceCoins 0.
        setTitles(currentTitle, ownedTitles, 0, 0, cb);
    }

    /** 同步头衔 + 等级 + 金币 */
    public void setTitles(String currentTitle, String ownedTitles, int level, int coins, Callback cb) {
        // Adds the -1 exp value that RecordData also uses for "not provided".
        setTitles(currentTitle, ownedTitles, level, coins, -1, cb);
    }

    /** 同步头衔 + 等级 + 金币 + 经验 */
    public void setTitles(String currentTitle, String ownedTitles, int level, int coins, int exp, Callback cb) {
        // Defaults forceCoins to false, which is sent as 0.
        setTitles(currentTitle, ownedTitles, level, coins, exp, false, cb);
    }

    /** 同步头衔 + 等级 + 金币 + 经验；forceCoins 以 1/0 传给服务器。 */
    public void setTitles(String currentTitle, String ownedTitles, int level, int coins, int exp, boolean forceCoins, Callback cb) {
        // Every overload ends here, so the login check and body layout live in one place.
        int id = getServerId();
        if (id <= 0) {
            if (cb != null) post(cb, false, null, "尚未登录服务器账号");
            return;
        }
        try {
            JSONObject b = new JSONObject();
            b.put("id", id);
            // Null titles become "" so that both keys are always present; org.json's put with a
            // null value removes the key instead of storing it.
            b.put("currentTitle", currentTitle == null ? "" : currentTitle);
            b.put("ownedTitles", ownedTitles == null ? "" : ownedTitles);
            b.put("level", level);
            b.put("coins", coins);
            b.put("exp", exp);
            // The boolean travels as the integer 1 or 0.
            b.put("forceCoins", forceCoins ? 1 : 0);
            request("POST", "/settitles", b, cb);
        } catch (Exception e) {
            if (cb != null) post(cb, false, null, "参数错误");
        }
    }

    /** 拉取公告 */
    public void announce(Callback cb) { request("GET", "/announce", null, cb); }

    /**
     * Checks run in order: a logged-out user with a blank code gets the login message, not the
     * empty-code message.
     */
    public void redeem(String code, Callback cb) {
        int id = getServerId();
        if (id <= 0) {
            if (cb != null) post(cb, false, null, "尚未登录服务器账号");
            return;
        }
        // Blank or whitespace-only codes are rejected locally.
        if (code == null || code.trim().isEmpty()) {
            if (cb != null) post(cb, false, null, "请输入兑换码");
            return;
        }
        try {
            JSONObject b = new JSONObject();
            b.put("id", id);
            // The code is trimmed before sending, so "  ABC " is sent as "ABC".
            b.put("code", code.trim());
            request("POST", "/redeem", b, cb);
        } catch (Exception e) {
            if (cb != null) post(cb, false, null, "参数错误");
        }
    }

    /** 拉取我的信息；不传密码，仅用 server_id。 */
    public void userInfo(Callback cb) {
        // Sends only the stored id, without a password.
        int id = getServerId();
        if (id <= 0) {
            if (cb != null) post(cb, false, null, "尚未登录服务器账号");
            return;
        }
        try {
            JSONObject b = new JSONObject();
            b.put("id", id);
            request("POST", "/userinfo", b, cb);
        } catch (Exception e) {
            if (cb != null) post(cb, false, null, "参数错误");
        }
    }

    /** 拉指定 id 玩家的信息。 */
    public void userInfoById(int id, Callback cb) {
        // Does not need a stored id; it only checks that the target id is positive and then uses
        // the same endpoint as userInfo().
        if (id <= 0) {
            if (cb != null) post(cb, false, null, "玩家不存在");
            return;
        }
        try {
            JSONObject b = new JSONObject();
            b.put("id", id);
            request("POST", "/userinfo", b, cb);
        } catch (Exception e) {
            if (cb != null) post(cb, false, null, "参数错误");
        }
    }

    /** 排行榜：top 前N名；每条 {rank,id,username,level,currentTitle,bestDays} */
    public interface RankCallback { void onResult(boolean ok, List<RankItem> list, String msg); }

    /**
     * Filled by RankListCallback; title comes from the server's "currentTitle" key.
     */
    public static class RankItem {
        public int rank, id, level, bestDays;
        public String username = "", title = "";
        @Override public String toString() {
            // Display text built from rank, username and bestDays.
            return "第" + rank + "名，" + username + "，最高存活 " + bestDays + " 天";
        }
    }

    /**
     * Uses "boy" as the default difficulty.
     */
    public void leaderboard(int top, RankCallback cb) { leaderboard(top, "boy", cb); }

    public void leaderboard(int top, String diff, final RankCallback cb) {
        // A null difficulty also falls back to "boy".
        final String d = (diff == null) ? "boy" : diff;
        // top and d are placed in the query string as given, so top 10 with diff "fat" requests
        // /leaderboard?limit=10&diff=fat.
        request("GET", "/leaderboard?limit=" + top + "&diff=" + d, null,
                new RankListCallback(cb));
    }

    /**
     * Adapts the raw Callback to RankCallback. Whenever the server reports success, the caller
     * gets ok true, a list and a null msg; the list is empty when "list" is missing.
     */
    class RankListCallback implements Callback {
        private final RankCallback cb;
        RankListCallback(RankCallback c) { cb = c; }
        @Override public void onResult(boolean ok, JSONObject data, String msg) {
            if (cb == null) return;
            // On failure the list is null and msg is the text from request().
            if (!ok || data == null) { cb.onResult(false, null, msg); return; }
            List<RankItem> out = new ArrayList<>();
            try {
                JSONArray a = data.optJSONArray("list");
                if (a != null) {
                    for (int i = 0; i < a.length(); i++) {
                        JSONObject o = a.optJSONObject(i);
                        // Entries that are not JSON objects are skipped, but they still advance i.
                        if (o == null) continue;
                        RankItem it = new RankItem();
                        // A missing rank falls back to position plus one, counting skipped
                        // entries; the entry at index 2 gets rank 3.
                        it.rank = o.optInt("rank", i + 1);
                        it.id = o.optInt("id", 0);
                        it.username = o.optString("username", "");
                        // A missing level defaults to 1, not 0.
                        it.level = o.optInt("level", 1);
                        it.title = o.optString("currentTitle", "");
                        it.bestDays = o.optInt("bestDays", 0);
                        out.add(it);
                    }
                }
            } catch (Exception e) { /* ignore */ }
            cb.onResult(true, out, null);
        }
    }

    /** 杯数榜：每条 {rank,id,username,level,currentTitle,cups} */
    public interface CupRankCallback {
        void onResult(boolean ok, List<CupItem> list, String msg);
    }

    /**
     * Filled by CupListCallback in the same way as RankItem, with cups in place of bestDays.
     */
    public static class CupItem {
        public int rank, id, level, cups;
        public String username = "", title = "";
        @Override public String toString() {
            return "第" + rank + "名，" + username + "，" + cups + " 个杯";
        }
    }

    /**
     * Uses "boy" as the default difficulty; mode is passed through unchanged.
     */
    public void cupLeaderboard(String mode, int top, CupRankCallback cb) {
        cupLeaderboard(mode, top, "boy", cb);
    }

    public void cupLeaderboard(String mode, int top, String diff, final CupRankCallback cb) {
        final String d = (diff == null) ? "boy" : diff;
        // Unlike diff, mode has no default and is concatenated into the query string as given.
        request("GET", "/leaderboard/cups?mode=" + mode + "&limit=" + top + "&diff=" + d, null,
                new CupListCallback(cb));
    }

    /**
     * Same parsing rules as RankListCallback: positional rank fallback, level default 1, skipped
     * non-object entries and a swallowed parse error; it reads "cups" instead of "bestDays".
     */
    class CupListCallback implements Callback {
        private final CupRankCallback cb;
        CupListCallback(CupRankCallback c) { cb = c; }
        @Override public void onResult(boolean ok, JSONObject data, String msg) {
            if (cb == null) return;
            if (!ok || data == null) { cb.onResult(false, null, msg); return; }
            List<CupItem> out = new ArrayList<>();
            try {
                JSONArray a = data.optJSONArray("list");
                if (a != null) {
                    for (int i = 0; i < a.length(); i++) {
                        JSONObject o = a.optJSONObject(i);
                        if (o == null) continue;
                        CupItem it = new CupItem();
                        it.rank = o.optInt("rank", i + 1);
                        it.id = o.optInt("id", 0);
                        it.username = o.optString("username", "");
                        it.level = o.optInt("level", 1);
                        it.title = o.optString("currentTitle", "");
                        it.cups = o.optInt("cups", 0);
                        out.add(it);
                    }
                }
            } catch (Exception e) { /* ignore */ }
            cb.onResult(true, out, null);
        }
    }

    // ===== 决斗场 PvP =====

    public static class DuelItem {
        /**
         * Filled by parseDuel; winner and the uid fields stay as the server's integers.
         */
        public int id, diff, fromUid, toUid, winner, cfgFood, cfgWater;
        /**
         * mode defaults to "surv" both here and in parseDuel, so a reply without mode still reads
         * as "surv".
         */
        public String mode = "surv", status = "", fromName = "", toName = "", cfgItems = "";
        /**
         * The done and died values stay integers as received, while duelReport sends done as 1 and
         * died as 1 or 0.
         */
        public int fromScore, fromDone, fromDied, toScore, toDone, toDied;
        /**
         * True only when the server sends amFrom equal to 1.
         */
        public boolean amFrom;
        @Override public String toString() { return "duel#" + id + " " + mode + " " + status; }
    }

    /** 决斗回调：d 为当前决斗快照（poll 用）；duelId 用于 invite。 */
    public interface DuelCallback { void onResult(boolean ok, DuelItem d, String msg, int duelId); }

    /**
     * A null object gives null, so DuelPollCallback can report ok true with a null duel when the
     * reply has no "duel" object.
     */
    private static DuelItem parseDuel(JSONObject o) {
        if (o == null) return null;
        DuelItem d = new DuelItem();
        d.id = o.optInt("id", 0);
        d.mode = o.optString("mode", "surv");
        d.diff = o.optInt("diff", 0);
        d.status = o.optString("status", "");
        d.fromUid = o.optInt("fromUid", 0);
        d.toUid = o.optInt("toUid", 0);
        d.fromName = o.optString("fromName", "");
        d.toName = o.optString("toName", "");
        d.fromScore = o.optInt("fromScore", 0);
        d.fromDone = o.optInt("fromDone", 0);
        d.fromDied = o.optInt("fromDied", 0);
        d.toScore = o.optInt("toScore", 0);
        d.toDone = o.optInt("toDone", 0);
        d.toDied = o.optInt("toDied", 0);
        d.winner = o.optInt("winner", 0);
        // Only exactly 1 counts; 0, 2 or a missing key give false.
        d.amFrom = (o.optInt("amFrom", 0) == 1);
        d.cfgFood = o.optInt("cfgFood", 0);
        d.cfgWater = o.optInt("cfgWater", 0);
        d.cfgItems = o.optString("cfgItems", "");
        return d;
    }

    /** 发起决斗 */
    public void duelInvite(int fid, String mode, int diff, int cfgFood, int cfgWater,
                           String cfgItems, final DuelCallback cb) {
        // Unlike the Callback-based methods, the duel and friend-search/list/requests methods call
        // cb directly on the caller's thread for local failures, not through post().
        if (getServerId() <= 0) {
            if (cb != null) cb.onResult(false, null, "尚未登录服务器账号", 0);
            return;
        }
        try {
            // friendBody() supplies the stored id, and the invite settings are added to it.
            JSONObject b = friendBody();
            b.put("fid", fid);
            b.put("mode", mode);
            b.put("diff", diff);
            b.put("cfgFood", cfgFood);
            b.put("cfgWater", cfgWater);
            b.put("cfgItems", cfgItems == null ? "" : cfgItems);
            // The wrapper pulls duelId out of a successful reply and passes no DuelItem.
            request("POST", "/duel/invite", b, new DuelInviteCallback(cb));
        } catch (Exception e) {
            if (cb != null) cb.onResult(false, null, "参数错误", 0);
        }
    }

    /**
     * Sends only the stored id; the reply's "duel" object becomes the DuelItem.
     */
    public void duelPoll(final DuelCallback cb) {
        if (getServerId() <= 0) {
            if (cb != null) cb.onResult(false, null, "尚未登录服务器账号", 0);
            return;
        }
        try { request("POST", "/duel/poll", friendBody(), new DuelPollCallback(cb)); }
        catch (Exception e) { if (cb != null) cb.onResult(false, null, "参数错误", 0); }
    }

    /** act = "accept" 或 "reject" */
    public void duelRespond(int duelId, boolean accept, Callback cb) {
        // The boolean is sent as the string "accept" or "reject" under the key act.
        if (getServerId() <= 0) {
            if (cb != null) post(cb, false, null, "尚未登录服务器账号");
            return;
        }
        try {
            JSONObject b = friendBody();
            b.put("duelId", duelId);
            b.put("act", accept ? "accept" : "reject");
            request("POST", "/duel/respond", b, cb);
        } catch (Exception e) { if (cb != null) post(cb, false, null, "参数错误"); }
    }

    /**
     * done is always sent as 1, and died as 1 or 0.
     */
    public void duelReport(int duelId, int score, boolean died, Callback cb) {
        if (getServerId() <= 0) {
            if (cb != null) post(cb, false, null, "尚未登录服务器账号");
            return;
        }
        try {
            JSONObject b = friendBody();
            b.put("duelId", duelId); b.put("score", score); b.put("done", 1); b.put("died", died ? 1 : 0);
            request("POST", "/duel/report", b, cb);
        } catch (Exception e) { if (cb != null) post(cb, false, null, "参数错误"); }
    }

    /**
     * Sends the stored id and duelId to /duel/cancel.
     */
    public void duelCancel(int duelId, Callback cb) {
        if (getServerId() <= 0) {
            if (cb != null) post(cb, false, null, "尚未登录服务器账号");
            return;
        }
        try { JSONObject b = friendBody(); b.put("duelId", duelId); request("POST", "/duel/cancel", b, cb); }
        catch (Exception e) { if (cb != null) post(cb, false, null, "参数错误"); }
    }

    /**
     * Same body shape as duelCancel, posted to /duel/wait.
     */
    public void duelWait(int duelId, Callback cb) {
        if (getServerId() <= 0) {
            if (cb != null) post(cb, false, null, "尚未登录服务器账号");
            return;
        }
        try { JSONObject b = friendBody(); b.put("duelId", duelId); request("POST", "/duel/wait", b, cb); }
        catch (Exception e) { if (cb != null) post(cb, false, null, "参数错误"); }
    }

    /**
     * Same body shape again, posted to /duel/restart.
     */
    public void duelRestart(int duelId, Callback cb) {
        if (getServerId() <= 0) {
            if (cb != null) post(cb, false, null, "尚未登录服务器账号");
            return;
        }
        try { JSONObject b = friendBody(); b.put("duelId", duelId); request("POST", "/duel/restart", b, cb); }
        catch (Exception e) { if (cb != null) post(cb, false, null, "参数错误"); }
    }

    /** 上报自己进度（存活天数） */
    public void duelProgress(int duelId, int days, Callback cb) {
        // Sends the stored id, duelId and the day count.
        if (getServerId() <= 0) {
            if (cb != null) post(cb, false, null, "尚未登录服务器账号");
            return;
        }
        try {
            JSONObject b = friendBody();
            b.put("duelId", duelId); b.put("days", days);
            request("POST", "/duel/progress", b, cb);
        } catch (Exception e) { if (cb != null) post(cb, false, null, "参数错误"); }
    }

    // ===== 好友 =====

    public static class FriendItem {
        /**
         * Built by parseFriendArray and FriendSearchResultCallback.
         */
        public int id, level;
        /**
         * status is set only by a friend search ("friend", "pending" or "") and by the outgoing
         * request list; otherwise it stays "".
         */
        public String username = "", title = "", status = "";
        /**
         * True only when the server sends online equal to 1.
         */
        public boolean online = false;
        @Override public String toString() {
            // Guards against a null title, which a caller could assign because the field is
            // public.
            return username + "（" + level + "级，" + (title == null ? "" : title) + "）";
        }
    }

    /** 回调：onResult(ok, friend, msg)，friend 解析自 data */
    public interface FriendSearchCallback { void onResult(boolean ok, FriendItem f, String msg); }
    /**
     * max is the friend-list capacity; 30 is used when the server omits it and on every failure.
     */
    public interface FriendListCallback { void onResult(boolean ok, List<FriendItem> list, int max, String msg); }
    public interface FriendRequestsCallback { void onResult(boolean ok, List<FriendItem> incoming, List<FriendItem> outgoing, String msg); }

    /**
     * Reads the id at call time, so a body built after clearServerId() carries 0; callers check
     * getServerId() first.
     */
    private JSONObject friendBody() throws Exception {
        JSONObject b = new JSONObject();
        b.put("id", getServerId());
        return b;
    }

    /** 按用户名查人 */
    public void friendSearch(String name, final FriendSearchCallback cb) {
        // Sends the stored id and the searched name; the reply is read as one user record.
        if (getServerId() <= 0) { if (cb != null) cb.onResult(false, null, "尚未登录服务器账号"); return; }
        try {
            JSONObject b = friendBody();
            b.put("name", name);
            request("POST", "/friend/search", b, new FriendSearchResultCallback(cb));
        } catch (Exception e) { if (cb != null) cb.onResult(false, null, "参数错误"); }
    }

    /** 发起加好友申请 */
    public void friendRequest(int targetId, Callback cb) {
        // The target's id is sent under the key "target".
        if (getServerId() <= 0) { if (cb != null) post(cb, false, null, "尚未登录服务器账号"); return; }
        try {
            JSONObject b = friendBody();
            b.put("target", targetId);
            request("POST", "/friend/request", b, cb);
        } catch (Exception e) { if (cb != null) post(cb, false, null, "参数错误"); }
    }

    /** 拉待处理申请(incoming 待我处理) + 我发出的(outgoing 在途) */
    public void friendRequests(final FriendRequestsCallback cb) {
        // On failure both lists are null.
        if (getServerId() <= 0) { if (cb != null) cb.onResult(false, null, null, "尚未登录服务器账号"); return; }
        try { request("POST", "/friend/requests", friendBody(), new FriendRequestsResultCallback(cb)); }
        catch (Exception e) { if (cb != null) cb.onResult(false, null, null, "参数错误"); }
    }

    /**
     * A null array gives an empty list, never null. Friend entries use the key "title", while
     * leaderboard entries use "currentTitle".
     */
    private List<FriendItem> parseFriendArray(JSONArray a, boolean hasStatus) {
        List<FriendItem> out = new ArrayList<>();
        if (a == null) return out;
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.optJSONObject(i);
            if (o == null) continue;
            FriendItem f = new FriendItem();
            f.id = o.optInt("id", 0);
            f.username = o.optString("username", "");
            f.level = o.optInt("level", 1);
            f.title = o.optString("title", "");
            f.online = (o.optInt("online", 0) == 1);
            // Only the outgoing list asks for status; incoming entries keep "".
            if (hasStatus) f.status = o.optString("status", "");
            out.add(f);
        }
        return out;
    }

    /** 处理申请：accept=1 同意 / 0 拒绝 */
    public void friendHandle(int fromId, int accept, Callback cb) {
        // accept is passed through as an int, so values other than 1 or 0 reach the server
        // unchanged.
        if (getServerId() <= 0) { if (cb != null) post(cb, false, null, "尚未登录服务器账号"); return; }
        try {
            JSONObject b = friendBody();
            b.put("from", fromId); b.put("accept", accept);
            request("POST", "/friend/handle", b, cb);
        } catch (Exception e) { if (cb != null) post(cb, false, null, "参数错误"); }
    }

    /** 好友列表（含在线状态） */
    public void friendList(final FriendListCallback cb) {
        // The fallback cap of 30 is also reported on local failures.
        if (getServerId() <= 0) { if (cb != null) cb.onResult(false, null, 30, "尚未登录服务器账号"); return; }
        try { request("POST", "/friend/list", friendBody(), new FriendListResultCallback(cb)); }
        catch (Exception e) { if (cb != null) cb.onResult(false, null, 30, "参数错误"); }
    }

    /** 删除好友 */
    public void friendDelete(int fid, Callback cb) {
        // The friend's id is sent as fid, the same key duelInvite uses for its target.
        if (getServerId() <= 0) { if (cb != null) post(cb, false, null, "尚未登录服务器账号"); return; }
        try {
            JSONObject b = friendBody();
            b.put("fid", fid);
            request("POST", "/friend/delete", b, cb);
        } catch (Exception e) { if (cb != null) post(cb, false, null, "参数错误"); }
    }

    // 战绩字段，由 report() 一并上传。
    public static class RecordData {
        /**
         * All counters default to 0 except exp and the two cup totals, which start at -1.
         */
        public int bestDays, totalGames, totalWins, totalCoinsEarned;
        public int totalDays, totalEventYes, totalEventNo, totalWater, totalFood, totalOutingOk, totalOutingFail;
        public int level, coins;                     // 等级 / 金币
        public int exp = -1;                         // 经验；-1 表示未提供
        public int lootCups = -1, survCups = -1;     // 路战杯/存活杯；-1 表示未提供
        public int bestBoy, bestFat, bestTsar;       // 分难度最高存活
        public int lootCupBoy, lootCupFat, lootCupTsar;  // 分难度路战杯
        public int survCupBoy, survCupFat, survCupTsar;  // 分难度存活杯
        public int mamaPick, papaPick, boyHard, fatHard, tsarHard, bag3, bag4, bag5, refresh3, refresh4, refresh5;
        public int totalLoot, totalDefendOk, totalDefendFail;

        /**
         * Writes every field every time, including -1 values, so the server always receives the
         * full key set; called only through report().
         */
        void writeTo(JSONObject b) throws Exception {
            b.put("bestDays", bestDays); b.put("totalGames", totalGames);
            b.put("totalWins", totalWins); b.put("totalCoinsEarned", totalCoinsEarned);
            b.put("mamaPick", mamaPick); b.put("papaPick", papaPick);
            b.put("boyHard", boyHard); b.put("fatHard", fatHard); b.put("tsarHard", tsarHard);
            b.put("bag3", bag3); b.put("bag4", bag4); b.put("bag5", bag5);
            b.put("refresh3", refresh3); b.put("refresh4", refresh4); b.put("refresh5", refresh5);
            b.put("totalDays", totalDays);
            b.put("totalEventYes", totalEventYes); b.put("totalEventNo", totalEventNo);
            b.put("totalWater", totalWater); b.put("totalFood", totalFood);
            b.put("totalOutingOk", totalOutingOk); b.put("totalOutingFail", totalOutingFail);
            b.put("totalLoot", totalLoot);
            b.put("totalDefendOk",   totalDefendOk);
            b.put("totalDefendFail", totalDefendFail);
            b.put("level", level); b.put("coins", coins); b.put("exp", exp);
            b.put("lootCups", lootCups); b.put("survCups", survCups);
            b.put("bestBoy", bestBoy); b.put("bestFat", bestFat); b.put("bestTsar", bestTsar);
            b.put("lootCupBoy", lootCupBoy); b.put("lootCupFat", lootCupFat); b.put("lootCupTsar", lootCupTsar);
            b.put("survCupBoy", survCupBoy); b.put("survCupFat", survCupFat); b.put("survCupTsar", survCupTsar);
        }
    }

    // ===== 回调包装：解析后回调外层 cb =====

    class DuelInviteCallback implements Callback {
        /**
         * Turns the invite reply into a DuelCallback with no DuelItem.
         */
        private final DuelCallback cb;
        DuelInviteCallback(DuelCallback c) { cb = c; }
        @Override public void onResult(boolean ok, JSONObject data, String msg) {
            if (ok && data != null) {
                // duelId defaults to 0 when a successful reply lacks it, the same value used for
                // failures.
                if (cb != null) cb.onResult(true, null, msg, data.optInt("duelId", 0));
            } else {
                if (cb != null) cb.onResult(false, null, msg, 0);
            }
        }
    }

    class DuelPollCallback implements Callback {
        private final DuelCallback cb;
        DuelPollCallback(DuelCallback c) { cb = c; }
        @Override public void onResult(boolean ok, JSONObject data, String msg) {
            if (ok && data != null) {
                // A successful reply without "duel" still reports ok true, with d null.
                DuelItem d = parseDuel(data.optJSONObject("duel"));
                if (cb != null) cb.onResult(true, d, msg, 0);
            } else {
                if (cb != null) cb.onResult(false, null, msg, 0);
            }
        }
    }

    class FriendSearchResultCallback implements Callback {
        private final FriendSearchCallback cb;
        FriendSearchResultCallback(FriendSearchCallback c) { cb = c; }
        @Override public void onResult(boolean ok, JSONObject data, String msg) {
            if (ok && data != null) {
                FriendItem f = new FriendItem();
                f.id = data.optInt("id", 0);
                f.username = data.optString("username", "");
                f.level = data.optInt("level", 1);
                f.title = data.optString("title", "");
                // isFriend 1 takes priority; otherwise any positive pending count gives "pending",
                // so isFriend 0 with pending 2 yields "pending" and both absent yield "".
                f.status = (data.optInt("isFriend", 0) == 1) ? "friend" : (data.optInt("pending", 0) > 0 ? "pending" : "");
                if (cb != null) cb.onResult(true, f, msg);
            } else {
                if (cb != null) cb.onResult(false, null, msg);
            }
        }
    }

    class FriendRequestsResultCallback implements Callback {
        private final FriendRequestsCallback cb;
        FriendRequestsResultCallback(FriendRequestsCallback c) { cb = c; }
        @Override public void onResult(boolean ok, JSONObject data, String msg) {
            if (ok && data != null) {
                // Incoming requests are read without status and outgoing ones with it.
                List<FriendItem> inc = parseFriendArray(data.optJSONArray("incoming"), false);
                List<FriendItem> out = parseFriendArray(data.optJSONArray("outgoing"), true);
                if (cb != null) cb.onResult(true, inc, out, msg);
            } else {
                if (cb != null) cb.onResult(false, null, null, msg);
            }
        }
    }

    class FriendListResultCallback implements Callback {
        private final FriendListCallback cb;
        FriendListResultCallback(FriendListCallback c) { cb = c; }
        @Override public void onResult(boolean ok, JSONObject data, String msg) {
            if (ok && data != null) {
                List<FriendItem> list = parseFriendArray(data.optJSONArray("friends"), false);
                // Falls back to 30 when the reply has no max.
                int max = data.optInt("max", 30);
                if (cb != null) cb.onResult(true, list, max, msg);
            } else {
                // A failure also reports 30, so callers always receive a usable cap.
                if (cb != null) cb.onResult(false, null, 30, msg);
            }
        }
    }
}
