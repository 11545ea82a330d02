package org.welvovan.mangawatchman.parser.engine;

import org.json.JSONException;
import org.json.JSONObject;
import org.welvovan.mangawatchman.items.JSON;

/**
 * Walks the repeated items of a list (mangas of a catalogue page, chapters of a manga page):
 * {"start": ..., "end": ..., "item": marker, "link": rule, "title": rule, "uniq": rule}. The list
 * runs from after start up to end; each item runs from its marker to the next one, and the
 * GetString rules for link, title and the optional uniq are read inside it.
 */
public class AddChapter {
    final String start;
    final String end;
    final String item;
    final GetString link;
    final GetString title;
    final GetString uniq;

    int index = -1;
    int last;
    int itemStart;
    int itemEnd;

    public static AddChapter createAddChapter(JSONObject json, String key){
        AddChapter result = null;
        if(json != null){
            try {
                JSONObject data = JSON.getObjectSafe(json, key);
                if(data != null){
                    result = new AddChapter(data);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    AddChapter(JSONObject json) throws JSONException {
        start = JSON.getStringSafe(json, "start");
        end = JSON.getStringSafe(json, "end");
        item = json.getString("item");
        link = GetString.createString(json, "link");
        title = GetString.createString(json, "title");
        uniq = GetString.createString(json, "uniq");
    }

    /**
     * Without its start marker the content has no list, and next gives false at once.
     */
    public void reset(StringBuilder content){
        last = content.length();
        index = start == null ? 0 : content.indexOf(start);
        if(index >= 0 && start != null){
            index += start.length();
        }
        if(index >= 0 && end != null){
            int e = content.indexOf(end, index);
            if(e >= 0){
                last = e;
            }
        }
    }

    public boolean next(StringBuilder content){
        itemStart = index < 0 ? -1 : content.indexOf(item, index);
        if(itemStart < 0 || itemStart >= last){
            index = -1;
            return false;
        }
        index = itemStart + item.length();
        itemEnd = content.indexOf(item, index);
        if(itemEnd < 0 || itemEnd > last){
            itemEnd = last;
        }
        return true;
    }

    String getValue(GetString rule, StringBuilder content){
        return rule == null ? null : rule.getValue(new StringBuilder(content.subSequence(itemStart, itemEnd)));
    }

    public String getLink(StringBuilder content){
        return getValue(link, content);
    }

    public String getTitle(StringBuilder content){
        return getValue(title, content);
    }

    public String getUniq(StringBuilder content){
        return getValue(uniq, content);
    }
}
