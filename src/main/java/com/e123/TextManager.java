/*
 * Builds the Chinese display strings for a family survival game set in a shelter. Each method
 * either returns a fixed sentence or builds one around the names of family members, the cat or the
 * dog. Names come from roleNameOf and the pet-name getters, which read the player's saved names
 * through SaveManager on every call, so a rename appears in the next string built. Methods that
 * offer more than one phrasing go through pick, which draws one alternative from a single shared
 * Random, so the same call can return different text from one call to the next. Apart from the
 * context and that Random the class holds no state, and its methods can be called in any order.
 */
package com.e123;

import android.content.Context;

import java.util.Random;

/**
 * Texts of the survival game: names, diary lines, events and endings.
 */
public class TextManager {

    /**
     * Used only to reach SaveManager on each name lookup; it is kept for as long as this object
     * lives.
     */
    private Context ctx;
    /**
     * One generator serves every pick call; it has no fixed seed, so the sequence of choices
     * differs between instances.
     */
    private Random random = new Random();

    public TextManager(Context ctx) {
        this.ctx = ctx;
    }

    /**
     * Returns the argument at random.nextInt(length), so each text has the same chance; with two
     * texts nextInt(2) yields 0 or 1. Every argument is built before the call, so roleNameOf runs
     * for both phrasings even though only one is kept. With no arguments the array is empty and
     * nextInt(0) throws IllegalArgumentException.
     */
    private String pick(String... texts) {
        return texts[random.nextInt(texts.length)];
    }

    /**
     * Looks up the name stored under key and falls back to def when that name is null or empty, so
     * clearing a name restores the default. A name made only of spaces is not empty and is
     * returned as it is.
     */
    private String savedName(String key, String def) {
        String saved = SaveManager.get(ctx).getRoleName(key);
        return (saved != null && !saved.isEmpty()) ? saved : def;
    }

    /**
     * Maps the four built-in role ids to their save keys and uses the id itself as the fallback:
     * with no saved name, 爸爸 returns 爸爸, and with a saved name it returns that name. Any other
     * string is returned unchanged, so passing a name that was already resolved is harmless. A
     * null id passes through as null, because equals against a literal returns false for null.
     */
    public String roleNameOf(String id) {
        if ("爸爸".equals(id)) return savedName("dad", id);
        if ("妈妈".equals(id)) return savedName("mom", id);
        if ("儿子".equals(id)) return savedName("son", id);
        if ("女儿".equals(id)) return savedName("daughter", id);
        return id;
    }

    /**
     * The pets use the same lookup with their own keys and fixed default names, and every dog text
     * below calls getDogName again, so a renamed dog appears at once.
     */
    public String getCatName() { return savedName("cat", "沙里科夫"); }

    public String getDogName() { return savedName("dog", "煎饼"); }

    /**
     * The arrival texts below each describe one combination of who reached the shelter; the caller
     * picks the method that matches. Names are resolved when the text is built, not when the game
     * started.
     */
    public String getArriveAllFourText() {
        return "我们一家四口全都躲进了避难所，" + roleNameOf("爸爸") + "、" + roleNameOf("妈妈") + "、" + roleNameOf("儿子") + "和" + roleNameOf("女儿") + "一个都不少。";
    }

    /**
     * Each of the four one-missing variants names the three who arrived in a fixed dad, mom, son,
     * daughter order and puts the missing member last.
     */
    public String getArriveWithoutFatherText() {
        return roleNameOf("妈妈") + "、" + roleNameOf("儿子") + "和" + roleNameOf("女儿") + "躲进了避难所，可" + roleNameOf("爸爸") + "没能赶回来。";
    }

    public String getArriveWithoutMotherText() {
        return roleNameOf("爸爸") + "、" + roleNameOf("儿子") + "和" + roleNameOf("女儿") + "躲进了避难所，可" + roleNameOf("妈妈") + "没能赶回来。";
    }

    public String getArriveWithoutSonText() {
        return roleNameOf("爸爸") + "、" + roleNameOf("妈妈") + "和" + roleNameOf("女儿") + "躲进了避难所，可" + roleNameOf("儿子") + "没能赶回来。";
    }

    public String getArriveWithoutDaughterText() {
        return roleNameOf("爸爸") + "、" + roleNameOf("妈妈") + "和" + roleNameOf("儿子") + "躲进了避难所，可" + roleNameOf("女儿") + "没能赶回来。";
    }

    /**
     * The pair variants name the two who arrived first, then the two who did not, each pair kept
     * in the same fixed role order.
     */
    public String getArriveOnlyFatherAndMotherText() {
        return "只有" + roleNameOf("爸爸") + "和" + roleNameOf("妈妈") + "躲进了避难所，" + roleNameOf("儿子") + "和" + roleNameOf("女儿") + "都没能赶回来。";
    }

    public String getArriveOnlyFatherAndSonText() {
        return "只有" + roleNameOf("爸爸") + "和" + roleNameOf("儿子") + "躲进了避难所，" + roleNameOf("妈妈") + "和" + roleNameOf("女儿") + "都没能赶回来。";
    }

    public String getArriveOnlyFatherAndDaughterText() {
        return "只有" + roleNameOf("爸爸") + "和" + roleNameOf("女儿") + "躲进了避难所，" + roleNameOf("妈妈") + "和" + roleNameOf("儿子") + "都没能赶回来。";
    }

    public String getArriveOnlyMotherAndSonText() {
        return "只有" + roleNameOf("妈妈") + "和" + roleNameOf("儿子") + "躲进了避难所，" + roleNameOf("爸爸") + "和" + roleNameOf("女儿") + "都没能赶回来。";
    }

