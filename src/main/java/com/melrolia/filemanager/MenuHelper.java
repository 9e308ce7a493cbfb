/*
 * Builds and adjusts the file actions offered in menus. Three setup methods add items to a given
 * menu: one for a media tab, chosen by storage type and media type; one for a cloud file; and one
 * for a file in the browser. Each item carries an id from the constants here and an order taken
 * from the position of a MenuOrder constant, so the enum, not the order of the add calls, fixes
 * the display order. The NoSelectMode and SelectMode methods instead work on a menu already
 * inflated from a resource. They switch items on or off by resource id through setItemVisible and
 * funnel into shared helpers that decide from the storage, the media type and the checked files.
 * No state is kept between calls; each call reads the app flags from FileManagerApp.getApp() when
 * it runs.
 */
package com.melrolia.filemanager;

import android.app.Activity;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;

import com.melrolia.filemanager.data.StorageType;
import com.melrolia.filemanager.myfavorite.Favorite;
import com.melrolia.filemanager.util.FihFile;

import java.util.Arrays;
import java.util.List;

public class MenuHelper {

    /**
     * Item ids are set on each MenuItem and read back with getItemId(). All item ids in this
     * class, including the set-as submenu ids further down, have distinct values, so a new id must
     * not reuse any of them.
     */
    public static final int MENU_COPY_FILE = 0;

    public static final int MENU_MOVE_FILE = 1;

    public static final int MENU_RENAME_FILE = 2;

    public static final int MENU_DELETE_FILE = 3;

    public static final int MENU_FILE_DETAILS = 4;

    public static final int MENU_OPEN_FILE = 5;

    public static final int MENU_SET_AS = 6;

    public static final int MENU_SET_WALLPAPER = 7;

    public static final int MENU_SHARE_FILE = 8;

    public static final int MENU_UPLOAD = 9;

    public static final int MENU_DOWNLOAD = 10;

    public static final int MENU_MUSIC_PLAY = 15;

    public static final int MENU_ADD_PLAYLIST = 18;

    public static final int MENU_COMPRESS = 16;

    public static final int MENU_UNCOMPRESS = 17;

    public static final int MENU_ADD_SHORTCUT = 19;

    public static final int MENU_STORAGE_STATUS = 20;

    public static final int MENU_SHARE_LINK = 21;

    // NFC Share
    public static final int MENU_NFC_SHARE_FILE = 103;

    /**
     * Group ids passed as the first argument of menu.add in setupContextMenuForFragment. There is
     * one per local media tab, plus MENU_GROUP_CLOUD_CUSTOM, which is shared by every cloud
     * storage. The other two setup methods use group 0, which none of these values equals. Media
     * type 5 is placed in MENU_GROUP_DOC, whose value is 6, because 5 is already the cloud group's
     * value.
     */
    public static final int MENU_GROUP_CLOUD_CUSTOM = 5;

    public static final int MENU_GROUP_PHOTO = 1;

    public static final int MENU_GROUP_VIDEO = 2;

    public static final int MENU_GROUP_MUSIC = 3;

    public static final int MENU_GROUP_APK = 4;

    public static final int MENU_GROUP_DOC = 6;

    /**
     * Ids of the three children of the set-as submenu, whose parent has id MENU_SET_AS. They are
     * all added with order 0, so they keep the order of their add calls.
     */
    public static final int MENU_SETRINGTONE = 100;

    public static final int MENU_SETALARM = 101;

    public static final int MENU_SETCONTRACT = 102;

    /**
     * The position of each constant is passed as the order argument of menu.add, and Android menus
     * list items by ascending order. This enum alone therefore sets the display order: open is 0,
     * set-as 3, share 8, copy 10, delete 14 and detail 16. Moving or inserting a constant
     * renumbers every constant after it, in every menu built here.
     */
    private enum MenuOrder {
        MENU_ORDER_OPEN,
        MENU_ORDER_PLAY,
        MENU_ORDER_ADD2PLAYLIST,
        MENU_ORDER_SETAS,
        MENU_ORDER_SHARE_LINK,
        MENU_ORDER_UNCOMPRESS,
        MENU_ORDER_COMPRESS,
        MENU_ORDER_NFC_SHARE,
        MENU_ORDER_SHARE,
        MENU_ORDER_SHORTCUT,
        MENU_ORDER_COPY,
        MENU_ORDER_CUT,
        MENU_ORDER_UPLOAD,
        MENU_ORDER_DOWNLOAD,
        MENU_ORDER_DELETE,
        MENU_ORDER_RENAME,
        MENU_ORDER_DETAIL,
        MENU_ORDER_STORAGE_STATUS
    }

    /**
     * Lower-case file extensions without the leading dot, grouped as pictures, audio, video and a
     * few extra types.
     */
    public static final String[] pic = {
            "jpeg", "jpg", "png", "bmp", "gif", "jpe", "jfif", "ico", "wbmp"
    };

    public static final String[] aud = {
            "mp3", "wav", "ogg", "midi", "wma", "imy", "amr", "mid", "aac", "m4a",
            "m4b", "m4p", "qcp", "smf", "m3u", "awb", "oga"
    };

    public static final String[] vid = {
            "3gp", "3gpp", "3g2", "3gpp2", "mp4", "wmv", "avi", "webm", "rmvb", "rm", "mkv"
    };

    public static final String[] extra = {
            "vcs", "vcf", "txt"
    };

    /**
     * Arrays.asList wraps the array rather than copying it. A write into the public array shows up
     * in the list, and add or remove on the list throws UnsupportedOperationException.
     */
    public static List<String> picList = Arrays.asList(pic);

    public static List<String> audList = Arrays.asList(aud);

    public static List<String> vidList = Arrays.asList(vid);

    public static List<String> extraList = Arrays.asList(extra);

