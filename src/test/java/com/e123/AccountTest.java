/*
 * Exercises registration, login, logout and the privacy policy screen through the running app,
 * using AppTest helpers to press labelled controls, type text, read spoken feedback and check the
 * current screen id. Most tests launch, register a uniqueName with the shared PWD, wait for the
 * spoken confirmation, then check both the screen and what SaveManager stored. The helpers
 * register, fillAndPress and logOut chain those steps, and relaunch restarts the process so stored
 * login state can be checked.
 */
package com.e123;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class AccountTest extends AppTest {
    /** From the login entry: fills the register form and presses 注册. */
    private void register(String name) {
        // Must start from the login entry: the first 注册 opens the register form, and fillAndPress
        // presses the form's own 注册 button.
        choose("注册");
        fillAndPress(name, PWD, PWD, "注册");
    }

    /** Fills the open login/register form (empty = leave as is) and presses the button. */
    private void fillAndPress(String name, String pwd, String pwd2, String button) {
        // An empty string leaves that field untouched, so a caller can press again while keeping
        // what was typed earlier.
        if (!name.isEmpty()) { choose("输入用户名"); input(name); }
        if (!pwd.isEmpty()) { choose("输入密码"); input(pwd); }
        if (!pwd2.isEmpty()) { choose("确认密码"); input(pwd2); }
        // Ticks the policy box only while the screen reports it unticked, so repeated calls never
        // untick it.
        if (screen().contains("未同意")) choose("是否同意");
        // Clearing spoken output before pressing means later checks see only the reply to this
        // press.
        clearSpoken();
        choose(button);
    }

    private void logOut() {
        openProfile();
        choose("退出登录");
    }

    @Test public void registerOpensTheMenuAsTheNewAccount() {
        launch();
        String name = uniqueName();
        register(name);
        waitForSpoken("注册成功");
        assertEquals("menu", currentScreen());
        assertEquals(name, SaveManager.get(activity).getUserName());
    }

    /**
     * Each step fixes one fault and expects the next message, which follows the client's check
     * order: empty name, mismatched passwords, policy not accepted, a one-letter name under the
     * 2-character minimum, then "12" under the 4-character password minimum.
     */
    @Test public void registerRefusesWhatTheClientChecks() {
        launch();
        choose("注册");
        choose("注册");
        assertTrue(spoken().contains("请先填写昵称"));
        choose("输入用户名"); input("a");
        choose("输入密码"); input("12");
        choose("确认密码"); input("13");
        choose("注册");
        assertTrue(spoken().contains("两次密码不一致"));
        choose("确认密码"); input("12");
        choose("注册");
        assertTrue(spoken().contains("请先同意隐私政策"));
        choose("是否同意");
        choose("注册");
        assertTrue(spoken().contains("昵称至少2个字"));
        choose("输入用户名"); input(uniqueName());
        choose("注册");
        assertTrue(spoken().contains("密码至少4位"));
        assertEquals("register", currentScreen());
    }

    @Test public void registerRefusesATakenNameAndAThirdAccountOnTheDevice() {
        launch();
        String a = uniqueName();
        register(a);
        waitForSpoken("注册成功");
        logOut();
        // Reusing name a must fail, and the form stays open, so the test returns to the entry
        // before the next registration.
        register(a);
        waitForSpoken("注册失败：用户名已存在");
        goBackToEntry();
        register(uniqueName());
        waitForSpoken("注册成功");
        logOut();
        // After two successful registrations the entry shows the device count as 2 / 2, and a
        // third attempt is refused.
        assertTrue(screen(), screen().contains("已注册账号 2 / 2"));
        register(uniqueName());
        waitForSpoken("注册失败：本机最多只能注册 2 个账号");
        assertEquals("register", currentScreen());
        assertEquals(0, NetManager.get(activity).getServerId());
    }

    private void goBackToEntry() { call("goBack"); idle(100); }

    @Test public void logOutReturnsToTheLoginEntry() {
        launch();
        register(uniqueName());
        waitForSpoken("注册成功");
        clearSpoken();
        logOut();
        assertEquals("loginentry", currentScreen());
        assertTrue(spoken().contains("已退出登录"));
        assertFalse(SaveManager.get(activity).isLoggedIn());
    }

    @Test public void logInOpensTheMenu() {
        launch();
        String name = uniqueName();
        register(name);
        waitForSpoken("注册成功");
        logOut();
        choose("登录");
        fillAndPress(name, PWD, "", "登录");
        waitForSpoken("登录成功");
        assertEquals("menu", currentScreen());
        assertTrue(SaveManager.get(activity).isLoggedIn());
    }

    @Test public void logInRefusesNoPolicyWrongPasswordAndUnknownName() {
        launch();
        String name = uniqueName();
        register(name);
        waitForSpoken("注册成功");
        logOut();
        choose("登录");
        choose("输入用户名"); input(name);
        choose("输入密码"); input("wrong1");
        choose("登录");
        assertTrue(spoken().contains("请先同意隐私政策"));
        // Passing all empty strings only ticks the policy box and presses 登录, reusing the wrong
        // password typed above.
        fillAndPress("", "", "", "登录");
        waitForSpoken("登录失败：密码错误");
        fillAndPress(uniqueName(), PWD, "", "登录");
        waitForSpoken("登录失败：用户不存在");
        assertEquals("login", currentScreen());
        assertFalse(SaveManager.get(activity).isLoggedIn());
    }

    @Test public void privacyPolicyOpensFromEntryLoginAndRegisterAndReturns() {
        launch();
        String first = "欢迎使用60秒避难所。本政策说明游戏保存哪些数据";
        // Each pair holds the button that leads from the entry (empty means stay on the entry) and
        // the screen that goBack must return to.
        String[][] paths = {{"", "loginentry"}, {"登录", "login"}, {"注册", "register"}};
        for (String[] p : paths) {
            if (!p[0].isEmpty()) choose(p[0]);
            choose("查看隐私政策");
            assertEquals("privacy", currentScreen());
            assertTrue(screen(), screen().contains(first));
            assertTrue(screen(), screen().contains("二、发送到游戏服务器的数据："));
            call("goBack"); idle(100);
            assertEquals(p[1], currentScreen());
            // Goes back to the entry so the next path's button can be found.
            if (!p[0].isEmpty()) goBackToEntry();
        }
    }

    @Test public void relaunchOpensTheMenuUntilThePlayerLogsOut() {
        launch();
        register(uniqueName());
        waitForSpoken("注册成功");
        relaunch();
        assertEquals("menu", currentScreen());
        logOut();
        relaunch();
        assertEquals("loginentry", currentScreen());
    }

    /** The app process ends and starts again with the same stored preferences. */
    private void relaunch() {
        // Runs the activity through pause, stop and destroy before freshProcess, so the next
        // launch starts as a new process with only the stored preferences carried over.
        controller.pause().stop().destroy();
        freshProcess();
        launch();
    }
}
