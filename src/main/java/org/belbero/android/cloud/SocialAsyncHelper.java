/*
 * Runs the social calls of the sync client off the UI thread and hands each result to an
 * OnWorkResult listener. Most methods build an AsyncTask: its background step calls SocialApi and
 * turns the returned JSON into feed items, and onPostExecute or onCancelled then passes the item
 * or null to the listener. The image and remove methods use BelbeRoSync.asyncCall instead. Shares
 * are mirrored in the local database: the constructor starts a refresh of all shares, and each
 * successful share or reshare inserts its inner link, so isShared can answer without a network
 * call. Both client fields are read from app.mw7sync in the constructor, so that object must be
 * ready before this helper is built.
 */
package org.belbero.android.cloud;

import android.annotation.TargetApi;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.belbero.android.ApplicationEx;
import org.belbero.android.items.BaseFeedItem;
import org.belbero.android.items.ChapterItem;
import org.belbero.android.items.CommentItem;
import org.belbero.android.items.InnLink;
import org.belbero.android.items.MangaItem;
import org.belbero.android.items.ShareItem;
import org.welvovan.common.AppUtils;
import org.welvovan.mangawatchman.parser.ParserClass;

public class SocialAsyncHelper extends AsyncHelper {
    /**
     * Social endpoint of the sync client, the same object as client.social, which asyncReply uses
     * instead.
     */
    final SocialApi socialClient;

    public SocialAsyncHelper(ApplicationEx app){
        super(app);
        client = app.mw7sync.client;
        socialClient = app.mw7sync.client.social;
        // Runs last, so both client fields are set before the background refresh reads
        // socialClient.
        asyncUpdateShares();
    }

    @Override
    public void clearAuth() {

    }

    public void asyncUpdateShares(){
        // Without auth no task starts, and the local shares table keeps whatever it held before.
        if(!isAuth())
            return;

        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>(){
            @Override
            protected Void doInBackground(Void... params) {
                doUpdateShares();
                return null;
            }
        };
        // Plain execute() uses AsyncTask's default executor, unlike the reply, comment, share and
        // reshare methods, which choose the thread pool on newer systems.
        task.execute();
    }

    /**
     * Runs on the calling thread. It returns false only when the server gave no array, and in that
     * case the database is not touched.
     */
    boolean doUpdateShares(){
        boolean res = true;
        JSONArray data = socialClient.shares(null);
        if(data == null)
            res = false;
        else {
            app.DBAdapter.insertShares(data, true);
        }
        return res;
    }


    /**
     * The reply target comes from parent.innLink. A manga link sends only mhash, a chapter link
     * sends mhash and chash, and any other link is sent whole as link. With replyTo null the reply
     * goes directly under parent. The listener must not be null; it gets the new CommentItem, or
     * null when there is no response, the JSON is bad, or the task is cancelled.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void asyncReply(final String message, final BaseFeedItem parent,
                           final CommentItem replyTo,
                           final OnWorkResult listener){
        AsyncTask<Void, Void, CommentItem> task = new AsyncTask<Void, Void, CommentItem>() {
            @Override
            protected CommentItem doInBackground(Void... params) {
                String mhash = null;
                String chash = null;
                String link = null;
                String replyId = null;
                String parents;
                // The parents chain comes from the comment being answered when there is one,
                // otherwise from the feed item itself.
                if(replyTo != null)
                    parents = replyTo.getParents();
                else
                    parents = parent.getParents();

                if(replyTo != null)
                    replyId = replyTo.id;

                if(InnLink.isMangaLink(parent.innLink)){
                    mhash = InnLink.getMhash(parent.innLink);
                }else if(InnLink.isChapterLink(parent.innLink)){
                    mhash = InnLink.getMhash(parent.innLink);
                    chash = InnLink.getChash(parent.innLink);
                }else{
                    link = parent.innLink;
                }
                JSONObject data = client.social.reply(message, replyId, mhash, chash, link, parents);
                CommentItem cd;
                if(data == null)
                    cd = null;
                else {
                    try {
                        // The new comment is attached to parent even when it answers replyTo.
                        cd = new CommentItem(parent, data);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        cd = null;
                    }
                }
                return cd;
            }

            @Override
            protected void onPostExecute(CommentItem cd) {
                super.onPostExecute(cd);
                listener.onResult(cd);
            }

            @Override
            protected void onCancelled() {
                super.onCancelled();
                listener.onResult(null);
            }
        };
        // On Honeycomb and newer the default executor is serial, so the thread pool lets this task
        // run beside other tasks instead of queueing behind them.
        if(AppUtils.isHoneycomb())
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        else
            task.execute();
    }

    /**
     * Loads comments for the given mhash, parent id and reply id, and binds each one to parent.
     * The listener gets a list, which can be empty. It gets null when the server returned nothing
     * or the task was cancelled. listener must not be null.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void asyncLoadComments(final BaseFeedItem parent, final String mhash, final String parentId,
                                  final String replyId, final OnWorkResult listener){
        AsyncTask<Void, Void, List<CommentItem>> task = new AsyncTask<Void, Void, List<CommentItem>>() {
            @Override
            protected List<CommentItem> doInBackground(Void... params) {
                JSONArray data = socialClient.comments(mhash, parentId, null, replyId);
                List<CommentItem> items;
                if(data==null)
                    items = null;
                else {
                    items = new ArrayList<CommentItem>();
                    // A malformed element is skipped; the other comments are still returned.
                    for (int i = 0; i < data.length(); i++) {
                        try {
                            CommentItem cd = new CommentItem(parent, data.getJSONObject(i));
                            items.add(cd);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
                return items;
            }

            @Override
            protected void onPostExecute(List<CommentItem> result) {
                super.onPostExecute(result);
                listener.onResult(result);
            }

            @Override
            protected void onCancelled() {
                super.onCancelled();
                listener.onResult(null);
            }
        };
        if(AppUtils.isHoneycomb())
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        else
            task.execute();
    }

    public void isSharedManga(String mhash, final OnWorkResult listener) {
        // Builds the inner link of the manga and checks it through isShared.
        String link = InnLink.getLinkToManga(mhash);
        isShared(link, listener);
    }

    public void isSharedChapter(String mhash, String chash, final OnWorkResult listener) {
        // Same as isSharedManga, but for the inner link of one chapter.
        String link = InnLink.getLinkToChapter(mhash, chash);
        isShared(link, listener);
    }

    /**
     * Reads only the local shares table, which doUpdateShares and the share and reshare results
     * fill. The answer reflects what is stored locally, not a live server check. The listener gets
     * a Boolean, or null on cancel.
     */
    public void isShared(final String link, final OnWorkResult listener) {
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                return app.DBAdapter.isShares(link);
            }