    /**
     * Adds the long-press items for a media tab; the media type codes are 1 photo, 2 video, 3
     * music, 4 APK and 5 document. On local storage every tab gets share, delete, details, copy
     * and move, plus upload when a cloud server exists, and photo and music tabs also get set-as.
     * Cloud storages get delete and details, then move, share link and download depending on the
     * storage, then set-as for photos and music. An unknown storage type adds nothing; an unknown
     * media type adds nothing on local storage and only the base items on cloud storage.
     */
    public static void setupContextMenuForFragment(Menu menu, StorageType storageType,
            int mediaType) {
        // The app is read on each call, so isHDC and isCloudServerExist reflect the app state at
        // the moment the menu is built.
        final FileManagerApp app = FileManagerApp.getApp();
        switch (storageType) {
            case TYPE_LOCAL:
                switch (mediaType) {
                    case 1:
                        if (!app.isHDC()) {
                            // Photo set-as is a single item, MENU_SET_WALLPAPER, placed in the
                            // set-as slot. It is left out while isHDC() is true.
                            menu.add(MenuHelper.MENU_GROUP_PHOTO, MENU_SET_WALLPAPER,
                                    MenuOrder.MENU_ORDER_SETAS.ordinal(),
                                    R.string.fih_file_browser_setas_menu_txt);
                        }
                        // The order argument, not the call order, decides where an item appears.
                        // Share (8) lands above copy (10) and move (11), even though those two are
                        // added after it.
                        menu.add(MenuHelper.MENU_GROUP_PHOTO, MENU_SHARE_FILE,
                                MenuOrder.MENU_ORDER_SHARE.ordinal(), R.string.share_file_menu);

                        menu.add(MenuHelper.MENU_GROUP_PHOTO, MENU_DELETE_FILE,
                                MenuOrder.MENU_ORDER_DELETE.ordinal(),
                                R.string.fih_file_browser_delete_menu_txt);
                        menu.add(MenuHelper.MENU_GROUP_PHOTO, MENU_FILE_DETAILS,
                                MenuOrder.MENU_ORDER_DETAIL.ordinal(),
                                R.string.fih_file_browser_property_menu_txt);

                        menu.add(MenuHelper.MENU_GROUP_PHOTO, MENU_COPY_FILE,
                                MenuOrder.MENU_ORDER_COPY.ordinal(),
                                R.string.fih_file_browser_copy_menu_txt);
                        menu.add(MenuHelper.MENU_GROUP_PHOTO, MENU_MOVE_FILE,
                                MenuOrder.MENU_ORDER_CUT.ordinal(),
                                R.string.fih_file_browser_move_menu_txt);
                        // Upload is offered only while a cloud server exists. The same condition
                        // closes every local tab.
                        if (app != null) {
                            if (app.isCloudServerExist()) {
                                menu.add(MenuHelper.MENU_GROUP_PHOTO, MENU_UPLOAD,
                                        MenuOrder.MENU_ORDER_UPLOAD.ordinal(),
                                        R.string.skydrive_menu_upload);
                            }
                        }
                        break;
                    // Video has no set-as entry; apart from that, its items match the photo tab.
                    case 2:

                        menu.add(MenuHelper.MENU_GROUP_VIDEO, MENU_SHARE_FILE,
                                MenuOrder.MENU_ORDER_SHARE.ordinal(), R.string.share_file_menu);

                        menu.add(MenuHelper.MENU_GROUP_VIDEO, MENU_DELETE_FILE,
                                MenuOrder.MENU_ORDER_DELETE.ordinal(),
                                R.string.fih_file_browser_delete_menu_txt);
                        menu.add(MenuHelper.MENU_GROUP_VIDEO, MENU_FILE_DETAILS,
                                MenuOrder.MENU_ORDER_DETAIL.ordinal(),
                                R.string.fih_file_browser_property_menu_txt);

                        menu.add(MenuHelper.MENU_GROUP_VIDEO, MENU_COPY_FILE,
                                MenuOrder.MENU_ORDER_COPY.ordinal(),
                                R.string.fih_file_browser_copy_menu_txt);
                        menu.add(MenuHelper.MENU_GROUP_VIDEO, MENU_MOVE_FILE,
                                MenuOrder.MENU_ORDER_CUT.ordinal(),
                                R.string.fih_file_browser_move_menu_txt);
                        if (app != null) {
                            if (app.isCloudServerExist()) {
                                menu.add(MenuHelper.MENU_GROUP_VIDEO, MENU_UPLOAD,
                                        MenuOrder.MENU_ORDER_UPLOAD.ordinal(),
                                        R.string.skydrive_menu_upload);
                            }
                        }
                        break;
                    // Music adds add-to-playlist at order 2, which puts it above every other item
                    // in this tab.
                    case 3:
                        menu.add(MenuHelper.MENU_GROUP_MUSIC, MENU_ADD_PLAYLIST,
                                MenuOrder.MENU_ORDER_ADD2PLAYLIST.ordinal(),
                                R.string.add_playlist);
                        if (!app.isHDC()) {
                            // Set-as is a submenu here because music can be set as ringtone, alarm
                            // or contact ringtone. The parent keeps id MENU_SET_AS, and its
                            // children carry ids 100 to 102.
                            SubMenu subMenu = menu.addSubMenu(MenuHelper.MENU_GROUP_MUSIC,
                                    MENU_SET_AS,
                                    MenuOrder.MENU_ORDER_SETAS.ordinal(),
                                    R.string.fih_file_browser_setas_menu_txt);
                            subMenu.add(MenuHelper.MENU_GROUP_MUSIC, MENU_SETRINGTONE, 0,
                                    R.string.fih_file_browser_set_ringtone_txt);
                            subMenu.add(MenuHelper.MENU_GROUP_MUSIC, MENU_SETALARM, 0,
                                    R.string.fih_file_browser_set_alarm_sound_txt);
                            subMenu.add(MenuHelper.MENU_GROUP_MUSIC, MENU_SETCONTRACT, 0,
                                    R.string.fih_file_browser_set_contact_ringtone_txt);
                        }

                        menu.add(MenuHelper.MENU_GROUP_MUSIC, MENU_SHARE_FILE,
                                MenuOrder.MENU_ORDER_SHARE.ordinal(), R.string.share_file_menu);

                        menu.add(MenuHelper.MENU_GROUP_MUSIC, MENU_DELETE_FILE,
                                MenuOrder.MENU_ORDER_DELETE.ordinal(),
                                R.string.fih_file_browser_delete_menu_txt);
                        menu.add(MenuHelper.MENU_GROUP_MUSIC, MENU_FILE_DETAILS,
                                MenuOrder.MENU_ORDER_DETAIL.ordinal(),
                                R.string.fih_file_browser_property_menu_txt);

                        menu.add(MenuHelper.MENU_GROUP_MUSIC, MENU_COPY_FILE,
                                MenuOrder.MENU_ORDER_COPY.ordinal(),
                                R.string.fih_file_browser_copy_menu_txt);
                        menu.add(MenuHelper.MENU_GROUP_MUSIC, MENU_MOVE_FILE,
                                MenuOrder.MENU_ORDER_CUT.ordinal(),
                                R.string.fih_file_browser_move_menu_txt);
                        if (app != null) {
                            if (app.isCloudServerExist()) {
                                menu.add(MenuHelper.MENU_GROUP_MUSIC, MENU_UPLOAD,
                                        MenuOrder.MENU_ORDER_UPLOAD.ordinal(),
                                        R.string.skydrive_menu_upload);
                            }
                        }
                        break;
                    // The APK and document tabs get exactly the video items, each under its own
                    // group.
                    case 4:

                        menu.add(MenuHelper.MENU_GROUP_APK, MENU_SHARE_FILE,
                                MenuOrder.MENU_ORDER_SHARE.ordinal(), R.string.share_file_menu);

                        menu.add(MenuHelper.MENU_GROUP_APK, MENU_DELETE_FILE,
                                MenuOrder.MENU_ORDER_DELETE.ordinal(),
                                R.string.fih_file_browser_delete_menu_txt);
                        menu.add(MenuHelper.MENU_GROUP_APK, MENU_FILE_DETAILS,
                                MenuOrder.MENU_ORDER_DETAIL.ordinal(),
                                R.string.fih_file_browser_property_menu_txt);

                        menu.add(MenuHelper.MENU_GROUP_APK, MENU_COPY_FILE,
                                MenuOrder.MENU_ORDER_COPY.ordinal(),
                                R.string.fih_file_browser_copy_menu_txt);
                        menu.add(MenuHelper.MENU_GROUP_APK, MENU_MOVE_FILE,
                                MenuOrder.MENU_ORDER_CUT.ordinal(),
                                R.string.fih_file_browser_move_menu_txt);
                        if (app != null) {
                            if (app.isCloudServerExist()) {
                                menu.add(MenuHelper.MENU_GROUP_APK, MENU_UPLOAD,
                                        MenuOrder.MENU_ORDER_UPLOAD.ordinal(),
                                        R.string.skydrive_menu_upload);
                            }
                        }
                        break;
                    case 5:

                        menu.add(MenuHelper.MENU_GROUP_DOC, MENU_SHARE_FILE,
                                MenuOrder.MENU_ORDER_SHARE.ordinal(), R.string.share_file_menu);

                        menu.add(MenuHelper.MENU_GROUP_DOC, MENU_DELETE_FILE,
                                MenuOrder.MENU_ORDER_DELETE.ordinal(),
                                R.string.fih_file_browser_delete_menu_txt);
                        menu.add(MenuHelper.MENU_GROUP_DOC, MENU_FILE_DETAILS,
                                MenuOrder.MENU_ORDER_DETAIL.ordinal(),
                                R.string.fih_file_browser_property_menu_txt);

                        menu.add(MenuHelper.MENU_GROUP_DOC, MENU_COPY_FILE,
                                MenuOrder.MENU_ORDER_COPY.ordinal(),
                                R.string.fih_file_browser_copy_menu_txt);
                        menu.add(MenuHelper.MENU_GROUP_DOC, MENU_MOVE_FILE,
                                MenuOrder.MENU_ORDER_CUT.ordinal(),
                                R.string.fih_file_browser_move_menu_txt);
                        if (app != null) {
                            if (app.isCloudServerExist()) {
                                menu.add(MenuHelper.MENU_GROUP_DOC, MENU_UPLOAD,
                                        MenuOrder.MENU_ORDER_UPLOAD.ordinal(),
                                        R.string.skydrive_menu_upload);
                            }
                        }
                        break;
                    // Any other media type adds nothing to a local menu.
                    default:
                        break;
                }
                break;
            // Every cloud item goes into MENU_GROUP_CLOUD_CUSTOM, whatever the media type.
            // Compared with local storage there is no copy, share or upload. Share link takes
            // their place, along with download when a cloud server exists.
            case TYPE_CLOUD:
                menu.add(MenuHelper.MENU_GROUP_CLOUD_CUSTOM, MENU_DELETE_FILE,
                        MenuOrder.MENU_ORDER_DELETE.ordinal(),
                        R.string.fih_file_browser_delete_menu_txt);
                menu.add(MenuHelper.MENU_GROUP_CLOUD_CUSTOM, MENU_FILE_DETAILS,
                        MenuOrder.MENU_ORDER_DETAIL.ordinal(),
                        R.string.fih_file_browser_property_menu_txt);
                menu.add(MenuHelper.MENU_GROUP_CLOUD_CUSTOM, MENU_MOVE_FILE,
                        MenuOrder.MENU_ORDER_CUT.ordinal(),
                        R.string.fih_file_browser_move_menu_txt);
                menu.add(MenuHelper.MENU_GROUP_CLOUD_CUSTOM, MENU_SHARE_LINK,
                        MenuOrder.MENU_ORDER_SHARE_LINK.ordinal(),
                        R.string.share_link);
                if (app != null) {
                    if (app.isCloudServerExist()) {
                        menu.add(MenuHelper.MENU_GROUP_CLOUD_CUSTOM, MENU_DOWNLOAD,
                                MenuOrder.MENU_ORDER_DOWNLOAD.ordinal(),
                                R.string.skydrive_download);
                    }
                }
                // Set-as is added after the common items but shows at order 3, above all of them.
                switch (mediaType) {
                    case 1:
                        if (!app.isHDC()) {
                            menu.add(MenuHelper.MENU_GROUP_CLOUD_CUSTOM, MENU_SET_WALLPAPER,
                                    MenuOrder.MENU_ORDER_SETAS.ordinal(),
                                    R.string.fih_file_browser_setas_menu_txt);
                        }
                        break;
                    // Music gets the same three-entry submenu as the local music tab. Video, APK
                    // and any other type get nothing more.
                    case 3:
                        if (!app.isHDC()) {
                            SubMenu submenu = menu.addSubMenu(MenuHelper.MENU_GROUP_CLOUD_CUSTOM,
                                    MENU_SET_AS,
                                    MenuOrder.MENU_ORDER_SETAS.ordinal(),
                                    R.string.fih_file_browser_setas_menu_txt);
                            submenu.add(MenuHelper.MENU_GROUP_CLOUD_CUSTOM, MENU_SETRINGTONE, 0,
                                    R.string.fih_file_browser_set_ringtone_txt);
                            submenu.add(MenuHelper.MENU_GROUP_CLOUD_CUSTOM, MENU_SETALARM, 0,
                                    R.string.fih_file_browser_set_alarm_sound_txt);
                            submenu.add(MenuHelper.MENU_GROUP_CLOUD_CUSTOM, MENU_SETCONTRACT, 0,
                                    R.string.fih_file_browser_set_contact_ringtone_txt);
                        }
                        break;
                    default:
                        break;
                }
                break;
            // This storage gets only delete, details, download when a cloud server exists, and
            // then set-as. Move and share link are not offered.
            case TYPE_CLOUDAGENT_LAN:
                menu.add(MenuHelper.MENU_GROUP_CLOUD_CUSTOM, MENU_DELETE_FILE,
                        MenuOrder.MENU_ORDER_DELETE.ordinal(),
                        R.string.fih_file_browser_delete_menu_txt);
                menu.add(MenuHelper.MENU_GROUP_CLOUD_CUSTOM, MENU_FILE_DETAILS,
                        MenuOrder.MENU_ORDER_DETAIL.ordinal(),
                        R.string.fih_file_browser_property_menu_txt);
                if (app != null) {
                    if (app.isCloudServerExist()) {
                        menu.add(MenuHelper.MENU_GROUP_CLOUD_CUSTOM, MENU_DOWNLOAD,
                                MenuOrder.MENU_ORDER_DOWNLOAD.ordinal(),
                                R.string.skydrive_download);
                    }
                }
                switch (mediaType) {
                    case 1:
                        if (!app.isHDC()) {
                            menu.add(MenuHelper.MENU_GROUP_CLOUD_CUSTOM, MENU_SET_WALLPAPER,
                                    MenuOrder.MENU_ORDER_SETAS.ordinal(),
                                    R.string.fih_file_browser_setas_menu_txt);
                        }
                        break;
                    case 3:
                        if (!app.isHDC()) {
                            SubMenu submenu = menu.addSubMenu(MenuHelper.MENU_GROUP_CLOUD_CUSTOM,
                                    MENU_SET_AS,
                                    MenuOrder.MENU_ORDER_SETAS.ordinal(),
                                    R.string.fih_file_browser_setas_menu_txt);
                            submenu.add(MenuHelper.MENU_GROUP_CLOUD_CUSTOM, MENU_SETRINGTONE, 0,
                                    R.string.fih_file_browser_set_ringtone_txt);
                            submenu.add(MenuHelper.MENU_GROUP_CLOUD_CUSTOM, MENU_SETALARM, 0,
                                    R.string.fih_file_browser_set_alarm_sound_txt);
                            submenu.add(MenuHelper.MENU_GROUP_CLOUD_CUSTOM, MENU_SETCONTRACT, 0,
                                    R.string.fih_file_browser_set_contact_ringtone_txt);
                        }
                        break;
                    default:
                        break;
                }
                break;
            // Both storage types fall into one branch, whose items are the same as those of
            // TYPE_CLOUD.
            case TYPE_CLOUDAGENT_BAIDU:
            case TYPE_CLOUDAGENT_SUGARSYNC:
                menu.add(MenuHelper.MENU_GROUP_CLOUD_CUSTOM, MENU_DELETE_FILE,
                        MenuOrder.MENU_ORDER_DELETE.ordinal(),
                        R.string.fih_file_browser_delete_menu_txt);
                menu.add(MenuHelper.MENU_GROUP_CLOUD_CUSTOM, MENU_FILE_DETAILS,
                        MenuOrder.MENU_ORDER_DETAIL.ordinal(),
                        R.string.fih_file_browser_property_menu_txt);
                menu.add(MenuHelper.MENU_GROUP_CLOUD_CUSTOM, MENU_MOVE_FILE,
                        MenuOrder.MENU_ORDER_CUT.ordinal(),
                        R.string.fih_file_browser_move_menu_txt);
                menu.add(MenuHelper.MENU_GROUP_CLOUD_CUSTOM, MENU_SHARE_LINK,
                        MenuOrder.MENU_ORDER_SHARE_LINK.ordinal(),
                        R.string.share_link);
                if (app != null) {
                    if (app.isCloudServerExist()) {
                        menu.add(MenuHelper.MENU_GROUP_CLOUD_CUSTOM, MENU_DOWNLOAD,
                                MenuOrder.MENU_ORDER_DOWNLOAD.ordinal(),
                                R.string.skydrive_download);
                    }
                }
                switch (mediaType) {
                    case 1:
                        if (!app.isHDC()) {
                            menu.add(MenuHelper.MENU_GROUP_CLOUD_CUSTOM, MENU_SET_WALLPAPER,
                                    MenuOrder.MENU_ORDER_SETAS.ordinal(),
                                    R.string.fih_file_browser_setas_menu_txt);
                        }
                        break;
                    case 3:
                        if (!app.isHDC()) {
                            SubMenu subMenu = menu.addSubMenu(MenuHelper.MENU_GROUP_CLOUD_CUSTOM,
                                    MENU_SET_AS,
                                    MenuOrder.MENU_ORDER_SETAS.ordinal(),
                                    R.string.fih_file_browser_setas_menu_txt);
                            subMenu.add(MenuHelper.MENU_GROUP_CLOUD_CUSTOM, MENU_SETRINGTONE, 0,
                                    R.string.fih_file_browser_set_ringtone_txt);
                            subMenu.add(MenuHelper.MENU_GROUP_CLOUD_CUSTOM, MENU_SETALARM, 0,
                                    R.string.fih_file_browser_set_alarm_sound_txt);
                            subMenu.add(MenuHelper.MENU_GROUP_CLOUD_CUSTOM, MENU_SETCONTRACT, 0,
                                    R.string.fih_file_browser_set_contact_ringtone_txt);
                        }
                        break;
                    default:
                        break;
                }
                break;
            // Other storage types add no items.
            default:
                break;
        }
    }

