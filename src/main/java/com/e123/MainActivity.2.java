package com.e123;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Holds menu music, in-game and ending music, and several one-shot sound players. A MediaPlayer
 * field is released and set to null before it is replaced, so each field holds at most one live
 * player.
 */
public class MainActivity extends Activity {

    private SharedPreferences prefs;

    private MediaPlayer musicPlayer;     // 菜单音乐
    private MediaPlayer timeMusicPlayer; // 游戏内/终局音乐

    // 设置开关
    private float ttsPitch = 1.0f;
    private float ttsRate  = 1.0f;
    private int ttsVolume  = 50;

    private boolean musicOn = true;
    /**
     * Percent. Players get musicVolume / 100, and every path except playSurvivalMusic caps it at
     * 1.0, so 150 plays like 100.
     */
    private int musicVolume = 100;

    // ===== 音乐设置扩展 =====
    private boolean customBgmUnlocked = false;
    private String customBgmCurrent = "";
    private String customBgmList = "";   // 逗号分隔文件名

    // 游戏内音乐
    private String customInGameList;

    // ===== 菜单附加音效 sfxlo1/（随机顺序循环）=====
    private String[] sfxlo1List = {
        "sfxlo1/sfx1.mp3",
        "sfxlo1/sfx2.mp3",
        "sfxlo1/sfx3.mp3"
    };
    private ArrayList<String> sfxlo1PlayOrder = new ArrayList<String>();
    /**
     * Next position in sfxlo1PlayOrder. When it reaches the list size, one shuffled round is
     * finished and the next call reshuffles.
     */
    private int sfxlo1Index = 0;
    private MediaPlayer sfxlo1Player;

    // ===== 界面音效音量 =====
    private int soundVolume = 100;

    // ===== 震动开关 =====
    private boolean vibrateOn = true;

    // ===== 每个音效的独立音量 =====
    private HashMap<String, Float> soundVolumeMap = new HashMap<String, Float>();

    // ===== 过渡期间禁止场景音效 =====
    private boolean isTransitioning = false;

    /**
     * Used for fire-and-forget fallback players, so they free themselves when they finish.
     */
    class ReleaseOnCompletion implements MediaPlayer.OnCompletionListener {
        public void onCompletion(MediaPlayer mp) {
            try { mp.release(); } catch (Exception e) {}
        }
    }


    // ===== 界面音效（SoundPool快速响应，允许叠加）=====
    private SoundPool soundPool;
    /**
     * Maps an asset path to its SoundPool id. A missing entry or an id of 0 sends
     * playSoundImportant to the MediaPlayer fallback.
     */
    private HashMap<String, Integer> soundMap = new HashMap<String, Integer>();
    private boolean soundLoaded = false;

    // ===== MP3 音效播放器（MediaPlayer 独立播放）=====
    private MediaPlayer importantSoundPlayer;
    private MediaPlayer tickSoundPlayer;
    private MediaPlayer prepareDayPlayer;

    // ===== 开头语音或其他开头音效是否播放完毕标记 =====
    private boolean isEntrySoundDone = false;

    /**
     * Volume is soundVolume / 100 times the per-file factor, capped at 1.0. For example, 80 with a
     * factor of 1.5 gives 1.2, which plays at 1.0.
     */
    private void playSoundFallback(String fileName, boolean loop) {
        try {
            if (fallbackSoundPlayer != null) {
                try { fallbackSoundPlayer.release(); } catch (Exception e) {}
                fallbackSoundPlayer = null;
            }
            float vol = soundVolume / 100f;
            float svFallback = 1.0f;
            Float svVal3 = soundVolumeMap.get(fileName);
            if (svVal3 != null) svFallback = svVal3;
            vol *= svFallback;
            if (vol > 1.0f) vol = 1.0f;
            MediaPlayer fp = new MediaPlayer();
            AssetFileDescriptor afd = getAssets().openFd(fileName);
            fp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            afd.close();
            fp.setAudioStreamType(AudioManager.STREAM_MUSIC);
            fp.setVolume(vol, vol);
            fp.setOnCompletionListener(new ReleaseOnCompletion());
            fp.prepare();
            fp.start();
            fallbackSoundPlayer = fp;
        } catch (Exception e) {}
    }

