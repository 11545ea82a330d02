/*
 * Records one manga update's title, text, result id and timing. Construction starts the clock, and
 * endDt equals startDt until endUpdate is called, so endDt minus startDt is zero while running.
 */
package org.belbero.android.items;

public class UpdateTaskItem {
    public final long mangaId;
    public String title = "";
    public String text = "";
    public long startDt = 0;
    public long endDt = 0;
    public int resultId = 0;

    public UpdateTaskItem(String title, String text, long mangaId) {
        this.title = title;
        this.text = text;
        this.mangaId = mangaId;
        startUpdate();
    }

    public void startUpdate() {
        startDt = System.currentTimeMillis();
        endDt = startDt;
    }

    public void endUpdate() {
        endDt = System.currentTimeMillis();
    }

}
