package com.e123;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public class MainActivity extends Activity {
    private LinearLayout mainLayout;
    private TextToSpeech ttsNormal, ttsImportant;
    private boolean ttsNormalReady = false;
    private boolean ttsImportantReady = false;
    private MediaPlayer musicPlayer;
    private MediaPlayer entrySoundPlayer;
    private MediaPlayer tickSoundPlayer;
    private MediaPlayer importantSoundPlayer;
    private MediaPlayer prepareDayPlayer;
    private MediaPlayer prepareGghPlayer;
    private MediaPlayer prepareCoughPlayer;
    private boolean musicOn = true;
    private boolean isEntrySoundDone = false;
    private ArrayList<TextView> focusItems = new ArrayList<TextView>();
    private int focusIndex = 0;
    private String currentScreen = "menu";
    private boolean inEditMode = false;
    private boolean isDoubleTap = false;

    private SurvivalManager survivalManager;

    private String[][] map;
    private int playerRow, playerCol, viewTime;
    private boolean inGame = false;
    private boolean isTransitioning = false;
    private Handler mainHandler;

    /* ---------- 通知锁：在此时间之前不自动播报 ---------- */
    private long noticeLockUntil;

    private String serverAnnounce;
    private boolean announceFetched;
    private boolean announceFetching;
    private String netMsg;

    private String rankPage;
    private String profileMsg;

    private boolean profileRefreshOnce;

    private boolean multiTouchActive;

    private class GestureListener extends GestureDetector.SimpleOnGestureListener {
        private Runnable pendingSingleTap = null;

        public GestureListener() {}

        @Override public boolean onDown(MotionEvent e) { return true; }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            if (!isEntrySoundDone || isTransitioning) return true;
            isDoubleTap = false;

            /* 生存界面：调用 SurvivalManager 的单击处理逻辑 */
            if (survivalManager != null && currentScreen.equals("survival")) {
                if (survivalManager.isPreparingPhase()) return true;  /* 准备阶段屏蔽操作 */
                survivalManager.onSingleTap();
                return true;
            }

            if (inEditMode || focusIndex >= focusItems.size()) return true;
            String text = focusItems.get(focusIndex).getText().toString();
            // Only one pending announcement is kept, so rapid taps speak the last focused text and
            // not a queue of them.
            if (pendingSingleTap != null) mainLayout.removeCallbacks(pendingSingleTap);
            pendingSingleTap = new DelayedSpeak(text);
            // Posting, even with no delay, defers the speech to a later pass of the message loop,
            // and DelayedSpeak checks isDoubleTap again when it finally runs.
            mainLayout.postDelayed(pendingSingleTap, 0);
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            if (!isEntrySoundDone || isTransitioning) return true;
            // Set before cancelling so a DelayedSpeak that is already queued sees it and stays
            // silent.
            isDoubleTap = true;
            if (pendingSingleTap != null) {
                mainLayout.removeCallbacks(pendingSingleTap);
                pendingSingleTap = null;
            }
            if (ttsNormalReady) { try { ttsNormal.stop(); } catch (Exception ignored) {} }
            vibrate(50);

            if (currentScreen.equals("game")) { pickupItem(); return true; }

            /* 生存界面双击：准备阶段屏蔽 */
            if (survivalManager != null && currentScreen.equals("survival")) {
                if (survivalManager.isPreparingPhase()) return true;
                survivalManager.onDoubleTap();
                return true;
            }

            executeAction();
            return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            doLongPressCopy();
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float vX, float vY) {
            if (!isEntrySoundDone || isTransitioning) return true;
            float dx = e2.getX() - e1.getX();
            float dy = e2.getY() - e1.getY();

            /* 生存界面：方向手势交给 SurvivalManager 处理 */
            if (survivalManager != null && currentScreen.equals("survival")) {
                if (survivalManager.isPreparingPhase()) return true;
                // The larger axis decides the gesture: horizontal changes focus or a setting,
                // vertical goes back (up) or repeats the focus (down).
                if (Math.abs(dx) > Math.abs(dy)) {
                    if (survivalManager.isInEditMode()) {
                        survivalManager.adjustSettingValue(dx > 0 ? 1 : -1);
                    } else {
                        if (dx > 0) survivalManager.moveFocusNext();
                        else survivalManager.moveFocusPrev();
                    }
                } else {
                    if (dy < 0) survivalManager.goBack();
                    else survivalManager.repeatCurrentFocus();
                }
                return true;
            }

            if (currentScreen.equals("game")) {
                if (inGame) {
                    // The first argument is the row step and the second the column step; a
                    // downward fling moves one row down.
                    if (Math.abs(dx) > Math.abs(dy)) movePlayer(0, dx > 0 ? 1 : -1);
                    else movePlayer(dy > 0 ? 1 : -1, 0);
                }
                return true;
            }

            if (Math.abs(dx) > Math.abs(dy)) {
                if (inEditMode) adjustValue(dx > 0 ? 1 : -1);
                else if (!focusItems.isEmpty()) {
                    if (dx > 0) focusIndex = (focusIndex + 1) % focusItems.size();
                    else focusIndex = (focusIndex - 1 + focusItems.size()) % focusItems.size();

                    // 用户主动切换焦点：立即解除通知锁
                    noticeLockUntil = 0L;

                    updateFocus();
                }
            } else {
                if (dy < 0) goBack();
                else {
                    if (focusIndex >= 0 && focusIndex < focusItems.size()) {
                        speakNormal(focusItems.get(focusIndex).getText().toString());
                        vibrate(10);
                    }
                }
            }
            return true;
        }

        private class DelayedSpeak implements Runnable {
            private final String text;
            DelayedSpeak(String t) { text = t; }
            @Override public void run() {
                // All three flags are read at run time, not at posting time, so a double tap, a
                // screen transition or an unfinished entry sound that happens in between
                // suppresses the speech.
                if (!isDoubleTap && !isTransitioning && isEntrySoundDone) {
                    speakNormal(text);
                    vibrate(10);
                }
            }
        }
    }

    /* ---------- 开屏音播完 ---------- */
    private class EntrySoundListener implements MediaPlayer.OnCompletionListener {
        @Override public void onCompletion(MediaPlayer mp) {
            // This flag gates every gesture handler, so input is ignored until the entry sound has
            // finished.
            isEntrySoundDone = true;
            try { entrySoundPlayer.release(); } catch (Exception ignored) {}
            entrySoundPlayer = null;

            // Any earlier music player is released before initMusic so that two background players
            // never run at once.
            if (musicPlayer != null) {
                try { musicPlayer.release(); } catch (Exception ignored) {}
                musicPlayer = null;
            }
            initMusic();
            if (musicPlayer != null && musicOn) {
                try {
                    applyMusicVolume();
                    musicPlayer.start();
                } catch (Exception ignored) {}
            }
            entryAfterLaunch();
        }
    }

    /* ---------- TTS 初始化监听 ---------- */
    private class NormalTtsInitListener implements TextToSpeech.OnInitListener {
        @Override public void onInit(int status) {
            // The ready flag is set only on SUCCESS; after a failed init it stays false. Both
            // listeners call checkTTSReady, so whichever engine finishes second sees both flags.
            if (status == TextToSpeech.SUCCESS) {
                ttsNormal.setLanguage(Locale.CHINESE);
                ttsNormalReady = true;
                applyTTSSettings(ttsNormal);
                checkTTSReady();
            }
        }
    }
    private class ImportantTtsInitListener implements TextToSpeech.OnInitListener {
        @Override public void onInit(int status) {
            if (status == TextToSpeech.SUCCESS) {
                ttsImportant.setLanguage(Locale.CHINESE);
                ttsImportantReady = true;
                applyTTSSettings(ttsImportant);
                checkTTSReady();
            }
        }
    }

    /* ---------- 通用：播放完成后释放 ---------- */
    private class ReleaseOnCompletion implements MediaPlayer.OnCompletionListener {
        @Override public void onCompletion(MediaPlayer mp) {
            try { mp.release(); } catch (Exception ignored) {}
        }
    }

    private class ImportantSoundCompletion implements MediaPlayer.OnCompletionListener {
        /**
         * The field is cleared with the release so that the released player is not used again.
         */
        @Override public void onCompletion(MediaPlayer mp) { mp.release(); importantSoundPlayer = null; }
    }
    private class TickSoundCompletion implements MediaPlayer.OnCompletionListener {
        @Override public void onCompletion(MediaPlayer mp) { mp.release(); tickSoundPlayer = null; }
    }

    /* ---------- 生存背景音循环切换监听器 ---------- */
    private class SurvivalBgmCompletion implements MediaPlayer.OnCompletionListener {
        @Override
        public void onCompletion(MediaPlayer mp) {
            if (survivalManager != null) {
                // Each finished track starts the next one, so the loop runs for as long as
                // survivalManager is set.
                String next = survivalManager.getNextBgm();
                playSurvivalMusic(next);
            }
        }
    }

    private class MenuSfxCompletion implements MediaPlayer.OnCompletionListener {
        @Override
        public void onCompletion(MediaPlayer mp) {
            // The effect chain continues only while the menu is showing; leaving the menu ends it
            // at the next completion.
            if ("menu".equals(currentScreen)) playNextSfxlo1();
        }
    }

    // ===== 准备提示音播完：释放并回调 =====
    private class DayPrepareCompletion implements MediaPlayer.OnCompletionListener {
        private final Runnable onComplete;
        DayPrepareCompletion(Runnable r) { this.onComplete = r; }

        @Override
        public void onCompletion(MediaPlayer mp) {
            // Release and the field reset happen before the callback, so the callback can assign a
            // new player to prepareDayPlayer.
            mp.release();
            prepareDayPlayer = null;
            if (onComplete != null) onComplete.run();
        }
    }

    // ===== 准备提示音播完：释放并回调 =====
    private class GghPrepareCompletion implements MediaPlayer.OnCompletionListener {
        private final Runnable onComplete;
        GghPrepareCompletion(Runnable r) { this.onComplete = r; }

        @Override
        public void onCompletion(MediaPlayer mp) {
            // Release and the field reset happen before the callback, so the callback can assign a
            // new player to prepareGghPlayer.
            mp.release();
            prepareGghPlayer = null;
            if (onComplete != null) onComplete.run();
        }
    }

    // ===== 准备提示：咳嗽音播完，释放并回调 =====
    private class CoughPrepareCompletion implements MediaPlayer.OnCompletionListener {
        private final Runnable onComplete;
        CoughPrepareCompletion(Runnable r) { this.onComplete = r; }

        @Override
        public void onCompletion(MediaPlayer mp) {
            // Release and the field reset happen before the callback, so the callback can assign a
            // new player to prepareCoughPlayer.
            mp.release();
            prepareCoughPlayer = null;
            if (onComplete != null) onComplete.run();
        }
    }

    // ===== 渐弱停止：每步降低音量，最后一步暂停 =====
    private class FadeOutStep implements Runnable {
        private final float startVol;
        private final float stepVol;
        private final int step;
        private final int steps;
        private final MediaPlayer player;

        FadeOutStep(float startVol, float stepVol, int step, MediaPlayer p, int steps) {
            this.startVol = startVol;
            this.stepVol = stepVol;
            this.step = step;
            this.player = p;
            this.steps = steps;
        }

        @Override public void run() {
            try {
                // Volume falls by 0.05 per step from full: step 0 gives 0.95, step 9 gives 0.5 and
                // step 19 gives 0.0, where playback is paused; the clamp keeps any later step at
                // zero.
                float v = 1.0F - ((step + 1) * 0.05F);
                if (v < 0) v = 0;
                player.setVolume(v, v);
                if (step == 19) { player.pause(); }
            } catch (Exception ignored) {}
        }
    }

    private class SpeakIfIdle implements Runnable {
        private final String text;
        SpeakIfIdle(String t) { text = t; }
        @Override public void run() {
            // Automatic speech is also held back while the notice lock is active.
            if (!isDoubleTap && !isTransitioning && isEntrySoundDone && !isNoticeLocked()) {
                speakNormal(text);
            }
        }
    }

    private class FocusRefreshFirst implements Runnable {
        @Override public void run() { updateFocus(); }
    }
    private class FocusRefreshSecond implements Runnable {
        @Override public void run() { updateFocus(); }
    }

    private class RetryCoinPush implements NetManager.Callback {
        private final int retry;
        RetryCoinPush(int retry) { this.retry = retry; }

        @Override
        public void onResult(boolean success, JSONObject data, String msg) {
            if (!success && retry < 3) {
                // Backoff grows linearly: retry 0 waits 1500 ms, retry 1 waits 3000 ms and retry 2
                // waits 4500 ms; once retry reaches 3 a failure is not retried again.
                mainLayout.postDelayed(new RetryDelay(retry), (retry + 1) * 1500L);
            }
        }

        private class RetryDelay implements Runnable {
            private final int retry;
            RetryDelay(int retry) { this.retry = retry; }
            @Override public void run() { pushCoinsNow(retry + 1); }
        }
    }

    private class CoinPushResult implements NetManager.Callback {
        private final boolean speak;
        CoinPushResult(boolean speak) { this.speak = speak; }

        @Override
        public void onResult(boolean success, JSONObject data, String msg) {
            // Cleared before the outcome is checked, so a failed upload also ends the busy state.
            setNetBusy(false);

            if (success) {
                try {
                    if (data != null) {
                        // The current local value is the default, so a field that is present but
                        // not numeric leaves the stored value unchanged.
                        if (data.has("level")) sm().setLevel(data.optInt("level", sm().getLevel()));
                        if (data.has("coins")) sm().setCoins(data.optInt("coins", sm().getCoins()));
                        if (data.has("exp")) sm().setExp(data.optInt("exp", sm().getExp()));
                    }
                } catch (Exception ignored) {}

                netMsg = "战绩已同步到服务器";
                if (speak) speakNormal("战绩上传成功");
            } else {
                netMsg = "战绩上传失败：" + msg;
                if (speak) speakNormal("战绩上传失败：" + msg);
            }
        }
    }

    private class ProfileRefreshResult implements NetManager.Callback {
        @Override
        public void onResult(boolean success, JSONObject data, String msg) {
            // Reset before the failure check so a failed refresh does not block the next one.
            profileRefreshOnce = false;

            if (!success || data == null) return;

            try {
                applyServerUser(data);
                ProfileManager.refreshTitles(sm(), sm().getLevel());
            } catch (Exception ignored) {}

            // The profile is redrawn only if the user is still on that screen when the reply
            // arrives.
            if (currentScreen != null && currentScreen.equals("profile")) {
                showProfileOnly();
            }
        }
    }

    private class AnnounceResult implements NetManager.Callback {
        @Override
        public void onResult(boolean success, JSONObject data, String msg) {
            // The in-flight flag is always cleared, but announceFetched is set only on success, so
            // a failure leaves it false.
            announceFetching = false;

            if (!success || data == null) return;

            announceFetched = true;

            String content = data.optString("content", "");
            if (content == null) content = "";

            // The menu row is rebuilt only when the text differs from the stored announcement.
            if (!content.equals(serverAnnounce)) {
                serverAnnounce = content;
                refreshMenuAnnounceRow();
            }
        }
    }

    private class ExchangeResult implements NetManager.Callback {
        @Override
        public void onResult(boolean success, JSONObject data, String msg) {
            setNetBusy(false);

            if (success && data != null) {
                String reward = data.optString("reward", "");

                try {
                    // The old values are captured before the server values are applied, so the
                    // sounds play only when coins or level actually rose.
                    int oldLevel = sm().getLevel();
                    int oldCoins = sm().getCoins();

                    if (data.has("level")) sm().setLevel(data.optInt("level", sm().getLevel()));
                    if (data.has("coins")) sm().setCoins(data.optInt("coins", sm().getCoins()));

                    if (sm().getCoins() > oldCoins) playCoinSfx();
                    if (sm().getLevel() > oldLevel) playLevelUpSfx();

                    String owned = data.optString("ownedTitles", "");
                    if (owned != null && !owned.isEmpty()) {
                        List<String> list = new ArrayList<String>();
                        // The titles arrive as one comma-separated string; blank entries are
                        // dropped, and a list that ends up empty leaves the existing titles
                        // unchanged.
                        String[] arr = owned.split(",");
                        for (int i = 0; i < arr.length; i++) {
                            String s = arr[i].trim();
                            if (!s.isEmpty()) list.add(s);
                        }
                        if (!list.isEmpty()) sm().setOwnedTitles(list);
                    }

                    if (data.has("exp")) sm().setExp(data.optInt("exp", sm().getExp()));
                } catch (Exception ignored) {}

                profileMsg = "兑换成功！获得：" + reward;
                speakNormal("兑换成功，获得 " + reward);
                showProfileAndRefresh();
            } else {
                showProfileAndRefresh();
                // The profile is shown before the notice is spoken; an empty or null message falls
                // back to a generic failure phrase.
                speakNotice(msg == null || msg.isEmpty() ? "兑换失败" : msg);
            }
        }
    }
}