    public String getArriveOnlyMotherAndDaughterText() {
        return "只有" + roleNameOf("妈妈") + "和" + roleNameOf("女儿") + "躲进了避难所，" + roleNameOf("爸爸") + "和" + roleNameOf("儿子") + "都没能赶回来。";
    }

    /**
     * The single-survivor texts name only the survivor and refer to everyone else without names.
     */
    public String getArriveOnlyFatherText() {
        return "只有" + roleNameOf("爸爸") + "一个人躲进了避难所，其他家人都没能赶回来。";
    }

    public String getArriveOnlyMotherText() {
        return "只有" + roleNameOf("妈妈") + "一个人躲进了避难所，其他家人都没能赶回来。";
    }

    /**
     * The count lines insert the number exactly as given, with a space on each side; for example
     * getCanCountText(3) yields "清点了一下，我们现在有 3 个罐头。". The value is not checked, so a negative
     * number appears as it is.
     */
    public String getDifficultySuppliesText() { return "避难所里还留着一些旧物资："; }

    public String getCanCountText(int cans) { return "清点了一下，我们现在有 " + cans + " 个罐头。"; }

    public String getWaterCountText(int water) { return "我们现在有 " + water + " 瓶水。"; }

    public String getOtherItemsCountText(int count) { return "另外还有 " + count + " 件道具。"; }

    /**
     * The daily status texts below take a role id (or a name that was already resolved) and pass
     * it to roleNameOf. The ones written with pick choose between two phrasings of the same
     * condition each time they are called.
     */
    public String getPainText(String name) {
        return pick(roleNameOf(name) + "的伤口恶化了，痛苦不堪，急需医疗包。", roleNameOf(name) + "疼得整夜睡不着，再不治就撑不住了。");
    }

    /**
     * Single-phrasing texts like this one always return the same sentence for the same name.
     */
    public String getInjuredText(String name) { return roleNameOf(name) + "受伤了。"; }

    /**
     * The Persist variants describe a condition carrying over from an earlier day, next to the
     * plain variants that report its onset.
     */
    public String getInjuredPersistText(String name) {
        return pick(roleNameOf(name) + "的伤还没好。", roleNameOf(name) + "还带着伤，拖久了会更痛苦。");
    }

    public String getSickDyingText(String name) {
        return pick(roleNameOf(name) + "病得奄奄一息，快不行了。", roleNameOf(name) + "病危了，已经下不了床。");
    }

    public String getSickText(String name) { return pick(roleNameOf(name) + "生病了。", roleNameOf(name) + "发着高烧，病倒了。"); }

    public String getSickPersistText(String name) {
        return pick(roleNameOf(name) + "还在生病，情况越来越糟。", roleNameOf(name) + "的病一直不见好转。");
    }

    public String getSickMildText(String name) {
        return pick(roleNameOf(name) + "有点不适。", roleNameOf(name) + "觉得身体不太舒服。");
    }

    public String getInsaneText(String name) {
        return pick(roleNameOf(name) + "精神错乱了，嘴里念叨着要出去。", roleNameOf(name) + "已经精神错乱，认不出我们了。");
    }

    public String getCrazyText(String name) { return pick(roleNameOf(name) + "开始有些疯狂了。", roleNameOf(name) + "变得神经兮兮的，开始疯狂。"); }

    public String getCrazyPersistText(String name) {
        return pick(roleNameOf(name) + "还是很疯狂。", roleNameOf(name) + "依旧疯疯癫癫的，谁劝都没用。");
    }

    public String getStarvedText(String name) { return pick(roleNameOf(name) + "陷入了饥荒，饿得站不起来。", roleNameOf(name) + "饿得只剩皮包骨头了。"); }

    public String getHungryText(String name) { return pick(roleNameOf(name) + "很饥饿。", roleNameOf(name) + "的肚子饿得咕咕叫。"); }

    public String getDehydratedText(String name) { return pick(roleNameOf(name) + "脱水了，嘴唇干裂。", roleNameOf(name) + "严重脱水，急需喝水。"); }

    public String getThirstyText(String name) { return pick(roleNameOf(name) + "很口渴。", roleNameOf(name) + "渴得直咽口水。"); }

    public String getFatigueText(String name) { return pick(roleNameOf(name) + "很疲劳。", roleNameOf(name) + "累得抬不起头。"); }

    public String getWeakText(String name) { return pick(roleNameOf(name) + "憋在避难所太久，浑身乏力。", roleNameOf(name) + "整天没精神，浑身乏力。"); }

    public String getNormalText(String name) { return pick(roleNameOf(name) + "今天状态不错。", roleNameOf(name) + "今天一切正常。"); }

    /**
     * The cure texts below each have one fixed phrasing; they only report a recovery and change no
     * state.
     */
    public String getSickCuredText(String name) { return roleNameOf(name) + "的病治好了。"; }

    public String getInjuredCuredText(String name) { return roleNameOf(name) + "的伤治好了。"; }

    public String getHungryCuredText(String name) { return roleNameOf(name) + "吃饱了，不再饥饿。"; }

    public String getThirstyCuredText(String name) { return roleNameOf(name) + "喝了水，不再口渴。"; }

    public String getFatigueCuredText(String name) { return roleNameOf(name) + "连着吃了几天饭，疲劳消失了。"; }

    public String getCrazyCuredText(String name) { return roleNameOf(name) + "恢复了理智。"; }

    /**
     * The death texts share one pattern: the resolved name followed by a fixed cause.
     */
    public String getStarvedDeathText(String name) { return roleNameOf(name) + "饿死了。"; }

