/*
 * Binds a ShareItem to one feed row and handles its share and delete buttons; subclasses supply
 * notifyDataSetChanged. The constructor finds every child view once and wires the listeners. set()
 * then stores the item as the tag of the buttons and content panels, and the listeners read the
 * item back from the clicked view. set() shows at most one of the manga, chapter, achievement or
 * image panels, plus an optional plain manga link.
 */
package org.belbero.android.items;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.Html;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import org.json.JSONException;
import org.belbero.android.ApplicationEx;
import org.belbero.android.R;
import org.belbero.android.adapters.ChaptersAdapter;
import org.belbero.android.adapters.MangaListAdapter;
import org.belbero.android.cloud.AsyncHelper;
import org.belbero.android.fragments.AchievesFragment;
import org.welvovan.android.bitmap.ImageFetcher;
import org.welvovan.common.AppUtils;
import org.welvovan.common.GlobalStringUtils;

public abstract class ShareViewHolder {
    final ApplicationEx app;
    final Activity activity;
    final ImageFetcher imageFetcher;
    public final View contentView;
    /**
     * The caller's list. A successful delete removes the item from it, so the caller sees the
     * change.
     */
    final List<ShareItem> items;

    public final TextView text;
    public final TextView date;
    public final TextView userName;
    public final ImageView userImage;
    public final TextView reshare;
    public final TextView replyCount;
    private final View delete;
    private final View share;
    public final View reply;
    public final View expand;
    final ImageView shareImage;
    final TextView shareText;

    // manga type
    public MangaListAdapter.ViewHolder mangaHolder;
    // chapter type
    public ChaptersAdapter.ViewHolder chapterHolder;
    // achieve type
    public AchievesFragment.ViewHolder achieveHolder;

    // image type
    public ImageView imageHolder;
    public TextView simpleLink;
    public TextView tags;

