package com.fc.share.ui.activity.choicefile;

import com.feiniaokc.fc.R;

import java.util.Locale;

/**
 * File categories by name extension: 1 folder, 2 other, 3 app, 4 music, 5 picture, 6 video,
 * 7 document, 8 archive, 9 ebook, 10 contacts.
 */
public class FileCategory {
    public static final String[] docExtensions = {".doc", ".docx", ".xls", ".xlsx", ".ppt", ".pptx", ".pdf", ".wps"};
    public static final String[] zipExtensions = {".zip", ".rar", ".7z", ".tar", ".gz"};
    public static final String[] ebookExtensions = {".txt", ".epub", ".umd", ".chm", ".mobi"};
    private static final String[] musicExtensions = {".mp3", ".wav", ".wma", ".aac", ".flac", ".ogg", ".m4a", ".amr", ".ape", ".mid"};
    private static final String[] pictureExtensions = {".jpg", ".jpeg", ".png", ".gif", ".bmp", ".webp"};
    private static final String[] videoExtensions = {".mp4", ".3gp", ".avi", ".mkv", ".rmvb", ".rm", ".flv", ".wmv", ".mov",
            ".mpg", ".mpeg", ".m4v", ".ts"};

    /**
     * The category of a file name or path, 3 to 10; 2 when no extension matches.
     */
    public static int getCategory(String name) {
        String lower = name.toLowerCase(Locale.ROOT);
        if (lower.endsWith(".apk")) {
            return 3;
        } else if (endsWithAny(lower, musicExtensions)) {
            return 4;
        } else if (endsWithAny(lower, pictureExtensions)) {
            return 5;
        } else if (endsWithAny(lower, videoExtensions)) {
            return 6;
        } else if (endsWithAny(lower, docExtensions)) {
            return 7;
        } else if (endsWithAny(lower, zipExtensions)) {
            return 8;
        } else if (endsWithAny(lower, ebookExtensions)) {
            return 9;
        } else if (lower.endsWith(".vcf")) {
            return 10;
        }
        return 2;
    }

    /**
     * The icon of a category. Documents, archives, ebooks and other files share the file icon, so
     * the name does not change the result.
     */
    public static int getIconRes(int category, String name) {
        switch (category) {
            case 1:
                return R.drawable.file_icon_dir;
            case 3:
                return R.drawable.choice_app;
            case 4:
                return R.drawable.choice_music;
            case 5:
                return R.drawable.choice_picture;
            case 6:
                return R.drawable.choice_video;
            case 10:
                return R.drawable.choice_contact;
            default:
                return R.drawable.choice_file;
        }
    }

    private static boolean endsWithAny(String name, String[] extensions) {
        for (String extension : extensions) {
            if (name.endsWith(extension)) {
                return true;
            }
        }
        return false;
    }
}
