package com.e123;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

public class SurvivalManager {
    private static final String GIRL = "\u5973\u513f";
    private static final String BOY = "\u513f\u5b50";
    private static final String DAD = "\u7238\u7238";
    private static final String MOM = "\u5988\u5988";
    private static final String MAP = "\u5730\u56fe";
    private static final String BAG = "\u76ae\u5305";
    private static final String AXE = "\u65a7\u5934";
    private static final String GUN = "\u730e\u67aa";
    private static final String BULLET = "\u5b50\u5f39";
    private static final String FLASHLIGHT = "\u624b\u7535\u7b52";
    private static final String GAS_MASK = "\u9632\u6bd2\u9762\u5177";
    private static final String RADIO = "\u6536\u97f3\u673a";
    private static final String SPRAY = "\u6740\u866b\u5242";
    private static final String HARMONICA = "\u53e3\u7434";
    private static final String CARD = "\u6251\u514b\u724c";
    private static final String CHESS = "\u8df3\u68cb";
    private static final String MED_KIT = "\u533b\u7597\u5305";
    private static final String LOCK = "\u6302\u9501";
    private static final String BOOK = "\u7ae5\u5b50\u519b\u624b\u518c";

    private Random random = new Random();
    private int currentDay = 1;
    private float food = 0;
    private float water = 0;
    private HashMap<String, Integer> items = new HashMap<>();
    private HashMap<String, Person> persons = new HashMap<>();
    private ArrayList<String> todayRecords = new ArrayList<>();
    private ArrayList<String> deathRecordBuffer = new ArrayList<>();
    private ArrayList<EventData> todayEvents = new ArrayList<>();
    /**
     * Seed state runs planted, then grown, then reset. seedStartDay is -1 whenever no seed is
     * planted.
     */
    private boolean birthdayHappened = false;
    private boolean seedPlanted = false;
    private int seedStartDay = -1;
    private boolean seedGrown = false;
    /**
     * Bandit state. A fight can only be queued while banditAtDoor is set, at least one capture has
     * been counted and the ending has not fired.
     */
    private boolean banditAtDoor = false;
    private boolean banditFightShown = false;
    private int banditCapturedCount = 0;
    private boolean banditEndingTriggered = false;

    private TextManager textManager;

    public class EventOption {
        public String label;
        public String requireItem;
        public int consume;
        public String effect;
        public String[] endings;
    }

    public class EventData {
        public String id;
        public String title;
        public String buttonLabel;
        public String type;
        public String trigger;
        public String[] descriptions;
        public String[] noEndings;
        public String[] yesEndings;
        public String soundFile;
        public int consume;
        public String requireItem;
        public String effect;
        public ArrayList<EventOption> options;
        public int descIndex;
        public int selectedOption;
        public int outcomeIndex;
        public boolean confirmed;
        public int minDay;
        public int maxTimes;
        public boolean maxTimesSet;
        public int timesFired;

        /**
         * A value of -1 in descIndex, selectedOption and outcomeIndex means not chosen yet.
         * maxTimesSet stays false until a limit is given explicitly, so the default maxTimes of 1
         * can be told apart from a chosen limit of 1.
         */
        public EventData() {
            this.options = new ArrayList<>();
            this.descIndex = -1;
            this.selectedOption = -1;
            this.outcomeIndex = -1;
            this.confirmed = false;
            this.minDay = 1;
            this.maxTimes = 1;
            this.maxTimesSet = false;
            this.timesFired = 0;
        }
    }

