package org.belbero.android.activity;

/**
 * The sync account screen opened from the main menu; the same as AccountActivity.
 */
public class SyncActivity extends AccountActivity {
}
