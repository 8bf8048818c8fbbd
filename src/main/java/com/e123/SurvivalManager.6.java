package com.e123;

import android.graphics.Color;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.util.ArrayList;

// This file is an excerpt of the SurvivalManager class. It covers focus handling, the settings,
// diary, record, ending and event screens, and the text lookups they use.
// Members used here but declared in other parts of the class:
//   private int parseIntSafe(String s)
//   private String resolveRequireItem(EventOption option)
//   private String resolveRequireItem(EventData data)
//   private boolean canUseRequire(String s)
//   private boolean checkOptionUsable(EventOption option)
//   private String getOptionLackInfo(EventOption option)
//   public boolean isRoleOptionAvailable(int i)
//   private boolean isRoleChoiceEvent(EventData data)
//   public boolean isRoleOptionUsable(int i)
//   private String getNextDiary()
//   public void showStatusScreen()
//   public void showOutingScreen()
//   public void showEndScreen()
//   private LinearLayout makeNavButtons()
//   private LinearLayout makeEventNavButtons()
//   private TextView makeTitle(String s)
//   private TextView makeItem(String s)
//   private TextView makeBigButton(String s)
//   private boolean noticeLocked()
//   private String getEndingText(String s)
public class SurvivalManager {

    private static final int MUSIC_STEP = 5;
    private static final int SOUND_STEP = 5;

    private MainActivity mainActivity;
    private LinearLayout mainLayout;

    private String currentScreen = "survival";
    private int diaryTab = 0;

    private ArrayList<TextView> focusItems = new ArrayList<TextView>();
    private int focusIndex = 0;
    private int diaryFocusIndex = 0;
    private boolean inEditMode = false;
    private String editTarget = "";
    private boolean suppressFocusSpeak = false;

    private ArrayList<String> todayRecords = new ArrayList<String>();
    private ArrayList<EventData> todayEvents = new ArrayList<EventData>();
    private int todayEventIndex = 0;

    private long noticeLockUntil = 0L;
    private String triggeredEnding = null;
    private int endingDay = -1;

    private ArrayList<String> daySummary = new ArrayList<String>();

    public class EventData {
        public String buttonLabel;
        public int consume;
        public String[] descriptions;
        public String effect;
        public String id;
        public String[] noEndings;
        public String requireItem;
        public String soundFile;
        public String title;
        public String trigger;
        public String type;
        public String[] yesEndings;
        public ArrayList<EventOption> options = new ArrayList<EventOption>();
        public int descIndex = -1;
        public int selectedOption = -1;
        public int outcomeIndex = -1;
        public boolean confirmed = false;
        public int minDay = 1;
        public int maxTimes = 1;
        public boolean maxTimesSet = false;
        public int timesFired = 0;
    }

    public class EventOption {
        public String label;
        public String effect;
        public String requireItem;
        public int consume;
        public String[] endings;
    }

    public void moveFocusNext() {
        if(focusItems.isEmpty()) return;
        focusIndex = (focusIndex + 1) % focusItems.size();
        // Each focus move zeroes noticeLockUntil before updateFocus, whose speech depends on
        // noticeLocked(), so user navigation is not held back by an earlier notice deadline.
        noticeLockUntil = 0;
        updateFocus();
    }

    public void moveFocusFirst() {
        if(focusItems.isEmpty()) return;
        focusIndex = 0;
        noticeLockUntil = 0;
        updateFocus();
    }

    public void moveFocusLast() {
        if(focusItems.isEmpty()) return;
        focusIndex = focusItems.size() - 1;
        noticeLockUntil = 0;
        updateFocus();
    }

    public void moveFocusPrev() {
        if(focusItems.isEmpty()) return;
        // Adding the size before the modulo keeps the index non-negative, since Java's % keeps the
        // sign of the left operand: with 3 items, index 0 gives (0 - 1 + 3) % 3 = 2, where (0 - 1)
        // % 3 would give -1.
        focusIndex = (focusIndex - 1 + focusItems.size()) % focusItems.size();
        noticeLockUntil = 0; 
        updateFocus();
    }

