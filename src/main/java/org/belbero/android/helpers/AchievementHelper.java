/*
 * Builds a fixed set of achievements and keeps them sorted so one can be found by id with a binary
 * search. It recalculates the reader status and every achievement, either directly or on a
 * background AsyncTask, and then records whether anything still needs to be shown. When that
 * background pass finds something new, it broadcasts ACTION_ACHIEVEMENT_GRANTED. showAchievement
 * then shows the pending badges one dialog at a time, waiting GRANT_DELAY after each dismissal
 * before looking for the next.
 */
package org.belbero.android.helpers;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.app.FragmentActivity;

import java.util.ArrayList;
import java.util.Collections;

import org.belbero.android.ApplicationEx;
import org.belbero.android.achieves.AdulterAchievement;
import org.belbero.android.achieves.AllNightAchievement;
import org.belbero.android.achieves.BaseAchievement;
import org.belbero.android.achieves.BaseGenreAchievement;
import org.belbero.android.achieves.BaseTimeAchievement;
import org.belbero.android.achieves.MangaphileAchievement;
import org.belbero.android.achieves.ReaderStatus;
import org.belbero.android.fragments.GrantBadgeFragment;
import org.belbero.android.stat.StatItem;

public class AchievementHelper {

    public static final String ACTION_ACHIEVEMENT_GRANTED = "org.belbero.android.achieves.GRANT";
    /**
     * Stays sorted by BaseAchievement.achievementComparator after makeList; getAchievementById
     * binary-searches it, so an entry added later without a re-sort can be missed by lookups.
     */
    public ArrayList<BaseAchievement> achievements = new ArrayList<BaseAchievement>();
    /**
     * Set by checkNotShowed and returned from the background task, which broadcasts
     * ACTION_ACHIEVEMENT_GRANTED when it is true.
     */
    public boolean anyNotShowed = false;
    public AllNightAchievement allNight;
    public final ReaderStatus readerStatus;
    /**
     * Milliseconds between one badge dialog being dismissed and the search for the next pending
     * badge.
     */
    public static final int GRANT_DELAY = 500;
    // search key for binary lookup by id
    final BaseAchievement searchAchievement = new BaseAchievement(this.app, "", 0, 0) {

        @Override
        protected String calcCondition() {
            // Returns null because this instance serves only as a lookup key in
            // getAchievementById.
            return null;
        }
    };
    ApplicationEx app;
    /**
     * The last task started by asyncCalc, kept so a second pass is not started while this one is
     * RUNNING.
     */
    AchievementCalcTask task;

    public AchievementHelper(ApplicationEx app) {
        this.app = app;
        readerStatus = new ReaderStatus(app);
        makeList(app);
    }

    void makeList(ApplicationEx app) {
        achievements.add(new BaseAchievement.FirstAchievement(app));
        achievements.add(new BaseGenreAchievement.ShounenAchievement(app));
        achievements.add(new BaseGenreAchievement.SeinenAchievement(app));
        achievements.add(new BaseGenreAchievement.ShoujoAchievement(app));
        achievements.add(new BaseGenreAchievement.YaoiAchievement(app));
        achievements.add(new BaseGenreAchievement.SciFiAchievement(app));
        achievements.add(new AdulterAchievement(app));

        achievements.add(new BaseTimeAchievement.WeekendShinobiAchievement(app));
        achievements.add(new BaseTimeAchievement.WeekWarriorAchievement(app));
        achievements.add(new BaseTimeAchievement.MonthBerserkAchievement(app));
        achievements.add(new BaseTimeAchievement.MarathonerAchievement(app));

        achievements.add(new MangaphileAchievement(app));
        achievements.add(allNight = new AllNightAchievement(app));

        // Sorting here is what makes the binary search in getAchievementById valid.
        Collections.sort(achievements, BaseAchievement.achievementComparator);
    }

    public BaseAchievement getAchievementById(String id) {
        // The shared key object is overwritten on each call and compared against the list with the
        // same comparator that sorted it.
        searchAchievement.id = id;
        int i = Collections.binarySearch(achievements, searchAchievement, BaseAchievement.achievementComparator);
        // binarySearch returns a negative insertion point when the id is absent, which maps to
        // null.
        return i >= 0 ? achievements.get(i) : null;
    }

    public void calc() {
        // Reader status is recalculated before the achievements, and checkNotShowed then looks at
        // both.
        readerStatus.calc();

        for (BaseAchievement a : achievements) {
            a.calc();
        }
        checkNotShowed();
    }

    public void calcDependOnStats() {
        // возможно не стоит ограничивать...?
        ArrayList<StatItem> stat = app.DBAdapter.getStat(5, 0, 0, System.currentTimeMillis() - 2000l * 24 * 3600 * 28);
        for (BaseAchievement a : achievements) {
            // Only time-based achievements receive the stat list; the others are not touched in
            // this pass.
            if (a instanceof BaseTimeAchievement)
                ((BaseTimeAchievement) a).calcDependedOnStats(stat);
        }
        checkNotShowed();
    }

    void checkNotShowed() {
        // нужно ли показать что-то новое
        anyNotShowed = readerStatus.needShow();
        if (!anyNotShowed)
            for (BaseAchievement a : achievements) {
                anyNotShowed |= a.needShow();
                if (anyNotShowed) break;
            }
    }

    /**
     * Shows the first achievement whose needShow is true. Dismissing it posts showBadgeRunnable
     * after GRANT_DELAY, which shows the next pending one and reuses its own dismiss listener to
     * repeat, until no achievement reports needShow.
     */
    public void showAchievement(final FragmentActivity activity) {
        final Runnable showBadgeRunnable = new Runnable() {
            // Holds the runnable itself so the nested dismiss listener can repost it; inside the
            // listener, this would refer to the listener.
            Runnable runnable = this;
            DialogInterface.OnDismissListener onBadgeGrantDismissListener = new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    ApplicationEx.handler.postDelayed(runnable, GRANT_DELAY);
                }
            };

            @Override
            public void run() {
                for (BaseAchievement a : achievements) {
                    if (a.needShow()) {
                        GrantBadgeFragment.showDialog(activity, a, onBadgeGrantDismissListener);
                        break;
                    }
                }
            }
        };

        for (BaseAchievement a : achievements) {
            if (a.needShow()) {
                GrantBadgeFragment.showDialog(activity, a,
                        new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                ApplicationEx.handler.postDelayed(showBadgeRunnable, GRANT_DELAY);
                            }
                        });
                break;
            }
        }
    }

    public static class AchievementCalcTask extends AsyncTask<Void, Void, Boolean> {

        AchievementHelper helper;

        public AchievementCalcTask(AchievementHelper helper) {
            this.helper = helper;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // Both passes run on a background thread, so achievements and reader status are
            // updated off the UI thread.
            helper.calc();
            helper.calcDependOnStats();
            return helper.anyNotShowed;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);

            // The null check guards the unboxing; the broadcast goes out on the UI thread after
            // both passes have finished.
            if (aBoolean != null && aBoolean)
                helper.app.sendBroadcast(new Intent(ACTION_ACHIEVEMENT_GRANTED));
        }
    }

    public void asyncCalc() {
        // A task that is PENDING or FINISHED gets replaced; only a RUNNING one blocks a new start.
        if (task == null || task.getStatus() != AsyncTask.Status.RUNNING)
        {
            task = new AchievementCalcTask(this);
            // Before API 11, execute already ran tasks in parallel. From 11 on, execute is serial,
            // so the thread pool executor is named to avoid queueing behind other AsyncTasks.
            if (Build.VERSION.SDK_INT < 11)
                task.execute();
            else
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }
}
