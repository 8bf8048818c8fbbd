package com.e123;

public class SurvivalManager {
    private int currentDay = 1;

    private MainActivity mainActivity;

    /**
     * Count of cough sounds started but not yet finished. It goes up when a cough starts and down
     * in that cough's done callback.
     */
    private int preparingSoundCount = 0;

    private class PrepareCoughSoundRunnable implements Runnable {
        private final String sound;

        public PrepareCoughSoundRunnable(String sound) {
            this.sound = sound;
        }

        @Override
        public void run() {
            // 声音开始
            preparingSoundCount++;
            // The count goes up before playback starts, so a done callback that fires at once
            // returns it to its earlier value instead of below it.
            mainActivity.playPrepareCoughSound(this.sound, new CoughDoneRunnable());
        }

        // 内部类：声音结束后的回调
        private class CoughDoneRunnable implements Runnable {
            @Override
            public void run() {
                // 声音结束，计数减一
                preparingSoundCount--;
                checkPreparationDone();
            }
        }
    }
    private class PrepareGghSoundRunnable implements Runnable {
        private final String ggh;

        public PrepareGghSoundRunnable(String ggh) {
            this.ggh = ggh;
        }

        /**
         * No done callback is passed, so these sounds never change preparingSoundCount.
         */
        @Override
        public void run() {
            // 不需要结束回调，故直接传 null
            mainActivity.playPrepareGghSound(this.ggh, null);
        }
    }

    private class FinishPreparationRunnable implements Runnable {
        @Override
        public void run() {
            // 强制结束准备阶段
            forceFinishPreparation();
        }
    }

    // 内部类：时间到，准备阶段“最小时长”已过
    private class MinTimeElapsedRunnable implements Runnable {
        @Override
        public void run() {
            // 标记最小时间已过
            preparingMinTimeElapsed = true;
            // The flag is set first so that this check sees that the minimum time has passed.
            checkPreparationDone();
        }
    }

    private class SpeakImportantRunnable implements Runnable {
        private String speakRw;
        public SpeakImportantRunnable(String speakRw) {
            this.speakRw = speakRw;
        }
        @Override
        public void run() {
            mainActivity.speakImportant(speakRw);
        }
    }

    private class ShowDiaryRunnable implements Runnable {
        @Override
        public void run() {
            showDiaryScreen();
        }
    }

    private class ShowEndingRunnable implements Runnable {
        @Override
        public void run() {
            showEndingScreen();
        }
    }

    private class SpeakEndRunnable implements Runnable {
        @Override
        public void run() {
            // 1. 检查 mainActivity 是否还存在
            if (mainActivity != null) {
                // 2. 调用 mainActivity 的方法
                mainActivity.speakNormal("\u7ed3\u675f");
            }
        }
    }

    private class DayAnnouncer implements Runnable {
        @Override
        public void run() {
            // currentDay is read when this runs, not when the runnable is created. Day 3 gives "第
            // 3 天".
            String dayWord = "第 " + currentDay + " 天";
            mainActivity.speakNormal(dayWord); // <-- 使用 mainActivity
        }
    }

    private boolean preparingMinTimeElapsed = false; // 准备阶段的最小时间是否已过
}