    public void onUserTapFocus() {
        noticeLockUntil = 0;
    }

    public void repeatCurrentFocus() {
        noticeLockUntil = 0;
        // The lock is cleared even when there is nothing to repeat. The text is spoken directly,
        // so no click sound plays and suppressFocusSpeak does not apply.
        if(focusItems.isEmpty() || focusIndex < 0 || focusIndex >= focusItems.size()) return;
        mainActivity.speakNormal("重复：" + focusItems.get(focusIndex).getText().toString());
    }

    private void updateFocus() {
        if(focusItems == null || focusItems.isEmpty()) {
            suppressFocusSpeak = false;
            return;
        }

        for(int i = 0; i < focusItems.size(); i++) {
            TextView item = focusItems.get(i);

            if(i == focusIndex) {
                item.setBackgroundColor(Color.parseColor("#3a3a6a"));
                item.setTextColor(Color.WHITE);

                // The focused item is spoken, with the click sound, only when speech is not
                // suppressed and noticeLocked() is false; its colours change either way.
                if(!suppressFocusSpeak && !noticeLocked()) {
                    String text = item.getText().toString();
                    mainActivity.speakNormal(text);
                    mainActivity.playSound("buttonsfx/inin2_audio.mp3", false);
                }
            } else {
                item.setBackgroundColor(Color.parseColor("#2a2a4a"));
                item.setTextColor(Color.parseColor("#dddddd"));
            }
        }

        // suppressFocusSpeak silences only one refresh; it is cleared here and on the empty-list
        // return, so a caller must set it again before each updateFocus it wants kept quiet.
        suppressFocusSpeak = false;
    }

    public boolean isInEditMode() {
        return inEditMode;
    }

    public void adjustSettingValue(int direction) {
        if(!inEditMode) return;
        if(editTarget.equals("音乐音量")) {
            // The direction is scaled by the step, so -1 asks for a 5-point decrease.
            mainActivity.adjustMusicVolume(direction * MUSIC_STEP);

            if(currentScreen.equals("settings")) {
                // Index 1 is the music row and index 2 the sound row only because
                // showSettingsScreen adds the title first, then music, sound, quit and continue.
                updateSettingItem(1,"音乐音量: " + mainActivity.getMusicVolume() + "%");
            }

        } else if(editTarget.equals("音效音量")) {
            mainActivity.adjustSoundVolume(direction * SOUND_STEP);

            if(currentScreen.equals("settings")) {
                updateSettingItem(2,"音效音量: " + mainActivity.getSoundVolume() + "%");
            }
        }
    }

    private void updateSettingItem(int index, String text) {
        // Indices past the end of the list are ignored.
        if(index < focusItems.size()) {
            focusItems.get(index).setText(text);
        }
    }

    public void showSettingsScreen() {
        currentScreen = "settings";
        focusItems.clear();
        focusIndex = 0;
        inEditMode = false;
        mainLayout.removeAllViews();

        TextView title = makeTitle("设置");
        mainLayout.addView(title);
        focusItems.add(title);

        int musicVol = mainActivity.getMusicVolume();
        int soundVol = mainActivity.getSoundVolume();

        TextView t1 = makeItem("音乐音量: " + musicVol + "%");
        TextView t2 = makeItem("音效音量: " + soundVol + "%");

        TextView quitItem = makeItem("退出至主菜单");

        TextView keepItem = makeItem("继续");

        // The order of these additions fixes the indices that adjustSettingValue and
        // updateSettingsDisplay rewrite, so reordering rows breaks those updates.
        mainLayout.addView(t1);
        focusItems.add(t1);

        mainLayout.addView(t2);
        focusItems.add(t2);

        mainLayout.addView(quitItem);
        focusItems.add(quitItem);

        mainLayout.addView(keepItem);
        focusItems.add(keepItem);
        focusIndex = 0;
        updateFocus();
    }

