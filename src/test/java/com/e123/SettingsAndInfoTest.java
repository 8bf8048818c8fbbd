/*
 * Tests of settings stored in the "shelter60" preferences and applied to speech, music and
 * vibration, of the information screens (gesture help, about, tutorial, download, redeem codes,
 * announcement), and of raw touch and key input. touch builds a multi-pointer MotionEvent and
 * dispatches it through the activity, so the app's own gesture handling interprets it.
 * twoFingerSwipe and longPress compose whole gestures from these events, and key sends a down and
 * an up. The idle calls between events let the gesture handling's timing play out before the
 * assertions run.
 */
package com.e123;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.SystemClock;
import android.os.Vibrator;
import android.speech.tts.TextToSpeech;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowVibrator;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.List;

public class SettingsAndInfoTest extends AppTest {

    /** One touch event with the given fingers, through the window. */
    private void touch(long down, int action, float... xy) {
        // xy holds x, y pairs, so the pointer count is half its length; each pointer's id is its
        // index.
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] pp = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] pc = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            pp[i] = new MotionEvent.PointerProperties(); pp[i].id = i; pp[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            pc[i] = new MotionEvent.PointerCoords(); pc[i].x = xy[2 * i]; pc[i].y = xy[2 * i + 1];
        }
        // Every event of one gesture shares the down time passed in, while the event time is now.
        // The remaining arguments are meta state 0, button state 0, precision 1 by 1, device 0,
        // edge flags 0, a touchscreen source and no flags.
        MotionEvent e = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, n, pp, pc, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
        activity.dispatchTouchEvent(e);
        // The event is returned to MotionEvent's pool once it has been dispatched.
        e.recycle();
    }

    private void twoFingerSwipe(float dy) {
        long down = SystemClock.uptimeMillis();
        touch(down, MotionEvent.ACTION_DOWN, 120, 235);
        // The second finger goes down with pointer index 1 packed into the action's index bits.
        touch(down, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 120, 235, 200, 235);
        // Eight moves of dy / 8 each, 10 ms apart; with dy = 150 both fingers step 18.75 px at a
        // time, from y 235 down to 385.
        for (int i = 1; i <= 8; i++) { idle(10); touch(down, MotionEvent.ACTION_MOVE, 120, 235 + dy * i / 8, 200, 235 + dy * i / 8); }
        // The second finger lifts first at the final position, then the remaining finger ends the
        // gesture with ACTION_UP.
        touch(down, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 120, 235 + dy, 200, 235 + dy);
        touch(down, MotionEvent.ACTION_UP, 120, 235 + dy);
        // Gives the gesture time to resolve before the test asserts on focus.
        idle(400);
    }

    private void longPress() {
        long down = SystemClock.uptimeMillis();
        touch(down, MotionEvent.ACTION_DOWN, 160, 235);
        // The finger is held for 700 ms between down and up, long enough for the press to be read
        // as a long press.
        idle(700);
        touch(down, MotionEvent.ACTION_UP, 160, 235);
        idle(200);
    }

    private void key(int code) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        idle(300);
    }

    /** Double tap in settings' edit mode: confirms, and the page is drawn again. */
    private void confirm() { call("executeAction"); idle(300); }

    /**
     * Mode 0 is Context.MODE_PRIVATE, the store the app's settings are written to.
     */
    private SharedPreferences settings() { return activity.getSharedPreferences("shelter60", 0); }

    @Test public void voiceVolumeIsSavedAndReachesSpeech() {
        launch();
        choose("设置");
        choose("语音音量");
        // One step up shows 55%, is stored as the int 55, is spoken as "55%", and reaches speech
        // as volume 0.55 (55 / 100).
        call("adjustValue", 1);
        assertTrue(screen(), screen().contains("语音音量: 55%"));
        assertEquals(55, settings().getInt("tts_vol", 0));
        assertEquals("55%", shadowOf((TextToSpeech) field("ttsNormal")).getLastSpokenText());
        assertEquals(0.55f, ShadowTextToSpeech.getLastParams().getFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME), 0.001f);
    }

    @Test public void pitchAndRateAreSavedAndSetOnBothEngines() {
        launch();
        choose("设置");
        choose("语音语调");
        call("adjustValue", 1);
        // Confirming ends edit mode, so the next choose moves to another row instead of adjusting
        // this one.
        confirm();
        choose("语音语速");
        call("adjustValue", 1);
        confirm();
        assertTrue(screen(), screen().contains("语音语调: 1.1") && screen().contains("语音语速: 1.1"));
        assertEquals(1.1f, settings().getFloat("tts_pitch", 0), 0.001f);
        assertEquals(1.1f, settings().getFloat("tts_rate", 0), 0.001f);
        for (String engine : new String[]{"ttsNormal", "ttsImportant"}) {
            // mParams is TextToSpeech's internal parameter bundle; a value of 1.1 arrives there as
            // 110 on both engines.
            Bundle p = ReflectionHelpers.getField(field(engine), "mParams");
            assertEquals(110, p.getInt(TextToSpeech.Engine.KEY_PARAM_PITCH));
            assertEquals(110, p.getInt(TextToSpeech.Engine.KEY_PARAM_RATE));
        }
    }

    @Test public void musicAndSoundSettingsAreSavedAndApplied() throws Exception {
        // the tree has no sound assets: the menu music is a chosen custom track (JOBS 22)
        Context app = RuntimeEnvironment.getApplication();
        // An empty track file plus the unlock and current-track prefs give the menu a track to
        // play at launch.
        new File(app.getFilesDir(), "custombgm").mkdirs();
        new File(app.getFilesDir(), "custombgm/a.mp3").createNewFile();
        app.getSharedPreferences("shelter60", 0).edit().putBoolean("custom_bgm_unlocked", true).putString("custom_bgm_current", "a.mp3").commit();
        // The media player shadow needs info for any data source: a 60000 ms duration and no
        // preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        launch();
        MediaPlayer music = field("musicPlayer");
        assertTrue(music.isPlaying());
        choose("设置");
        // The first choose switches music off; the second, below, switches it back on.
        choose("背景音乐");
        assertFalse(music.isPlaying());
        assertFalse(settings().getBoolean("music_on", true));
        choose("背景音乐");
        choose("音乐音量");
        // One step down gives 95%, which the player receives as a left volume of 0.95.
        call("adjustValue", -1);
        assertTrue(music.isPlaying());
        assertEquals(0.95f, shadowOf(music).getLeftVolume(), 0.001f);
        confirm();
        choose("音效音量");
        // Two steps down give 90% for sound effects.
        call("adjustValue", -2);
        confirm();
        assertTrue(screen(), screen().contains("音乐音量: 95%") && screen().contains("音效音量: 90%"));
        assertEquals(95, settings().getInt("music_vol", 0));
        assertEquals(90, settings().getInt("sound_vol", 0));
        assertTrue(settings().getBoolean("music_on", false));
    }

    @Test public void vibrationOffIsSavedAndStopsFocusVibration() {
        launch();
        ShadowVibrator vibrator = shadowOf((Vibrator) field("vibrator"));
        swipe(150, 0);
        // Moving focus with a swipe vibrates for 20 ms while vibration is on.
        assertEquals(20, vibrator.getMilliseconds());
        choose("设置");
        choose("振动反馈");
        assertTrue(screen(), screen().contains("振动反馈: 关"));
        assertFalse(settings().getBoolean("vibrate_on", true));
        // The shadow keeps the last vibration length in a static field, so it is reset to 0; the
        // next check then sees only a new vibration.
        ReflectionHelpers.setStaticField(ShadowVibrator.class, "milliseconds", 0L);
        swipe(150, 0);
        assertEquals(0, vibrator.getMilliseconds());
    }

    @Test public void quitFromSettingsFinishesAfterItsSound() {
        launch();
        choose("设置");
        choose("返回");   // opened from the login entry: back there instead of quitting
        assertEquals("loginentry", currentScreen());
        toMenu();
        choose("设置");
        choose("退出游戏");
        assertTrue(spoken().contains("退出游戏"));
        // The quit waits for its sound, so the activity is not yet finishing until the 300 ms have
        // passed.
        assertFalse(activity.isFinishing());
        idle(300);
        assertTrue(activity.isFinishing());
    }

    @Test public void gestureHelpListsAndReadsTheGestures() {
        toMenu();
        choose("手势说明");
        assertEquals("gestures", currentScreen());
        // Each gesture help row pairs a gesture with its action.
        for (String g : new String[]{"左滑 · 上一个选项", "右滑 · 下一个选项", "上滑 · 返回上级菜单", "下滑 · 重复朗读当前", "双击 · 确认执行", "长按 · 复制焦点文本"})
            assertTrue(g, screenTexts().contains(g));
        clearSpoken();
        choose("双击");
        // The row is read with a comma between the gesture and its action.
        assertTrue(spoken().contains("双击，确认执行"));
        call("goBack"); idle(100);
        assertEquals("menu", currentScreen());
    }

    @Test public void aboutShowsVersionAndContacts() {
        toMenu();
        choose("关于");
        // The version and contact rows are matched as whole row texts, not as substrings of the
        // screen.
        assertTrue(screen(), screenTexts().contains("版本 1.8.1（内测）") && screen().contains("开发者：") && screenTexts().contains("Q群 123456789"));
        clearSpoken();
        choose("Q群");
        assertTrue(spoken().contains("Q群 123456789"));
        call("goBack"); idle(100);
        assertEquals("menu", currentScreen());
    }

    @Test public void tutorialShowsThreeChaptersFromTheAsset() {
        toMenu();
        choose("关于");
        choose("新手教程");
        // The three chapter titles from the tutorial asset, in order, as the focus rows.
        assertEquals(List.of("第一章：基础功能认识", "第二章：拾荒教学", "第三章：生存技巧"), texts(field("focusItems")));
        choose("第二章");
        assertTrue(screen(), screenTexts().contains("核弹就要落下了，你只有60秒，把家人和物资带进避难所。"));
        assertTrue(screen(), screenTexts().contains("时间到的时候一定要站在上交区，而且交过或背着物资，否则游戏失败。"));
        // The chapter 2 page holds only its own text and none from chapter 3.
        assertFalse(screen(), screen().contains("进入避难所后"));
        call("goBack"); idle(100);
        // Going back from a chapter returns to the list of three chapters.
        assertEquals(3, texts(field("focusItems")).size());
        call("goBack"); idle(100);
        assertEquals("about", currentScreen());
    }

    /**
     * Collects the text of each view in list order.
     */
    private static List<String> texts(List<TextView> views) {
        List<String> out = new java.util.ArrayList<>();
        for (TextView v : views) out.add(v.getText().toString());
        return out;
    }

    @Test public void downloadOpensThePageElseCopiesTheAddress() {
        toMenu();
        choose("关于");
        choose("下载最新版本");
        // The first press starts an ACTION_VIEW intent for the download page.
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://203.0.113.61/", view.getDataString());
        assertTrue(spoken().contains("已打开下载页面"));
        // With checkActivities(true), starting an activity that nothing resolves throws, so the
        // second press takes the copy-to-clipboard path.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);   // no browser on the device
        choose("下载最新版本");
        assertEquals("http://203.0.113.61/", clipboard());
        assertTrue(spoken().contains("下载地址已复制"));
    }

    @Test public void redeemACodeOnceAndGetItsCoins() {
        toMenu();
        choose("关于");
        choose("输入兑换码");
        // The first choose opens the redeem page and the second opens its input row.
        choose("输入兑换码");
        input("罐头币9999");
        // The redeem result arrives asynchronously, so the test polls the screen for it.
        waitFor(() -> screen().contains("兑换成功，获得：9999 罐头币"));
        assertEquals(9999, SaveManager.get(activity).getCoins());
        choose("输入兑换码");
        input("罐头币9999");
        // A used code is refused and the balance stays at 9999.
        waitFor(() -> screen().contains("兑换失败：该兑换码已使用过"));
        assertEquals(9999, SaveManager.get(activity).getCoins());
    }

    @Test public void announcementIsTheFirstMenuRow() {
        toMenu();
        String row = "📢 公告：欢迎来到避难所！这是测试服务器的公告。";
        // The announcement loads asynchronously and then appears as focus row 0.
        waitFor(() -> screenTexts().contains(row));
        assertEquals(row, ((List<TextView>) field("focusItems")).get(0).getText().toString());
        clearSpoken();
        // Double-tapping the announcement reads it aloud and stays on the menu.
        choose("公告");
        assertEquals("menu", currentScreen());
        assertTrue(spoken().contains(row));
        choose("关于");
        // Leaving for 关于 and coming back rebuilds the menu with the announcement still first.
        call("goBack"); idle(100);
        assertEquals(row, ((List<TextView>) field("focusItems")).get(0).getText().toString());
        setField("serverAnnounce", "好友对战周末双倍奖杯！");   // issue 13: a menu word in the text
        // refreshMenuAnnounceRow rebuilds row 0 from the new serverAnnounce value. Choosing the
        // row must still stay on the menu and read the text, even though the text contains a menu
        // word.
        call("refreshMenuAnnounceRow");
        clearSpoken();
        choose("公告");
        assertEquals("menu", currentScreen());
        assertTrue(spoken(), spoken().contains("📢 公告：好友对战周末双倍奖杯！"));
    }

    @Test public void gesturesReadMoveJumpAndCopy() {
        launch();
        // A right swipe moves focus to the next row and a left swipe moves it back.
        swipe(150, 0);
        assertEquals("注册", focused());
        swipe(-150, 0);
        assertEquals("登录", focused());
        clearSpoken();
        tap();
        // A single tap reads the focused row, and each utterance ends in a newline in spoken().
        assertEquals("登录\n", spoken());
        clearSpoken();
        // A downward swipe repeats the focused row.
        swipe(0, 150);
        assertEquals("登录\n", spoken());
        // A two-finger swipe down jumps to 设置, the same row that DPAD_LEFT wraps to from 登录 below;
        // a swipe up returns to the first row.
        twoFingerSwipe(150);
        assertEquals("设置", focused());
        twoFingerSwipe(-150);
        assertEquals("登录", focused());
        longPress();
        assertEquals("登录", clipboard());
        assertTrue(spoken().contains("已复制：登录"));
    }

    @Test public void keysMoveActAndGoBack() {
        launch();
        // DPAD_RIGHT moves to the next row, DPAD_DOWN repeats, ENTER acts, BACK returns, and
        // DPAD_LEFT on the first row wraps to 设置.
        key(KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals("注册", focused());
        clearSpoken();
        key(KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals("注册\n", spoken());
        key(KeyEvent.KEYCODE_ENTER);
        assertEquals("register", currentScreen());
        key(KeyEvent.KEYCODE_BACK);
        assertEquals("loginentry", currentScreen());
        key(KeyEvent.KEYCODE_DPAD_LEFT);
        assertEquals("设置", focused());
    }

    @Test public void longPressCopiesTheWholeStatisticsPage() {
        toMenu();
        openProfile();
        choose("生存记录");
        longPress();
        // A long press on the statistics page copies every row joined by newlines, not just the
        // focused row.
        assertTrue(clipboard(), clipboard().contains("总存活天数：0\n总事件是：0"));
        assertTrue(spoken().contains("已复制全部内容"));
    }
}
