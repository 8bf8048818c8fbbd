package com.e123;
import android.os.Handler;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

public class SurvivalManager {
    private MainActivity mainActivity;
    private Handler mainHandler;
    private Random random = new Random();

    private HashMap<String, Integer> items = new HashMap<>();

    private HashMap<String, Person> persons = new HashMap<>();

    private String gameDifficulty = "";

    private String currentScreen = "survival";
    private int diaryTab = 0;

    private ArrayList<TextView> focusItems = new ArrayList<>();
    private int focusIndex = 0;
    private LinearLayout mainLayout;
    private int diaryFocusIndex = 0;
    private int personMenuFocusIndex = 0;
    private String selectedPerson = null;

    private int lastStatusFocus = 0;
    private boolean isInPersonMenu = false;

    private String outingPerson = null;
    private String primaryItem = null;
    private String secondaryItem = null;

    private boolean inEditMode = false;
    private String editTarget = "";

    /**
     * The outing toggle starts at yes.
     */
    private boolean isOutingGo = true;
    private boolean preparingPhase = false;

    private ArrayList<EventData> todayEvents = new ArrayList<>();
    private int todayEventIndex = 0;

    private boolean armyRescueFake = false;

    /**
     * selectedOption, outcomeIndex and descIndex use -1 for none chosen. confirmed marks that the
     * player has made a choice.
     */
    public class EventData {
        public String id;
        public String title;
        public int minDay = 1;
        public int maxTimes = 1;
        public boolean maxTimesSet = false;
        public int timesFired = 0;
        public String type;
        public String[] descriptions;
        public int descIndex = -1;
        public ArrayList<EventOption> options = new ArrayList<>();
        public String[] yesEndings;
        public String[] noEndings;
        public String soundFile;
        public String effect;
        public String trigger;
        public int selectedOption = -1;
        public int outcomeIndex = -1;
        public boolean confirmed = false;
        public String requireItem;
        public int consume;
        public String buttonLabel;
    }

    public class EventOption {
        public String label;
        public String effect;
        public String[] endings;
        public int consume;
        public String requireItem;
    }

