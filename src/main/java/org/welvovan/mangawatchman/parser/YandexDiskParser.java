/*
 * Browses and downloads files on Yandex Disk through a YandexDiskApi client that holds the access
 * token. Credentials move in and out as a JSON object holding a token and a user name. While the
 * client reports no authorization, listing returns null and isAuth is false. Listings become
 * WrapFile entries headed by a synthetic ".." folder, and downloads stream a remote file into a
 * local path.
 */
package org.welvovan.mangawatchman.parser;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;
import org.welvovan.common.GlobalFilesUtils;
import org.welvovan.common.GlobalLinksUtils;
import org.welvovan.common.yandexdisk.WebDavFile;
import org.welvovan.common.yandexdisk.YandexDiskApi;
import org.welvovan.mangawatchman.items.JSON;
import org.welvovan.mangawatchman.items.WrapDir;
import org.welvovan.mangawatchman.items.WrapFile;

public class YandexDiskParser extends BrowserParser implements CloudStorage {
    public static final long ID = 32800L;
    public static final String DIRECTORY_NAME = "yandexdisk";

    public static final String CLIENT_ID = "YOUR_CLIENT_ID";
    public static final String SECRET_ID = "YOUR_SECRET_ID";

    /**
     * These are the JSON keys shared by loadCredentalsFromJson and credentalsToJson; both must
     * match for a saved login to be restored.
     */
    protected static final String KEY_TOKEN = "TOKEN";
    protected static final String KEY_USER_NAME = "yd_user_name";

    public String userName;

    /**
     * The client is created with only the client id; the token is set later from loaded
     * credentials.
     */
    public YandexDiskApi yandexDiskApi = new YandexDiskApi(CLIENT_ID);

    public YandexDiskParser(int image_id) {
        super("Яндекс Диск", DIRECTORY_NAME, "", ID, image_id);
    }

    @Override
    public WrapFile getStartDir() {
        return getWrapFile("/");
    }

    @Override
    public String getKey() {
        return "yandex_disk";
    }

    @Override
    public String getUserName() {
        return userName;
    }

    @Override
    public void loadCredentalsFromJson(JSONObject mainObj) throws JSONException {
        // Missing keys yield null for the token and user name, and the loaded values are then
        // persisted through saveCredentals.
        yandexDiskApi.setToken(JSON.getStringSafe(mainObj, KEY_TOKEN, null));
        userName = JSON.getStringSafe(mainObj, KEY_USER_NAME, null);
        saveCredentals();
    }

    @Override
    public JSONObject credentalsToJson() throws JSONException {
        JSONObject mainObj = new JSONObject();
        mainObj.put(KEY_TOKEN, yandexDiskApi.getToken());
        mainObj.put(KEY_USER_NAME, userName);
        return mainObj;
    }

    @Override
    public String downloadUrl(String url) {
        return yandexDiskApi.getDownloadUrl(url);
    }

    @Override
    public WrapDir getFromUri(WrapFile upWrapFile, ContentBrowser.OnWrapFileListener listener) {
        WrapDir result = null;
        if (yandexDiskApi.isAuthorization()) {
            ArrayList<WebDavFile> files = yandexDiskApi.getFiles(upWrapFile.getFileLink());
            if (files != null) {
                result = new WrapDir(upWrapFile);
                // The parent path becomes a ".." folder entry so the browser can go up; when
                // getParent returns null, none is added.
                String upDir = upWrapFile.getParent();
                if (upDir != null) {
                    WebDavFile webDavUpFile = new WebDavFile();
                    webDavUpFile.name = "..";
                    webDavUpFile.path = upDir;
                    webDavUpFile.isDir = true;
                    WrapFile upWF = new WrapFile(webDavUpFile);
                    result.files.add(upWF);
                }
                for (int i = 0; i < files.size(); i++) {
                    WebDavFile f = files.get(i);
                    // The listing can include the requested folder itself, and it is skipped so
                    // the folder does not appear as its own child.
                    if (f.path.equals(upWrapFile.getFileLink()))
                        continue;

                    // Folders always appear, but files only when the listener accepts the name, so
                    // with no listener only folders are shown.
                    if (f.isDir) {
                        result.files.add(new WrapFile(f));
                    } else {
                        if (listener != null && listener.onFileAdd(f.name))
                            result.files.add(new WrapFile(f));
                    }
                }
            }
        }

        return result;
    }

    @Override
    public long downloadFile(String fileUri, String dst) {
        long downloadCount = 0;
        File f = null;
        FileOutputStream fos = null;
        try {
            f = new File(dst);
            // An old file at dst is removed first; otherwise any missing parent folders are
            // created before the stream is opened.
            if (f.exists()) {
                f.delete();
            } else {
                File dir = f.getParentFile();
                if (dir != null && !dir.exists())
                    dir.mkdirs();
            }

            fos = new FileOutputStream(f);
            downloadCount = yandexDiskApi.downloadFile(fileUri, fos, 0, null);
            fos.flush();
        } catch (FileNotFoundException e) {
            // On failure the partial file is deleted and 0 is returned, so callers can treat 0 as
            // a failed download.
            if (f != null)
                f.delete();
            e.printStackTrace();
            downloadCount = 0;
        } catch (IOException e) {
            if (f != null)
                f.delete();
            e.printStackTrace();
            downloadCount = 0;
        } finally {
            GlobalFilesUtils.closeQuietly(fos);
        }

        return downloadCount;
    }

    @Override
    public boolean isAuth() {
        return yandexDiskApi.isAuthorization();
    }

    @Override
    protected WrapFile getWrapFile(String upDir) {
        // Every path built here is marked as a folder and named by GlobalLinksUtils.getPageName of
        // the path; getStartDir uses it for the root "/".
        WebDavFile file = new WebDavFile();
        file.path = upDir;
        file.isDir = true;
        file.name = GlobalLinksUtils.getPageName(upDir);
        return new WrapFile(file);
    }
}