    public void updateSettingsDisplay() {
        if(currentScreen.equals("settings")) {
            updateSettingItem(1,"音乐音量: " + mainActivity.getMusicVolume() + "%");
            updateSettingItem(2,"音效音量: " + mainActivity.getSoundVolume() + "%");
        }
    }

    public void showDiaryScreen() {
        mainActivity.playSoundImportant("sfxlo3/twt2.mp3");

        currentScreen = "diary";
        focusItems.clear();
        focusIndex = 0;
        inEditMode = false;
        mainLayout.removeAllViews();

        TextView title = makeTitle("笔记");
        mainLayout.addView(title);
        focusItems.add(title);

        String[] entries;

        if(triggeredEnding != null) {
            entries = new String[] { "记录" };
        } else {
            entries = new String[] { "记录", "状态", "事件", "外出", "结束" };
        }

        for(int i = 0; i < entries.length; i++) {
            TextView t = makeItem(entries[i]);
            mainLayout.addView(t);
            focusItems.add(t);
        }

        // The list holds the title plus the tab entries, so a saved index larger than the list
        // falls back to 0. After an ending only "记录" is listed and the list has two items, so a
        // saved 4 becomes 0.
        if(diaryFocusIndex >= 0 && diaryFocusIndex < focusItems.size()) {
            focusIndex = diaryFocusIndex;
        } else {
            focusIndex = 0;
        }

        updateFocus();
    }

    private void enterTabContent(int tab) {
        // Once an ending has fired, every tab is forced to 0, and showRecordScreen then opens the
        // ending diary.
        if(triggeredEnding != null && tab != 0) {
            tab = 0;
        }

        diaryTab = tab;

        if(tab == 0) showRecordScreen();
        else if(tab == 1) showStatusScreen();
        else if(tab == 2) showEventScreen();
        else if(tab == 3) showOutingScreen();
        else if(tab == 4) showEndScreen();
    }

    private void showRecordScreen() {
        if(triggeredEnding != null) {
            showEndingDiary();
            return;
        }

        mainActivity.playSoundImportant(getNextDiary());

        currentScreen = "record";
        focusItems.clear();
        focusIndex = 0;
        inEditMode = false;
        mainLayout.removeAllViews();

        TextView title = makeTitle("记录");
        mainLayout.addView(title);
        focusItems.add(title);

        LinearLayout navRow = makeNavButtons();
        mainLayout.addView(navRow);

        TextView prevBtn  = (TextView) navRow.getChildAt(0);
        TextView nextBtn  = (TextView) navRow.getChildAt(1);
        prevBtn.setTag("prev");
        nextBtn.setTag("next");

        focusItems.add(prevBtn);
        focusItems.add(nextBtn);

        // A placeholder line is shown when there are no records. Null or empty records are
        // skipped, so if every record is skipped no placeholder appears.
        if(todayRecords.isEmpty()) {
            TextView t = makeItem("今天没有特别的记录。");
            mainLayout.addView(t);
            focusItems.add(t);
        } else {
            for(String record : todayRecords) {
                if(record == null || record.isEmpty()) continue;

                // Turns a negative amount in parentheses into a loss phrase: "（-2" becomes "（失去2".
                TextView t = makeItem(record.replace("（-", "（失去"));
                mainLayout.addView(t);
                focusItems.add(t);
            }
        }

        updateFocus();
    }