    public String getDehydratedDeathText(String name) { return roleNameOf(name) + "渴死了。"; }

    public String getSickDeathText(String name) { return roleNameOf(name) + "病死了。"; }

    public String getInjuredDeathText(String name) { return roleNameOf(name) + "的伤势太重，没能挺过去。"; }

    public String getCrazyLeaveText(String name) { return roleNameOf(name) + "精神错乱，走出了避难所，再也没有回来。"; }

    public String getEventDeathText(String name) { return roleNameOf(name) + "已经不在我们身边了。"; }

    /**
     * Picks a separate death scene for each built-in role by matching the raw id before it is
     * resolved. A caller that passes a name already resolved, for example a custom saved name,
     * matches none of the four and gets the generic last line.
     */
    public String getHuntDeathText(String role) {
        if ("爸爸".equals(role)) return roleNameOf(role) + "打猎时被变异野兽扑倒，再也没能回来。";
        if ("妈妈".equals(role)) return roleNameOf(role) + "追赶猎物时跌进了废墟，再也没能回来。";
        if ("儿子".equals(role)) return roleNameOf(role) + "追猎物跑得太远，消失在了辐射尘里。";
        if ("女儿".equals(role)) return roleNameOf(role) + "打猎时被野狗群围住，没能逃出来。";
        return roleNameOf(role) + "在打猎中丧生了。";
    }

    /**
     * The item text is inserted as given and is not resolved, unlike the name.
     */
    public String getDestroyItemText(String name, String item) {
        return roleNameOf(name) + "发了狂，把" + item + "砸得粉碎，再也不能用了。";
    }

    /**
     * The outing texts below cover leaving, returning, loot, and what happened to the item the
     * member took along.
     */
    public String getOutingDepartText(String name) { return roleNameOf(name) + "背上行囊出发了，不知道要过几天才能回来。"; }

    public String getOutingReturnText(String name) { return roleNameOf(name) + "回来了！"; }

    public String getOutingLootItemText(String name, String item) { return roleNameOf(name) + "带回了" + item + "。"; }

    public String getOutingCarryKeptText(String name, String item) { return roleNameOf(name) + "带出去的" + item + "完好无损地带回来了。"; }

    /**
     * Returns an empty string for 空手 (empty-handed), so callers must treat an empty result as no
     * line at all. Canned food and water are worded as used up on the way, and any other item is
     * worded as broken.
     */
    public String getOutingCarryBrokenText(String name, String item) {
        if ("空手".equals(item)) return "";
        if ("罐头".equals(item) || "水".equals(item)) return roleNameOf(name) + "带出去的" + item + "在路上用掉了。";
        return roleNameOf(name) + "带出去的" + item + "坏了，没能带回来。";
    }

    public String getOutingDeathText(String name) { return roleNameOf(name) + "外出后再也没有回来。"; }

    /**
     * Three grades of fitness to go out; the text only states the grade, and choosing it is up to
     * the caller.
     */
    public String getOutingStatusGood(String name) { return roleNameOf(name) + "身体状况良好，可以外出。"; }

    public String getOutingStatusUnwell(String name) { return roleNameOf(name) + "身体欠佳，外出会更危险。"; }

    public String getOutingStatusBad(String name) { return roleNameOf(name) + "太虚弱了，现在不能外出。"; }

    /**
     * The outside status lines are fixed sentences without names; which number applies is decided
     * by the caller.
     */
    public String getOutsideStatus1() { return "外面的辐射尘还很浓，现在出去非常危险。"; }

    public String getOutsideStatus2() { return "外面的辐射在减弱，但还没有散尽。"; }

    public String getOutsideStatus3() { return "外面依旧危险，出去要多加小心。"; }

    public String getOutsideStatus4() { return "外面变得更危险了。"; }

    public String getOutsideStatus5() { return "外面非常危险，好像有人在盯着我们。"; }

    public String getOutsideStatus6() { return "外面比平时更危险一些。"; }

    /**
     * The group below concerns 土匪 raiders: being followed home, a member seized at the door, the
     * raiders besieging the shelter, and the ways they are driven off.
     */
    public String bdTrackText() { return "回家的路上，好像有人一直远远地跟着。"; }

    /**
     * Takes a role id and resolves it like the other per-member texts.
     */
    public String bdCaptureText(String name) { return roleNameOf(name) + "刚到家门口，就被埋伏的土匪抓走了！"; }

    /**
     * The seven home-siege lines are interchangeable openings for the same situation, with no
     * names.
     */
    public String bdHome1() { return "土匪找上门来了，正在外面砸门！"; }

    public String bdHome2() { return "门外传来土匪的叫骂声，他们想闯进避难所！"; }

    public String bdHome3() { return "土匪在撬避难所的门，我们得想办法挡住他们！"; }

    public String bdHome4() { return "一群土匪围住了避难所，扬言要冲进来！"; }

    public String bdHome5() { return "土匪又来了，门被撞得咚咚直响！"; }

    public String bdHome6() { return "外面有人在用铁棍砸门，是那伙土匪！"; }

    public String bdHome7() { return "土匪在门外喊我们开门，再不开就要硬闯了！"; }

    /**
     * Each defence outcome names the item used. Several say the item broke, but these methods only
     * return text and remove nothing themselves.
     */
    public String bdHarmonicaNice() { return "我们吹起了口琴，土匪听得入了神，竟然离开了。"; }

    public String bdHarmonicaNoise() { return "口琴发出一声刺耳的怪响后彻底坏了，土匪捂着耳朵逃走了。"; }

    public String bdLock() { return "挂锁把土匪挡在了门外，可锁也被砸坏了。"; }

