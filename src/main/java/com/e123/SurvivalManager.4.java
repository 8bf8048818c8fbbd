package com.e123;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

public class SurvivalManager {

	private Random random = new Random();
	private int currentDay = 1;
	private boolean hasRobbed = false;
	private int lastRobDay = -999;
	private int currentOutcomeIndex = -1;
	private float food = 0, water = 0;
	private HashMap<String, Integer> items = new HashMap<String, Integer>();
	private ArrayList<String> itemList = new ArrayList<String>();
	private HashMap<String, Person> persons = new HashMap<String, Person>();

	private ArrayList<String> todayRecords = new ArrayList<String>();
	private ArrayList<String> deathRecordBuffer = new ArrayList<String>();
	private String bgmList[] = {

		"musicsfx/inbgm3.mp3", 	
		"musicsfx/inbgm4.mp3", 	
		"musicsfx/inbgm5.mp3", 	
		"musicsfx/inbgm6.mp3", 	
		"musicsfx/inbgm7.mp3",
	};
	private int bgmIndex = 0;
	private int customBgmIndex = 0;
	private boolean isMusicPlaying = false;
	private ArrayList<String> gghOrder = new ArrayList<>();
	private int gghIndex = 0;
	private ArrayList<String> diaryOrder = new ArrayList<>();
	private int diaryIndex = 0;

	private ArrayList<EventData> yesterdayEvents = new ArrayList<EventData>();

	private boolean hasCockroach = false;
	private int cockroachReplicateCount = 0;
	private int lastCockroachRepDay = -99;
	private int cockroachRepGapRand = 0;
	private boolean todayNoSick = false;

