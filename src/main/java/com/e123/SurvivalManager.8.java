package com.e123;

import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.HashMap;

public class SurvivalManager {

    /**
     * Inventory key for the kit, used by every add, remove and count call in this class.
     */
    public static final String MEDKIT = "\u533b\u7597\u5305";

    private MainActivity mainActivity;
    private TextManager textManager;
    private HashMap<String, Person> persons = new HashMap<>();

    private String currentScreen = "survival";

    private ArrayList<TextView> focusItems = new ArrayList<>();
    private int focusIndex = 0;

    private boolean preparingPhase = false;
    private boolean outingUnlocked = false;

    /**
     * Epoch milliseconds until which the last message counts as still playing; 0 means nothing is
     * pending.
     */
    private long noticeLockUntil = 0;

    private LinearLayout makeNavButtons() {

        LinearLayout navLayout = new LinearLayout(mainActivity);
        navLayout.setOrientation(LinearLayout.HORIZONTAL);
        navLayout.setGravity(Gravity.CENTER);

        navLayout.setPadding(0,10,0,20);

        TextView btnPrev = makeSmallButton("上一页");
        TextView btnNext = makeSmallButton("下一页");

        navLayout.addView(btnPrev);
        navLayout.addView(btnNext);

        return navLayout;
    }

    private LinearLayout makeEventNavButtons() {
        LinearLayout navLayout = new LinearLayout(mainActivity);
        navLayout.setOrientation(LinearLayout.HORIZONTAL);
        navLayout.setGravity(Gravity.CENTER);
        navLayout.setPadding(0,10,0,20);

        TextView btnPrevEvent = makeSmallButton("上一个事件");
        TextView btnNextEvent = makeSmallButton("下一个事件");

        navLayout.addView(btnPrevEvent);
        navLayout.addView(btnNextEvent);
        return navLayout;
    }

    private TextView makeSmallButton(String text) {

        TextView btn = new TextView(mainActivity);

        btn.setText(text);
        btn.setTextSize(20);
        btn.setTextColor(Color.parseColor("#ffffff"));
        btn.setGravity(Gravity.CENTER);

        btn.setBackgroundColor(Color.parseColor("#3a3a6a"));

        btn.setPadding(20,15,20,15);

        LinearLayout.LayoutParams lp =
                new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);

        lp.setMargins(10,0,10,0);
        btn.setLayoutParams(lp);

        btn.setTypeface(Typeface.create("monospace", Typeface.BOLD));