    /**
     * Adds the long-press items for one cloud file or folder, all in group 0. Rename, delete,
     * details, download, move and share link are always added, with no copy or share. A set-as
     * entry chosen from the file's MIME type follows.
     */
    public static void setupCloudContextMenu(Menu menu, FihFile syncFile) {
        final FileManagerApp app = FileManagerApp.getApp();
        menu.add(0, MENU_RENAME_FILE, MenuOrder.MENU_ORDER_RENAME.ordinal(),
                R.string.fih_file_browser_rename_menu_txt);

        menu.add(0, MENU_DELETE_FILE, MenuOrder.MENU_ORDER_DELETE.ordinal(),
                R.string.fih_file_browser_delete_menu_txt);
        menu.add(0, MENU_FILE_DETAILS, MenuOrder.MENU_ORDER_DETAIL.ordinal(),
                R.string.fih_file_browser_property_menu_txt);

        menu.add(0, MENU_DOWNLOAD, MenuOrder.MENU_ORDER_DOWNLOAD.ordinal(),
                R.string.skydrive_download);

        menu.add(0, MENU_MOVE_FILE, MenuOrder.MENU_ORDER_CUT.ordinal(),
                R.string.fih_file_browser_move_menu_txt);
        menu.add(0, MENU_SHARE_LINK,
                MenuOrder.MENU_ORDER_SHARE_LINK.ordinal(), R.string.share_link);

        // Folders get no set-as entry, and neither does anything while isHDC() is true. For a
        // file, the MIME prefix decides: "image/jpeg" gives the single wallpaper item,
        // "audio/mpeg" gives the ringtone, alarm and contact submenu, and "video/mp4" or a null
        // type gives nothing.
        if (!syncFile.mIsFolder && !app.isHDC()) {
            String mime = syncFile.mCustFileColumns.mMIMEType;
            if (mime != null) {
                if (mime.startsWith("image")) {
                    menu.add(0, MENU_SET_WALLPAPER, MenuOrder.MENU_ORDER_SETAS.ordinal(),
                            R.string.fih_file_browser_setas_menu_txt);
                } else if (mime.startsWith("audio")) {
                    SubMenu submenu = menu.addSubMenu(0,
                            MenuHelper.MENU_SET_AS,
                            MenuOrder.MENU_ORDER_SETAS.ordinal(),
                            R.string.fih_file_browser_setas_menu_txt);
                    submenu.add(0, MENU_SETRINGTONE, 0,
                            R.string.fih_file_browser_set_ringtone_txt);
                    submenu.add(0, MENU_SETALARM, 0,
                            R.string.fih_file_browser_set_alarm_sound_txt);
                    submenu.add(0, MENU_SETCONTRACT, 0,
                            R.string.fih_file_browser_set_contact_ringtone_txt);
                }
            }
        }
    }

