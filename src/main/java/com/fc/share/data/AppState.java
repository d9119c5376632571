/*
 * Global app state shared by every component through public static fields: login and session
 * details, connection and run flags, screen metrics, the client and category lists, the box-file
 * selections, the transfer items and the transfer totals. Nothing synchronises these fields, so
 * whichever code writes one last wins.
 */
package com.fc.share.data;

import com.fc.share.data.model.ModelCategoryItem;
import com.fc.share.data.model.ModelClientInfo;
import com.fc.share.data.model.tagLoginInfor;
import com.fc.share.data.model.tagRecordList;
import com.fc.share.ui.activity.box.BoxFileItem;
import com.fc.share.ui.activity.transferrecord.FileItem;

import java.util.ArrayList;
import java.util.List;

public class AppState {
    public static String baseUrl = "http://www.share-app.example/";
    public static tagLoginInfor loginInfo = null;
    public static String token = "";
    public static String userId;
    public static String userNick;
    public static String userName;
    public static String apkPath;

    public static int loginState = 0;
    public static boolean loggedIn = false;

    public static boolean connected = false;

    public static boolean running = false;

    public static int screenWidth = 0;
    public static int screenHeight = 0;
    public static int statusHeight = 0;
    public static int maxPageSize = 100;
    /**
     * Created as empty lists so callers can add to them without a null check. The box-item lists
     * below start as null instead.
     */
    public static List<ModelClientInfo> clientInfoList = new ArrayList<>();
    public static List<ModelCategoryItem> categoryItems = new ArrayList<>();

    public static boolean networkAvailable = false;

    public static int unreadCount = 0;

    public static ModelClientInfo clientInfo;

    public static List<BoxFileItem> selectedBoxItems;
    public static List<BoxFileItem> uploadBoxItems;
    public static List<BoxFileItem> downloadBoxItems;

    public static String channel;

    /**
     * Current share selection. UiItemGroups supplies copy, clearAll and isEmpty for it.
     */
    public static UiItemGroups shareDataSet;

    public static List<FileItem> transferItems = new ArrayList<>();

    public static String hostIp;
    public static tagRecordList.RecordItem selectedRecord;
    /**
     * Transfer totals for the statistics screen: bytes and milliseconds received and sent. Longs, so
     * byte counts above the int range fit.
     */
    public static long recvTimes = 0;
    public static long sendSize = 0;
    public static long recvSize = 0;
    public static long sendTimes = 0;
}