    private void showEndingDiary() {
        currentScreen = "ending_diary";
        focusItems.clear();
        focusIndex = 0;
        inEditMode = false;
        mainLayout.removeAllViews();

        TextView title = makeTitle("结束");
        mainLayout.addView(title);
        focusItems.add(title);

        TextView endingText = makeItem(getEndingText(triggeredEnding));
        mainLayout.addView(endingText);
        focusItems.add(endingText);

        TextView daysText = makeItem("我们坚持了 " + endingDay + " 天");
        mainLayout.addView(daysText);
        focusItems.add(daysText);

        for(String line : daySummary) {
            if(line == null || line.isEmpty()) continue;
            TextView t = makeItem(line);
            mainLayout.addView(t);
            focusItems.add(t);
        }

        boolean hasLastDayTitle = false;
        String finalEndingText = getEndingText(triggeredEnding);

        for(String record : todayRecords) {
            if(record == null || record.isEmpty()) continue;

            // Records equal to the ending text are skipped because that text is already listed
            // above.
            if(record.equals(finalEndingText)) continue;

            // The last-day heading is added once, and only if at least one record remains after
            // filtering.
            if(!hasLastDayTitle) {
                TextView lastTitle = makeItem("最后一天：");
                mainLayout.addView(lastTitle);
                focusItems.add(lastTitle);
                hasLastDayTitle = true;
            }

            TextView t = makeItem(record.replace("（-", "（失去"));
            mainLayout.addView(t);
            focusItems.add(t);
        }

        TextView settle = makeBigButton("进入结算");
        settle.setTag("enter_ending");
        mainLayout.addView(settle);
        focusItems.add(settle);

        updateFocus();
        // Speaks the screen name after updateFocus, which may already have spoken the focused
        // title.
        mainActivity.speakNormal("结束");
    }

    private void showEventScreen() {
        showEventScreen(-1);
    }

    private void showEventScreen(int keepFocusIndex) {
        currentScreen = "event";
        focusItems.clear();
        focusIndex = 0;
        inEditMode = false;
        mainLayout.removeAllViews();

        TextView title = makeTitle("事件");
        title.setTag("title_event");
        mainLayout.addView(title);
        focusItems.add(title);

        LinearLayout navRow = makeNavButtons();
        mainLayout.addView(navRow);

        TextView prevBtn = (TextView) navRow.getChildAt(0);
        TextView nextBtn = (TextView) navRow.getChildAt(1);
        prevBtn.setTag("prev");
        nextBtn.setTag("next");
        focusItems.add(prevBtn);
        focusItems.add(nextBtn);

        LinearLayout eventNavRow = makeEventNavButtons();
        mainLayout.addView(eventNavRow);

        TextView prevEventBtn = (TextView) eventNavRow.getChildAt(0);
        TextView nextEventBtn = (TextView) eventNavRow.getChildAt(1);
        prevEventBtn.setTag("prev_event");
        nextEventBtn.setTag("next_event");
        focusItems.add(prevEventBtn);
        focusItems.add(nextEventBtn);

        // Focus order here is title 0, prev 1, next 2, prev_event 3, next_event 4. The progress
        // line, description and options follow from index 5.
        if(todayEvents.isEmpty()) {
            TextView t = makeItem("今天没有事件。");
            mainLayout.addView(t);
            focusItems.add(t);

            if(keepFocusIndex >= 0 && keepFocusIndex < focusItems.size()) {
                focusIndex = keepFocusIndex;
            } else {
                focusIndex = 0;
            }

            updateFocus();
            return;
        }

        // Clamps the current event into range: with 3 events, an index of 5 becomes 2.
        if(todayEventIndex < 0) todayEventIndex = 0;
        if(todayEventIndex >= todayEvents.size()) todayEventIndex = todayEvents.size() - 1;

        EventData e = todayEvents.get(todayEventIndex);

        TextView progress = makeItem("第 " + (todayEventIndex + 1) + " / " + todayEvents.size() + " 个事件");
        mainLayout.addView(progress);

        focusItems.add(progress);

        String desc = "";
        // The description stays empty while descIndex is -1 or otherwise out of range.
        if(e.descIndex >= 0 && e.descIndex < e.descriptions.length) {
            desc = e.descriptions[e.descIndex];
        }

        TextView descText = makeItem(desc);
        mainLayout.addView(descText);
        focusItems.add(descText);

        if(e.type.equals("toggle")) {
            String label = e.buttonLabel;
            String requires = resolveRequireItem(e);
            String text;

            // A missing required item outranks the used state. "Used" is shown only when the event
            // is confirmed with option 1 selected.
            if(!canUseRequire(requires)) {
                text = label + "：不可用（缺少" + requires + "）";
            } else if(e.confirmed && e.selectedOption == 1) {
                text = label + "：已使用";
            } else {
                text = label + "：未使用";
            }

            TextView opt = makeItem(text);
            opt.setTag("event_option");
            mainLayout.addView(opt);
            focusItems.add(opt);

        } else {
            for(int i = 0; i < e.options.size(); i++) {
                EventOption opt = e.options.get(i);
                String lackInfo = getOptionLackInfo(opt);
                boolean optionUsable = checkOptionUsable(opt);

                boolean roleAvailable = true;

                if(opt.effect != null && opt.effect.startsWith("map_search:")) {
                    // Reads the number after the first colon: "map_search:2" checks role option 2.
                    String numStr = opt.effect.substring(opt.effect.indexOf(":") + 1);
                    int idx = parseIntSafe(numStr);
                    roleAvailable = isRoleOptionAvailable(idx);
                } else if(isRoleChoiceEvent(e)) {
                    roleAvailable = isRoleOptionUsable(i);
                }

                boolean usable = optionUsable && roleAvailable;
                String status = (e.selectedOption == i) ? "已选中● " : "未选中○ ";
                String label = opt.label;

                if(!usable) {
                    // When both the role check and the item check fail, only "不可选" is shown.
                    if(!roleAvailable) {
                        label = label + "（不可选）";
                    } else {
                        label = label + "（缺少" + lackInfo + "）";
                    }
                }

                TextView optView = makeItem(status + label);
                // The tag carries the option's position in e.options, independent of its place in
                // focusItems.
                optView.setTag("event_option:" + i);
                mainLayout.addView(optView);
                focusItems.add(optView);
            }
        }

        // A keepFocusIndex of -1, or one past the rebuilt list, puts focus on the title.
        if(keepFocusIndex >= 0 && keepFocusIndex < focusItems.size()) {
            focusIndex = keepFocusIndex;
        } else {
            focusIndex = 0;
        }

        updateFocus();
    }