    public String bdAxe() { return "我们挥着斧头打退了土匪，斧头也砍坏了。"; }

    public String bdShotgun() { return "一声枪响，土匪吓得四散奔逃。"; }

    public String bdShotgunNoAmmo() { return "猎枪没有子弹，我们抡起它当棍子打跑了土匪，枪也砸坏了。"; }

    /**
     * The mutated daughter lines still go through roleNameOf, so they use her saved name.
     */
    public String bdMutantDaughterGuard() { return "变异的" + roleNameOf("女儿") + "守在门口，把土匪吓跑了。"; }

    public String bdMutantDaughterDie() { return "变异的" + roleNameOf("女儿") + "最后一次挡住了土匪，自己却倒下了。"; }

    public String bdMutantGuard() { return "触须人守在门口，土匪一看就吓跑了。"; }

    /**
     * The capture and rescue lines take a role id, while the fight descriptions and results below
     * are fixed.
     */
    public String bdCaptureByRole(String name) { return "土匪冲了进来，把" + roleNameOf(name) + "拖走了！"; }

    public String bdFightDesc1() { return "我们找到了土匪的藏身处，也许能把被抓走的家人救回来。"; }

    public String bdFightDesc2() { return "土匪的营地今晚防守松懈，这是救人的好机会。"; }

    public String bdFightDesc3() { return "我们打听到土匪关押人质的地方，要不要去拼一把？"; }

    public String bdFightIgnore() { return "我们没有去找土匪。"; }

    public String bdRescueByRole(String name) { return "我们打赢了土匪，把" + roleNameOf(name) + "救回了家！"; }

    public String bdFightWin() { return "我们打赢了土匪，可那里已经没有我们要找的人了。"; }

    public String bdFightFailHurt() { return "我们没打过土匪，我们中有人受了伤。"; }

    public String bdFightFailLoot() { return "我们没打过土匪，但逃跑时顺手抓了一件东西。"; }

    public String bdFightFailNone() { return "我们没打过土匪，只好逃了回来。"; }

    /**
     * A separate set of 强盗 robber texts below covers the break-in, defences with items,
     * kidnappings, robberies and injuries.
     */
    public String bandit1() { return "一伙强盗正在撬避难所的门，要我们交出物资！"; }

    public String bandit2() { return "强盗找到了我们的避难所，在门外大喊着要吃的！"; }

    public String bandit3() { return "几个蒙面强盗堵在门口，想闯进来抢东西！"; }

    public String bandit4() { return "门外来了一伙强盗，他们说不交物资就别想活！"; }

    public String bandit5() { return "强盗在砸避难所的门，门快撑不住了！"; }

    public String banditLock() { return "挂锁挡住了强盗，可锁也被撬坏了。"; }

    public String banditSpray1() { return "杀虫剂喷得强盗睁不开眼，他们狼狈地逃走了。"; }

    public String banditSpray2() { return "杀虫剂没起作用，强盗抢走了我们的罐头。"; }

    public String banditAxe1() { return "我们挥着斧头把强盗赶跑了。"; }

    public String banditAxe2() { return "我们用斧头打退了强盗，还抢下了他们的猎枪。"; }

    public String banditGun1() { return "一声枪响，强盗吓得落荒而逃。"; }

    public String banditGun2() { return "猎枪吓跑了强盗，他们慌乱中丢下了一把斧头。"; }

    public String banditGun3() { return "我们举起猎枪，强盗不敢上前，只好退走了。"; }

    /**
     * Each kidnap and injury line is tied to one role, resolved through roleNameOf when it is
     * called.
     */
    public String banditKidnapDad() { return "强盗把" + roleNameOf("爸爸") + "绑走了！"; }

    public String banditKidnapMom() { return "强盗把" + roleNameOf("妈妈") + "绑走了！"; }

    public String banditKidnapDaughter() { return "强盗把" + roleNameOf("女儿") + "绑走了！"; }

    public String banditKidnapSon() { return "强盗把" + roleNameOf("儿子") + "绑走了！"; }

    public String banditRobAll() { return "强盗把避难所洗劫一空。"; }

    public String banditRobWater() { return "强盗抢走了我们的水。"; }

    public String banditRobFood() { return "强盗抢走了我们的罐头。"; }

    public String banditHurtDad() { return "强盗临走前打伤了" + roleNameOf("爸爸") + "。"; }

    public String banditHurtDaughter() { return "强盗临走前打伤了" + roleNameOf("女儿") + "。"; }

    public String banditHurtSon() { return "强盗临走前打伤了" + roleNameOf("儿子") + "。"; }

    public String banditNothing() { return "强盗翻了一通，什么也没拿就走了。"; }

    /**
     * The first-sighting dog texts do not use the dog's name, because the animal is still unknown
     * at that stage. From dogFeed1 onward every text inserts getDogName.
     */
    public String dogSee1() { return "黑暗的角落里有什么东西在动……"; }

    public String dogSee2() { return "夜里总听见门外有窸窸窣窣的声音。"; }

    public String dogSee3() { return "黑暗中有一双眼睛在盯着我们。"; }

    public String dogSeeFlashlight() { return "手电筒一照，原来是一只流浪狗，它一溜烟跑了。"; }

    public String dogSeeShotgun() { return "我们朝黑暗里开了一枪，那东西再也没有出现。"; }

    public String dogSeeSpray() { return "我们朝黑暗里喷了杀虫剂，那东西逃走了。"; }

    public String dogSeeIgnore1() { return "我们没去管黑暗中的东西。"; }

    public String dogSeeIgnore2() { return "黑暗中的声音渐渐消失了。"; }