	private boolean siblingStarted = false;
	private int siblingStartNextDay = 0; // 拒绝后5-15天可再次触发
	private int siblingStage = 0;
	private int siblingNextDay = -1; // 兄妹支线下一阶段的日期
	private int siblingT1Round = 0;
	private int siblingT2Round = 0;
	private int siblingT3Round = 0;
	private MainActivity mainActivity;
	private TextManager textManager;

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
		public ArrayList<EventOption> options = new ArrayList<>();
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
		public String label, requireItem, effect;
		public int consume;
		public String[] endings;
	}

	private void applySiblingEffect(String code) {
		if (code.equals("sib_call_yes")) {
			siblingStarted = true;
			markBranch("兄妹");
			siblingStage = 1;
			siblingT1Round = 0;
			siblingNextDay = currentDay + 7;

		} else if (code.equals("sib_call_no")) {
			// 拒绝：30% 随机一名在家成员发疯
			if (random.nextInt(100) < 30) {
				ArrayList<Person> cand = new ArrayList<>();
				for (Person x : persons.values()) {
					if (!x.alive || !x.atHome)
						continue;
					if (x.crazyDays > 0 || x.insaneDays > 0)
						continue; // 已发疯不重复
					cand.add(x);
				}
				if (!cand.isEmpty()) {
					Person c = cand.get(random.nextInt(cand.size()));
					c.crazyDays = 1;
					todayRecords.add("（" + c.name + " 发疯）");
				}
			}
			// 5-15天后可再次触发
			siblingStartNextDay = currentDay + 5 + random.nextInt(11);

		} else if (code.equals("sib_t1_rescue_bro") || code.equals("sib_t1_rescue_sis")) {
			goSiblingStage(2);

		} else if (code.equals("sib_t1_rescue_no")) {
			siblingNextDay = currentDay + 7;

		} else if (code.equals("sib_t1_share_ok") || code.equals("sib_t1_meet_ok")) {
			goSiblingStage(2);

		} else if (code.equals("sib_t1_share_no") || code.equals("sib_t1_meet_no")) {
			siblingNextDay = currentDay + 7;

		} else if (code.equals("sib_t2_axe_ok") || code.equals("sib_t2_map_ok") || code.equals("sib_t2_med_ok")) {
			goSiblingStage(3);

		} else if (code.equals("sib_t2_axe_no") || code.equals("sib_t2_map_no") || code.equals("sib_t2_med_no")) {
			siblingNextDay = currentDay + 8;

		} else if (code.equals("sib_t3_roach_ok") || code.equals("sib_t3_toy_ok") || code.equals("sib_t3_book_ok")) {
			goSiblingStage(4);

		} else if (code.equals("sib_t3_roach_no") || code.equals("sib_t3_toy_no") || code.equals("sib_t3_book_no")) {
			siblingNextDay = currentDay + 8;

		} else if (code.equals("sib_door_open")) {
			triggerEnding("SIBLING"); // 兄妹结局
		} else if (code.equals("sib_door_no")) {
			siblingNextDay = currentDay + 10;
		}
	}

	/**
	 * Only stages 2 and 3 reset their round counter. Stage 1 resets siblingT1Round in
	 * applySiblingEffect.
	 */
	private void goSiblingStage(int s) {
		siblingStage = s;
		if (s == 2)
			siblingT2Round = 0;
		if (s == 3)
			siblingT3Round = 0;
		siblingNextDay = currentDay + siblingInterval();
	}

	/**
	 * containsKey counts a key with a count of 0 as owned. disasterLoss instead requires a count
	 * above 0.
	 */
	private void addRandomItemOnce() {
		// 从尚未拥有的道具中随机给一件
		String[] pool = { "防毒面具", "手电筒", "收音机", "斧头", "猎枪", "子弹", "杀虫剂", "口琴", "扑克牌", "跳棋", "挂锁", "皮包",
				"童子军手册", "医疗包", "地图" };
		ArrayList<String> c = new ArrayList<>();
		for (String s : pool)
			if (!items.containsKey(s))
				c.add(s);
		if (!c.isEmpty())
			addItem(c.get(random.nextInt(c.size())), 1);
	}

	/**
	 * Only members who are alive and at home are cured. Others keep their crazy and insane days.
	 */
	private void cureAllCrazy() {
		for (Person p : persons.values()) {
			if (p.alive && p.atHome && (p.crazyDays > 0 || p.insaneDays > 0)) {
				p.crazyDays = 0;
				p.insaneDays = 0;
				removeStatus(p, "疯狂");
				removeStatus(p, "精神失常");
				todayRecords.add(textManager.getCrazyCuredText(p.name));
			}
		}
	}

	/**
	 * Codes look like trade_give_take[_n], and p[0] is ignored. For example, trade_水_罐头_2 costs 2
	 * water, floored at 0, and gives exactly 1 can. The amount received is always 1, whatever n
	 * is.
	 */
	private void handleTrade(String code) {
		String[] p = code.split("_");
		if (p.length < 3)
			return;
		String give = p[1];
		String take = p[2];
		int n = p.length >= 4 ? parseIntSafe(p[3]) : 1;
		// give：付出 n 份水/罐头/道具
		if (give.equals("水")) {
			water = Math.max(0, water - n);
			todayRecords.add("（-" + n + " 水）");
		} else if (give.equals("罐头")) {
			food = Math.max(0, food - n);
			todayRecords.add("（-" + n + " 罐头）");
		} else
			removeItem(give, n);
		// take：得到 1 份水/罐头/道具
		if (take.equals("水")) {
			water += 1D;
			todayRecords.add("（+1 水）");
		} else if (take.equals("罐头")) {
			food += 1D;
			todayRecords.add("（+1 罐头）");
		} else
			addItem(take, 1);
	}

	/**
	 * Both items and itemList are cleared so the two stay consistent.
	 */
	private void robByRefugees() {
		food = 0;
		water = 0;
		items.clear();
		itemList.clear();
		todayRecords.add("（难民恩将仇报，所有水、食物和道具被抢夺一空）");
	}

	/**
	 * The rob is recorded and the sibling line is cancelled before the outcome is known, so even
	 * an empty-handed rob ends that line. A preset currentOutcomeIndex replaces the 70/30 roll,
	 * and any value other than 0 means nothing is gained.
	 */
	private void doRobAttempt() {
		hasRobbed = true;
		lastRobDay = currentDay;
		cancelSiblingLine();

		int outcome;
		if (currentOutcomeIndex >= 0)
			outcome = currentOutcomeIndex; // 0 为收获
		else {
			// 70% 得到物资
			outcome = (random.nextInt(100) < 70) ? 0 : 1;
		}

		// 40% 随机一名在家成员发疯
		if (random.nextInt(100) < 40) {
			ArrayList<Person> c = new ArrayList<>();
			for (Person p : persons.values())
				if (p.alive && p.atHome)
					c.add(p);
			if (!c.isEmpty())
				c.get(random.nextInt(c.size())).crazyDays += 1;
		}

		if (outcome == 0) {
			// The loot roll splits 33/33/34. The item branch gives nothing if every pool item is
			// already owned, and the 30% sickness roll does nothing on a todayNoSick day.
			int r = random.nextInt(100);
			if (r < 33) {
				water += 4D;
				todayRecords.add("（+4 水）");
			} else if (r < 66) {
				food += 4D;
				todayRecords.add("（+4 罐头）");
			} else {
				addRandomItemOnce();
			}
			if (random.nextInt(100) < 30)
				sickAll(2); // 30% 全家生病
		} else {
			todayRecords.add("（什么也没拿到）");
		}
	}

	/**
	 * This applies to every person, including the dead and those away from home.
	 */
	private void clearWeakAll() {
		for (Person p : persons.values()) {
			p.weakDays = 0;
			removeStatus(p, "乏力");
		}
	}

	/**
	 * Unlike the sickness and injury helpers, this ignores todayNoSick.
	 */
	private void crazyAll() {
		for (Person p : persons.values())
			if (p.alive && p.atHome)
				p.crazyDays += 1;
	}

	private void sickAll(int add) {
		if (todayNoSick)
			return;
		for (Person p : persons.values())
			if (p.alive && p.atHome)
				p.sickLevel += add;
	}

	private void randomOneSick(int add) {
		if (todayNoSick)
			return;
		ArrayList<Person> c = new ArrayList<>();
		for (Person p : persons.values())
			if (p.alive && p.atHome)
				c.add(p);
		if (!c.isEmpty())
			c.get(random.nextInt(c.size())).sickLevel += add;
	}

	/**
	 * todayNoSick does not protect against this. The death text goes to deathRecordBuffer, not
	 * todayRecords.
	 */
	private void killRandomOne() {
		ArrayList<Person> c = new ArrayList<>();
		for (Person p : persons.values())
			if (p.alive && p.atHome)
				c.add(p);
		if (!c.isEmpty()) {
			Person k = c.get(random.nextInt(c.size()));
			k.alive = false;
			deathRecordBuffer.add(textManager.getEventDeathText(k.name));
		}
	}

	/**
	 * idx is one-based (1–4). Values out of range count as available.
	 */
	public boolean isRoleOptionAvailable(int idx) {
		String[] names = new String[] { "爸爸", "妈妈", "儿子", "女儿" };
		if (idx < 1 || idx > 4)
			return true;
		String nm = names[idx - 1];
		Person p = persons.get(nm);
		return p != null && p.alive && p.atHome;
	}

	/**
	 * Only E035 (keep 4) and E036 (keep 3) are trimmed. ev.options is changed in place, and once
	 * the trades are down to keep, later calls return early. Chosen trades come first, then the
	 * non-trade options in their original order.
	 */
	private void randomizeTradeOptions(EventData ev) {
		int keep = 0;
		if (ev.id.equals("E035")) {
			keep = 4;
		} else if (ev.id.equals("E036")) {
			keep = 3;
		} else {
			return;
		}
		java.util.ArrayList<EventOption> trades = new java.util.ArrayList<>();
		java.util.ArrayList<EventOption> others = new java.util.ArrayList<>();
		for (EventOption opt : ev.options) {
			if (opt.effect != null && opt.effect.startsWith("trade_")) {
				trades.add(opt);
			} else {
				others.add(opt);
			}
		}
		if (trades.size() <= keep)
			return;
		java.util.Collections.shuffle(trades);
		java.util.ArrayList<EventOption> chosen = new java.util.ArrayList<>();
		for (int i = 0; i < keep; i++) {
			chosen.add(trades.get(i));
		}
		// 重新拼装：随机交易 + 非交易选项
		ev.options.clear();
		ev.options.addAll(chosen);
		ev.options.addAll(others);
	}

	private boolean isRadioEvent(EventData ev) {
		if (ev.id.equals("E052A"))
			return true;
		if (ev.id.equals("E052B"))
			return true;
		if (ev.id.equals("E052C"))
			return true;
		if (ev.id.equals("E052D"))
			return true;
		if (ev.id.equals("E052E"))
			return true;
		if (ev.id.equals("E052F"))
			return true;
		if (ev.id.equals("E052G"))
			return true;
		if (ev.id.equals("E052H"))
			return true;
		return false;
	}

	private boolean isOutcomeRandomEvent(EventData ev) {
		if (ev.id.equals("E006"))
			return true;
		if (ev.id.equals("E009"))
			return true;
		if (ev.id.equals("E023"))
			return true;
		if (ev.id.equals("E016"))
			return true;
		if (ev.id.equals("E015"))
			return true;
		if (ev.id.equals("E026"))
			return true;
		if (ev.id.equals("E033"))
			return true;
		if (ev.id.equals("E063"))
			return true;
		if (ev.id.equals("E064"))
			return true;
		if (ev.id.equals("E001"))
			return true;
		if (ev.id.equals("E017"))
			return true;
		if (ev.id.equals("E020"))
			return true;
		if (ev.id.equals("E022"))
			return true;
		if (ev.id.equals("E024"))
			return true;
		if (ev.id.equals("E065"))
			return true;
		if (ev.id.equals("E005"))
			return true;
		if (ev.id.equals("E008"))
			return true;
		if (ev.id.equals("E032"))
			return true;
		if (ev.id.equals("E034"))
			return true;
		if (ev.id.equals("E069"))
			return true;
		if (ev.id.equals("E070"))
			return true;
		if (ev.id.equals("E081"))
			return true;
		return false;
	}

	private boolean isRoleChoiceEvent(EventData ev) {
		if (ev.id.equals("E016"))
			return true;
		if (ev.id.equals("E015"))
			return true;
		if (ev.id.equals("E080"))
			return true;
		return false;
	}

	private String roleNameByOptionIndex(int idx) {
		String[] names = new String[] { "爸爸", "妈妈", "儿子", "女儿" };
		if (idx < 0 || idx >= names.length)
			return null;
		return names[idx];
	}

	/**
	 * idx is zero-based (0–3), unlike isRoleOptionAvailable. Values out of range count as usable.
	 */
	public boolean isRoleOptionUsable(int idx) {
		String name = roleNameByOptionIndex(idx);
		if (name == null)
			return true;
		Person p = persons.get(name);
		if (p == null || !p.alive || !p.atHome)
			return false;
		return true;
	}

	/**
	 * With no preset outcome the roll is 60/25/15 for outcomes 0/1/2.
	 */
	private void mapSearchReward() {
		int outcome = currentOutcomeIndex;
		if (outcome < 0) {
			int r = random.nextInt(100);
			if (r < 60)
				outcome = 0;
			else if (r < 85)
				outcome = 1;
			else
				outcome = 2;
			// 随机到结果2时先扣 1 张地图
			if (outcome == 2 && items.containsKey("地图")) {
				removeItem("地图", 1);
			}
		}
		if (outcome == 0) {
			// Each find is 40% checkers, 40% flashlight and 20% food. An item that is already
			// owned becomes +2 cans instead.
			int r = random.nextInt(100);
			if (r < 40) {
				if (!items.containsKey("跳棋")) {
					addItem("跳棋", 1);
				} else {
					food += 2D;
					todayRecords.add("（+2 罐头）");
				}
			} else if (r < 80) {
				if (!items.containsKey("手电筒")) {
					addItem("手电筒", 1);
				} else {
					food += 2D;
					todayRecords.add("（+2 罐头）");
				}
			} else {
				food += 2D;
				todayRecords.add("（+2 罐头）");
			}
		} else if (outcome == 1) {
			todayRecords.add("（什么都没找到）");
		} else {
			if (items.containsKey("地图")) {
				removeItem("地图", 1);
				todayRecords.add("（-地图）");
			} else {
				todayRecords.add("（什么都没找到）");
			}
		}
	}

	/**
	 * Each listed item loses at most one unit per occurrence, so an item listed twice can lose
	 * two. keepItem is never touched.
	 */
	private void disasterLoss(String[] priority, String keepItem) {
		boolean lost = false;
		for (String it : priority) {
			if (keepItem != null && it.equals(keepItem))
				continue;
			if (items.containsKey(it) && items.get(it) > 0) {
				lost = true;
				removeItem(it, 1);
				todayRecords.add("（-" + it + "）");
			}
		}
		if (!lost) {
			todayRecords.add("（没有可损失的物资）");
		}
	}

	private void randomOneInjured(int add) {
		if (todayNoSick)
			return;
		ArrayList<Person> c = new ArrayList<>();
		for (Person p : persons.values()) {
			if (p.alive && p.atHome)
				c.add(p);
		}
		if (!c.isEmpty()) {
			Person x = c.get(random.nextInt(c.size()));
			x.injuryDays += add;
		}
	}

	/**
	 * All ending texts are written before any effect runs, so the texts describe the state before
	 * yesterday's effects. The list is cleared at the end so each event settles only once.
	 */
	private void processYesterdayEvents() {
		if (yesterdayEvents.isEmpty())
			return;

		// 先输出昨日事件的结局文字，并处理蟑螂繁殖
		for (EventData ev : yesterdayEvents) {
			String endTxt = getEventEnding(ev);
			if (endTxt != null && !endTxt.isEmpty())
				todayRecords.add(endTxt);

			// This cockroach sickness adds to sickLevel directly, so unlike sickAll it still
			// applies on a todayNoSick day.
			if (ev.id.equals("E004") && hasCockroach) {
				cockroachReplicateCount++;
				lastCockroachRepDay = currentDay;
				cockroachRepGapRand = random.nextInt(5);
				for (Person p : persons.values()) {
					if (p.alive && p.atHome)
						p.sickLevel += 1;
				}
				todayRecords.add("（蟑螂又变多了，全家健康状况恶化）");
			}
		}

		// 再统一结算昨日事件的效果
		for (EventData ev : yesterdayEvents) {
			executeEffect(ev);
		}

		yesterdayEvents.clear();
	}

	private void shuffleBgm() {
		for (int i = bgmList.length - 1; i > 0; i--) {
			int j = random.nextInt(i + 1);
			String t = bgmList[i];
			bgmList[i] = bgmList[j];
			bgmList[j] = t;
		}
		bgmIndex = 0;
	}

	/**
	 * Custom tracks rotate first. The loop tries each at most once, skips files with no path, and
	 * falls back to the built-in list. The built-in list plays in its declared order until its
	 * first wrap, because it is only shuffled when it runs out.
	 */
	public String getNextBgm() {
		java.util.List<String> custom = mainActivity.customInGameFiles();
		if (custom != null && !custom.isEmpty()) {
			for (int i = 0; i < custom.size(); i++) {
				if (customBgmIndex >= custom.size())
					customBgmIndex = 0;
				String fn = custom.get(customBgmIndex++);
				if (mainActivity.getCustomInGameBgmPath(fn) != null) {
					return fn;
				}
			}
		}
		if (bgmIndex >= bgmList.length) {
			shuffleBgm();
			bgmIndex = 0;
		}
		return bgmList[bgmIndex++];
	}

	public void startSurvivalMusic() {
		// Nothing here clears isMusicPlaying, so later calls do not restart playback.
		if (!isMusicPlaying) {
			isMusicPlaying = true;
			mainActivity.playSurvivalMusic(getNextBgm());
		}
	}

	private void shuffleGgh() {
		gghOrder.clear();
		gghOrder.add("sfxlo2/ggh1.mp3");
		gghOrder.add("sfxlo2/ggh2.mp3");
		gghOrder.add("sfxlo2/ggh3.mp3");
		gghOrder.add("sfxlo2/ggh4.mp3");
		gghOrder.add("sfxlo2/ggh5.mp3");
		for (int i = gghOrder.size() - 1; i > 0; i--) {
			int j = random.nextInt(i + 1);
			String t = gghOrder.get(i);
			gghOrder.set(i, gghOrder.get(j));
			gghOrder.set(j, t);
		}
		gghIndex = 0;
	}

	/**
	 * gghOrder starts empty, so the first call always shuffles. A track can repeat across the
	 * boundary between two shuffled rounds.
	 */
	private String getNextGgh() {
		if (gghIndex >= gghOrder.size()) {
			shuffleGgh();
		}
		return gghOrder.get(gghIndex++);
	}

	private void shuffleDiary() {
		diaryOrder.clear();
		diaryOrder.add("sfxlo3/DiaryWriting1.mp3");
		diaryOrder.add("sfxlo3/DiaryWriting2.mp3");
		diaryOrder.add("sfxlo3/DiaryWriting3.mp3");
		for (int i = diaryOrder.size() - 1; i > 0; i--) {
			int j = random.nextInt(i + 1);
			String t = diaryOrder.get(i);
			diaryOrder.set(i, diaryOrder.get(j));
			diaryOrder.set(j, t);
		}
		diaryIndex = 0;
	}

	/**
	 * diaryOrder starts empty, so the first call always shuffles.
	 */
	private String getNextDiary() {
		if (diaryIndex >= diaryOrder.size()) {
			shuffleDiary();
		}
		return diaryOrder.get(diaryIndex++);
	}
}