    public void onDoubleTap() {
        // All taps are ignored while the preparing phase is active.
        if (preparingPhase) return;
        // In edit mode a double tap only confirms the value and returns to settings. No other
        // screen handling runs.
        if (inEditMode) { inEditMode = false; speak("已确认"); showSettingsScreen(); return; }
        if (currentScreen.equals("event")) {
            if (focusIndex < focusItems.size()) {
                Object tag = focusItems.get(focusIndex).getTag();
                if (tag != null && tag.equals("prev_event")) {
                    mainActivity.playSoundImportant("sfxlo3/twt1.mp3");
                    if (todayEventIndex > 0) todayEventIndex--;
                    showEventScreen(); return;
                } else if (tag != null && tag.equals("next_event")) {
                    mainActivity.playSoundImportant("sfxlo3/twt1.mp3");
                    if (todayEventIndex < todayEvents.size() - 1) todayEventIndex++;
                    showEventScreen(); return;
                } else if (tag != null && tag.equals("prev")) {
                    mainActivity.playSoundImportant("sfxlo3/twt1.mp3"); switchDiaryTab(-1); return;
                } else if (tag != null && tag.equals("next")) {
                    mainActivity.playSoundImportant("sfxlo3/twt1.mp3"); switchDiaryTab(1); return;
                }
                if (tag instanceof String) {
                    String tagStr = (String) tag;
                    if (tagStr.startsWith("event_option")) {
                        // This guard stops get(todayEventIndex) from failing when there are no
                        // events today.
                        if (todayEvents.isEmpty()) return;
                        EventData event = todayEvents.get(todayEventIndex);
                        if (event.type.equals("toggle")) {
                            String reqName = resolveRequireItem(event);
                            if (canUseRequire(reqName)) {
                                // A toggle flips between 0 and 1. From the initial -1 the first
                                // tap gives 1, because anything other than 1 becomes 1.
                                event.selectedOption = (event.selectedOption == 1) ? 0 : 1;
                                event.confirmed = true;
                                // The screen is rebuilt and focus returns to the option row so the
                                // user stays in place.
                                showEventScreen(indexOfTag("event_option"));
                            } else speakNotice("缺少" + reqName + "，无法使用");
                        } else {
                            int optIdx = parseIntSafe(tagStr.substring(tagStr.indexOf(":") + 1));
                            EventOption opt = event.options.get(optIdx);
                            String lackInfo = getOptionLackInfo(opt);
                            boolean canUse = checkOptionUsable(opt);
                            // For map searches the person id follows the colon. This role check
                            // runs before the item check, so an unavailable person is reported
                            // instead of missing items.
                            if (opt.effect != null && opt.effect.startsWith("map_search:")) {
                                int pid = parseIntSafe(opt.effect.substring(opt.effect.indexOf(":") + 1));
                                if (!isRoleOptionAvailable(pid)) {
                                    speakNotice("该人物不可选");
                                    return;
                                }
                            } else if (isRoleChoiceEvent(event) && !isRoleOptionUsable(optIdx)) {
                                speakNotice("该人物不可选");
                                return;
                            }
                            if (!canUse) { 
                                speakNotice("缺少" + lackInfo); 
                                return; 
                            }
                            // Choosing the already confirmed option again cancels it and clears
                            // any rolled outcome.
                            if (event.confirmed && event.selectedOption == optIdx) {
                                event.selectedOption = -1;
                                event.confirmed = false;
                                event.outcomeIndex = -1;
                                speakNotice("已取消选择");
                                showEventScreen(indexOfTag("event_option:" + optIdx));
                            } else {
                                event.selectedOption = optIdx;
                                event.confirmed = true;
                                // Outcomes are rolled only for random-outcome events whose chosen
                                // option has more than one ending.
                                if (isOutcomeRandomEvent(event) && opt.endings != null && opt.endings.length > 1) {
                                    if (event.id.equals("E065") && opt.effect != null && opt.effect.equals("radiation_give_map")) {
                                        // Giving the map here has a 20% chance of ending 0;
                                        // otherwise it is ending 1.
                                        event.outcomeIndex = (random.nextInt(100) < 20) ? 0 : 1;
                                    } else if (event.id.equals("E032")) {
                                        if (opt.effect != null && opt.effect.equals("refugee_food")) {
                                            boolean hasRadio = items.containsKey("收音机");
                                            boolean hasMap = items.containsKey("地图");
                                            // The second roll happens only if the first did not
                                            // fire. With neither item, the odds are 50% ending 1,
                                            // 25% ending 2 and 25% ending 0. With both items, the
                                            // result is always ending 0.
                                            if (!hasRadio && random.nextInt(100) < 50) {
                                                event.outcomeIndex = 1;
                                            } else if (!hasMap && random.nextInt(100) < 50) {
                                                event.outcomeIndex = 2;
                                            } else {
                                                event.outcomeIndex = 0;
                                            }
                                        } else if (opt.effect != null && opt.effect.equals("refugee_refuse")) {
                                            // The chance of the zombie ending after refusing
                                            // depends on difficulty: 20% on 胖子, 30% on 沙皇炸弹, and
                                            // 10% on anything else, including an unset difficulty.
                                            int zombiePercent;
                                            if ("胖子".equals(gameDifficulty)) zombiePercent = 20;
                                            else if ("沙皇炸弹".equals(gameDifficulty)) zombiePercent = 30;
                                            else zombiePercent = 10;
                                            event.outcomeIndex = (random.nextInt(100) < zombiePercent) ? 1 : 0;
                                        } else {
                                            event.outcomeIndex = 0;
                                        }
                                    } else if (event.id.equals("E070")) {
                                        // Ending 2 has a flat 50% chance. Otherwise, a radio
                                        // splits the rest evenly, giving 25% each for endings 1
                                        // and 0, while without a radio the rest all goes to ending
                                        // 0.
                                        int roll = random.nextInt(100);
                                        if (roll < 50) event.outcomeIndex = 2;
                                        else {
                                            boolean hasRadio = items.containsKey("收音机");
                                            if (hasRadio) {
                                                event.outcomeIndex = (random.nextInt(100) < 50) ? 1 : 0;
                                            } else {
                                                event.outcomeIndex = 0;
                                            }
                                        }
                                    } else if (event.id.equals("E081")) {
                                        // The fake rescue only uses endings 3 and 4, and the real
                                        // one only uses 0 to 2. This assumes the option lists at
                                        // least five endings, although the guard above only
                                        // requires more than one.
                                        if (armyRescueFake) {
                                            event.outcomeIndex = (random.nextInt(100) < 50) ? 3 : 4;
                                        } else {
                                            event.outcomeIndex = random.nextInt(3);
                                        }
                                    } else {
                                        event.outcomeIndex = random.nextInt(opt.endings.length);
                                    }
                                }
                                showEventScreen(indexOfTag("event_option:" + optIdx));
                            }
                        }
                        return;
                    }
                }
            }
            return;
        }
        // These screens share the prev/next tab buttons, so those tags are handled before any
        // screen-specific logic.
        if ((currentScreen.equals("record") || currentScreen.equals("status") || currentScreen.equals("outing") || currentScreen.equals("end")) && focusIndex < focusItems.size()) {
            Object tag = focusItems.get(focusIndex).getTag();
            if (tag != null && tag.equals("prev")) { mainActivity.playSoundImportant("sfxlo3/twt1.mp3"); switchDiaryTab(-1); return; }
            else if (tag != null && tag.equals("next")) { mainActivity.playSoundImportant("sfxlo3/twt1.mp3"); switchDiaryTab(1); return; }
        }
        if (currentScreen.equals("survival")) {
            if (focusIndex == 1) showSettingsScreen();
            else if (focusIndex == 2) showDiaryScreen();
        }
        else if (currentScreen.equals("settings")) {
            if (focusIndex == 1) { inEditMode = true; editTarget = "音乐音量"; speak("进入调节 音乐音量"); updateFocus(); }
            else if (focusIndex == 2) { inEditMode = true; editTarget = "音效音量"; speak("进入调节 音效音量"); updateFocus(); }
            else if (focusIndex == 3) mainActivity.quitToMenu();
            else if (focusIndex == 4) showSurvivalScreen(mainLayout);
        }
        else if (currentScreen.equals("diary")) {
            // Focus rows 1 to 5 map to tabs 0 to 4. Row 0 does nothing.
            int tabIndex = focusIndex - 1;
            if (tabIndex >= 0 && tabIndex <= 4) { diaryFocusIndex = focusIndex; enterTabContent(tabIndex); }
        }
        else if (currentScreen.equals("status") && !isInPersonMenu) {
            if (focusIndex >= 0 && focusIndex < focusItems.size()) {
                Object tag = focusItems.get(focusIndex).getTag();
                if (tag instanceof String && !tag.equals("prev") && !tag.equals("next")) {
                	lastStatusFocus = focusIndex;
                    String name = (String)tag;
                    Person p = persons.get(name);
                    // The person menu opens only for someone alive and at home. Otherwise the
                    // reason is announced.
                    if (p != null && p.alive && !p.isOut) showPersonMenu(name);
                    else if (p != null && !p.alive) speakNotice(name + " 已死亡，无法操作");
                    else if (p != null && p.isOut) speakNotice(name + " 已外出，无法操作");
                }
            }
        }
        else if (currentScreen.equals("person_menu")) {
            personMenuFocusIndex = focusIndex;
            if (focusIndex == 3) handleEatDrink(selectedPerson, true, true);
            else if (focusIndex == 4) handleEatDrink(selectedPerson, true, false);
            else if (focusIndex == 5) handleEatDrink(selectedPerson, false, true);
            else if (focusIndex == 6) useMedkit(selectedPerson);
        }
        else if (currentScreen.equals("outing")) {
            Object tag = focusItems.get(focusIndex).getTag();
            if (tag != null && tag.equals("go_toggle")) {
                isOutingGo = !isOutingGo;
                speak("是否前往探险：" + (isOutingGo ? "是" : "否"));
                showOutingScreen();
                return;
            }
            else if (tag instanceof String && !tag.equals("go_toggle") && !tag.equals("confirm") && !tag.equals("prev") && !tag.equals("next")) {
                String name = (String)tag;
                Person p = persons.get(name);
                if (p == null || !p.alive || p.isOut) {
                    if (p != null && !p.alive) speak(name + " 已死亡");
                    else if (p != null && p.isOut) speak(name + " 已外出");
                    return;
                }
                // Someone with any fatigue days, or with 20 or more weak days, cannot be sent out.
                boolean fatigued = (p.fatigueDays > 0 || p.weakDays >= 20);
                if (fatigued) {
                    speak(name + " 有疲劳或乏力");
                    return;
                }
                // Only one person can be selected for the outing, so every other selection is
                // cleared first.
                for (Person per : persons.values()) per.outingSelected = false;
                p.outingSelected = true;
                outingPerson = name;
                // Picking a person keeps their previous primary item but always resets the
                // secondary one.
                p.secondaryItem = null;
                primaryItem = p.primaryItem;
                secondaryItem = p.secondaryItem;
                speak("已选择 " + name);
                showCarryItemScreen(name, true);
            }
        }
        else if (currentScreen.equals("carry_primary") || currentScreen.equals("carry_secondary")) {
            Object tag = focusItems.get(focusIndex).getTag();
            if (tag != null && tag.equals("confirm")) {
                Person p = persons.get(outingPerson);
                if (currentScreen.equals("carry_primary")) {
                    // With no primary item chosen, 空手 is announced.
                    String item = (p.primaryItem != null) ? p.primaryItem : "空手";
                    // Only 皮包 and 防毒面具 open a secondary slot. Any other primary finishes the
                    // selection with the secondary cleared.
                    if (!item.equals("皮包") && !item.equals("防毒面具")) {
                        p.outingSelected = true;
                        p.secondaryItem = null;
                        mainActivity.playSoundImportant("preparesfx/BunkerDoorClose.mp3");
                        speak("已选择 " + item);
                        showOutingScreen();
                    } else {
                        speak("已选择 " + item + "，进入次要选择");
                        p.secondaryItem = null;
                        showCarryItemScreen(outingPerson, false);
                    }
                } else {
                    String item = (p.secondaryItem != null) ? p.secondaryItem : "空手";
                    p.outingSelected = true;
                    mainActivity.playSoundImportant("preparesfx/BunkerDoorClose.mp3");
                    speak("已选择 " + item);
                    showOutingScreen();
                }
                return;
            }
            else if (tag instanceof String) {
                String itemName = (String)tag;
                Person p = persons.get(outingPerson);
                if (currentScreen.equals("carry_primary")) {
                    // Changing the primary item drops the secondary so an earlier pairing is not
                    // kept.
                    p.secondaryItem = null;
                    p.primaryItem = itemName;
                    speak("当前选择：" + itemName);
                    showCarryItemScreen(outingPerson, true);
                } else {
                    // The secondary item must differ from the primary.
                    if (p.primaryItem != null && itemName.equals(p.primaryItem)) {
                        speakNotice("不能选择与主要相同的道具");
                        return;
                    }
                    p.secondaryItem = itemName;
                    speak("当前选择：" + itemName);
                    showCarryItemScreen(outingPerson, false);
                }
            }
        }
        else if (currentScreen.equals("end")) {
            if (focusIndex == 3) nextDay();
            else if (focusIndex == 4) showDiaryScreen();
        }
        else if (currentScreen.equals("ending")) {
            Object tag = focusItems.get(focusIndex).getTag();
            if (tag != null && tag.equals("back_menu")) {
                mainActivity.quitToMenu();
            } else if (tag != null && tag.equals("share_info")) {
                mainActivity.copyTextToClipboard(shareText, "已复制结算与每天简介");
            }
        }
        else if (currentScreen.equals("ending_diary")) {
            Object tag = focusItems.get(focusIndex).getTag();
            if (tag != null && tag.equals("enter_ending")) {
                // This flag stops repeated taps from scheduling the ending screen more than once
                // during the delay.
                if (endingEnterPending) return;
                endingEnterPending = true;
                mainActivity.speakNormal("结算");
                // The ending screen opens two seconds after 结算 is spoken.
                mainHandler.postDelayed(new ShowEndingTask(), 2000);
            }
        }
    }

    private String triggeredEnding = null;
    
    private boolean endingEnterPending = false;
    
    private String shareText = "";

    /**
     * Runs on mainHandler once the delay after the 结算 announcement ends.
     */
    class ShowEndingTask implements Runnable {
    	public void run() { showEndingScreen(); }
    }


    public void switchDiaryTab(int dir) {
        // Once an ending has been triggered there is a single tab, so switching always lands on
        // tab 0.
        int maxTab = (triggeredEnding != null) ? 1 : 5;
        int oldTab = diaryTab;
        // Adding maxTab before the modulo keeps the result non-negative when stepping back, so
        // tabs wrap both ways. For example, with tab 0, dir -1 and maxTab 5: (0 - 1 + 5) % 5 = 4.
        diaryTab = (diaryTab + dir + maxTab) % maxTab;
        // Focus row 0 of the diary is not a tab, so tab N sits at focus N + 1. This matches the
        // focusIndex - 1 mapping used when a diary row is activated.
        diaryFocusIndex = diaryTab + 1;
        // Only reload the content when the tab actually changed
        if (diaryTab != oldTab) enterTabContent(diaryTab);
    }

}