    private MediaPlayer fallbackSoundPlayer;
    public void playSoundImportant(String assetPath) {
        // This drops the sound silently while muted, while the pool is not loaded, or before the
        // entry sound has finished. Unlike playImportantSound, it does not check isTransitioning.
        if (soundVolume == 0 || !soundLoaded) return;
        if (!isEntrySoundDone) return;
        try {
            Integer id = soundMap.get(assetPath);
            if (id == null || id == 0) {
                playSoundFallback(assetPath, true);
                return;
            }
            float svImp = 1.0f;
            Float svVal2 = soundVolumeMap.get(assetPath);
            if (svVal2 != null) svImp = svVal2;
            float vol = soundVolume / 100f * svImp;
            if (vol > 1.0f) vol = 1f;
            // Priority 2, loop count 0 (play once), normal rate. SoundPool lets calls overlap,
            // unlike the single-player MediaPlayer paths.
            soundPool.play(id, vol, vol, 2, 0, 1.0f);
        } catch (Exception e) {}
    }

    // =================================================================
    // 音效 —— 按需加载，播放完毕自动释放
    // =================================================================

    private void releaseSoundPool() {
        if (soundPool != null) {
            try { soundPool.release(); } catch (Exception e) {}
            soundPool = null;
        }
    }

    private void playImportantSound(String relPath) {
        if (soundVolume == 0) return;
        if (!isEntrySoundDone) return;
        if (isTransitioning) return;
        try {
            // Only one important sound plays at a time, so a new call cuts off the one that is
            // still playing.
            if (importantSoundPlayer != null) {
                importantSoundPlayer.release();
                importantSoundPlayer = null;
            }
            AssetFileDescriptor afd = getAssets().openFd(relPath);
            importantSoundPlayer = new MediaPlayer();
            importantSoundPlayer.setDataSource(afd.getFileDescriptor(),
                                               afd.getStartOffset(), afd.getLength());
            importantSoundPlayer.prepare();
            float vol = soundVolume / 100f;
            float svImp = 1.0f;
            Float svVal = soundVolumeMap.get(relPath);
            if (svVal != null) svImp = svVal;
            vol *= svImp;
            if (vol > 1.0f) vol = 1.0f;
            importantSoundPlayer.setVolume(vol, vol);
            importantSoundPlayer.start();
            importantSoundPlayer.setOnCompletionListener(
                new ImportantSoundCompletion());
        } catch (Exception e) {}
    }
    class ImportantSoundCompletion implements MediaPlayer.OnCompletionListener {
        public void onCompletion(MediaPlayer mp) {
            mp.release();
            importantSoundPlayer = null;
        }
    }

    private void playTickSound() {
        if (soundVolume == 0) return;
        if (!isEntrySoundDone) return;
        if (isTransitioning) return;
        try {
            if (tickSoundPlayer != null) {
                tickSoundPlayer.release();
                tickSoundPlayer = null;
            }
            // Fixed asset. The per-file soundVolumeMap factor is not applied here.
            AssetFileDescriptor afd = getAssets().openFd("buttonsfx/in2.mp3");
            tickSoundPlayer = new MediaPlayer();
            tickSoundPlayer.setDataSource(afd.getFileDescriptor(),
                                          afd.getStartOffset(), afd.getLength());
            tickSoundPlayer.prepare();
            float vol = soundVolume / 100f;
            if (vol > 1.0f) vol = 1.0f;
            tickSoundPlayer.setVolume(vol, vol);
            tickSoundPlayer.start();
            tickSoundPlayer.setOnCompletionListener(
                new TickSoundCompletion());
        } catch (Exception e) {}
    }
    class TickSoundCompletion implements MediaPlayer.OnCompletionListener {
        public void onCompletion(MediaPlayer mp) {
            mp.release();
            tickSoundPlayer = null;
        }
    }
    private void releaseTickSound() {
        if (tickSoundPlayer != null) {
            try { tickSoundPlayer.release(); } catch (Exception e) {}
            tickSoundPlayer = null;
        }
    }

    private void releaseImportantSound() {
        if (importantSoundPlayer != null) {
            try { importantSoundPlayer.release(); } catch (Exception e) {}
            importantSoundPlayer = null;
        }
    }

    /**
     * Keys and defaults must match saveSettings. The custom BGM keys are read here but only
     * written by saveCustomBgmPrefs.
     */
    private void loadSettings() {
        ttsVolume    = prefs.getInt("tts_vol", 50);
        ttsPitch     = prefs.getFloat("tts_pitch", 1.0f);
        ttsRate      = prefs.getFloat("tts_rate", 1.0f);
        musicOn      = prefs.getBoolean("music_on", true);
        musicVolume  = prefs.getInt("music_vol", 100);
        soundVolume  = prefs.getInt("sound_vol", 100);
        vibrateOn    = prefs.getBoolean("vibrate_on", true);
        loadCustomBgmPrefs();
    }