    /**
     * Adds the long-press items for a browser entry, all in group 0. Copy, move, rename, delete,
     * compress, uncompress and details are always added. Open, set-as and share are added only for
     * files. Play and add-to-playlist depend on openMusic, shortcut needs isHDC() false, and
     * upload needs a cloud server.
     */
    public static void setUpContextMenu(Menu menu, FihFile file, boolean openMusic) {
        final FileManagerApp app = FileManagerApp.getApp();
        menu.add(0, MENU_COPY_FILE, MenuOrder.MENU_ORDER_COPY.ordinal(),
                R.string.fih_file_browser_copy_menu_txt);
        menu.add(0, MENU_MOVE_FILE, MenuOrder.MENU_ORDER_CUT.ordinal(),
                R.string.fih_file_browser_move_menu_txt);
        menu.add(0, MENU_RENAME_FILE, MenuOrder.MENU_ORDER_RENAME.ordinal(),
                R.string.fih_file_browser_rename_menu_txt);

        menu.add(0, MENU_DELETE_FILE, MenuOrder.MENU_ORDER_DELETE.ordinal(),
                R.string.fih_file_browser_delete_menu_txt);

        if (!file.mIsFolder) {
            // Order 0 equals MENU_ORDER_OPEN's position, so open heads the menu.
            menu.add(0, MENU_OPEN_FILE, 0, R.string.open_file_menu);
            // Here media type 1 adds the wallpaper item and media type 2 adds the ringtone, alarm
            // and contact submenu. Any other type adds neither, and isHDC() true suppresses both.
            if (file.mCustFileColumns.mMediaType == 1
                    && !app.isHDC()) {
                menu.add(0, MENU_SET_WALLPAPER, MenuOrder.MENU_ORDER_SETAS.ordinal(),
                        R.string.fih_file_browser_setas_menu_txt);
            } else if (file.mCustFileColumns.mMediaType == 2
                    && !app.isHDC()) {
                SubMenu submenu = menu.addSubMenu(0, MenuHelper.MENU_SET_AS,
                        MenuOrder.MENU_ORDER_SETAS.ordinal(),
                        R.string.fih_file_browser_setas_menu_txt);
                submenu.add(0, MENU_SETRINGTONE, 0,
                        R.string.fih_file_browser_set_ringtone_txt);
                submenu.add(0, MENU_SETALARM, 0,
                        R.string.fih_file_browser_set_alarm_sound_txt);
                submenu.add(0, MENU_SETCONTRACT, 0,
                        R.string.fih_file_browser_set_contact_ringtone_txt);
            }

            menu.add(0, MENU_SHARE_FILE, MenuOrder.MENU_ORDER_SHARE.ordinal(),
                    R.string.share_file_menu);

        }
        // Add-to-playlist depends only on openMusic, while play also needs isFIHMusicExist(). With
        // openMusic false, neither item is added.
        if (openMusic) {
            if (app != null) {
                if (app.isFIHMusicExist()) {
                    menu.add(0, MENU_MUSIC_PLAY, MenuOrder.MENU_ORDER_PLAY.ordinal(),
                            R.string.music_play_menu);
                }
            }
            menu.add(0, MENU_ADD_PLAYLIST, MenuOrder.MENU_ORDER_ADD2PLAYLIST.ordinal(),
                    R.string.add_playlist);
        }

        menu.add(0, MENU_COMPRESS, MenuOrder.MENU_ORDER_COMPRESS.ordinal(),
                R.string.compress_menu);
        menu.add(0, MENU_UNCOMPRESS, MenuOrder.MENU_ORDER_UNCOMPRESS.ordinal(),
                R.string.uncompress_menu);
        if (!app.isHDC()) {
            menu.add(0, MENU_ADD_SHORTCUT, MenuOrder.MENU_ORDER_SHORTCUT.ordinal(),
                    R.string.add_shortcut);
        }
        menu.add(0, MENU_FILE_DETAILS, MenuOrder.MENU_ORDER_DETAIL.ordinal(),
                R.string.fih_file_browser_property_menu_txt);

        if (app != null) {
            if (app.isCloudServerExist()) {
                if (app.isCloudServerExist()) {
                    menu.add(0, MENU_UPLOAD, MenuOrder.MENU_ORDER_UPLOAD.ordinal(),
                            R.string.skydrive_menu_upload);
                }
            }
        }

    }

