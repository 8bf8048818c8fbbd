package com.e123;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

public class SurvivalManager {
    private Random random = new Random();
    private HashMap<String, Person> persons = new HashMap<>();
        private ArrayList<String> todayRecords = new ArrayList<>();
        private TextManager textManager;
        /**
         * These flags are only read by the IX_INFECT case, to choose who gets the infected wound.
         */
        private boolean daughterHasGoneOut = false;
        private boolean momHasGoneOut = false;
        private boolean sonHasGoneOut = false;

    // ===== Data types =====
    public class EventOption {
        public String label;
        public String requireItem;
        public int    consume;
        public String effect;
        public String[] endings;
    }

    public class EventData {
        public String        id;
        public String        title;
        public String        type;
        public String        trigger;
        public String[]      descriptions;
        public ArrayList<EventOption> options = new ArrayList<>();
        public String[]      yesEndings;
        public String        soundFile;
        public String        requireItem;
        public String        buttonLabel;
        public int           consume;

        // Runtime state
        public int  descIndex      = -1;
        /**
         * -1 means no option chosen yet. outcomeIndex and descIndex use -1 the same way.
         */
        public int  selectedOption = -1;
        public int  outcomeIndex   = -1;
        public boolean confirmed   = false;
        public String[] noEndings;
        public int minDay = 1;
        public int maxTimes = 1;
        public boolean maxTimesSet = false;
        public int timesFired = 0;
    }

        /**
         * Returns true as soon as any listed item has a count above zero. Returns false only when
         * every listed item is at zero.
         */
        private boolean hasAnyBrokenItem() {
            String[] allItems = {"防毒面具","手电筒","斧头","猎枪","子弹","杀虫剂","口琴","扑克牌","跳棋","挂锁","皮包","童子军手册","医疗包","地图"};
            for (int i = 0; i < allItems.length; i++) {
                if (getItemCount(allItems[i]) > 0) return true;
            }
            return false;
        }