    /**
     * Applies the result of an interactive event. The effect string picks the branch, and an
     * unknown effect does nothing. In most branches any optionIdx other than the ones listed falls
     * through to the final else. Changes to a person apply only to members who are alive and at
     * home, unless a branch says otherwise.
     */
    private void applyIxEffect(String effect, int optionIdx, int selectedRoleIdx) {
        if (effect.equals("IX_MOVIE")) {
            // Option 0 uses up a bag if there is one. Otherwise, and in option 1, the axe text is
            // shown but no axe is removed.
            if (optionIdx == 0) {
                if (getItemCount(BAG) > 0) {
                    removeItem(BAG, 1);
                    ixSay(this.textManager.ixMovieBag());
                } else {
                    ixSay(this.textManager.ixMovieAxe());
                }
            } else if (optionIdx == 1) {
                if (getItemCount(AXE) > 0) {
                    ixSay(this.textManager.ixMovieAxe());
                } else {
                    ixSay(this.textManager.ixMovieNo());
                }
            } else {
                ixSay(this.textManager.ixMovieNo());
            }
        } else if (effect.equals("IX_PIG")) {
            if (optionIdx == 0) {
                removeItem(MED_KIT, 1);
                ixSay(this.textManager.ixPigDesc2());
                ixSay(this.textManager.ixPigHealed());
            } else {
                ixSay(this.textManager.ixPigWrap());
                this.food = this.food + 1.0f;
                this.todayRecords.add("（+1 罐头）");
            }
        } else if (effect.equals("IX_QUARREL")) {
            // A null result from pickUnownedRandomOwnedItem means there is nothing to take, so
            // nothing is removed.
            if (optionIdx == 0) {
                ixSay(this.textManager.ixQuarrelTedWin());
                if (getItemCount(AXE) > 0) {
                    removeItem(AXE, 1);
                } else {
                    String lost = pickUnownedRandomOwnedItem();
                    if (lost != null) {
                        removeItem(lost, 1);
                    }
                }
            } else if (optionIdx == 1) {
                ixSay(this.textManager.ixQuarrelMaryWin());
                this.food = this.food + 1.0f;
                this.todayRecords.add("（+1 罐头）");
            } else {
                ixSay(this.textManager.ixQuarrelNone());
            }
        } else if (effect.equals("IX_WIDOW")) {
            if (optionIdx == 0) {
                ixSay(this.textManager.ixWidowDesc2());
                // Option 0 always gives one food. On the other half of the roll it gives a second
                // food instead of losing an item, so the total is +1 or +2 food.
                if (this.random.nextInt(100) < 50) {
                    String lost2 = pickUnownedRandomOwnedItem();
                    if (lost2 != null) {
                        removeItem(lost2, 1);
                    }
                } else {
                    this.food = this.food + 1.0f;
                }
                this.food = this.food + 1.0f;
                this.todayRecords.add("（+1 罐头）");
            } else {
                ixSay(this.textManager.ixWidowNo());
            }
        } else if (effect.equals("IX_DATE")) {
            if (optionIdx == 0) {
                ixSay(this.textManager.ixDateGo());
                if (this.random.nextInt(100) < 50) {
                    // ixHomeRand may return null when nobody qualifies, and then the roll has no
                    // effect.
                    Person homeRand = ixHomeRand();
                    if (homeRand != null) {
                        homeRand.crazyDays = 0;
                        homeRand.insaneDays = 0;
                        removeStatus(homeRand, "疯狂");
                        removeStatus(homeRand, "精神失常");
                        homeRand.fatigueDays = 0;
                        removeStatus(homeRand, "疲惫");
                        homeRand.fatigueDays = 0;
                    }
                }
            } else {
                ixSay(this.textManager.ixDateNo());
            }
        } else if (effect.equals("IX_READ")) {
            if (optionIdx == 0) {
                removeItem(BOOK, 1);
                if (this.random.nextInt(100) < 50) {
                    ixSay(this.textManager.ixReadEnd1());
                } else {
                    ixSay(this.textManager.ixReadEnd2());
                }
            } else {
                // Refusing makes the son crazy on 15 of 100 rolls. The other 85 share the second
                // reading ending.
                int r = this.random.nextInt(100);
                if (r < 15) {
                    ixSay(this.textManager.ixReadNo());
                    Person son = this.persons.get(BOY);
                    if (son != null && son.alive && son.atHome) {
                        son.crazyDays = 1;
                    }
                } else {
                    ixSay(this.textManager.ixReadEnd2());
                }
            }
        } else if (effect.equals("IX_ANTS")) {
            // Both options carry the same penalty, and only the text differs.
            ixSay(optionIdx == 0 ? this.textManager.ixAntsMom1() : this.textManager.ixAntsSon());
            Person mom = this.persons.get(MOM);
            if (mom != null && mom.alive && mom.atHome) {
                mom.sickLevel++;
            }
            Person son2 = this.persons.get(BOY);
            if (son2 != null && son2.alive && son2.atHome) {
                son2.crazyDays = 1;
            }
        } else if (effect.equals("IX_CHORES")) {
            if (optionIdx == 0) {
                if (this.random.nextInt(100) < 50) {
                    ixSay(this.textManager.ixChoresSon1());
                    addRandomItemOnce();
                } else {
                    ixSay(this.textManager.ixChoresSon2());
                }
            } else {
                ixSay(this.textManager.ixChoresMom());
                Person mom2 = this.persons.get(MOM);
                if (mom2 != null && mom2.alive && mom2.atHome) {
                    mom2.injuryDays = 1;
                }
            }
        } else if (effect.equals("IX_BADBOY")) {
            // Only option 1 affects anyone. Every other index, including 0, shows one of two texts
            // at 50/50 with no state change.
            if (optionIdx == 1) {
                Person daughter = this.persons.get(GIRL);
                if (daughter != null && daughter.alive && daughter.atHome) {
                    daughter.crazyDays = 1;
                }
                if (this.random.nextInt(100) < 50) {
                    ixSay(this.textManager.ixBadBoyNo1());
                } else {
                    ixSay(this.textManager.ixBadBoyNo2());
                }
            } else if (this.random.nextInt(100) < 50) {
                ixSay(this.textManager.ixBadBoyYes1());
            } else {
                ixSay(this.textManager.ixBadBoyYes2());
            }
        } else if (effect.equals("IX_SPELL")) {
            if (optionIdx == 0) {
                ixSay(this.textManager.ixSpellYes());
                // Candidates are limited to items the family already owns.
                String[] opts = {GAS_MASK, FLASHLIGHT, AXE, GUN, BULLET, SPRAY, HARMONICA, CARD, CHESS, LOCK, BAG, BOOK, MED_KIT, MAP};
                ArrayList<String> list = new ArrayList<>();
                for (int i = 0; i < opts.length; i++) {
                    if (getItemCount(opts[i]) > 0 && !opts[i].equals(RADIO)) {
                        list.add(opts[i]);
                    }
                }
                if (!list.isEmpty()) {
                    String winner = list.get(this.random.nextInt(list.size()));
                    if (!this.items.containsKey(winner)) {
                        addItem(winner, 1);
                    }
                }
                Person girl = this.persons.get(GIRL);
                if (girl != null && girl.alive && girl.atHome) {
                    girl.fatigueDays = 1;
                }
            } else {
                ixSay(this.textManager.ixSpellNo());
            }
        } else if (effect.equals("IX_FOOD")) {
            if (optionIdx == 0) {
                ixSay(this.textManager.ixFoodFightYes());
                Person son3 = this.persons.get(BOY);
                if (son3 != null && son3.alive && son3.atHome) {
                    son3.crazyDays = 1;
                }
            } else if (optionIdx == 1) {
                ixSay(this.textManager.ixFoodFightNo1());
                Person girl2 = this.persons.get(GIRL);
                if (girl2 != null && girl2.alive && girl2.atHome) {
                    girl2.crazyDays = 1;
                }
            } else {
                ixSay(this.textManager.ixFoodFightNo2());
            }
        } else if (effect.equals("IX_KIDSFIGHT")) {
            if (optionIdx == 0) {
                if (getItemCount(HARMONICA) > 0) {
                    removeItem(HARMONICA, 1);
                    ixSay(this.textManager.ixKidsFightD1());
                } else {
                    ixSay(this.textManager.ixKidsFightS2());
                }
            } else if (optionIdx == 1) {
                if (getItemCount(AXE) > 0) {
                    removeItem(AXE, 1);
                    ixSay(this.textManager.ixKidsFightD2());
                } else {
                    ixSay(this.textManager.ixKidsFightS1());
                }
            } else {
                ixSay(this.textManager.ixKidsFightS2());
            }
        } else if (effect.equals("IX_HIDE")) {
            if (optionIdx == 0) {
                // nextInt(3) gives three equally likely outcomes: water, food or an injury to the
                // daughter, each with a 1 in 3 chance.
                int r2 = this.random.nextInt(3);
                if (r2 == 0) {
                    this.water = this.water + 1.0f;
                    this.todayRecords.add("（+1 水）");
                    ixSay(this.textManager.ixHideCatch());
                } else if (r2 == 1) {
                    this.food = this.food + 1.0f;
                    this.todayRecords.add("（+1 罐头）");
                    ixSay(this.textManager.ixHideCatch());
                } else {
                    Person girl3 = this.persons.get(GIRL);
                    if (girl3 != null && girl3.alive && girl3.atHome) {
                        girl3.injuryDays = 1;
                    }
                    ixSay(this.textManager.ixHideInjury());
                }
            } else {
                ixSay(this.textManager.ixHideItem());
            }
        } else if (effect.equals("IX_STAR")) {
            if (optionIdx == 0) {
                Person son4 = this.persons.get(BOY);
                if (son4 != null && son4.alive && son4.atHome) {
                    son4.crazyDays = 0;
                    son4.insaneDays = 0;
                    removeStatus(son4, "疯狂");
                    removeStatus(son4, "精神失常");
                }
                ixSay(this.textManager.ixStarGo());
            } else {
                ixSay(this.textManager.ixStarStay());
            }
        } else if (effect.equals("IX_FORT")) {
            if (optionIdx == 0) {
                // Option 0 injures the son on 60 of 100 rolls. Declining always shows the win
                // text.
                if (this.random.nextInt(100) < 60) {
                    ixSay(this.textManager.ixFortHurt());
                    Person son5 = this.persons.get(BOY);
                    if (son5 != null && son5.alive && son5.atHome) {
                        son5.injuryDays = 1;
                    }
                } else {
                    ixSay(this.textManager.ixFortWin());
                }
            } else {
                ixSay(this.textManager.ixFortWin());
            }
        } else if (effect.equals("IX_DUCK")) {
            if (optionIdx == 0) {
                // 60 of 100 rolls gain an item. The other 40 lose a random owned item if one
                // exists.
                if (this.random.nextInt(100) < 60) {
                    addRandomItemOnce();
                    ixSay(this.textManager.ixDuckLoot());
                } else {
                    String lost3 = pickUnownedRandomOwnedItem();
                    if (lost3 != null) {
                        removeItem(lost3, 1);
                    }
                    ixSay(this.textManager.ixDuckLose());
                }
            } else {
                ixSay(this.textManager.ixDuckDistrust());
            }
        } else if (effect.equals("IX_SEED")) {
            if (optionIdx == 0) {
                // Water is clamped so it never goes below zero. Even so, the record line always
                // says -1.
                this.water = Math.max(0.0f, this.water - 1.0f);
                this.todayRecords.add("（-1 水）");
                this.seedPlanted = true;
                // Day zero for processSeedStage, which counts growth from this value.
                this.seedStartDay = this.currentDay;
                ixSay(this.textManager.ixSeedPlant());
            } else {
                ixSay(this.textManager.ixSeedRefuse());
            }
        } else if (effect.equals("IX_MUSIC")) {
            if (optionIdx == 0) {
                Person girl4 = this.persons.get(GIRL);
                // Only alive is checked, not atHome. A daughter already away has her outing fields
                // overwritten and her return day restarted.
                if (girl4 != null && girl4.alive) {
                    // Sends the daughter out; she comes back after six days with this loot
                    girl4.isOut = true;
                    girl4.atHome = false;
                    girl4.outingSelected = false;
                    girl4.outingFailed = false;
                    // For example, leaving on day 5 gives an outingReturnDay of 11.
                    girl4.outingStartDay = this.currentDay;
                    girl4.outingReturnDay = this.currentDay + 6;
                    girl4.outingPendingLoot = new ArrayList<>();
                    girl4.outingPendingLoot.add("（+口琴）");
                    girl4.outingPendingLoot.add("（+1 罐头）");
                    girl4.outingPendingLoot.add("（+1 水）");
                }
                ixSay(this.textManager.ixMusicGo());
            } else {
                ixSay("");
            }
        } else if (effect.equals("IX_DIARY")) {
            if (optionIdx == 0) {
                int r4 = this.random.nextInt(100);
                if (r4 < 60) {
                    Person dad = this.persons.get(DAD);
                    if (dad != null && dad.alive && dad.atHome) {
                        dad.injuryDays = 1;
                    }
                    ixSay(this.textManager.ixDiaryHurt());
                } else {
                    ixSay(this.textManager.ixDiaryRead());
                }
            } else {
                ixSay(this.textManager.ixDiaryNo());
                Person daughter2 = this.persons.get(GIRL);
                // The roll runs only when the daughter is at home, because && short-circuits. With
                // a seeded Random, that changes which numbers later calls get.
                if (daughter2 != null && daughter2.alive && daughter2.atHome && this.random.nextInt(100) < 60) {
                    daughter2.crazyDays = 0;
                    daughter2.insaneDays = 0;
                    removeStatus(daughter2, "疯狂");
                    removeStatus(daughter2, "精神失常");
                }
            }
        } else if (effect.equals("IX_BIRTHDAY")) {
            // Set whichever option is picked.
            this.birthdayHappened = true;
            // Index 2 is handled by the final else, which uses the med kit. Indices 3 and up show
            // the plain text. Negative indices also reach the final else.
            if (optionIdx == 0) {
                if (getItemCount(CHESS) > 0) {
                    removeItem(CHESS, 1);
                }
                addRandomItemOnce();
                ixSay(this.textManager.ixBirthdayChess());
            } else if (optionIdx == 1) {
                if (getItemCount(SPRAY) > 0) {
                    removeItem(SPRAY, 1);
                }
                ixSay(this.textManager.ixBirthdaySpray());
            } else if (optionIdx >= 3) {
                ixSay(this.textManager.ixBirthdayNone());
            } else {
                if (getItemCount(MED_KIT) > 0) {
                    removeItem(MED_KIT, 1);
                    Person daughter3 = this.persons.get(GIRL);
                    if (daughter3 != null && daughter3.alive && daughter3.atHome) {
                        daughter3.sickLevel = 0;
                        daughter3.injuryDays = 0;
                        daughter3.painDays = 0;
                    }
                }
                ixSay(this.textManager.ixBirthdayKit());
            }
        } else if (effect.equals("IX_CHAT")) {
            // Curing needs two 60% rolls to pass, so the chance is 0.6 × 0.6 = 36%, and only when
            // someone is home. The bad path (40%) makes one member crazy.
            if (optionIdx == 0) {
                if (this.random.nextInt(100) < 60) {
                    Person homeRand2 = ixHomeRand();
                    if (homeRand2 != null && this.random.nextInt(100) < 60) {
                        homeRand2.crazyDays = 0;
                        homeRand2.insaneDays = 0;
                        removeStatus(homeRand2, "疯狂");
                        removeStatus(homeRand2, "精神失常");
                    }
                    ixSay(this.textManager.ixChatHappy());
                } else {
                    Person homeRand3 = ixHomeRand();
                    if (homeRand3 != null) {
                        homeRand3.crazyDays = 1;
                    }
                    ixSay(this.textManager.ixChatBad());
                }
            } else {
                ixSay(this.textManager.ixChatSkip());
            }
        } else if (effect.equals("IX_SHAME")) {
            // Option indices from 10 up pick a family member
            if (optionIdx >= 10) {
                Person p = personByIxOpt(optionIdx);
                if (p != null) {
                    p.alive = false;
                    p.atHome = false;
                    // The death text goes to deathRecordBuffer, not todayRecords.
                    this.deathRecordBuffer.add(this.textManager.getEventDeathText(p.name));
                }
                ixSay(this.textManager.ixShameKick());
            } else {
                ixSay(this.textManager.ixShameKeep());
                cureAllCrazySimple();
            }
        } else if (effect.equals("IX_SOUP")) {
            if (optionIdx >= 10) {
                Person p2 = personByIxOpt(optionIdx);
                if (p2 != null) {
                    if (this.random.nextInt(100) < 30) {
                        p2.crazyDays = 1;
                    }
                    // This checks and removes an item counted in items. It does not touch the food
                    // field.
                    if (getItemCount("罐头") > 0) {
                        removeItem("罐头", 1);
                    }
                }
                ixSay(this.textManager.ixSoupAccuse());
            } else {
                ixSay(this.textManager.ixSoupNone());
                cureAllCrazySimple();
            }
        } else if (effect.equals("IX_HARMONICA")) {
            if (optionIdx == 0) {
                ixSay(this.textManager.ixHarmonicaTed());
                // Option 0 clears madness for everyone at home on 40 of 100 rolls.
                if (this.random.nextInt(100) < 40) {
                    cureAllCrazySimple();
                }
            } else if (optionIdx == 1) {
                Person mom3 = this.persons.get(MOM);
                if (mom3 != null && mom3.alive && mom3.atHome) {
                    mom3.injuryDays = 1;
                }
                ixSay(this.textManager.ixHarmonicaMom());
            } else if (optionIdx == 2) {
                ixSay(this.textManager.ixHarmonicaKid());
            } else {
                ixSay(this.textManager.ixHarmonicaNo());
            }
        } else if (effect.equals("IX_INFECT")) {
            // Target: the chosen role if at home, else a random member at home other than the father
            Person v = null;
            // A negative selectedRoleIdx skips the chosen-role lookup.
            if (selectedRoleIdx >= 0) {
                String targetRole = this.textManager.ixInfectRoleOf(selectedRoleIdx);
                Person p3 = this.persons.get(targetRole);
                if (p3 != null && p3.alive && p3.atHome) {
                    v = p3;
                }
            }
            if (v == null) {
                ArrayList<Person> cands = new ArrayList<>();
                for (Person p4 : this.persons.values()) {
                    if (p4.alive && p4.atHome && !p4.name.equals(DAD)) {
                        cands.add(p4);
                    }
                }
                if (!cands.isEmpty()) {
                    v = cands.get(this.random.nextInt(cands.size()));
                }
            }
            // Last resort, which may pick the father. If nobody is home, v stays null and the
            // texts receive a null name.
            if (v == null) {
                v = ixHomeRand();
            }
            String targetName = v != null ? v.name : null;
            if (optionIdx == 0) {
                if (getItemCount(AXE) > 0) {
                    removeItem(AXE, 1);
                    ixSay(this.textManager.ixInfectAxe(targetName));
                    if (v != null) {
                        v.sickLevel = 0;
                        // The axe cure always clears sickness and adds an injury on 40 of 100
                        // rolls. A med kit clears both sickness and injury.
                        if (this.random.nextInt(100) < 40) {
                            v.injuryDays = 1;
                        }
                    }
                } else {
                    ixSay(this.textManager.ixInfectIgnore());
                }
            } else if (optionIdx == 1) {
                if (getItemCount(MED_KIT) > 0) {
                    removeItem(MED_KIT, 1);
                    ixSay(this.textManager.ixInfectKit(targetName));
                    if (v != null) {
                        v.sickLevel = 0;
                        v.injuryDays = 0;
                    }
                } else {
                    ixSay(this.textManager.ixInfectIgnore());
                }
            } else {
                ixSay(this.textManager.ixInfectIgnore());
                // Ignoring it adds 5 to the target's sickLevel on 80 of 100 rolls.
                if (v != null && this.random.nextInt(100) < 80) {
                    v.sickLevel += 5;
                }
            }
        }
    }