    /*
     * Popup menu of the photo, video, music and APK tabs. The tab inflates the menu resource for
     * its state first; these helpers then show the items that apply to the data source and the
     * checked files, hiding the rest. The media types are those of setupContextMenuForFragment.
     * Copy, delete and download are left to the top bar while files are checked.
     */
    public static void NoSelectMode_Local_Others(Activity activity, Menu menu) {
        // The three flags are show-hidden, sortable and cloud. Local tabs get the hidden-files
        // toggle and sorting, and the cloud button and sign-out stay hidden.
        setNoSelectModeItems(menu, true, true, false);
    }

    /**
     * Cloud tabs keep sorting and show both the cloud button and sign-out.
     */
    public static void NoSelectMode_Cloud_Others(Activity activity, Menu menu) {
        // cloud listings have no hidden files
        setNoSelectModeItems(menu, false, true, true);
    }

    /**
     * In this state favorites behave like local tabs: the hidden toggle and sorting are on, and
     * the cloud items are off.
     */
    public static void NoSelectMode_MyFavorite_All(Activity activity, Menu menu) {
        setNoSelectModeItems(menu, true, true, false);
    }

    /**
     * Only the hidden-files toggle remains; sorting and both cloud items are hidden.
     */
    public static void NoSelectMode_Recent(Activity activity, Menu menu) {
        // recent files are always listed by opening time
        setNoSelectModeItems(menu, true, false, false);
    }