    /**
     * This is the line that first presents the dog under its saved or default name.
     */
    public String dogFeed1() { return "那只流浪狗又来了，我们叫它" + getDogName() + "，它看上去饿坏了。"; }

    public String dogFeed2() { return getDogName() + "趴在门口，饿得直哼哼。"; }

    public String dogFeed3() { return getDogName() + "又回来了，眼巴巴地望着我们的罐头。"; }

    public String dogFeedYes() { return getDogName() + "狼吞虎咽地吃完了罐头，留在了我们身边。"; }

    public String dogFeedNo() { return "没讨到吃的，" + getDogName() + "失望地走了。"; }

    public String dogFollow1() { return getDogName() + "叼着我们的衣角，想让我们跟它走。"; }

    public String dogFollow2() { return getDogName() + "在门口转来转去，好像要带我们去什么地方。"; }

    public String dogFollow3() { return getDogName() + "冲着外面直叫，想让我们跟上。"; }

    public String dogFollowMap() { return "我们带着地图跟着" + getDogName() + "，它把我们领到了一处隐蔽的废墟。"; }

    public String dogFollowGun1() { return "我们带着猎枪跟着" + getDogName() + "出门，结果出了意外。"; }

    public String dogFollowGun2() { return "混乱中我们中有人受了伤，" + getDogName() + "也跑得不见了踪影。"; }

    public String dogFollowAxe() { return "跟着" + getDogName() + "，我们用斧头劈开废墟，找到了水。"; }

    public String dogSave1() { return getDogName() + "受了重伤，躺在门口奄奄一息。"; }

    public String dogSave2() { return getDogName() + "病倒了，浑身发抖。"; }

    public String dogSave3() { return getDogName() + "一瘸一拐地回来，腿上全是血。"; }

    public String dogSaveYes() { return "我们用医疗包救回了" + getDogName() + "。"; }

    public String dogSaveNo() { return "我们没有救" + getDogName() + "，它再也没有醒来。"; }

    public String dogEnterHome() { return getDogName() + "住进了避难所，成了我们家的一员。"; }

    public String dogOut1() { return getDogName() + "趴在门口呜呜叫，想出去转转。"; }

    public String dogOut2() { return getDogName() + "一直挠门，想出去。"; }

    public String dogOut3() { return getDogName() + "叼来了绳子，想让我们放它出门。"; }

    public String dogOut4() { return getDogName() + "在门口来回踱步，闻着外面的气味。"; }

    public String dogOut5() { return getDogName() + "冲着门外叫个不停，想出去看看。"; }

    /**
     * Begins with 可 ("but"), so it reads as a follow-on to an earlier outing line rather than a
     * sentence on its own.
     */
    public String dogBack1() { return "可" + getDogName() + "什么也没带回来。"; }

    /**
     * The other return lines each name one item the dog brought back; adding the item is left to
     * the caller.
     */
    public String dogBack2() { return getDogName() + "叼回了一个医疗包。"; }

    public String dogBack3() { return getDogName() + "叼回了一个手电筒。"; }

    public String dogBack4() { return getDogName() + "叼回了一个防毒面具。"; }

    public String dogBack5() { return getDogName() + "叼回了一些子弹。"; }

    public String dogBack6() { return getDogName() + "叼回了一个罐头。"; }

    public String dogBack7() { return getDogName() + "叼回了一瓶水。"; }

    public String dogEatCan1() { return getDogName() + "盯着罐头直流口水。"; }

    public String dogEatCan2() { return getDogName() + "饿了，一直用鼻子拱罐头。"; }

    public String dogEatCanYes() { return getDogName() + "吃了罐头，开心地摇着尾巴。"; }

    public String dogNoFeedWarn() { return "没吃到罐头，" + getDogName() + "不高兴地冲我们叫了几声。"; }

    public String dogEatHarmonica() { return "饿坏了的" + getDogName() + "把口琴啃坏了。"; }

    public String dogLeave() { return getDogName() + "饿得受不了，离开了我们。"; }

    /**
     * Uses both pet names, each read through its own saved key.
     */
    public String dogChasedByCat() { return getCatName() + "来了以后，" + getDogName() + "被赶出了避难所。"; }

    public String dogGuardBandit() { return getDogName() + "扑上去赶走了来犯的人，自己却再也没回来。"; }

    /**
     * The family interaction texts below come as a description followed by outcomes for each
     * choice. Every role is resolved when the text is built, so renamed members appear in all of
     * them.
     */
    public String ixMovieDesc() { return roleNameOf("爸爸") + "和" + roleNameOf("女儿") + "想演一出电影，正缺一件道具。"; }

    public String ixMovieBag() { return roleNameOf("爸爸") + "和" + roleNameOf("女儿") + "拿皮包当道具演完了电影，皮包也被折腾坏了。"; }

    public String ixMovieAxe() { return roleNameOf("爸爸") + "和" + roleNameOf("女儿") + "挥着斧头演了一出好戏。"; }

    public String ixMovieNo() { return roleNameOf("爸爸") + "和" + roleNameOf("女儿") + "没演成电影。"; }

    public String ixPigDesc() { return roleNameOf("爸爸") + "学猪叫逗" + roleNameOf("女儿") + "开心，结果一头撞在柜角上，额头肿了个大包。"; }

    public String ixPigDesc2() { return "我们用医疗包给" + roleNameOf("爸爸") + "处理了额头的包。"; }

    public String ixPigHealed() { return roleNameOf("爸爸") + "又学起了猪叫，" + roleNameOf("女儿") + "笑得前仰后合。"; }

    public String ixPigWrap() { return roleNameOf("爸爸") + "的包自己消了，他学猪叫时还从柜子底下拱出了一个罐头。"; }