    public void saveSettings() {
        try {
            SharedPreferences.Editor e = prefs.edit();
            e.putInt("tts_vol", ttsVolume);
            e.putFloat("tts_pitch", ttsPitch);
            e.putFloat("tts_rate", ttsRate);
            e.putBoolean("music_on", musicOn);
            e.putInt("music_vol", musicVolume);
            e.putInt("sound_vol", soundVolume);
            e.putBoolean("vibrate_on", vibrateOn);
            // apply() writes in the background, so the values may not be on disk yet when this
            // returns.
            e.apply();
        } catch (Exception e) {}
    }

    // =====================================================================
    //   Music
    // =====================================================================

    private void initMusic() {
        try {
            musicPlayer = new MediaPlayer();

            // Returns null unless custom BGM is unlocked, a file is selected, and that file
            // exists. Otherwise the built-in asset is used.
            String customPath = getCurrentCustomBgmPath();
            if (customPath != null) {
                musicPlayer.setDataSource(customPath);
            } else {
                AssetFileDescriptor afd = getAssets().openFd("musicsfx/inbgm1.mp3");
                musicPlayer.setDataSource(afd.getFileDescriptor(),
                    afd.getStartOffset(), afd.getLength());
            }
            // Prepares and loops the player but does not start it. Callers start it only if
            // musicOn is true.
            musicPlayer.prepare(); musicPlayer.setLooping(true); applyMusicVolume();
        } catch (Exception e) { musicOn = false; }
    }


    // =====================================================================
    //   自定义音乐
    // =====================================================================

    private File customBgmDir() {
        File dir = new File(getFilesDir(), "custombgm");
        // Created on first use. The mkdirs result is not checked, so later exists() checks simply
        // fail if creation failed.
        if (!dir.exists()) dir.mkdirs();
        return dir;
    }

    private String getCurrentCustomBgmPath() {
        if (!customBgmUnlocked) return null;
        if (customBgmCurrent == null || customBgmCurrent.isEmpty()) return null;
        File f = new File(customBgmDir(), customBgmCurrent);
        if (!f.exists()) return null;
        return f.getAbsolutePath();
    }

    private List<String> customBgmFiles() {
        List<String> list = new ArrayList<String>();
        if (customBgmList == null || customBgmList.isEmpty()) return list;
        // For example, "a.mp3, ,b.mp3" gives [a.mp3, b.mp3]. Blank entries are dropped, while
        // duplicates and order are kept.
        String[] parts = customBgmList.split(",");
        for (int i = 0; i < parts.length; i++) {
            String s = parts[i].trim();
            if (!s.isEmpty()) list.add(s);
        }
        return list;
    }

    private void saveCustomBgmPrefs() {
        try {
            SharedPreferences.Editor e = prefs.edit();
            e.putBoolean("custom_bgm_unlocked", customBgmUnlocked);
            // Null is stored as "", which matches the defaults that loadCustomBgmPrefs reads back.
            e.putString("custom_bgm_current", customBgmCurrent != null ? customBgmCurrent : "");
            e.putString("custom_bgm_list", customBgmList != null ? customBgmList : "");
            e.putString("custom_ingame_list", customInGameList != null ? customInGameList : "");
            e.apply();
        } catch (Exception ex) {}
    }

    private void loadCustomBgmPrefs() {
        try {
            customBgmUnlocked = prefs.getBoolean("custom_bgm_unlocked", false);
            customBgmCurrent = prefs.getString("custom_bgm_current", "");
            customBgmList = prefs.getString("custom_bgm_list", "");
            customInGameList = prefs.getString("custom_ingame_list", "");
        } catch (Exception e) {}
    }

    public List<String> customInGameFiles() {
        List<String> list = new ArrayList<String>();
        if (customInGameList == null || customInGameList.isEmpty()) return list;
        String[] parts = customInGameList.split(",");
        for (int i = 0; i < parts.length; i++) {
            String s = parts[i].trim();
            if (!s.isEmpty()) list.add(s);
        }
        return list;
    }

    /**
     * The name is resolved inside custombgm. Unlike getCurrentCustomBgmPath, this does not check
     * customBgmUnlocked.
     */
    public String getCustomInGameBgmPath(String assetName) {
        if (assetName == null || assetName.isEmpty()) return null;
        File f = new File(customBgmDir(), assetName);
        if (!f.exists()) return null;
        return f.getAbsolutePath();
    }

    private boolean isInGameSelected(String file) {
        List<String> list = customInGameFiles();
        for (int i = 0; i < list.size(); i++) {
            // Exact, case-sensitive match. The list is re-parsed on every call.
            if (list.get(i).equals(file)) return true;
        }
        return false;
    }