    // IX factory
    private EventData makeIxById(String id, int dayCount) {
        // Each option's effect is "ix:<id>:<n>", where n is the option's position in its label
        // array, so labels and effects must stay the same length and order. An unknown id returns
        // null.
        switch (id) {
            case "IX_MOVIE": return makeIx(id, "演电影", textManager.ixMovieDesc(),
                new String[]{"把皮包当道具","用斧头当道具","不管"},
                new String[]{"ix:IX_MOVIE:0","ix:IX_MOVIE:1","ix:IX_MOVIE:2"}, null);
            case "IX_PIG": return makeIx(id, "泰德学猪叫", textManager.ixPigDesc(),
                new String[]{"用医疗包处理","不管"},
                new String[]{"ix:IX_PIG:0","ix:IX_PIG:1"}, null);
            case "IX_QUARREL": return makeIx(id, "吵架", textManager.ixQuarrelDesc1(),
                new String[]{"帮爸爸","帮女儿","不掺和"},
                new String[]{"ix:IX_QUARREL:0","ix:IX_QUARREL:1","ix:IX_QUARREL:2"}, null);
            case "IX_WIDOW": return makeIx(id, "泰德找寡妇", textManager.ixWidowDesc1(),
                new String[]{"给Jenny分补给","拒绝"},
                new String[]{"ix:IX_WIDOW:0","ix:IX_WIDOW:1"}, null);
            case "IX_DATE": return makeIx(id, "爸妈约会", textManager.ixDateDesc(),
                new String[]{"去公园野餐","算了"},
                new String[]{"ix:IX_DATE:0","ix:IX_DATE:1"}, null);
            case "IX_READ": return makeIx(id, "母子阅读比赛", textManager.ixReadDesc(),
                new String[]{"一起读书","不读"},
                new String[]{"ix:IX_READ:0","ix:IX_READ:1"}, null);
            case "IX_ANTS": return makeIx(id, "变异蚂蚁农场", textManager.ixAntsDesc(),
                new String[]{"妈妈处理","儿子处理"},
                new String[]{"ix:IX_ANTS:0","ix:IX_ANTS:1"}, null);
            case "IX_CHORES": return makeIx(id, "Timmy做家务", textManager.ixChoresDesc(),
                new String[]{"让儿子帮忙","妈妈自己来"},
                new String[]{"ix:IX_CHORES:0","ix:IX_CHORES:1"}, null);
            case "IX_BADBOY": return makeIx(id, "女儿找痞子男孩", textManager.ixBadBoyDesc(),
                new String[]{"让她去","不许去"},
                new String[]{"ix:IX_BADBOY:0","ix:IX_BADBOY:1"}, null);
            case "IX_SPELL": return makeIx(id, "辅导拼写", textManager.ixSpellDesc(),
                new String[]{"修好一件道具","不管"},
                new String[]{"ix:IX_SPELL:0","ix:IX_SPELL:1"}, null);
            case "IX_FOOD": return makeIx(id, "抢罐头", textManager.ixFoodFightDesc1(),
                new String[]{"教训儿子","教训女儿","随他们去"},
                new String[]{"ix:IX_FOOD:0","ix:IX_FOOD:1","ix:IX_FOOD:2"}, null);
            case "IX_KIDSFIGHT": return makeIx(id, "小孩打架", textManager.ixKidsFightDesc(),
                new String[]{"帮女儿","帮儿子","不管"},
                new String[]{"ix:IX_KIDSFIGHT:0","ix:IX_KIDSFIGHT:1","ix:IX_KIDSFIGHT:2"}, null);
            case "IX_HIDE": return makeIx(id, "捉迷藏", textManager.ixHideDesc(),
                new String[]{"继续玩","不玩了"},
                new String[]{"ix:IX_HIDE:0","ix:IX_HIDE:1"}, null);
            case "IX_STAR": return makeIx(id, "儿子看星空", textManager.ixStarDesc(),
                new String[]{"让他看","叫他睡觉"},
                new String[]{"ix:IX_STAR:0","ix:IX_STAR:1"}, null);
            case "IX_FORT": return makeIx(id, "搭堡垒", textManager.ixFortDesc(),
                new String[]{"一起搭","制止"},
                new String[]{"ix:IX_FORT:0","ix:IX_FORT:1"}, null);
            case "IX_DUCK": return makeIx(id, "白鸭侦探", textManager.ixDuckDesc(),
                new String[]{"按鸭子说的找","别信"},
                new String[]{"ix:IX_DUCK:0","ix:IX_DUCK:1"}, null);
            case "IX_SEED": return makeIx(id, "女儿种树", textManager.ixSeedDesc(),
                new String[]{"种下种子","不种"},
                new String[]{"ix:IX_SEED:0","ix:IX_SEED:1"}, null);
            case "IX_MUSIC": return makeIx(id, "女儿学音乐", textManager.ixMusicDesc(),
                new String[]{"让她去","太危险了"},
                new String[]{"ix:IX_MUSIC:0","ix:IX_MUSIC:1"}, null);
            case "IX_DIARY": return makeIx(id, "读女儿日记", textManager.ixDiaryDesc(),
                new String[]{"偷看","尊重她的隐私"},
                new String[]{"ix:IX_DIARY:0","ix:IX_DIARY:1"}, null);
            case "IX_BIRTHDAY": return makeIx(id, "女儿生日", textManager.ixBirthdayDesc(),
                new String[]{"送跳棋","送杀虫剂","送医疗包","不送"},
                new String[]{"ix:IX_BIRTHDAY:0","ix:IX_BIRTHDAY:1","ix:IX_BIRTHDAY:2","ix:IX_BIRTHDAY:3"}, null);
            case "IX_CHAT": return makeIx(id, "找人聊聊", textManager.ixChatDesc(),
                new String[]{"找人聊天","不聊了"},
                new String[]{"ix:IX_CHAT:0","ix:IX_CHAT:1"}, null);
            case "IX_SHAME": return makeRolePickIx(id, "丢人事件", textManager.ixShameDesc(), "让谁离开", "谁都不走");
            case "IX_SOUP": return makeRolePickIx(id, "汤罐头大盗", textManager.ixSoupDesc(), "指认谁", "不指认");
            case "IX_HARMONICA": return makeIx(id, "吹口琴", textManager.ixHarmonicaDesc(),
                new String[]{"爸爸吹","妈妈吹","让孩子吹","不吹"},
                new String[]{"ix:IX_HARMONICA:0","ix:IX_HARMONICA:1","ix:IX_HARMONICA:2","ix:IX_HARMONICA:3"}, null);
            case "IX_INFECT": {
                // Pick a random character who went out today
                ArrayList<String> outPersons = new ArrayList<>();
                // Only son, daughter and mom are candidates; dad is never chosen here.
                if (sonHasGoneOut) outPersons.add("儿子");
                if (daughterHasGoneOut) outPersons.add("女儿");
                if (momHasGoneOut) outPersons.add("妈妈");
                // The empty check is needed because nextInt(0) throws. When nobody went out today,
                // mom is used by default.
                String who = outPersons.isEmpty() ? "妈妈" : outPersons.get(random.nextInt(outPersons.size()));
                int di = 0;
                // Each person owns two adjacent description slots: son 0–1, daughter 2–3, mom 4–5.
                // So ixInfectDescs() must return at least six entries, or iDescs[di] goes out of
                // bounds.
                if (who.equals("儿子")) di = 0;
                else if (who.equals("女儿")) di = 2;
                else di = 4;
                // Adds 0 or 1 to pick one of the person's two texts. For example, a daughter with
                // a roll of 1 gets index 3.
                di += random.nextInt(2);
                String[] iDescs = textManager.ixInfectDescs();
                EventData ie = makeIx(id, "伤口感染", iDescs[di],
                    new String[]{"用斧头处理","用医疗包","不管"},
                    new String[]{"ix:IX_INFECT:0","ix:IX_INFECT:1","ix:IX_INFECT:2"}, null);
                // Stores the whole array with descIndex pointing at the chosen entry, so the
                // selected text stays the one shown.
                ie.descriptions = iDescs;
                ie.descIndex = di;
                return ie;
            }
            default: return null;
        }
    }