    public String ixQuarrelDesc1() { return roleNameOf("爸爸") + "和" + roleNameOf("女儿") + "为一点小事吵了起来，我们该帮谁？"; }

    /**
     * The text of ixQuarrelTedWin sides with 爸爸, and the text of ixQuarrelMaryWin sides with 女儿.
     */
    public String ixQuarrelTedWin() { return "我们帮了" + roleNameOf("爸爸") + "，" + roleNameOf("女儿") + "气得摔坏了一件东西。"; }

    public String ixQuarrelMaryWin() { return "我们帮了" + roleNameOf("女儿") + "，" + roleNameOf("爸爸") + "只好交出了藏起来的罐头。"; }

    public String ixQuarrelNone() { return "我们谁也没帮，两人吵累了就各自睡了。"; }

    /**
     * Includes a fixed name for a person outside the family, written into the string rather than
     * looked up.
     */
    public String ixWidowDesc1() { return roleNameOf("爸爸") + "在外面认识了寡妇Jenny，他想分些补给给她，" + roleNameOf("妈妈") + "在一旁沉着脸。"; }

    public String ixWidowDesc2() { return "Jenny收下了补给，回赠了我们一些吃的。"; }

    public String ixWidowNo() { return "我们拒绝了，" + roleNameOf("爸爸") + "再也没提起Jenny。"; }

    public String ixDateDesc() { return roleNameOf("爸爸") + "和" + roleNameOf("妈妈") + "想像从前那样，去公园野餐约会。"; }

    public String ixDateGo() { return roleNameOf("爸爸") + "和" + roleNameOf("妈妈") + "野餐回来，心情好了很多。"; }

    public String ixDateNo() { return roleNameOf("爸爸") + "和" + roleNameOf("妈妈") + "决定还是待在避难所里。"; }

    /**
     * The reading event's outcomes are split between a win, a quiet day and a no-book line; the
     * caller chooses among them.
     */
    public String ixReadDesc() { return roleNameOf("妈妈") + "想和" + roleNameOf("儿子") + "比赛读《童子军手册》，看谁读得快。"; }

    public String ixReadEnd1() { return roleNameOf("儿子") + "赢了阅读比赛，高兴得手舞足蹈。"; }

    public String ixReadEnd2() { return roleNameOf("妈妈") + "和" + roleNameOf("儿子") + "安安静静地度过了一天。"; }

    public String ixReadNo() { return "没有书读，" + roleNameOf("儿子") + "闷得发了疯。"; }

    public String ixAntsDesc() { return roleNameOf("儿子") + "的蚂蚁农场里的蚂蚁变异了，个头大得吓人，得有人去处理。"; }

    public String ixAntsMom1() { return roleNameOf("妈妈") + "处理了变异蚂蚁，被咬了好几口，" + roleNameOf("儿子") + "伤心得不得了。"; }

    public String ixAntsSon() { return roleNameOf("儿子") + "亲手处理了他的蚂蚁，之后一直闷闷不乐，" + roleNameOf("妈妈") + "也被溅了一身怪液。"; }

    public String ixChoresDesc() { return roleNameOf("妈妈") + "要打扫避难所，要不要让" + roleNameOf("儿子") + "帮忙？"; }

    public String ixChoresSon1() { return roleNameOf("儿子") + "打扫时在角落里翻出了一件东西。"; }

    public String ixChoresSon2() { return roleNameOf("儿子") + "帮忙打扫了一遍，可惜什么也没找到。"; }

    public String ixChoresMom() { return roleNameOf("妈妈") + "自己打扫，不小心弄伤了自己。"; }

    public String ixBadBoyDesc() { return roleNameOf("女儿") + "想去见她在外面认识的一个痞子男孩。"; }

    public String ixBadBoyYes1() { return roleNameOf("女儿") + "去见了那个男孩，平安回来了。"; }

    public String ixBadBoyYes2() { return roleNameOf("女儿") + "和那个男孩聊了一会儿，很快就回来了。"; }

    public String ixBadBoyNo1() { return "我们不许" + roleNameOf("女儿") + "去，她气得发了疯。"; }

    public String ixBadBoyNo2() { return roleNameOf("女儿") + "被禁止出门，整天对着墙发呆，快要疯了。"; }

    public String ixSpellDesc() { return roleNameOf("妈妈") + "在辅导" + roleNameOf("女儿") + "拼写，学会了就能照着说明书修好一件道具。"; }

    public String ixSpellYes() { return roleNameOf("女儿") + "照着说明书修好了一件道具，可她也累坏了。"; }

    public String ixSpellNo() { return "拼写课草草结束了。"; }

    public String ixFoodFightDesc1() { return roleNameOf("儿子") + "和" + roleNameOf("女儿") + "为了最后几个罐头吵了起来。"; }

    public String ixFoodFightSon() { return "我们教训了" + roleNameOf("儿子") + "，他气得发了疯。"; }

    public String ixFoodFightDaughter() { return "我们教训了" + roleNameOf("女儿") + "，她气得发了疯。"; }

    public String ixFoodFightNone() { return "我们随他们去，两个孩子闹够了也就停了。"; }

    public String ixKidsFightDesc() { return roleNameOf("儿子") + "和" + roleNameOf("女儿") + "打起来了，我们该帮谁？"; }

    public String ixKidsFightD1() { return "我们帮了" + roleNameOf("女儿") + "，可口琴在混战中被踩坏了。"; }

    public String ixKidsFightD2() { return "我们帮了" + roleNameOf("儿子") + "，混乱中斧头不见了。"; }