    /**
     * An exact text match wins over an earlier partial match. Returns -1 for null or empty text.
     */
    private int eventIndexOfText(String text) {
        if(text == null || text.length() == 0) return -1;

        for(int i = 0; i < focusItems.size(); i++) {
            CharSequence cs = focusItems.get(i).getText();
            String t = cs == null ? "" : cs.toString();
            if(t.equals(text)) return i;
        }

        for(int i = 0; i < focusItems.size(); i++) {
            CharSequence cs = focusItems.get(i).getText();
            String t = cs == null ? "" : cs.toString();
            if(t.length() > 0 && t.indexOf(text) >= 0) return i;
        }

        return -1;
    }

    private int eventFocusByText(String text) {
        int idx = eventIndexOfText(text);
        if(idx >= 0) return idx;
        // Falls back to 0, the title, when no item matches.
        return 0;
    }

    private int indexOfTag(String tag) {
        if(tag == null) return -1;

        for(int i = 0; i < focusItems.size(); i++) {
            Object old = focusItems.get(i).getTag();
            // Tags are compared by toString, and the first match wins.
            if(old != null && tag.equals(old.toString())) return i;
        }

        return -1;
    }

    private String eventFocusTextNow() {
        // Returns "" rather than throwing when focusIndex is out of range.
        if(focusIndex < 0 || focusIndex >= focusItems.size()) return "";
        CharSequence cs = focusItems.get(focusIndex).getText();
        return cs == null ? "" : cs.toString();
    }

}