    /**
     * Each local tab passes its media type (1 photo, 2 video, 3 music, 4 APK) to the shared local
     * helper.
     */
    public static void SelectMode_Local_Photo(Activity activity, Menu menu, boolean isSelectAll,
            List<Long> checkedItems, List<? extends CustomFragment.ViewHolder> holders) {
        setLocalSelectModeItems(menu, isSelectAll, checkedItems, 1);
    }

    public static void SelectMode_Local_Video(Activity activity, Menu menu, boolean isSelectAll,
            List<Long> checkedItems, List<? extends CustomFragment.ViewHolder> holders) {
        setLocalSelectModeItems(menu, isSelectAll, checkedItems, 2);
    }

    public static void SelectMode_Local_Audio(Activity activity, Menu menu, boolean isSelectAll,
            List<Long> checkedItems, List<? extends CustomFragment.ViewHolder> holders) {
        setLocalSelectModeItems(menu, isSelectAll, checkedItems, 3);
    }

    public static void SelectMode_Local_Apk(Activity activity, Menu menu, boolean isSelectAll,
            List<Long> checkedItems, List<? extends CustomFragment.ViewHolder> holders) {
        setLocalSelectModeItems(menu, isSelectAll, checkedItems, 4);
    }

    /**
     * Cloud tabs pass the same media type codes to the cloud helper.
     */
    public static void SelectMode_Cloud_Photo(Activity activity, Menu menu, boolean isSelectAll,
            List<Long> checkedItems, List<? extends CustomFragment.ViewHolder> holders) {
        setCloudSelectModeItems(menu, isSelectAll, checkedItems, 1);
    }

    public static void SelectMode_Cloud_Video(Activity activity, Menu menu, boolean isSelectAll,
            List<Long> checkedItems, List<? extends CustomFragment.ViewHolder> holders) {
        setCloudSelectModeItems(menu, isSelectAll, checkedItems, 2);
    }