    public String ixKidsFightS1() { return "我们帮了" + roleNameOf("儿子") + "，两个孩子很快就和好了。"; }

    public String ixKidsFightS2() { return "孩子们的打闹很快平息了，什么也没损失。"; }

    public String ixHideDesc() { return roleNameOf("儿子") + "和" + roleNameOf("女儿") + "在避难所里玩捉迷藏，玩得正开心。"; }

    public String ixHideCatch() { return "孩子们玩捉迷藏时，翻出了我们藏起来的东西。"; }

    public String ixHideInjury() { return roleNameOf("女儿") + "玩捉迷藏时撞伤了。"; }

    public String ixHideStop() { return "我们让孩子们停下，捉迷藏结束了。"; }

    public String ixStarDesc() { return roleNameOf("儿子") + "想从通风口看看星空。"; }

    public String ixStarGo() { return roleNameOf("儿子") + "看了一晚上星星，心情平静了许多。"; }

    public String ixStarStay() { return roleNameOf("儿子") + "乖乖去睡觉了。"; }

    public String ixFortDesc() { return roleNameOf("儿子") + "和" + roleNameOf("女儿") + "想用毯子和箱子搭一座堡垒。"; }

    public String ixFortHurt() { return "堡垒塌了，" + roleNameOf("儿子") + "被砸伤了。"; }

    public String ixFortWin() { return "孩子们今天过得很愉快。"; }

    /**
     * The duck event texts contain no role names and read the same whatever the saved names are.
     */
    public String ixDuckDesc() { return "孩子们说，一位“白鸭侦探”告诉了他们哪里藏着宝贝。"; }

    public String ixDuckLoot() { return "我们照白鸭侦探说的去找，真的翻出了东西。"; }

    public String ixDuckLose() { return "我们照白鸭侦探说的翻箱倒柜，结果一无所获，还弄得一团糟。"; }

    public String ixDuckDistrust() { return "我们没理会白鸭侦探，孩子们有点失望。"; }

    /**
     * The seed texts follow a growth sequence in their wording: plant or refuse, sprout, then
     * pick, flower or wither. The order is enforced by the caller, not here.
     */
    public String ixSeedDesc() { return roleNameOf("女儿") + "找到了一颗种子，想种下去，可浇灌要用水。"; }

    public String ixSeedPlant() { return roleNameOf("女儿") + "种下了种子，用珍贵的水浇了浇。"; }

    public String ixSeedRefuse() { return "我们没让" + roleNameOf("女儿") + "种，种子被收了起来。"; }

    public String ixSproutDesc() { return roleNameOf("女儿") + "种的种子发芽了！"; }

    public String ixSproutPick() { return "嫩芽结出了能吃的果实，我们摘下来收好了。"; }

    /**
     * The flower outcomes are fixed lines and take no name.
     */
    public String ixFlowerDesc() { return "种子长成了一朵奇怪的花，它好像会动……"; }

    public String ixFlowerKill() { return "我们用斧头砍倒了怪花，它的根茎还能吃。"; }

    public String ixFlowerSpray() { return "那朵怪花终于被除掉了，只是费了不少劲。"; }

    public String ixSproutWither() { return roleNameOf("女儿") + "种的嫩芽枯萎了。"; }

    public String ixMusicDesc() { return roleNameOf("女儿") + "想去外面跟人学音乐。"; }

    public String ixMusicGo() { return roleNameOf("女儿") + "出发去学音乐了，说要过几天才回来。"; }

    public String ixDiaryDesc() { return roleNameOf("女儿") + "的日记本就放在床头，要不要偷看？"; }

    public String ixDiaryHurt() { return roleNameOf("爸爸") + "偷看日记时被" + roleNameOf("女儿") + "撞见，慌乱中摔伤了。"; }

    public String ixDiaryRead() { return "我们偷看了" + roleNameOf("女儿") + "的日记，原来她一直很想念外面的世界。"; }

    public String ixDiaryNo() { return "我们没有碰" + roleNameOf("女儿") + "的日记，她和我们更亲近了。"; }

    public String ixBirthdayDesc() { return "今天是" + roleNameOf("女儿") + "的生日，我们想送她一件礼物。"; }

    public String ixBirthdayChess() { return roleNameOf("女儿") + "收到跳棋很开心，还拿它换回了一件东西。"; }

    public String ixBirthdaySpray() { return roleNameOf("女儿") + "收到了杀虫剂，表情有些古怪，不过还是收下了。"; }

    public String ixBirthdayKit() { return roleNameOf("女儿") + "收到了医疗包，身上的伤病都处理好了。"; }

    public String ixBirthdayNone() { return "我们没送礼物，" + roleNameOf("女儿") + "的生日就这样过去了。"; }

    /**
     * The group-wide events below speak of 我们 and name no member.
     */
    public String ixChatDesc() { return "大家心里都很压抑，要不要找人聊聊？"; }

    public String ixChatHappy() { return "大家聊了很久，心情都好了不少。"; }

    public String ixChatBad() { return "聊着聊着吵了起来，我们中有人发了疯。"; }

    public String ixChatSkip() { return "我们谁也没说话，各自早早睡了。"; }

    public String ixShameDesc() { return "补给快见底了，总得有人离开避难所。"; }

    public String ixShameKick() { return "我们中的一个人含泪离开了避难所。"; }

    public String ixShameKeep() { return "我们决定同甘共苦，谁也不走，大家反而更团结了。"; }

    public String ixSoupDesc() { return "一个汤罐头不见了，一定是我们中有人偷吃了。"; }

    public String ixSoupAccuse() { return "我们指认了偷汤的人，大家不欢而散。"; }

    public String ixSoupNone() { return "我们没有追究，大家反而松了口气。"; }

