// Stand-in for the game server that NetManager talks to, not the real server: a plain in-memory
// HTTP/JSON server on 127.0.0.1 for tests and local runs. It answers the paths NetManager calls:
// /ping, /announce, /register, /login, /userinfo, /rename, /report, /settitles, /redeem,
// /leaderboard, /leaderboard/cups, /friend/{search,request,requests,handle,list,delete} and
// /duel/{invite,poll,respond,cancel,wait,progress,report,restart}.
// Data files beside it: announce.txt (announcement text) and redeem.txt (redeem codes).
package gameserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GameServer {
    private static final int FRIEND_MAX = 30;
    private static final int MAX_LEVEL = 100, COIN_PER_LEVEL = 50;   // as ProfileManager
    private static final long ONLINE_MS = 30000;     // a request within 30 s = online
    private static final long RECENT_MS = 120000;    // poll rule (2): closed duels changed within 2 min
    private static final long INVITE_MS = 120000;    // unanswered invites are cancelled after 2 min
    private static final long MATCH_MS = 1800000;    // accepted duels silent for 30 min are cancelled
    private static final List<String> DIFFS = Arrays.asList("boy", "fat", "tsar");

    private final File dir = new File(System.getProperty("gameserver.dir", "stubs/gameserver"));
    private final Map<Integer, User> users = new LinkedHashMap<>();
    private final List<FriendReq> reqs = new ArrayList<>();   // oldest first
    private final Map<Integer, Duel> duels = new LinkedHashMap<>();
    private int nextUser = 1, nextDuel = 1;
    private HttpServer http;
    private ExecutorService pool;

    static class User {
        int id, level = 1, coins, exp;
        String name, pwd, title = "", owned = "";
        JSONObject rec = new JSONObject();          // the /report keys
        Set<Integer> friends = new LinkedHashSet<>();
        Set<String> codes = new HashSet<>();        // redeem codes used
        long seen;
    }

    static class FriendReq {
        int from, to;
        String status = "pending";
    }

    static class Duel {
        int id, from, to, diff, cfgFood, cfgWater, winner;
        String mode, status = "pending", cfgItems;
        int[] score = new int[2], done = new int[2], died = new int[2], days = new int[2];   // [from, to]
        long changed;
    }

    public static GameServer start(int port) throws IOException {
        GameServer g = new GameServer();
        g.http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        g.pool = Executors.newFixedThreadPool(4);
        g.http.setExecutor(g.pool);
        g.http.createContext("/", g::handle);
        g.http.start();
        return g;
    }

    public int port() { return http.getAddress().getPort(); }

    public String baseUrl() { return "http://127.0.0.1:" + port(); }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        GameServer g = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println(g.baseUrl());
    }

    // ===== transport =====

    private void handle(HttpExchange ex) throws IOException {
        int code = 200;
        JSONObject out;
        try {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
            JSONObject in = body.isEmpty() ? new JSONObject() : new JSONObject(body);
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            synchronized (this) {
                out = route(ex.getRequestURI().getPath(), q, in, System.currentTimeMillis());
            }
            if (out == null) { code = 404; out = fail("接口不存在"); }
        } catch (JSONException e) {
            code = 400; out = fail("请求格式错误");
        } catch (Exception e) {
            code = 500; out = fail("服务器内部错误");
        }
        byte[] b = out.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, b.length);
        OutputStream os = ex.getResponseBody();
        os.write(b);
        os.close();
    }

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String p : raw.split("&")) {
            int i = p.indexOf('=');
            if (i > 0) {
                q.put(URLDecoder.decode(p.substring(0, i), "UTF-8"), URLDecoder.decode(p.substring(i + 1), "UTF-8"));
            }
        }
        return q;
    }

    private static JSONObject ok() throws JSONException { return new JSONObject().put("ok", true); }

    private static JSONObject fail(String msg) {
        JSONObject o = new JSONObject();
        try { o.put("ok", false).put("msg", msg); } catch (JSONException ignore) { }
        return o;
    }

    private String readText(String file) {
        try {
            return new String(Files.readAllBytes(new File(dir, file).toPath()), StandardCharsets.UTF_8).trim();
        } catch (IOException e) {
            return "";   // missing file = empty
        }
    }

    private JSONObject route(String path, Map<String, String> q, JSONObject b, long now) throws JSONException {
        expireDuels(now);
        switch (path) {
            case "/ping": return ok();
            case "/announce": return ok().put("content", readText("announce.txt"));
            case "/register": return register(b, now);
            case "/login": return login(b, now);
            case "/userinfo": {   // id = target, so it does not count as the caller being online
                User t = users.get(b.optInt("id"));
                return t == null ? fail("玩家不存在") : userJson(t);
            }
            case "/leaderboard": return board(q, "best", "bestDays");
            case "/leaderboard/cups": {
                String m = q.get("mode");
                if (!"loot".equals(m) && !"surv".equals(m)) return fail("榜单参数错误");
                return board(q, m + "Cup", "cups");
            }
            default: break;
        }
        if (!path.matches("/(rename|report|settitles|redeem|friend/\\w+|duel/\\w+)")) return null;
        User me = users.get(b.optInt("id"));
        if (me == null) return fail("账号不存在，请重新登录");
        me.seen = now;
        switch (path) {
            case "/rename": return rename(me, b);
            case "/report": return report(me, b);
            case "/settitles": return setTitles(me, b);
            case "/redeem": return redeem(me, b);
            case "/friend/search": return friendSearch(me, b);
            case "/friend/request": return friendRequest(me, b);
            case "/friend/requests": return friendRequests(me, now);
            case "/friend/handle": return friendHandle(me, b);
            case "/friend/list": return friendList(me, now);
            case "/friend/delete": return friendDelete(me, b);
            case "/duel/invite": return duelInvite(me, b, now);
            case "/duel/poll": return duelPoll(me, now);
            default: break;
        }
        if (!path.startsWith("/duel/")) return null;
        Duel d = duels.get(b.optInt("duelId"));
        if (d == null || (d.from != me.id && d.to != me.id)) return fail("约战不存在");
        int side = d.from == me.id ? 0 : 1;
        switch (path) {
            case "/duel/respond": return duelRespond(me, d, b.optString("act"), now);
            case "/duel/cancel":
                if (!isOpen(d)) return fail("约战已结束");
                setStatus(d, "cancelled", now);
                return ok();
            case "/duel/wait":
                if (side != 0 || !d.status.equals("pending")) return fail("约战状态已变化");
                setStatus(d, "waiting", now);
                return ok();
            case "/duel/report": return duelReport(d, side, b, now);
            case "/duel/progress":   // stored only; never ends the duel
                d.days[side] = b.optInt("days");
                if (d.status.equals("accepted")) d.changed = now;
                return ok();
            case "/duel/restart": return duelRestart(me, d, now);
            default: return null;
        }
    }

    // ===== accounts =====

    private User byName(String name) {
        for (User u : users.values()) if (u.name.equals(name)) return u;
        return null;
    }

    private JSONObject userJson(User u) throws JSONException {
        return ok().put("id", u.id).put("username", u.name).put("level", u.level).put("coins", u.coins)
                .put("exp", u.exp).put("currentTitle", u.title).put("ownedTitles", u.owned)
                .put("lootCups", u.rec.optInt("lootCups")).put("survCups", u.rec.optInt("survCups"))
                .put("record", new JSONObject(u.rec.toString()));
    }

    private JSONObject register(JSONObject b, long now) throws JSONException {
        String name = b.optString("username").trim(), pwd = b.optString("password");
        if (name.length() < 2 || pwd.length() < 4) return fail("用户名至少2个字，密码至少4位");
        if (byName(name) != null) return fail("用户名已存在");
        User u = new User();
        u.id = nextUser++;
        u.name = name;
        u.pwd = pwd;
        u.seen = now;
        users.put(u.id, u);
        return userJson(u);
    }

    private JSONObject login(JSONObject b, long now) throws JSONException {
        User u = byName(b.optString("username").trim());
        if (u == null) return fail("用户不存在");
        if (!u.pwd.equals(b.optString("password"))) return fail("密码错误");
        u.seen = now;
        return userJson(u);
    }

    private JSONObject rename(User me, JSONObject b) throws JSONException {
        if (!me.pwd.equals(b.optString("password"))) return fail("密码错误");
        String name = b.optString("newUsername").trim();
        if (name.length() < 2) return fail("昵称至少2个字");
        User other = byName(name);
        if (other != null && other != me) return fail("昵称已被占用");
        me.name = name;
        return userJson(me);
    }

    /** level/coins/exp as sent (the client's current values); the other keys are totals/maxima: keep the max. */
    private JSONObject report(User me, JSONObject b) throws JSONException {
        for (Iterator<String> it = b.keys(); it.hasNext(); ) {
            String k = it.next();
            int v = b.optInt(k);
            if (k.equals("id")) continue;
            if (k.equals("level")) { if (v > 0) me.level = v; }
            else if (k.equals("coins")) { if (v >= 0) me.coins = v; }
            else if (k.equals("exp")) { if (v >= 0) me.exp = v; }
            else me.rec.put(k, Math.max(v, me.rec.optInt(k, 0)));
        }
        return ok().put("level", me.level).put("coins", me.coins).put("exp", me.exp);
    }

    private JSONObject setTitles(User me, JSONObject b) throws JSONException {
        String ct = b.optString("currentTitle"), ot = b.optString("ownedTitles");
        if (!ct.isEmpty()) me.title = ct;
        if (!ot.isEmpty()) me.owned = ot;
        if (b.optInt("level") > 0) me.level = b.optInt("level");
        if (b.optInt("exp", -1) >= 0) me.exp = b.optInt("exp");
        int coins = b.optInt("coins");
        me.coins = b.optInt("forceCoins") == 1 ? coins : Math.max(me.coins, coins);
        return ok();
    }

    /** redeem.txt lines: code|coins|levels|addExp|titles (comma list)|reward text; each code once per player. */
    private JSONObject redeem(User me, JSONObject b) throws JSONException {
        String code = b.optString("code").trim();
        String[] row = null;
        for (String line : readText("redeem.txt").split("\n")) {
            String[] p = line.trim().split("\\|", -1);
            if (p.length >= 6 && !line.trim().startsWith("#") && p[0].trim().equals(code)) row = p;
        }
        if (code.isEmpty() || row == null) return fail("兑换码无效");
        if (!me.codes.add(code)) return fail("该兑换码已使用过");
        int gained = Math.min(MAX_LEVEL, me.level + num(row[2])) - me.level;
        me.level += gained;
        me.coins += num(row[1]) + gained * COIN_PER_LEVEL;   // a level-up pays coins, as on the client
        int addExp = num(row[3]);
        me.exp = me.level >= MAX_LEVEL ? 0 : me.exp + addExp;
        JSONObject out = ok().put("reward", row[5].trim()).put("level", me.level).put("coins", me.coins)
                .put("exp", me.exp).put("addExp", addExp);
        if (!row[4].trim().isEmpty()) {
            Set<String> owned = new LinkedHashSet<>();
            for (String t : (me.owned + "," + row[4]).split(",")) if (!t.trim().isEmpty()) owned.add(t.trim());
            me.owned = String.join(",", owned);
            out.put("ownedTitles", me.owned);
        }
        return out;
    }

    private static int num(String s) {
        try { return Integer.parseInt(s.trim()); } catch (NumberFormatException e) { return 0; }
    }

    /** Users with a value > 0 under prefix+Diff (bestBoy, lootCupFat, ...), highest first, cut to limit. */
    private JSONObject board(Map<String, String> q, String prefix, String field) throws JSONException {
        String diff = q.containsKey("diff") ? q.get("diff") : "boy";
        if (!DIFFS.contains(diff)) return fail("难度参数错误");
        final String key = prefix + Character.toUpperCase(diff.charAt(0)) + diff.substring(1);
        int limit = num(q.containsKey("limit") ? q.get("limit") : "20");
        if (limit <= 0) limit = 20;
        List<User> list = new ArrayList<>();
        for (User u : users.values()) if (u.rec.optInt(key) > 0) list.add(u);
        list.sort((x, y) -> y.rec.optInt(key) - x.rec.optInt(key));   // stable: ties keep sign-up order
        JSONArray a = new JSONArray();
        for (int i = 0; i < list.size() && i < limit; i++) {
            User u = list.get(i);
            a.put(new JSONObject().put("rank", i + 1).put("id", u.id).put("username", u.name)
                    .put("level", u.level).put("currentTitle", u.title).put(field, u.rec.optInt(key)));
        }
        return ok().put("list", a);
    }

    // ===== friends =====

    private FriendReq findReq(int from, int to) {
        for (FriendReq r : reqs) if (r.from == from && r.to == to) return r;
        return null;
    }

    private JSONObject friendJson(User u, long now) throws JSONException {
        return new JSONObject().put("id", u.id).put("username", u.name).put("level", u.level)
                .put("title", u.title).put("online", now - u.seen <= ONLINE_MS ? 1 : 0);
    }

    private JSONObject friendSearch(User me, JSONObject b) throws JSONException {
        User t = byName(b.optString("name").trim());
        if (t == null) return fail("未找到该玩家（需完全一致）");
        FriendReq r = findReq(me.id, t.id);
        return ok().put("id", t.id).put("username", t.name).put("level", t.level).put("title", t.title)
                .put("isFriend", me.friends.contains(t.id) ? 1 : 0)
                .put("pending", r != null && r.status.equals("pending") ? 1 : 0);
    }

    private JSONObject friendRequest(User me, JSONObject b) throws JSONException {
        User t = users.get(b.optInt("target"));
        if (t == null) return fail("玩家不存在");
        if (t == me) return fail("不能添加自己为好友");
        if (me.friends.contains(t.id)) return fail("已是好友");
        FriendReq r = findReq(me.id, t.id);
        if (r != null && r.status.equals("pending")) return fail("已发送过申请");
        if (me.friends.size() >= FRIEND_MAX) return fail("好友数量已达上限");
        if (r == null) {
            r = new FriendReq();
            r.from = me.id;
            r.to = t.id;
        }
        reqs.remove(r);   // one record per pair, moved to the newest place
        r.status = "pending";
        reqs.add(r);
        return ok();
    }

    private JSONObject friendRequests(User me, long now) throws JSONException {
        JSONArray in = new JSONArray(), out = new JSONArray();
        for (int i = reqs.size() - 1; i >= 0; i--) {   // newest first
            FriendReq r = reqs.get(i);
            if (r.to == me.id && r.status.equals("pending")) in.put(friendJson(users.get(r.from), now));
            if (r.from == me.id) out.put(friendJson(users.get(r.to), now).put("status", r.status));
        }
        return ok().put("incoming", in).put("outgoing", out);
    }

    private JSONObject friendHandle(User me, JSONObject b) throws JSONException {
        FriendReq r = findReq(b.optInt("from"), me.id);
        if (r == null || !r.status.equals("pending")) return fail("该申请不存在或已处理");
        if (b.optInt("accept") != 1) {
            r.status = "rejected";
            return ok();
        }
        User f = users.get(r.from);
        if (me.friends.size() >= FRIEND_MAX || f.friends.size() >= FRIEND_MAX) return fail("好友数量已达上限");
        me.friends.add(f.id);
        f.friends.add(me.id);
        r.status = "accepted";
        FriendReq back = findReq(me.id, f.id);
        if (back != null && back.status.equals("pending")) back.status = "accepted";
        return ok();
    }

    private JSONObject friendList(User me, long now) throws JSONException {
        JSONArray a = new JSONArray();
        for (int fid : me.friends) a.put(friendJson(users.get(fid), now));
        return ok().put("friends", a).put("max", FRIEND_MAX);
    }

    private JSONObject friendDelete(User me, JSONObject b) throws JSONException {
        User f = users.get(b.optInt("fid"));
        if (f == null || !me.friends.remove(f.id)) return fail("对方不是你的好友");
        f.friends.remove(me.id);
        return ok();
    }

    // ===== duels =====

    private static boolean isOpen(Duel d) {
        return d.status.equals("pending") || d.status.equals("waiting") || d.status.equals("accepted");
    }

    private static void setStatus(Duel d, String status, long now) {
        d.status = status;
        d.changed = now;
    }

    private void expireDuels(long now) {
        for (Duel d : duels.values()) {
            boolean invite = d.status.equals("pending") || d.status.equals("waiting");
            if (invite && now - d.changed > INVITE_MS || d.status.equals("accepted") && now - d.changed > MATCH_MS) {
                setStatus(d, "cancelled", now);
            }
        }
    }

    private JSONObject duelJson(Duel d, User me) throws JSONException {
        return new JSONObject().put("id", d.id).put("mode", d.mode).put("diff", d.diff).put("status", d.status)
                .put("fromUid", d.from).put("toUid", d.to)
                .put("fromName", users.get(d.from).name).put("toName", users.get(d.to).name)
                .put("fromScore", d.score[0]).put("fromDone", d.done[0]).put("fromDied", d.died[0])
                .put("toScore", d.score[1]).put("toDone", d.done[1]).put("toDied", d.died[1])
                .put("fromDays", d.days[0]).put("toDays", d.days[1])
                .put("winner", d.winner).put("amFrom", d.from == me.id ? 1 : 0)
                .put("cfgFood", d.cfgFood).put("cfgWater", d.cfgWater).put("cfgItems", d.cfgItems);
    }

    private JSONObject duelInvite(User me, JSONObject b, long now) throws JSONException {
        User f = users.get(b.optInt("fid"));
        if (f == null || !me.friends.contains(f.id)) return fail("对方不是你的好友");
        String mode = b.optString("mode");
        int diff = b.optInt("diff", -1);
        if (!mode.equals("loot") && !mode.equals("surv") || diff < 0 || diff > 2) return fail("约战参数错误");
        for (Duel o : duels.values()) {   // the client follows one duel at a time: the caller's older ones end
            if ((o.from == me.id || o.to == me.id) && isOpen(o)) setStatus(o, "cancelled", now);
        }
        Duel d = new Duel();
        d.id = nextDuel++;
        d.from = me.id;
        d.to = f.id;
        d.mode = mode;
        d.diff = diff;
        d.cfgFood = b.optInt("cfgFood");
        d.cfgWater = b.optInt("cfgWater");
        d.cfgItems = b.optString("cfgItems");
        d.changed = now;
        duels.put(d.id, d);
        return ok().put("duelId", d.id);
    }

    /** First of: (1) accepted, (2) done/rejected/cancelled within 2 min, unless an open invite is newer,
     *  (3) own pending/waiting invite, (4) pending/waiting addressed to the caller; the newest within a rule. */
    private JSONObject duelPoll(User me, long now) throws JSONException {
        Duel[] best = new Duel[6];
        for (Duel d : duels.values()) {
            if (d.from != me.id && d.to != me.id) continue;
            int rule = d.status.equals("accepted") ? 1
                    : !isOpen(d) ? (now - d.changed <= RECENT_MS ? 2 : 5)
                    : d.from == me.id ? 3 : 4;
            if (best[rule] == null || d.changed >= best[rule].changed) best[rule] = d;
        }
        Duel open = best[3] != null ? best[3] : best[4];
        Duel pick = best[1] != null ? best[1]
                : best[2] != null && (open == null || best[2].changed >= open.changed) ? best[2] : open;
        if (pick == null) return ok().put("duel", JSONObject.NULL);
        JSONObject out = ok().put("duel", duelJson(pick, me));
        // the invitee hears "等我一会" once; then the invite is over
        if (pick.status.equals("waiting") && pick.to == me.id) setStatus(pick, "cancelled", now);
        return out;
    }

    private JSONObject duelRespond(User me, Duel d, String act, long now) throws JSONException {
        if (d.to != me.id) return fail("约战不存在");
        if (!d.status.equals("pending")) return fail(d.status.equals("cancelled") ? "约战已取消" : "约战已失效");
        if (!act.equals("accept") && !act.equals("reject")) return fail("参数错误");
        setStatus(d, act.equals("accept") ? "accepted" : "rejected", now);
        return ok();
    }

    private JSONObject duelReport(Duel d, int side, JSONObject b, long now) throws JSONException {
        if (!d.status.equals("accepted")) return fail("对局未在进行");
        d.score[side] = b.optInt("score");
        d.done[side] = b.optInt("done", 1) != 0 ? 1 : 0;
        d.died[side] = b.optInt("died");
        d.changed = now;
        if (d.done[0] == 1 && d.done[1] == 1) {   // higher score wins, a tie is a draw (0)
            d.winner = d.score[0] > d.score[1] ? d.from : d.score[1] > d.score[0] ? d.to : 0;
            d.status = "done";
        }
        return ok();
    }

    /** Same duel again: the caller becomes the inviter (pending); the other side's restart meanwhile accepts it. */
    private JSONObject duelRestart(User me, Duel d, long now) throws JSONException {
        boolean invite = d.status.equals("pending") || d.status.equals("waiting");
        if (invite && d.from != me.id) {
            setStatus(d, "accepted", now);
        } else if (!isOpen(d)) {
            if (d.from != me.id) {
                d.to = d.from;
                d.from = me.id;
            }
            d.score = new int[2];
            d.done = new int[2];
            d.died = new int[2];
            d.days = new int[2];
            d.winner = 0;
            setStatus(d, "pending", now);
        }   // else the caller's own restart is already pending, or the rematch runs
        return ok();
    }
}