    /**
     * Assumes the layout contains every id used below; the share button must also hold children
     * tagged "image" and "text".
     */
    public ShareViewHolder(ApplicationEx _app, final Activity _activity, ImageFetcher _iFetcher, List<ShareItem> _items, View _contentView) {
        app = _app;
        activity = _activity;
        imageFetcher = _iFetcher;
        items = _items;
        contentView = _contentView;

        text = (TextView) contentView.findViewById(R.id.text_message);
        date = (TextView) contentView.findViewById(R.id.date_share);
        userName = (TextView) contentView.findViewById(R.id.user_name);
        userImage = (ImageView) contentView.findViewById(R.id.user_image);
        reshare = (TextView) contentView.findViewById(R.id.reshare_name);
        replyCount = (TextView) contentView.findViewById(R.id.reply_count);
        delete = contentView.findViewById(R.id.delete);
        share = contentView.findViewById(R.id.share_button);
        reply = contentView.findViewById(R.id.reply_button);
        expand = contentView.findViewById(R.id.expand);
        shareImage = (ImageView)share.findViewWithTag("image");
        shareText = (TextView)share.findViewWithTag("text");

        delete.setOnClickListener(onDeleteClickListener);
        share.setOnClickListener(onShareClickListener);

        mangaHolder = new MangaListAdapter.ViewHolder(contentView.findViewById(R.id.manga_holder));
        chapterHolder = new ChaptersAdapter.ViewHolder(contentView.findViewById(R.id.chapter_holder));
        achieveHolder = new AchievesFragment.ViewHolder(contentView.findViewById(R.id.achieve_holder));
        imageHolder = (ImageView)contentView.findViewById(R.id.image);
        simpleLink = (TextView)contentView.findViewById(R.id.simple_link);
        tags = (TextView)contentView.findViewById(R.id.share_tags);
        // LinkMovementMethod lets the anchor spans built in set() react to taps.
        tags.setClickable(true);
        tags.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Called after a share or delete succeeds so the owner can redraw the changed rows.
     */
    public abstract void notifyDataSetChanged();

    View.OnClickListener onShareClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            // The tag was set by set(). A null tag or an already shared item does nothing.
            final ShareItem item = (ShareItem)v.getTag();
            if (item != null && !item.shared) {
                // Disabling the button blocks repeat taps while the request runs. It is re-enabled
                // whatever the result.
                v.setEnabled(false);
                app.socialSync.asyncReshare(item.id, new AsyncHelper.OnWorkResult() {
                    @Override
                    public void onResult(Object result) {
                        v.setEnabled(true);
                        // Any non-null result counts as success and updates the item locally,
                        // without reloading it from the server.
                        if (result != null) {
                            item.shared = true;
                            item.reshareCount++;
                            notifyDataSetChanged();
                        }
                    }
                });
            }
        }
    };
    View.OnClickListener onDeleteClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            final ShareItem item = (ShareItem)v.getTag();
            if (item != null) {
                AppUtils.showYesNoDialog(activity,
                        app.getString(R.string.msg_remove_record_title),
                        app.getString(R.string.msg_remove_record_text), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                        // Runs only from the dialog's confirm callback, so nothing is removed
                        // without confirmation.
                        v.setEnabled(false);
                        app.socialSync.asyncRemoveShare(item, new AsyncHelper.OnWorkResult() {
                            @Override
                            public void onResult(Object result) {
                                v.setEnabled(true);
                                // Only a Boolean true result removes the item. Any other result
                                // just re-enables the button.
                                if (result instanceof Boolean && (Boolean)result) {
                                    if (items != null) {
                                        items.remove(item);
                                    }
                                    notifyDataSetChanged();
                                }
                            }
                        });

                    }
                });
            }
        }
    };

    public void set(ShareItem item) {
        // The same item is stored on every clickable part so the listeners and the owner can read
        // it back from the tapped view.
        mangaHolder.contentView.setTag(item);
        chapterHolder.contentView.setTag(item);
        achieveHolder.contentView.setTag(item);

        delete.setTag(item);
        expand.setTag(item);
        reply.setTag(item);
        share.setTag(item);

        userName.setText(item.userName());
        imageFetcher.loadImage(item.userImage(), userImage);
        // Formats item.date in the activity's medium date format for the current locale.
        date.setText(DateFormat.getMediumDateFormat(activity).format(item.date));

        if (item.reshareFeed != null) {
            reshare.setText(item.reshareName());
            reshare.setVisibility(View.VISIBLE);
        } else {
            reshare.setVisibility(View.GONE);
        }

        // Own text takes priority. An empty text falls back to a generated sentence only for the
        // manga-added kind; every other kind hides the text.
        if (GlobalStringUtils.isNotEmpty(item.text)) {
            text.setText(item.text);
            text.setVisibility(View.VISIBLE);
        } else {
            if (item.kind == ShareItem.MSG_KIND_MANGA_ADD) {
                text.setText(String.format("%s added the manga in library", item.userName()));
                text.setVisibility(View.VISIBLE);
            } else {
                text.setVisibility(View.GONE);
            }
        }

        if (item.replyCount > 0) {
            replyCount.setVisibility(View.VISIBLE);
            replyCount.setText(item.replyCount + " replies");
        } else
            replyCount.setVisibility(View.GONE);

        // An already shared item keeps the button disabled and shows the filled heart.
        share.setEnabled(item.shared ? false : true);
        shareImage.setImageResource(item.shared ? R.drawable.ic_heart : R.drawable.ic_heart_empty);
        shareText.setText(""+item.reshareCount);

        // Clears any image left from an item bound earlier, before a new one may load.
        imageHolder.setImageBitmap(null);
        if (item.tags != null && item.tags.size() > 0) {
            StringBuilder sb = new StringBuilder();
            for (ShareItem.TagItem ti : item.tags) {
                // Each tag becomes an HTML anchor with its href and name encoded. A null href or
                // name is encoded as the text "null".
                sb.append("<a href=\"").append(htmlText(ti.href())).append("\">").append(htmlText(ti.name())).append("</a>");
                sb.append(" ");
            }
            tags.setText(Html.fromHtml(sb.toString()));
            tags.setVisibility(View.VISIBLE);
        } else {
            tags.setVisibility(View.GONE);
        }

        try {
            // Hidden first so that only the branches calling setSimpleLink show it.
            simpleLink.setVisibility(View.GONE);
            // Branches are tried in order. The first three need parsed content, so an image link
            // without content still reaches the image branch.
            if (item.isMangaContent()) {
                mangaHolder.contentView.setVisibility(View.VISIBLE);
                chapterHolder.contentView.setVisibility(View.GONE);
                achieveHolder.contentView.setVisibility(View.GONE);
                imageHolder.setVisibility(View.GONE);
                mangaHolder.title.setText(item.content.getString("title"));
                mangaHolder.summary.setText(item.content.getString("text"));
                mangaHolder.source.setVisibility(View.GONE);
                if (item.content.has("image")) { // image hash, cover is loaded at 160 size
                    String ihash = item.content.getString("image");
                    // The cover URL is built from the image hash at 160 size, and null is passed
                    // to the fetcher when there is no hash.
                    String image = InnLink.mangaImage(160, ihash);
                    imageFetcher.loadImage(image, mangaHolder.cover);
                } else {
                    imageFetcher.loadImage(null, mangaHolder.cover);
                }
            } else if (item.isChapterContent()) {
                mangaHolder.contentView.setVisibility(View.GONE);
                chapterHolder.contentView.setVisibility(View.VISIBLE);
                achieveHolder.contentView.setVisibility(View.GONE);
                imageHolder.setVisibility(View.GONE);

                chapterHolder.titleText.setText(item.content.getString("title")); // title
                chapterHolder.pagesText.setText(item.content.getString("link")); // link

                setSimpleLink(item, null);
            } else if (item.isAchieveContent()) {
                mangaHolder.contentView.setVisibility(View.GONE);
                chapterHolder.contentView.setVisibility(View.GONE);
                achieveHolder.contentView.setVisibility(View.VISIBLE);
                imageHolder.setVisibility(View.GONE);

                // A positive local icon id is used directly. Otherwise the 100-size remote image
                // is fetched.
                int resId = item.achievementImage(app);
                if (resId > 0) {
                    achieveHolder.cover.setImageResource(resId);
                } else {
                    imageFetcher.loadImage(item.achievementImageUrl100(), achieveHolder.cover);
                }
                achieveHolder.title.setText(String.format("Achievement \"%s\" was granted to %s", item.achievementTitle(), item.achievementUserName()));

            } else if (item.isImageContent()) {
                mangaHolder.contentView.setVisibility(View.GONE);
                chapterHolder.contentView.setVisibility(View.GONE);
                achieveHolder.contentView.setVisibility(View.GONE);
                imageHolder.setVisibility(View.VISIBLE);

                // getImageUrl may return a content value or a URL derived from the link.
                imageFetcher.loadImage(item.getImageUrl(), imageHolder);

                if (item.content != null && item.content.has("mhash")) {
                    setSimpleLink(item, item.content.getString("mhash"));
                }
            } else if (item.isBrokenContent() && InnLink.isMangaLink(item.innLink)) {
                setSimpleLink(item, null);
                mangaHolder.contentView.setVisibility(View.GONE);
                chapterHolder.contentView.setVisibility(View.GONE);
                achieveHolder.contentView.setVisibility(View.GONE);
                imageHolder.setVisibility(View.GONE);
            } else {
                mangaHolder.contentView.setVisibility(View.GONE);
                chapterHolder.contentView.setVisibility(View.GONE);
                achieveHolder.contentView.setVisibility(View.GONE);
                imageHolder.setVisibility(View.GONE);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private static String htmlText(String value) {
        // String.valueOf turns null into the text "null" before encoding, so this never passes
        // null on.
        return TextUtils.htmlEncode(String.valueOf(value));
    }

    void setSimpleLink(ShareItem item, String mhash) {
        // Without an explicit hash, it is taken from the item's link. If neither yields one, the
        // link stays hidden.
        if (mhash == null) mhash = InnLink.getMhash(item.innLink);
        if (mhash != null) {
            simpleLink.setText("http://readerapp.example/manga/" + mhash);
            simpleLink.setVisibility(View.VISIBLE);
        }
    }

}