    /**
     * Builds a pick-a-person event with one option per living, at-home member in the fixed order
     * dad, mom, son, daughter. A "none" option always comes last, so the list is never empty.
     */
    private EventData makeRolePickIx(String id, String title, String desc, String prefix, String noLabel) {
        EventData e = new EventData();
        e.id = id;
        e.title = title;
        e.type = "single";
        e.trigger = "";
        e.descriptions = new String[]{desc};
        e.yesEndings = new String[0];
        e.soundFile = "";
        String[] roles = new String[]{"爸爸", "妈妈", "儿子", "女儿"};
        // The role order here must match personByIxOpt, because the option index is derived from
        // position i. For example, mom is i=1, which gives "ix:IX_SOUP:11".
        for (int i = 0; i < 4; i++) {
            Person p = persons.get(roles[i]);
            if (p != null && p.alive && p.atHome) {
                EventOption opt = new EventOption();
                opt.label = prefix + roles[i];
                opt.requireItem = "";
                opt.consume = 0;
                // Role options use indexes 10..13, resolved by personByIxOpt
                opt.effect = "ix:" + id + ":" + (10 + i);
                e.options.add(opt);
            }
        }
        EventOption noOpt = new EventOption();
        noOpt.label = noLabel;
        noOpt.requireItem = "";
        noOpt.consume = 0;
        // The decline option uses index 1. That is outside 10..13, so personByIxOpt returns null
        // for it.
        noOpt.effect = "ix:" + id + ":1";
        e.options.add(noOpt);
        e.descIndex = 0;
        e.selectedOption = -1;
        e.confirmed = false;
        e.outcomeIndex = -1;
        return e;
    }

    /**
     * Reverses the 10+i encoding. Returns null for any index outside 10..13, or when that person
     * has since died or left home.
     */
    private Person personByIxOpt(int opt) {
        int idx = opt - 10;
        String[] roles = new String[]{"爸爸", "妈妈", "儿子", "女儿"};
        if (idx >= 0 && idx < 4) {
            Person p = persons.get(roles[idx]);
            if (p != null && p.alive && p.atHome) return p;
        }
        return null;
    }

    /**
     * Null texts are dropped, so todayRecords never holds null.
     */
    private void ixSay(String text) {
        if (text != null) {
            todayRecords.add(text);
        }
    }

    // Random living person who is at home, or null if none
    private Person ixHomeRand() {
        ArrayList<Person> home = new ArrayList<>();
        for (Person p : persons.values()) {
            if (p.alive && p.atHome) home.add(p);
        }
        if (home.isEmpty()) return null;
        return home.get(random.nextInt(home.size()));
    }

    private void applyIxEffect(String effect, int day) {
        applyIxEffect(effect, day, -1);
    }

}
