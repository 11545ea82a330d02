/*
 * Holds one named total of milliseconds plus a count, saved under its key and under the key with
 * "_count" appended, either in app preferences or in a StringKeyValues store.
 */
package org.belbero.android.stat;

import org.belbero.android.ApplicationEx;
import org.welvovan.common.StringKeyValues;

public class StatField
{
    public long value;
    public int count;
    final String key;

    public StatField(String key)
    {
        this.key = key;
    }

    public void clear()
    {
        value=0;
        count=0;
    }

    public void incValues(long period, int diffCount)
    {
        value+=period;
        count+=diffCount;
    }

    public void loadFromPrefs(ApplicationEx app)
    {
        value=app.prefStore.getPrefLong(key, 0);
        count=app.prefStore.getPrefInt(key+"_count", 0);
    }

    public void saveToPrefs(ApplicationEx app)
    {
        app.prefStore.setPrefLong(key, value);
        app.prefStore.setPrefInt(key+"_count", count);
    }

    public void loadFromParams(StringKeyValues params)
    {
        // The current values are the defaults, so a missing key leaves the field as it was instead
        // of zeroing it.
        value= params.getParam(key, value);
        count= params.getParam(key+"_count", count);
    }

    public void saveToParams(StringKeyValues params)
    {
        params.setParam(key, value);
        params.setParam(key+"_count", count);
    }

    @Override
    public String toString() {
        return String.format("%s: %d (%d_", key, value, count);
    }
}