    /**
     * Clears both day counters and both status entries. Counters and status entries are kept
     * separately, so clearing only one side would leave the member still marked.
     */
    private void cureAllCrazySimple() {
        for (Person p : this.persons.values()) {
            if (p.alive && p.atHome) {
                p.crazyDays = 0;
                p.insaneDays = 0;
                removeStatus(p, "疯狂");
                removeStatus(p, "精神失常");
            }
        }
    }

    /**
     * Growth is measured from seedStartDay. If planted on day 4, the sprout check passes on day 7
     * (3 days). If the seed survives that, it resolves on day 10 (6 days) or later. Using >= lets
     * a skipped day still trigger the stage. Because of the else-if, sprouting and resolving never
     * happen on the same call.
     */
    private void processSeedStage() {
        if (this.seedPlanted) {
            int daysPlanted = this.currentDay - this.seedStartDay;
            if (!this.seedGrown && daysPlanted >= 3) {
                this.seedGrown = true;
                this.todayRecords.add(this.textManager.ixSproutDesc());
                // An early harvest (40%) gives +4 food and resets the seed. Otherwise the seed
                // stays grown until the day-6 stage.
                if (this.random.nextInt(100) < 40) {
                    this.food += 4.0f;
                    this.todayRecords.add("（+4 罐头）");
                    this.todayRecords.add(this.textManager.ixSproutPick());
                    this.seedPlanted = false;
                    this.seedStartDay = -1;
                    this.seedGrown = false;
                }
            } else if (this.seedGrown && daysPlanted >= 6) {
                // On 60 of 100 rolls a flower appears. It is handled with an axe (+2 food), else
                // with spray, else by injuring the father. The rest wither. In every case the seed
                // state is reset afterwards.
                if (this.random.nextInt(100) < 60) {
                    this.todayRecords.add(this.textManager.ixFlowerDesc());
                    if (getItemCount(AXE) > 0) {
                        removeItem(AXE, 1);
                        this.food += 2.0f;
                        this.todayRecords.add("（+2 罐头）");
                        this.todayRecords.add(this.textManager.ixFlowerKill());
                    } else if (getItemCount(SPRAY) > 0) {
                        removeItem(SPRAY, 1);
                        this.todayRecords.add(this.textManager.ixFlowerSpray());
                    } else {
                        Person dad = this.persons.get(DAD);
                        if (dad != null && dad.alive && dad.atHome) {
                            dad.injuryDays = 1;
                        }
                        this.todayRecords.add(this.textManager.ixFlowerSpray());
                    }
                } else {
                    this.todayRecords.add(this.textManager.ixSproutWither());
                }
                this.seedPlanted = false;
                this.seedStartDay = -1;
                this.seedGrown = false;
            }
        }
    }