    private void restartMenuMusic() {
        try {
            if (musicPlayer != null) {
                try { musicPlayer.stop(); musicPlayer.release(); } catch (Exception ignored) {}
                musicPlayer = null;
            }
            initMusic();
            // The musicOn check also covers initMusic failing, since that clears musicOn while
            // leaving a player object in place.
            if (musicPlayer != null && musicOn) {
                applyMusicVolume();
                musicPlayer.start();
            }
        } catch (Exception e) {}
    }

    private void initTimeMusic() {
        try {
            if (timeMusicPlayer != null) {
                timeMusicPlayer.stop();
                timeMusicPlayer.release();
                timeMusicPlayer = null;
            }
            AssetFileDescriptor afd = getAssets().openFd("musicsfx/inbgm2.mp3");
            timeMusicPlayer = new MediaPlayer();
            timeMusicPlayer.setDataSource(afd.getFileDescriptor(),
                afd.getStartOffset(), afd.getLength());
            timeMusicPlayer.prepare();
            timeMusicPlayer.setLooping(true);
            // When music is off, the player still runs at volume 0, so turning music back on
            // through applyMusicVolume makes it audible without a restart.
            float vol = musicOn ? musicVolume / 100f : 0f;
            if (vol > 1f) vol = 1f;
            timeMusicPlayer.setVolume(vol, vol);
            timeMusicPlayer.start();
        } catch (Exception e) {}
    }

    /** 播放游戏内音乐，播完后由 survivalManager 取下一首继续播放 */
    public void playSurvivalMusic(String bgmPath) {
        try {
            if (timeMusicPlayer != null) {
                timeMusicPlayer.stop();
                timeMusicPlayer.release();
                timeMusicPlayer = null;
            }
            timeMusicPlayer = new MediaPlayer();
            // 优先尝试自定义音乐，回退到预设 assets
            String customPath = getCustomInGameBgmPath(bgmPath);
            // The path is first tried as a file name in custombgm, then as an assets path.
            if (customPath != null) {
                timeMusicPlayer.setDataSource(customPath);
            } else {
                AssetFileDescriptor afd = getAssets().openFd(bgmPath);
                timeMusicPlayer.setDataSource(afd.getFileDescriptor(),
                    afd.getStartOffset(), afd.getLength());
            }
            timeMusicPlayer.prepare();
            float vol = musicOn ? musicVolume / 100f : 0f;
            timeMusicPlayer.setVolume(vol, vol);
            timeMusicPlayer.start();
            // Not looping. Each finished track chains to the next one through
            // SurvivalMusicCompletion.
            timeMusicPlayer.setOnCompletionListener(
                new SurvivalMusicCompletion());
        } catch (Exception e) {}
    }

    class SurvivalMusicCompletion implements MediaPlayer.OnCompletionListener {
        public void onCompletion(MediaPlayer mp) {
            // With no survivalManager, the chain ends and the finished player stays in
            // timeMusicPlayer until it is stopped or replaced. playSurvivalMusic releases that
            // player before creating the next one, so it is not released here.
            if (survivalManager != null) {
                String nextBgm = survivalManager.getNextBgm();
                playSurvivalMusic(nextBgm);
            }
        }
    }

    /** 播放指定 assets 路径的音乐，不循环 */
    public void playEndingMusic(String file) {
        try {
            if (timeMusicPlayer != null) {
                timeMusicPlayer.stop();
                timeMusicPlayer.release();
                timeMusicPlayer = null;
            }
            // Replacing timeMusicPlayer also ends any survival chain. This player has no
            // completion listener, so it stays held after it finishes until stopTimeMusic or
            // another play call.
            AssetFileDescriptor afd = getAssets().openFd(file);
            timeMusicPlayer = new MediaPlayer();
            timeMusicPlayer.setDataSource(afd.getFileDescriptor(),
                afd.getStartOffset(), afd.getLength());
            timeMusicPlayer.prepare();
            timeMusicPlayer.setLooping(false);
            float vol = musicOn ? musicVolume / 100f : 0f;
            if (vol > 1f) vol = 1f;
            timeMusicPlayer.setVolume(vol, vol);
            timeMusicPlayer.start();
        } catch (Exception e) {}
    }

    public void stopTimeMusic() {
        if (timeMusicPlayer != null) {
            try {
                timeMusicPlayer.stop();
                timeMusicPlayer.release();
                timeMusicPlayer = null;
            } catch (Exception e) {}
        }
    }

