package com.fc.share.util;

import android.os.Environment;
import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.http.util.EncodingUtils;

public class FileUtil {

    public static String readFile(String fileName) {
        String result = "";
        File tempFile = new File(fileName);
        if (tempFile.exists()) {
            try {
                FileInputStream fis = new FileInputStream(fileName);
                int len = fis.available();
                byte[] buffer = new byte[len];
                fis.read(buffer);
                result = EncodingUtils.getString(buffer, "UTF-8");
                fis.close();
                long timestamp = tempFile.lastModified() / 1000;
                result += "||" + timestamp;
            } catch (Exception e) {
                Logger.logWarn("fnkc", e.getMessage());
            }
        }
        return result;
    }

    public static void writeFile(String content, String fileName,
                                 String filePath) {
        File parent = new File(filePath);
        if (!parent.exists()) {
            parent.mkdirs();
        }
        String path = filePath + "/" + fileName;
        File file = new File(path);
        if (file.exists()) {
            file.delete();
        }
        try {
            file.createNewFile();
        } catch (IOException e1) {
            e1.printStackTrace();
        }
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(file);
            if (!TextUtils.isEmpty(content)) {
                fos.write(content.getBytes());

                fos.flush();
            } else {
                fos.flush();
            }
            fos.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    public static boolean isSdCardMounted() {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            return true;
        } else {
            return false;
        }
    }
}