    public String ixHarmonicaDesc() { return "大家想听口琴，谁来吹一曲？"; }

    public String ixHarmonicaTed() { return roleNameOf("爸爸") + "吹了一首老歌，大家都安静地听着。"; }

    public String ixHarmonicaMom() { return roleNameOf("妈妈") + "吹口琴时太投入，不小心弄伤了自己。"; }

    public String ixHarmonicaKid() { return "孩子们吹得乱七八糟，大家都笑了。"; }

    public String ixHarmonicaNo() { return "口琴被收了起来，今晚没有音乐。"; }

    /**
     * Builds all six infection texts fresh on each call, so they use the current names. Positions
     * pair with roles in ixInfectRoleOf: 0 and 1 are the son, 2 and 3 the daughter, 4 and 5 the
     * mom. The order here and the mapping there must change together.
     */
    public String[] ixInfectDescs() {
        return new String[]{
            roleNameOf("儿子") + "手臂上的伤口发炎化脓了。",
            roleNameOf("儿子") + "腿上的伤口红肿发烫，感染了。",
            roleNameOf("女儿") + "手上的伤口发炎化脓了。",
            roleNameOf("女儿") + "膝盖上的伤口红肿发烫，感染了。",
            roleNameOf("妈妈") + "手臂上的伤口发炎化脓了。",
            roleNameOf("妈妈") + "脚上的伤口红肿发烫，感染了。"
        };
    }

    /**
     * Returns the role id for a slot in ixInfectDescs; for example slot 3 gives 女儿. Any other
     * value, including negatives or 6 and above, returns null.
     */
    public String ixInfectRoleOf(int slot) {
        if (slot == 0 || slot == 1) return "儿子";
        if (slot == 2 || slot == 3) return "女儿";
        if (slot == 4 || slot == 5) return "妈妈";
        return null;
    }

    /**
     * A null name becomes the generic word 伤者 instead of being resolved, so a slot outside 0 to 5
     * still produces a readable sentence. ixInfectKit handles null the same way.
     */
    public String ixInfectAxe(String name) { return "我们用烧红的斧头处理了" + (name == null ? "伤者" : roleNameOf(name)) + "的伤口。"; }

    public String ixInfectKit(String name) { return "我们用医疗包给" + (name == null ? "伤者" : roleNameOf(name)) + "清理了伤口，伤口愈合得很好。"; }

    public String ixInfectIgnore() { return "我们没管那道伤口，但愿它能自己好起来。"; }

    /**
     * The mutated daughter chat texts refer to her through roleNameOf; some outcomes mention an
     * unnamed victim among 我们.
     */
    public String ixMutChatDesc() { return "变异的" + roleNameOf("女儿") + "在角落里低声嘶吼，要不要和她说说话？"; }

    public String ixMutChatHit() { return roleNameOf("女儿") + "突然发狂，打伤了我们中的一个人。"; }

    public String ixMutChatMed() { return "和" + roleNameOf("女儿") + "说完话，我们不得不用医疗包处理了伤口。"; }

    public String ixMutChatFine() { return roleNameOf("女儿") + "今天很安静，一切都还好。"; }

    public String ixMutChatLeave() { return "变异的" + roleNameOf("女儿") + "离开了避难所，再也没有回来。"; }

    public String ixMutChatCrazy() { return roleNameOf("女儿") + "整夜嘶吼，让我们中有人发了疯。"; }

    /**
     * Each ending has a long line here and a short line below in the same order; for example
     * edEndCar pairs with edShortCar.
     */
    public String edEndBandit() { return "闯进避难所的是土匪，他们夺走了一切，我们的避难生活到此为止。"; }

    public String edEndDeath() { return "避难所里再也没有人了，这本日记就停在了这一页。"; }

    public String edEndCat() { return "猫女士带着她的猫来到门口，把我们接去了一个安全的新家。"; }

    public String edEndDoctor() { return "博士找到了我们，把我们带进了他的地下实验室，我们活了下来。"; }

    public String edEndCar() { return "我们修好了一辆车，开出了废土，去寻找新的生活。"; }

    public String edEndMilitary() { return "军队终于来了，士兵们把我们接出了避难所，我们得救了！"; }

    public String edEndAgent() { return "神秘的特工把我们带去了安全区，我们活了下来。"; }

    public String edEndOccupy() { return "陌生人占领了避难所，外面的人再也回不去了。"; }

    public String edEndSibling() { return "我们给那对兄妹开了门，之后发生的事，谁也不愿再提起。"; }

    public String edShortBandit() { return "我们被土匪夺走了一切。"; }

    public String edShortDeath() { return "避难所里无人生还。"; }

    public String edShortCat() { return "猫女士带我们离开了。"; }

    public String edShortDoctor() { return "博士收留了我们。"; }

    public String edShortCar() { return "我们开车离开了废土。"; }

    public String edShortMilitary() { return "军队救出了我们。"; }

    public String edShortAgent() { return "特工带我们去了安全区。"; }

    public String edShortOccupy() { return "避难所被陌生人占领了。"; }

    public String edShortSibling() { return "我们为兄妹打开了门。"; }

    /**
     * Fixed labels and prompts for the end screen, with no names.
     */
    public String edTitle() { return "游戏结束"; }

    public String edShare() { return "分享结算（双击复制）"; }

    public String edGroup() { return "欢迎把结算分享给朋友，一起交流生存心得。"; }

    public String edDayIntro1() { return "躲进避难所"; }

    /**
     * Fixed line for choosing not to listen to the radio.
     */
    public String radioSkip() { return "我们决定先不听收音机。"; }
}
