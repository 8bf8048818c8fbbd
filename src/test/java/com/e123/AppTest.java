package com.e123;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import gameserver.GameServer;

/** Starts the app as the README does: in Robolectric, against the game-server stand-in on this machine. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    static final GameServer SERVER;
    static {
        try { SERVER = GameServer.start(0); } catch (java.io.IOException e) { throw new ExceptionInInitializerError(e); }
        System.setProperty("shelter60.server", SERVER.baseUrl());
    }
    private static final AtomicInteger SEQ = new AtomicInteger();
    protected static final String PWD = "pass1234";

    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    @Before public void freshProcess() {
        // each test is a new app process: the singletons start empty
        ReflectionHelpers.setStaticField(SaveManager.class, "instance", null);
        ReflectionHelpers.setStaticField(AccountManager.class, "instance", null);
        ReflectionHelpers.setStaticField(NetManager.class, "instance", null);
        ProfileManager.clearRewardLog();
    }

    @After public void close() {
        if (controller != null) controller.pause().stop().destroy();
    }

    /** Launches MainActivity; the TTS engines report ready as a device's engine would. */
    protected MainActivity launch() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        spokenMark.clear();
        for (String f : new String[]{"ttsNormal", "ttsImportant"}) {
            TextToSpeech tts = ReflectionHelpers.getField(activity, f);
            shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        }
        idle(200);
        return activity;
    }

    /** Registers a new account through the register screen and waits for the main menu; returns its name. */
    protected String toMenu() {
        String name = uniqueName();
        launch();
        choose("注册");
        choose("输入用户名"); input(name);
        choose("输入密码"); input(PWD);
        choose("确认密码"); input(PWD);
        choose("是否同意");
        choose("注册");
        waitFor(() -> "menu".equals(currentScreen()));
        return name;
    }

    /** Registers name through the register flow (launching the app if not yet) and waits for the main menu; returns its server id. */
    protected int serverPlayer(String name) {
        if (activity == null) launch();
        setField("regName", name); setField("regPwd", PWD); setField("regPwd2", PWD); setField("regAgreed", true);
        call("doRegister");
        waitFor(() -> "menu".equals(currentScreen()));
        return NetManager.get(activity).getServerId();
    }

    /** A player with a local account only, on the menu with the given coins. */
    protected void localPlayer(String name, int coins) {
        SaveManager sm = SaveManager.get(RuntimeEnvironment.getApplication());
        sm.registerAccount(name);
        sm.setCurrentAccount(name);
        sm.setLoggedIn(true);
        sm.setCoins(coins);
        launch();
        assertEquals("menu", currentScreen());
    }

    /** Menu 个人信息, once the server refresh has redrawn the page. */
    protected void openProfile() {
        choose("个人信息");
        waitFor(() -> !(Boolean) field("profileRefreshOnce"));
    }

    /** A POST to the stand-in as another player's client (or another device of the player) sends it; an HTTP error status throws. */
    protected static JSONObject post(String path, JSONObject body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(SERVER.baseUrl() + path).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        try (OutputStream o = c.getOutputStream()) { o.write(body.toString().getBytes(StandardCharsets.UTF_8)); }
        return new JSONObject(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
    }

    /** Another player, driven by the test: registers (and reports key/value pairs); returns its server id. */
    protected static int otherPlayer(String name, Object... kv) throws Exception {
        int id = post("/register", new JSONObject().put("username", name).put("password", "1234")).getInt("id");
        JSONObject rec = new JSONObject().put("id", id);
        for (int i = 0; i < kv.length; i += 2) rec.put((String) kv[i], kv[i + 1]);
        if (kv.length > 0) post("/report", rec);
        return id;
    }

    protected String clipboard() {
        ClipboardManager cm = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        return cm.getPrimaryClip().getItemAt(0).getText().toString();
    }

    protected static String uniqueName() { return "p" + SEQ.incrementAndGet() + (System.nanoTime() % 10000); }

    protected void idle(long ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }

    /** Waits for the stand-in server's answers to arrive on the main thread. */
    protected void waitFor(BooleanSupplier cond) {
        long end = System.currentTimeMillis() + 10000;
        while (!cond.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out; screen: " + screen() + " spoken: " + spoken());
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new RuntimeException(e); }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    protected void waitForSpoken(String part) { waitFor(() -> spoken().contains(part)); }

    protected String currentScreen() { return ReflectionHelpers.getField(activity, "currentScreen"); }

    /** All texts the screen shows, in order. */
    protected List<String> screenTexts() {
        List<String> out = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), out);
        return out;
    }

    protected String focused() { return ((List<TextView>) field("focusItems")).get((Integer) field("focusIndex")).getText().toString(); }

    protected String screen() { return String.join("\n", screenTexts()); }

    private static void collect(View v, List<String> out) {
        if (v instanceof TextView) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
    }

    private final java.util.Map<String, Integer> spokenMark = new java.util.HashMap<>();

    /** Everything both engines said since the last clearSpoken(), joined. */
    protected String spoken() {
        StringBuilder sb = new StringBuilder();
        for (String f : new String[]{"ttsNormal", "ttsImportant"}) {
            List<String> all = shadowOf((TextToSpeech) ReflectionHelpers.getField(activity, f)).getSpokenTextList();
            for (String s : all.subList(spokenMark.getOrDefault(f, 0), all.size())) sb.append(s).append('\n');
        }
        return sb.toString();
    }

    /** How often part was spoken since the last clearSpoken(). */
    protected int timesSpoken(String part) { return spoken().split(java.util.regex.Pattern.quote(part), -1).length - 1; }

    protected void clearSpoken() {
        for (String f : new String[]{"ttsNormal", "ttsImportant"})
            spokenMark.put(f, shadowOf((TextToSpeech) ReflectionHelpers.getField(activity, f)).getSpokenTextList().size());
    }

    @SuppressWarnings("unchecked")
    protected <T> T call(String method, Object... args) {
        ClassParameter<?>[] ps = new ClassParameter<?>[args.length];
        for (int i = 0; i < args.length; i++) {
            Class<?> c = args[i].getClass();
            if (c == Integer.class) c = int.class; else if (c == Boolean.class) c = boolean.class;
            ps[i] = ClassParameter.from((Class<Object>) c, args[i]);
        }
        return ReflectionHelpers.callInstanceMethod(activity, method, ps);
    }

    protected <T> T field(String name) { return ReflectionHelpers.getField(activity, name); }

    protected void setField(String name, Object value) { ReflectionHelpers.setField(activity, name, value); }

    /** Moves the focus to the item whose text contains part and double-taps it (executeAction). */
    protected void choose(String part) {
        List<TextView> items = field("focusItems");
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getText().toString().contains(part)) {
                setField("focusIndex", i);
                call("updateFocus");
                idle(150);
                call("executeAction");
                idle(100);
                return;
            }
        }
        throw new AssertionError("no item '" + part + "' on " + currentScreen() + ": " + screen());
    }

    /** Fills an input dialog and confirms it. */
    protected void input(String text) {
        call("inputSubmit", (String) field("pendingInputType"), text);
        idle(100);
    }

    // ---- gestures, sent through the window as a finger would ----
    private void touch(long down, int action, float x, float y) {
        MotionEvent e = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
        activity.dispatchTouchEvent(e);
        e.recycle();
    }

    protected void swipe(float dx, float dy) {
        float x = 160, y = 235;
        long down = SystemClock.uptimeMillis();
        touch(down, MotionEvent.ACTION_DOWN, x, y);
        for (int i = 1; i <= 8; i++) { idle(10); touch(down, MotionEvent.ACTION_MOVE, x + dx * i / 8, y + dy * i / 8); }
        touch(down, MotionEvent.ACTION_UP, x + dx, y + dy);
        idle(400);
    }

    protected void tap() {
        long down = SystemClock.uptimeMillis();
        touch(down, MotionEvent.ACTION_DOWN, 160, 235); idle(50);
        touch(down, MotionEvent.ACTION_UP, 160, 235); idle(400);
    }

    protected void doubleTap() {
        long down = SystemClock.uptimeMillis();
        touch(down, MotionEvent.ACTION_DOWN, 160, 235); idle(50);
        touch(down, MotionEvent.ACTION_UP, 160, 235); idle(100);
        long down2 = SystemClock.uptimeMillis();
        touch(down2, MotionEvent.ACTION_DOWN, 160, 235); idle(50);
        touch(down2, MotionEvent.ACTION_UP, 160, 235); idle(400);
    }
}