            @Override
            protected void onPostExecute(Boolean aBoolean) {
                super.onPostExecute(aBoolean);
                listener.onResult(aBoolean);
            }

            @Override
            protected void onCancelled() {
                super.onCancelled();
                listener.onResult(null);
            }
        }.execute();
    }

    /**
     * With a chapter, the share points to the chapter link and its content carries the chapter
     * fields plus the manga's parserId. Without a chapter it carries the manga link and manga
     * fields. A null message makes a plain share, parsed as ShareItem; a message makes a comment,
     * parsed as a CommentItem with no parent. Here listener may be null.
     */
    @TargetApi(11)
    public void asyncShare(String message, final MangaItem manga, final ChapterItem chapter,
                           final OnWorkResult listener){
        // The listener is not called at all without a manga. Callers waiting on it get no result.
        if(manga==null)
            return;
        final android.os.AsyncTask<Void, Void, BaseFeedItem> task = new AsyncTask<Void, Void, BaseFeedItem>() {
            @Override
            protected BaseFeedItem doInBackground(Void... params) {
                BaseFeedItem commentDataBase = null;
                String link = null;
                JSONArray tags = null;
                StringBuilder content = null;
                if(chapter!=null) {
                    link = InnLink.getLinkToChapter(chapter.mhash, chapter.chash);
                    content = new StringBuilder();
                    // Content is built by Methods.addPostParam as POST parameters. If encoding
                    // fails, the parameters after the failing one are skipped, and what was built
                    // so far is still sent.
                    try {
                        Methods.addPostParam(content, "title", chapter.title);
                        Methods.addPostParam(content, "link", chapter.linkDir);
                        Methods.addPostParam(content, "mhash", chapter.mhash);
                        Methods.addPostParam(content, "chash", chapter.chash);
                        Methods.addPostParam(content, "date", String.valueOf(chapter.date));
                        Methods.addPostParam(content, "parserId", String.valueOf(manga.parserId));
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }else if(manga!=null){
                    link = InnLink.getLinkToManga(manga.mhash);
                    content = new StringBuilder();
                    try {
                        Methods.addPostParam(content, "title", manga.Title);
                        Methods.addPostParam(content, "text", manga.Description);
                        Methods.addPostParam(content, "link", manga.getMangaLink());
                        Methods.addPostParam(content, "mhash", manga.mhash);
                        Methods.addPostParam(content, "image", manga.ImageLink);
                        Methods.addPostParam(content, "parserId", String.valueOf(manga.parserId));
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
                // tags stays null on this path, so the share carries no tags.
                JSONObject data = socialClient.share2(message, link, content, tags);
                if(data!=null) {
                    try {
                        if(message == null)
                            commentDataBase = new ShareItem(data);
                        else
                            commentDataBase = new CommentItem(null, data);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                return commentDataBase;
            }

            @Override
            protected void onPostExecute(BaseFeedItem cd) {
                super.onPostExecute(cd);
                // Stores the link locally so isShared reports it before the next full refresh.
                if(cd!=null && cd.innLink!=null)
                    app.DBAdapter.insertShare(cd.innLink);
                if(listener!=null)
                    listener.onResult(cd);
            }

            @Override
            protected void onCancelled() {
                super.onCancelled();
                if(listener!=null)
                    listener.onResult(null);
            }
        };
        if(AppUtils.isHoneycomb())
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        else
            task.execute();

    }

    /**
     * Reshares the item with the given server id. The listener gets the new ShareItem, or null on
     * failure or cancel, and must not be null.
     */
    @TargetApi(11)
    public void asyncReshare(final String id, final OnWorkResult listener){
        final android.os.AsyncTask<Void, Void, ShareItem> task = new AsyncTask<Void, Void, ShareItem>() {
            @Override
            protected ShareItem doInBackground(Void... params) {
                ShareItem commentDataBase = null;
                JSONObject data = socialClient.reshare(id);
                if(data!=null) {
                    try {
                        commentDataBase = new ShareItem(data);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                return commentDataBase;
            }

            @Override
            protected void onPostExecute(ShareItem cd) {
                super.onPostExecute(cd);
                // As in asyncShare, the reshared link is stored so the local share check sees it
                // at once.
                if(cd!=null && cd.innLink!=null)
                    app.DBAdapter.insertShare(cd.innLink);
                listener.onResult(cd);
            }

            @Override
            protected void onCancelled() {
                super.onCancelled();
                listener.onResult(null);
            }
        };
        if(AppUtils.isHoneycomb())
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        else
            task.execute();
    }

    /**
     * With sharePic and a local Uri, the picture is uploaded and then shared. With sharePic and
     * only imageInnLink, an image that is already uploaded is shared. With sharePic and neither,
     * the result is false. Without sharePic, uploadPic is sent through uploadUserPic. The result
     * goes to onWorkResult when one is given.
     */
    public void asyncShareImage(final Uri uploadPic, final String imageInnLink, final String text,
                                final boolean sharePic, final MangaItem manga, final ChapterItem chapter,
                                final OnWorkResult onWorkResult){
        BelbeRoSync.asyncCall(new OnWork() {
            @Override
            public Object doWork() {
                if(sharePic){
                    if(uploadPic != null){
                        return uploadShareImage(text, uploadPic, manga, chapter);
                    }else if(imageInnLink != null){
                        return shareImage(text, imageInnLink, manga, chapter);
                    }
                }else{
                    // not shared: the picture becomes the user's own picture
                    return uploadUserPic(uploadPic);
                }
                return false;
            }
        }, new OnWorkResult() {
            @Override
            public void onResult(Object result) {
                // When a listener is given, the toast is never shown, even on success.
                if(onWorkResult != null)
                    onWorkResult.onResult(result);
                else if(result instanceof Boolean && (boolean)result){
                    Toast.makeText(app.getApplicationContext(), "Image uploaded!", Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * Returns false when the upload gives back no inner link. Otherwise it shares the returned
     * link together with the manga and chapter tags.
     */
    public boolean uploadShareImage(String text,
                              final Uri uploadPic,
                              final MangaItem associatedManga, final ChapterItem associatedChapter){
        String imageInnLink = socialClient.uploadPic(true, uploadPic);
        if(imageInnLink == null)
            return false;
        return shareImage(text, imageInnLink, associatedManga, associatedChapter);
    }

    /**
     * Tags are built only when both manga and chapter are given and the manga's parser is found
     * with canSync set. They then hold two objects: the manga inner link, and the chapter inner
     * link with its web link. Returns true when share2 returned any JSON.
     */
    public boolean shareImage(String text,
                            final String imageInnLink, final MangaItem associatedManga, final ChapterItem associatedChapter){
        JSONArray tags = null;
        if(associatedManga != null && associatedChapter != null){
            ParserClass p = app.Parsers.getParserByLocalId(associatedManga.parserId);
            if(p != null && p.canSync){
                tags = new JSONArray();
                try {
                    tags.put(new JSONObject()
                            .put("inn_link", InnLink.getLinkToManga(associatedChapter.mhash)));
                    tags.put(new JSONObject()
                            .put("inn_link", InnLink.getLinkToChapter(associatedChapter.mhash, associatedChapter.chash))
                            .put("web_link", associatedChapter.linkDir));
                } catch (JSONException e) {
                    // If building a tag fails, tags may be partly filled and are still sent with
                    // the share.
                    e.printStackTrace();
                }
            }
        }
        return socialClient.share2(text, imageInnLink, null, tags) != null;
    }

    /**
     * Returns true when the server returned an inner link for the uploaded picture.
     */
    public boolean uploadUserPic(final Uri uploadPicLocalPath){
        final String innLink = socialClient.uploadPic(false, uploadPicLocalPath);
        return innLink != null;
    }

    public void asyncRemoveShare(final BaseFeedItem share, OnWorkResult resultListener){
        BelbeRoSync.asyncCall(new OnWork() {
            @Override
            public Object doWork() {
                // Goes through app.socialSync rather than this helper's own socialClient. The
                // call's result is passed on unchanged, and the local shares table is not updated
                // here.
                return app.socialSync.socialClient.removeShare(share.id);
            }
        }, resultListener);
    }

    public void asyncRemoveComment(final CommentItem comment, OnWorkResult resultListener){
        BelbeRoSync.asyncCall(new OnWork() {
            @Override
            public Object doWork() {
                // Like asyncRemoveShare: the server result goes to the listener as it is, with no
                // local database change.
                return app.socialSync.socialClient.removeComment(comment.id);
            }
        }, resultListener);
    }

}