    public static void SelectMode_Cloud_Audio(Activity activity, Menu menu, boolean isSelectAll,
            List<Long> checkedItems, List<? extends CustomFragment.ViewHolder> holders) {
        setCloudSelectModeItems(menu, isSelectAll, checkedItems, 3);
    }

    public static void SelectMode_Cloud_Apk(Activity activity, Menu menu, boolean isSelectAll,
            List<Long> checkedItems, List<? extends CustomFragment.ViewHolder> holders) {
        setCloudSelectModeItems(menu, isSelectAll, checkedItems, 4);
    }

    /**
     * Favorite tabs use the stored-files helper with isFavorite true. That hides add-to-favorites
     * and shows remove-from-favorites.
     */
    public static void SelectMode_MyFavorite_Photo(Activity activity, Menu menu,
            boolean isSelectAll, List<Long> checkedItems,
            List<? extends CustomFragment.ViewHolder> holders) {
        setStoredSelectModeItems(menu, isSelectAll, checkedItems, holders, 1, true);
    }

    public static void SelectMode_MyFavorite_Video(Activity activity, Menu menu,
            boolean isSelectAll, List<Long> checkedItems,
            List<? extends CustomFragment.ViewHolder> holders) {
        setStoredSelectModeItems(menu, isSelectAll, checkedItems, holders, 2, true);
    }

    public static void SelectMode_MyFavorite_Audio(Activity activity, Menu menu,
            boolean isSelectAll, List<Long> checkedItems,
            List<? extends CustomFragment.ViewHolder> holders) {
        setStoredSelectModeItems(menu, isSelectAll, checkedItems, holders, 3, true);
    }

    public static void SelectMode_MyFavorite_Apk(Activity activity, Menu menu,
            boolean isSelectAll, List<Long> checkedItems,
            List<? extends CustomFragment.ViewHolder> holders) {
        setStoredSelectModeItems(menu, isSelectAll, checkedItems, holders, 4, true);
    }

    /**
     * Recent tabs use the same helper with isFavorite false. Add-to-favorites can then appear, and
     * remove-from-favorites never does.
     */
    public static void SelectMode_Recent_Photo(Activity activity, Menu menu, boolean isSelectAll,
            List<Long> checkedItems, List<? extends CustomFragment.ViewHolder> holders) {
        setStoredSelectModeItems(menu, isSelectAll, checkedItems, holders, 1, false);
    }

    public static void SelectMode_Recent_Video(Activity activity, Menu menu, boolean isSelectAll,
            List<Long> checkedItems, List<? extends CustomFragment.ViewHolder> holders) {
        setStoredSelectModeItems(menu, isSelectAll, checkedItems, holders, 2, false);
    }

    public static void SelectMode_Recent_Audio(Activity activity, Menu menu, boolean isSelectAll,
            List<Long> checkedItems, List<? extends CustomFragment.ViewHolder> holders) {
        setStoredSelectModeItems(menu, isSelectAll, checkedItems, holders, 3, false);
    }

    public static void SelectMode_Recent_Apk(Activity activity, Menu menu, boolean isSelectAll,
            List<Long> checkedItems, List<? extends CustomFragment.ViewHolder> holders) {
        setStoredSelectModeItems(menu, isSelectAll, checkedItems, holders, 4, false);
    }

    /**
     * Does nothing for an id the menu lacks, so the same helpers serve every menu resource,
     * whether or not it declares all of these items.
     */
    private static void setItemVisible(Menu menu, int itemId, boolean isVisible) {
        MenuItem item = menu.findItem(itemId);
        if (item != null) {
            item.setVisible(isVisible);
        }
    }

    /**
     * show_hide follows isShowHide and sort_img follows isSortable; cloudbtn and sign_out both
     * follow isCloud.
     */
    private static void setNoSelectModeItems(Menu menu, boolean isShowHide, boolean isSortable,
            boolean isCloud) {
        setItemVisible(menu, R.id.show_hide, isShowHide);
        setItemVisible(menu, R.id.sort_img, isSortable);
        setItemVisible(menu, R.id.cloudbtn, isCloud);
        setItemVisible(menu, R.id.sign_out, isCloud);
    }

    /**
     * True for exactly one checked id. Null, empty, or two or more give false, which hides
     * single-file actions such as rename and details.
     */
    private static boolean isSingleChecked(List<Long> checkedItems) {
        return checkedItems != null && checkedItems.size() == 1;
    }

    /**
     * select_all disappears once everything is selected. Copy, delete and download are hidden in
     * every select mode.
     */
    private static void setSelectModeCommonItems(Menu menu, boolean isSelectAll) {
        setItemVisible(menu, R.id.select_all, !isSelectAll);
        setItemVisible(menu, R.id.copy, false);
        setItemVisible(menu, R.id.delete, false);
        setItemVisible(menu, R.id.download, false);
    }

    /**
     * "Set as" of one file: wallpaper for photos, ringtone, alarm and contact ringtone for music.
     */
    private static void setSetAsItems(Menu menu, int mediaType, boolean isAllowed) {
        final FileManagerApp app = FileManagerApp.getApp();
        // A single allowed file still gets no set-as item while isHDC() is true. For example, one
        // checked music file with isHDC() false shows set_ringtone and set_contact, plus set_alarm
        // only if IsUseSetAlarm() also returns true. A photo shows just set_wallpaper, and video
        // and APK show none.
        boolean isSetAs = isAllowed && !app.isHDC();
        setItemVisible(menu, R.id.set_wallpaper, isSetAs && mediaType == 1);
        setItemVisible(menu, R.id.set_ringtone, isSetAs && mediaType == 3);
        setItemVisible(menu, R.id.set_alarm, isSetAs && mediaType == 3 && app.IsUseSetAlarm());
        setItemVisible(menu, R.id.set_contact, isSetAs && mediaType == 3);
    }