    private void applyMusicVolume() {
        if (musicPlayer != null) {
            try {
                // Music off mutes both players instead of pausing them.
                float vol = musicOn ? musicVolume / 100f : 0f;
                if (vol > 1f) vol = 1f;
                musicPlayer.setVolume(vol, vol);
            } catch (Exception e) {}
        }
        if (timeMusicPlayer != null) {
            try {
                float vol = musicOn ? musicVolume / 100f : 0f;
                timeMusicPlayer.setVolume(vol, vol);
            } catch (Exception e) {}
        }
    }

    // ===== sfxlo1：每轮播完后重新打乱顺序 =====
    private void resetSfxlo1Order() {
        sfxlo1PlayOrder.clear();
        for (int i = 0; i < sfxlo1List.length; i++) {
            sfxlo1PlayOrder.add(sfxlo1List[i]);
        }
        // 随机顺序（Fisher-Yates）
        for (int i = sfxlo1PlayOrder.size() - 1; i > 0; i--) {
            // j is in 0..i inclusive, which gives an unbiased shuffle. Each round plays every file
            // once, but the last file of one round can also open the next.
            int j = (int)(Math.random() * (i + 1));
            String tmp = sfxlo1PlayOrder.get(i);
            sfxlo1PlayOrder.set(i, sfxlo1PlayOrder.get(j));
            sfxlo1PlayOrder.set(j, tmp);
        }
        sfxlo1Index = 0;
    }

    private void playNextSfxlo1() {
        try {
            if (sfxlo1Player != null) {
                sfxlo1Player.stop();
                sfxlo1Player.release();
                sfxlo1Player = null;
            }
            // For example, with 3 files and index 3, the list is reshuffled and playback starts
            // again at index 0.
            if (sfxlo1PlayOrder.isEmpty() || sfxlo1Index >= sfxlo1PlayOrder.size()) {
                resetSfxlo1Order();
            }
            String name = sfxlo1PlayOrder.get(sfxlo1Index);
            sfxlo1Index++;
            AssetFileDescriptor afd = getAssets().openFd(name);
            sfxlo1Player = new MediaPlayer();
            sfxlo1Player.setDataSource(afd.getFileDescriptor(),
                afd.getStartOffset(), afd.getLength());
            sfxlo1Player.prepare();
            float vol = soundVolume / 100f;
            if (vol > 1f) vol = 1f;
            sfxlo1Player.setVolume(vol, vol);
            sfxlo1Player.start();
            sfxlo1Player.setOnCompletionListener(
                new SfxCompletion());
        } catch (Exception e) {}
    }
    class SfxCompletion implements MediaPlayer.OnCompletionListener {
        /**
         * The loop continues only while currentScreen is "menu". Otherwise the chain stops and the
         * finished player stays held until stopSfxlo1.
         */
        public void onCompletion(MediaPlayer mp) { if ("menu".equals(currentScreen)) playNextSfxlo1(); }
    }

    private void stopSfxlo1() {
        if (sfxlo1Player != null) {
            try { sfxlo1Player.stop(); sfxlo1Player.release(); } catch (Exception ignored) {}
            sfxlo1Player = null;
        }
    }

    // =====================================================================
    //   准备音效 — 播放完毕再回调（加载失败时立即回调）
    // =====================================================================
    public void playPrepareDaySound(final String asset, final Runnable onComplete) {
        try {
            // Releasing a previous player that has not finished means its onComplete never runs.
            if (prepareDayPlayer != null) {
                try { prepareDayPlayer.stop(); prepareDayPlayer.release(); } catch (Exception ignored) {}
                prepareDayPlayer = null;
            }
        } catch (Exception ignored) {}
        try {
            AssetFileDescriptor afd = getAssets().openFd(asset);
            prepareDayPlayer = new MediaPlayer();
            prepareDayPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            prepareDayPlayer.prepare();
            float vol = soundVolume / 100f;
            if (vol > 1f) vol = 1f;
            prepareDayPlayer.setVolume(vol, vol);
            // The listener is set before start(). onComplete runs exactly once, either here on
            // completion or in the catch when loading fails, so callers can rely on it to
            // continue.
            prepareDayPlayer.setOnCompletionListener(new PrepareDayCompletion(onComplete));
            prepareDayPlayer.start();
        } catch (Exception e) {
            if (onComplete != null) onComplete.run();
        }
    }
    class PrepareDayCompletion implements MediaPlayer.OnCompletionListener {
        private final Runnable onComplete;
        PrepareDayCompletion(Runnable r) { this.onComplete = r; }
        public void onCompletion(MediaPlayer mp) {
            // The field is cleared before running the callback, so onComplete can safely start
            // another prepare sound.
            mp.release();
            prepareDayPlayer = null;
            if (onComplete != null) onComplete.run();
        }
    }

}