    private void triggerBanditEvents() {
        // This rolls at 20% per call once the gate conditions hold, so calling it more than once a
        // day raises the odds.
        if (this.banditAtDoor && !this.banditEndingTriggered && this.banditCapturedCount > 0 && this.random.nextInt(100) < 20) {
            EventData banditEvent = makeBanditFight();
            // makeBanditFight as shown always returns an event. banditFightShown is set only when
            // the event is actually queued.
            if (banditEvent != null) {
                this.todayEvents.add(banditEvent);
                this.banditFightShown = true;
            }
        }
    }

    /**
     * Builds the bandit fight as a single event with three fixed options. noEndings and
     * buttonLabel are left null.
     */
    private EventData makeBanditFight() {
        EventData event = new EventData();
        event.id = "BD_FIGHT";
        event.title = "打土匪";
        event.type = "single";
        event.trigger = "";
        event.descriptions = new String[]{this.textManager.bdFightDesc1(), this.textManager.bdFightDesc2(), this.textManager.bdFightDesc3()};
        event.yesEndings = new String[0];
        event.soundFile = "";
        // Each row: label, effect, required item
        String[][] options = {new String[]{"用猎枪", "bd:BD_FIGHT:0", GUN}, new String[]{"用斧头", "bd:BD_FIGHT:1", AXE}, new String[]{"不管", "bd:BD_FIGHT:2", ""}};
        // The bound of 3 must match the number of rows above.
        for (int i = 0; i < 3; i++) {
            String[] info = options[i];
            EventOption ev = new EventOption();
            ev.label = info[0];
            ev.requireItem = info[2];
            ev.consume = 0;
            ev.effect = info[1];
            event.options.add(ev);
        }
        // The range 0 to 2 matches the three descriptions above. Adding descriptions needs this
        // bound changed.
        event.descIndex = this.random.nextInt(3);
        event.selectedOption = -1;
        event.confirmed = false;
        event.outcomeIndex = -1;
        return event;
    }
}