    /**
     * Local select mode always shows move, share, compress and add-to-favorites. Upload shows only
     * while a cloud server exists; share link and remove-from-favorites never show. Rename,
     * details and set-as need exactly one checked file, shortcut also needs isHDC() false, and
     * add-to-playlist shows for music whatever the count.
     */
    private static void setLocalSelectModeItems(Menu menu, boolean isSelectAll,
            List<Long> checkedItems, int mediaType) {
        final FileManagerApp app = FileManagerApp.getApp();
        boolean isSingle = isSingleChecked(checkedItems);
        setSelectModeCommonItems(menu, isSelectAll);
        setItemVisible(menu, R.id.move, true);
        setItemVisible(menu, R.id.share, true);
        setItemVisible(menu, R.id.compress, true);
        setItemVisible(menu, R.id.upload, app.isCloudServerExist());
        setItemVisible(menu, R.id.sharelink, false);
        setItemVisible(menu, R.id.add_to_my_favorite, true);
        setItemVisible(menu, R.id.remove_from_my_favorite, false);
        setItemVisible(menu, R.id.rename, isSingle);
        setItemVisible(menu, R.id.detail, isSingle);
        setItemVisible(menu, R.id.shortcut, isSingle && !app.isHDC());
        setItemVisible(menu, R.id.add_playlist, mediaType == 3);
        setSetAsItems(menu, mediaType, isSingle);
    }

    /**
     * Cloud select mode shows move and add-to-favorites, but not share, compress, upload, shortcut
     * or remove-from-favorites. Share link, rename, details and set-as need exactly one checked
     * file. Add-to-playlist depends only on the media type being music.
     */
    private static void setCloudSelectModeItems(Menu menu, boolean isSelectAll,
            List<Long> checkedItems, int mediaType) {
        boolean isSingle = isSingleChecked(checkedItems);
        setSelectModeCommonItems(menu, isSelectAll);
        setItemVisible(menu, R.id.move, true);
        setItemVisible(menu, R.id.share, false);
        setItemVisible(menu, R.id.compress, false);
        setItemVisible(menu, R.id.upload, false);
        setItemVisible(menu, R.id.sharelink, isSingle);
        setItemVisible(menu, R.id.add_to_my_favorite, true);
        setItemVisible(menu, R.id.remove_from_my_favorite, false);
        setItemVisible(menu, R.id.rename, isSingle);
        setItemVisible(menu, R.id.detail, isSingle);
        setItemVisible(menu, R.id.shortcut, false);
        setItemVisible(menu, R.id.add_playlist, mediaType == 3);
        setSetAsItems(menu, mediaType, isSingle);
    }

    /**
     * Favorite and recent lists mix files of several storages, some no longer there. Operations
     * on the files need every checked file to exist; those that go through one storage need
     * every checked file on the same one.
     */
    private static void setStoredSelectModeItems(Menu menu, boolean isSelectAll,
            List<Long> checkedItems, List<? extends CustomFragment.ViewHolder> holders,
            int mediaType, boolean isFavorite) {
        final FileManagerApp app = FileManagerApp.getApp();
        boolean isSingle = isSingleChecked(checkedItems);
        // Each flag starts true only for a non-empty holder list, and any holder that breaks it
        // clears it. With null or no holders, every item that depends on the flags stays hidden.
        boolean isAllExist = holders != null && !holders.isEmpty();
        boolean isAllLocal = isAllExist;
        boolean isAllCloud = isAllExist;
        boolean isSameStorage = isAllExist;
        if (isAllExist) {
            CustomFragment.ViewHolder first = holders.get(0);
            for (CustomFragment.ViewHolder holder : holders) {
                // fIsExists must equal 1; any other value counts the file as missing.
                if (holder.fIsExists != 1) {
                    isAllExist = false;
                }
                // A type starting with FAVORITE_TYPE_LOCAL counts as local; anything else, a null
                // type included, counts as cloud. One holder of each kind therefore clears both
                // isAllLocal and isAllCloud.
                if (holder.fType != null && holder.fType.startsWith(Favorite.FAVORITE_TYPE_LOCAL)) {
                    isAllCloud = false;
                } else {
                    isAllLocal = false;
                }
                // Storage identity is the pair of type and name, compared with the first holder,
                // and TextUtils.equals treats two nulls as equal. For example, two local holders
                // with the same name keep isSameStorage, while the same type with different names
                // clears it.
                if (!TextUtils.equals(holder.fType, first.fType)
                        || !TextUtils.equals(holder.fName, first.fName)) {
                    isSameStorage = false;
                }
            }
        }
        // The single-file test counts checkedItems, while existence and storage come from holders.
        boolean isSingleExist = isSingle && isAllExist;
        setSelectModeCommonItems(menu, isSelectAll);
        // Example: two checked local files on one storage, both existing, show move, share and
        // compress. If one of them has fIsExists 0, all three hide, as does add-to-favorites.
        setItemVisible(menu, R.id.move, isAllExist && isSameStorage);
        setItemVisible(menu, R.id.share, isAllExist && isAllLocal);
        setItemVisible(menu, R.id.compress, isAllExist && isAllLocal);
        setItemVisible(menu, R.id.upload, false);
        // Share link needs exactly one checked file, existing and on cloud storage.
        setItemVisible(menu, R.id.sharelink, isSingleExist && isAllCloud);
        setItemVisible(menu, R.id.add_to_my_favorite, !isFavorite && isAllExist && isSameStorage);
        setItemVisible(menu, R.id.remove_from_my_favorite, isFavorite);
        setItemVisible(menu, R.id.rename, isSingleExist);
        // Details needs only a single check, so it still shows for a missing file.
        setItemVisible(menu, R.id.detail, isSingle);
        setItemVisible(menu, R.id.shortcut, isSingleExist && !app.isHDC());
        setItemVisible(menu, R.id.add_playlist, mediaType == 3 && isSingleExist);
        setSetAsItems(menu, mediaType, isSingleExist);
    }
}
