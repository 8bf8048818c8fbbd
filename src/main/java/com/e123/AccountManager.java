/*
 * Acts as a process-wide singleton that checks login and registration input, loads and splits the
 * bundled privacy and tutorial texts from assets, and applies redeem codes. All account and
 * progress state is read and written through the shared SaveManager, and level changes go through
 * ProfileManager. The check methods return null on success or a user-facing message on failure,
 * and redeemCode returns null for an unknown code. Each asset text is read once and cached, so
 * later calls reuse the first result, even if that result is the fallback message.
 */
package com.e123;

import android.content.Context;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class AccountManager {

    private static AccountManager instance;
    private Context appCtx;
    private SaveManager saveManager;

    private String privacyCache;
    private String tutorialCache = null;

    AccountManager(Context c) {
        // Keeps the application context rather than the caller's, so the long-lived singleton does
        // not hold on to an Activity.
        appCtx = c.getApplicationContext();
        saveManager = SaveManager.get(appCtx);
    }

    /**
     * Synchronized so that concurrent first calls create only one instance; after that the passed
     * context is ignored.
     */
    public static synchronized AccountManager get(Context c) {
        if (instance == null) instance = new AccountManager(c);
        return instance;
    }

    // ============== 工具 ==============

    public static String hash(String s) {
        if (s == null) s = "";
        long h = 5381;
        for (int i = 0; i < s.length(); i++) {
            // Computes h * 33 + char starting from 5381; for "a" (97) this gives 5381 * 33 + 97 =
            // 177670, returned as "2b606".
            h = ((h << 5) + h) + s.charAt(i);
        }
        // The mask keeps the low 32 bits, so the result has at most 8 hex digits, and leading
        // zeros are dropped.
        return Long.toHexString(h & 0xFFFFFFFFL);
    }

    // ============== 登录校验 ==============

    public String checkLogin(String nick, String pwd, boolean privacyChecked) {
        if (nick == null || nick.trim().isEmpty()) return "请输入用户昵称";
        if (pwd == null || pwd.isEmpty()) return "请输入密码";
        if (!privacyChecked) return "请先同意隐私政策";

        String n = nick.trim();
        if (!saveManager.hasAccount(n)) return "该账号不存在，请先注册";

        // The account is made current before its hash is read, and it is reset to an empty name on
        // a wrong password so a failed attempt does not leave it selected.
        saveManager.setCurrentAccount(n);
        String savedHash = saveManager.getPasswordHash();
        if (savedHash != null && !savedHash.isEmpty()) {
            if (!savedHash.equals(hash(pwd))) {
                saveManager.setCurrentAccount("");
                return "密码错误";
            }
        } else {
            // An account with no stored hash takes the first password entered at login as its
            // password.
            saveManager.setPasswordHash(hash(pwd));
        }

        saveManager.setLoggedIn(true);
        saveManager.addPlayerName(n);
        ProfileManager.refreshTitles(saveManager, saveManager.getLevel());
        return null;
    }

    public String checkRegisterOnly(String nick, String pwd, String confirm, boolean privacyChecked) {
        if (nick == null || nick.trim().isEmpty()) return "请输入用户昵称";
        if (pwd == null || pwd.isEmpty()) return "请输入密码";
        if (!pwd.equals(confirm)) return "两次输入的密码不一致";
        if (!privacyChecked) return "请先同意隐私政策";
        // Only the nickname is passed on, so the password is not stored here; the first successful
        // checkLogin stores it.
        return saveManager.registerAccount(nick);
    }

    // ============== 隐私政策 ==============

    public String getPrivacyText() {
        if (privacyCache != null) return privacyCache;
        StringBuilder sb = new StringBuilder();
        try {
            InputStream is = appCtx.getAssets().open("privacy.txt");
            BufferedReader rd = new BufferedReader(new InputStreamReader(is, "UTF-8"));
            String line;
            while ((line = rd.readLine()) != null) {
                sb.append(line).append("\n");
            }
            rd.close();
        } catch (Exception e) {
            // Any lines read before the failure stay in the text with this message appended, and
            // that text is cached and never retried.
            sb.append("隐私政策加载失败");
        }
        privacyCache = sb.toString();
        return privacyCache;
    }

    public String[] getPrivacyLines() {
        // Newlines become "|" before splitting, so a literal "|" in the file also breaks a line;
        // for example, "A\r\n\n B |C" gives A, B, C because blank pieces are dropped.
        String text = getPrivacyText().replace("\r", "").replace("\n", "|");
        ArrayList<String> list = new ArrayList<>();
        String[] parts = text.split("\\|");
        for (int i = 0; i < parts.length; i++) {
            String s = parts[i].trim();
            if (!s.isEmpty()) list.add(s);
        }
        return list.toArray(new String[0]);
    }

    // ============== 新手教程 ==============

    public String getTutorialText() {
        if (tutorialCache != null) return tutorialCache;
        StringBuilder sb = new StringBuilder();
        try {
            InputStream is = appCtx.getAssets().open("tutorial.txt");
            BufferedReader rd = new BufferedReader(new InputStreamReader(is, "UTF-8"));
            String line;
            while ((line = rd.readLine()) != null) {
                sb.append(line).append("\n");
            }
            rd.close();
        } catch (Exception e) {
            sb.append("新手教程加载失败");
        }
        tutorialCache = sb.toString();
        return tutorialCache;
    }

    public String[] getTutorialLines() {
        String text = getTutorialText().replace("\r", "").replace("\n", "|");
        ArrayList<String> out = new ArrayList<>();
        String[] arr = text.split("\\|");
        for (int i = 0; i < arr.length; i++) {
            String s = arr[i].trim();
            if (!s.isEmpty()) out.add(s);
        }
        return out.toArray(new String[0]);
    }

    /** 按"第X章"拆成多段 */
    public String[] getTutorialChapters() {
        String text = getTutorialText().replace("\r", "");
        String[] lines = text.split("\n");
        ArrayList<String> chapters = new ArrayList<>();
        StringBuilder cur = null;
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i].trim();
            // A heading is any trimmed line that starts with 第 and contains 章. The heading itself
            // is left out of the chapter, lines before the first heading are discarded, and text
            // with no heading yields an empty array.
            if (line.startsWith("第") && line.contains("章")) {
                if (cur != null) chapters.add(cur.toString().trim());
                cur = new StringBuilder();
            } else if (cur != null) {
                cur.append(line).append("\n");
            }
        }
        if (cur != null) chapters.add(cur.toString().trim());
        return chapters.toArray(new String[0]);
    }

    // ============== 兑换码 ==============

    public String redeemCode(String code) {
        if (code == null) return null;
        String c = code.trim();

        // Codes must match exactly after trimming.
        if (c.equals("罐头币9999")) {
            saveManager.addCoins(9999);
            saveManager.addCodeUse(c);
            return "兑换成功，获得 9999 罐头币";
        }
        if (c.equals("升一级9999")) {
            int added = ProfileManager.addLevel(saveManager, 1);
            saveManager.addCodeUse(c);
            return added > 0 ? "兑换成功，等级提升 1 级" : "已是最高等级";
        }
        if (c.equals("升五级9999")) {
            int added = ProfileManager.addLevel(saveManager, 5);
            saveManager.addCodeUse(c);
            return added > 0 ? "兑换成功，等级提升 " + added + " 级" : "已是最高等级";
        }
        if (c.equals("升一百级9999")) {
            // Only this code is limited to one use; the others can be redeemed again and again,
            // and each use is recorded by addCodeUse.
            if (saveManager.isCodeOnceUsed(c)) return "该兑换码已使用过";
            int added = ProfileManager.addLevel(saveManager, 100);
            // The code is marked as used even when no level was added because the level is already
            // at the maximum.
            saveManager.markCodeOnceUsed(c);
            saveManager.addCodeUse(c);
            return added > 0 ? "兑换成功，等级提升 " + added + " 级" : "已是最高等级";
        }
        return null;
    }
}