        return btn;
    }

    private TextView makeTitle(String text) {
        TextView tv = new TextView(mainActivity);
        tv.setText(text);
        tv.setTextSize(34);
        tv.setTextColor(Color.parseColor("#f5c842"));
        tv.setGravity(Gravity.CENTER);
        tv.setTypeface(Typeface.create("monospace", Typeface.BOLD));
        tv.setPadding(0, 0, 0, 30);
        return tv;
    }

    private TextView makeItem(String text) {
        TextView tv = new TextView(mainActivity);
        tv.setText(text);
        tv.setTextSize(22);
        tv.setTextColor(Color.parseColor("#dddddd"));
        tv.setGravity(Gravity.CENTER);
        tv.setBackgroundColor(Color.parseColor("#2a2a4a"));
        tv.setPadding(40, 30, 40, 30);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.setMargins(0, 0, 0, 16);
        tv.setLayoutParams(lp);
        tv.setTypeface(Typeface.create("monospace", Typeface.NORMAL));
        return tv;
    }

    private TextView makeBigButton(String text) {
        TextView btn = new TextView(mainActivity);
        btn.setText(text);
        btn.setTextSize(28);
        btn.setTextColor(Color.parseColor("#ffffff"));
        btn.setGravity(Gravity.CENTER);
        btn.setBackgroundColor(Color.parseColor("#3a3a6a"));
        btn.setPadding(40, 35, 40, 35);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.setMargins(0, 0, 0, 16);
        btn.setLayoutParams(lp);
        btn.setTypeface(Typeface.create("monospace", Typeface.BOLD));
        return btn;
    }

    private void speak(String text) {
        if (text == null || text.isEmpty()) return;
        // Lock window of 1400 ms, so speaking at t=10000 keeps noticeLocked() true until 11400.
        // Null or empty text returns first and leaves the lock unchanged.
        noticeLockUntil = System.currentTimeMillis() + 1400;
        mainActivity.speakNormal(text);
    }

    private void speakNotice(String text) {
        if (text == null || text.isEmpty()) return;
        // Notices hold the lock longer than plain speech (1800 ms) and play the error sound first.
        noticeLockUntil = System.currentTimeMillis() + 1800;

        mainActivity.playErrorSfx();
        mainActivity.speakNormal(text);
    }

    private boolean noticeLocked() {
        return System.currentTimeMillis() < noticeLockUntil;
    }

    public void onSingleTap() {
        // No tap is read out while preparingPhase is set.
        if (preparingPhase) return;

        // Also covers an empty focus list, where any index is out of range.
        if (focusIndex < 0 || focusIndex >= focusItems.size()) return;

        TextView tv = focusItems.get(focusIndex);
        Object tag = tv.getTag();
        String text = tv.getText().toString();

        // Title tags are matched before the item text, so these rows speak the daily brief instead
        // of their label.
        if (tag instanceof String && tag.equals("title_event")) {
            speak(todayBrief());
            return;
        }

        if (tag instanceof String && tag.equals("title_outing")) {
            StringBuilder sb = new StringBuilder();
            if (!outingUnlocked) {
                sb.append("当前未准备外出，不可外出");
            } else {
                sb.append("今天可以外出");
            }
            sb.append("；").append(todayBrief());
            speak(sb.toString());
            return;
        }

        // Only the four family tags get a status line; any other tag on this screen reads its
        // text.
        if (currentScreen.equals("outing") && tag instanceof String) {
            String name = (String) tag;
            if (name.equals("爸爸") || name.equals("妈妈") || name.equals("儿子") || name.equals("女儿")) {
                Person p = persons.get(name);
                // Otherwise fall through and read the item text
                if (p != null && p.alive && !p.isOut) {
                    // Fatigue, or 20 or more weak days, is checked first, so it wins over any
                    // illness.
                    boolean bad = (p.fatigueDays > 0) || (p.weakDays >= 20);
                    boolean unwell = (p.sickLevel >= 1) || (p.injuryDays > 0) || (p.painDays > 0) || (p.crazyDays > 0) || (p.insaneDays > 0);
                    if (bad) {
                        speak(textManager.getOutingStatusBad(name));
                    } else if (unwell) {
                        speak(textManager.getOutingStatusUnwell(name));
                    } else {
                        speak(textManager.getOutingStatusGood(name));
                    }
                    return;
                }
            }
        }

        speak(text);
    }

    private void useMedkit(String character) {
        Person p = persons.get(character);
        if (p == null || !p.alive) return;

        // A second press toggles the kit off instead of using another one.
        if (p.medkitSelected || p.medkitUsedToday) {
            boolean wasSelected = p.medkitSelected;
            p.medkitSelected = false;
            p.medkitUsedToday = false;
            // Only a selected kit goes back to the stock. medkitUsedToday alone is cleared without
            // a refund.
            if (wasSelected) {
                addItem(MEDKIT, 1);
            }
            speak("已取消使用医疗包");
            showPersonMenu(character);
            return;
        }

        boolean hasInjury = (p.injuryDays > 0) || (p.painDays > 0) || (p.sickLevel >= 1);
        if (!hasInjury) {
            speakNotice("没有需要治疗的伤病");
            return;
        }

        // The count is checked before other people's selections are refunded.
        if (getItemCount(MEDKIT) <= 0) {
            speakNotice("没有医疗包");
            return;
        }

        // 只允许一人选中医疗包：取消其他人的选择并退还医疗包
        for (Person other : persons.values()) {
            if (other != p && other.medkitSelected) {
                other.medkitSelected = false;
                addItem(MEDKIT, 1);
            }
        }

        // Both flags are set together, and the kit is removed only after any refunds. This keeps
        // at most one person selected, and the stock is one lower per selection.
        p.medkitSelected = true;
        p.medkitUsedToday = true;
        removeItem(MEDKIT, 1);
        speak("已使用医疗包，明日将清除伤病");
        showPersonMenu(character);
    }

}
