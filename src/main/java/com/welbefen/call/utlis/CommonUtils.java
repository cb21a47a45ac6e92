/*
 * Static helpers for a calling app that wake and unlock the device to start the calling screen,
 * keep small settings in SQLite tables through DbHelper, and check the network, DNS and external
 * storage. Each database method opens its own DbHelper and closes it before returning, except the
 * two that return a Cursor. Single-value settings (house number, config, call flag, domain IP) are
 * kept by deleting the whole table and inserting one fresh row. Auto-test methods instead add rows
 * to tb_debug_info and act on the one with the highest Debug_Id, so setAutoTestMode must run
 * before the count, disable and history methods have a row to act on. The incoming-call flag is
 * written both to tb_call and to shared preferences.
 */
package com.welbefen.call.utlis;

import android.app.KeyguardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.PowerManager;
import android.util.Log;

import com.welbefen.call.bd.DbHelper;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.util.UUID;

/**
 * This class contains some common functions, it is just a helper class.
 */
public class CommonUtils {
    /**
     * Turn on screen and unlock it if it is locked.
     *
     * @param context the context
     */
    public static void wakeUpAndUnlock(Context context) {
        // Get the keyguard manager
        KeyguardManager km = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        // disableKeyguard dismisses a non-secure lock screen only while this KeyguardLock is held;
        // the lock object is not kept, so nothing here re-enables it.
        KeyguardManager.KeyguardLock kl = km.newKeyguardLock("unLock");
        // unlock the screen
        kl.disableKeyguard();
        // Get the power manager
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // Get lock
        PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE | PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "bright");
        // Acquire the lock
        wl.acquire();
        // Start the calling activity
        Intent intent = new Intent();
        intent.setAction("com.welbefen.call.action.CALLING");
        // FLAG_ACTIVITY_NEW_TASK is required when the context is not an Activity, for example a
        // service or receiver that takes the call.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The activity is found by the implicit action plus CATEGORY_DEFAULT, so the target must
        // declare both in its intent filter.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Put the value "true" (boolean) to the intent
        intent.putExtra("isCallIn", true);
        //Put the value "true" into the shared preference
        SharedFileUtils sfu = new SharedFileUtils(context);
        // The same true flag goes both into the intent extra and into shared preferences, so
        // readers that never see the intent can still find it.
        sfu.putBoolean("isCallIn", true);

        context.startActivity(intent);
        // Release the lock
        wl.release();
    }

    /**
     * Same wake and unlock steps as the one-argument overload, but it also records the call in
     * tb_call and passes the connection details (host, TCP port, UDP port, ssrc) as extras instead
     * of the isCallIn extra.
     */
    public static void wakeUpAndUnlock(Context context, String mHost, int mPort, int udp_port, int ssrc) {
        // Get the keyguard manager
        KeyguardManager km = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        KeyguardManager.KeyguardLock kl = km.newKeyguardLock("unLock");
        // unlock the screen
        kl.disableKeyguard();
        // Get the power manager
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // Get lock
        PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE | PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "bright");
        // Acquire the lock
        wl.acquire();

        // The database flag is written before the activity starts, so getCallIn already reports
        // true when the activity first queries it.
        setCallIn(context, true);
        try {
            // Waits 100 ms after the database write before launching; an interrupt only prints the
            // stack trace and the launch still goes ahead.
            Thread.sleep(100);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // Start the calling activity
        Intent intent = new Intent();
        intent.setAction("com.welbefen.call.action.CALLING");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Put extra message to the intent
        intent.putExtra("HOST_IP", mHost);
        intent.putExtra("PORT", mPort);
        intent.putExtra("UDP_PORT", udp_port);
        // Extra keys are case-sensitive: the receiver must read "HOST_IP", "PORT", "UDP_PORT" and
        // "ssrc" exactly as written here.
        intent.putExtra("ssrc", ssrc);
        //Put the value "true" into the shared preference
        SharedFileUtils sfu = new SharedFileUtils(context);
        sfu.putBoolean("isCallIn", true);

        context.startActivity(intent);
        // Release the lock
        wl.release();
    }

    /**
     * Sends a broadcast with no extras for the "called.cancel" action, reaching any receiver
     * registered for that action string.
     */
    public static void CALLCANCEL(Context context)
    {
        Intent intent=new Intent();
        intent.setAction("called.cancel");
        context.sendBroadcast(intent);
    }

    /**
     * Replaces all of tb_house with the given entries, each in the form "houseNo,seq"; for example
     * "A12,3" is stored as House_No "A12" and House_Seq 3.
     */
    public static boolean setHouseNo(Context mContext,String[] houseNos)
    {
        DbHelper dbHelper = new DbHelper(mContext);

        String sql = "delete from tb_house";
        // The old rows are deleted before any entry is parsed, so an entry without a comma
        // (ArrayIndexOutOfBoundsException) or with a non-numeric sequence (NumberFormatException)
        // leaves the table empty.
        dbHelper.executeSQL(sql);

        ContentValues[] contentValues = new ContentValues[houseNos.length];
        for(int i=0;i<houseNos.length;i++)
        {
            ContentValues contentValue = new ContentValues();
            String[] strs = houseNos[i].split(",");
            contentValue.put("House_No", strs[0]);
            contentValue.put("House_Seq", Integer.parseInt(strs[1]));
            contentValues[i]=contentValue;
        }
        // Every row is sent in one insert call, and the count it reports is checked against the
        // input length below.
        int i = dbHelper.insert("tb_house", contentValues);

        if (dbHelper != null)
        {
            dbHelper.close();
        }

        Log.i("sum","sum:"+i);

        // True only when the reported row count equals the number of entries given, e.g. 3 for
        // three entries.
        return (i == houseNos.length);
    }

    /**
     * Returns House_No from the row with the lowest House_Id, or null when the table is empty,
     * since the "" start value is turned into null below.
     */
    public static String getHouseNo(Context mContext)
    {
        String houseNo = "";
        DbHelper dbHelper = new DbHelper(mContext);

        String sql = "select * from tb_house order by House_Id";
        Cursor cursor = dbHelper.queryRaw(sql);
        if (cursor != null)
        {
            while (cursor.moveToNext())
            {
                // Only the first row is read; the loop still runs to the end of the cursor without
                // using the later rows.
                if(cursor.isFirst()==true)
                {
                    houseNo = cursor.getString(cursor.getColumnIndex("House_No"));
                    Log.i("HOUSE_NO",houseNo);
                }
            }
        }

        if (cursor != null)
        {
            cursor.close();
        }

        if (dbHelper != null)
        {
            dbHelper.close();
        }

        if (houseNo.equals(""))
        {
            houseNo = null;
        }

        return houseNo;
    }

    /**
     * Reads House_Seq from the same first row getHouseNo uses, and returns 0 when tb_house has no
     * rows.
     */
    public static int getSeqNo(Context mContext)
    {
        int SeqNo = 0;
        DbHelper dbHelper = new DbHelper(mContext);

        String sql = "select * from tb_house order by House_Id";
        Cursor cursor = dbHelper.queryRaw(sql);
        if (cursor != null)
        {
            while (cursor.moveToNext())
            {
                if(cursor.isFirst()==true)
                {
                    SeqNo = cursor.getInt(cursor.getColumnIndex("House_Seq"));
                    Log.i("SeqNo","SeqNo:"+SeqNo);
                }
            }
        }

        if (cursor != null)
        {
            cursor.close();
        }

        if (dbHelper != null)
        {
            dbHelper.close();
        }

        return SeqNo;
    }

    /**
     * Always writes Enable_DoorBell as 0, so calling this overload resets any earlier
     * setDisableService(true).
     */
    public static boolean setDebugMode(Context mContext, boolean debugMode, String debugServerUrl)
    {
        return setDebugMode(mContext,false,debugMode,debugServerUrl);
    }

    /**
     * Rewrites tb_config as a single row that holds the debug flag, the debug server URL and the
     * door-bell flag together.
     */
    public static boolean setDebugMode(Context mContext,boolean isDisableService, boolean debugMode, String debugServerUrl)
    {
        DbHelper dbHelper = new DbHelper(mContext);

        String sql = "delete from tb_config";
        dbHelper.executeSQL(sql);

        ContentValues contentValue = new ContentValues();
        if(debugMode==true)
        {
            contentValue.put("Enable_DebugMode", 1);
            // The URL is stored in both branches, so turning debug mode off still keeps the last
            // server URL for getDebugServer.
            contentValue.put("Config_DebugMode_Url", debugServerUrl);
        }else{
            contentValue.put("Enable_DebugMode", 0);
            contentValue.put("Config_DebugMode_Url", debugServerUrl);
        }

        if(isDisableService==true)
        {
            // Enable_DoorBell holds 1 when isDisableService is true; getDisableService reads it
            // back the same way.
            contentValue.put("Enable_DoorBell", 1);
        }else{
            contentValue.put("Enable_DoorBell", 0);
        }

        long i = dbHelper.insert("tb_config", contentValue);

        if (dbHelper != null)
        {
            dbHelper.close();
        }

        // Success here means the insert did not report -1.
        return !(i == -1);
    }


    /**
     * Every row is read and the last one the cursor returns decides the result; an empty table
     * gives false.
     */
    public static boolean getDebugMode(Context mContext)
    {
        boolean debugMode = false;
        DbHelper dbHelper = new DbHelper(mContext);

        String sql = "select * from tb_config";
        Cursor cursor = dbHelper.queryRaw(sql);
        if (cursor != null)
        {
            while (cursor.moveToNext())
            {
                int mode = cursor.getInt(cursor.getColumnIndex("Enable_DebugMode"));
                Log.i("debugMode","debugMode:"+debugMode);
                if (mode == 1)
                {
                    debugMode = true;
                }else{
                    debugMode = false;
                }
            }
        }

        if (cursor != null)
        {
            cursor.close();
        }

        if (dbHelper != null)
        {
            dbHelper.close();
        }

        return debugMode;
    }


    /**
     * Updates only Enable_DoorBell in place, keeping the debug columns, on the row whose Config_Id
     * the loop saw last.
     */
    public static boolean setDisableService(Context mContext,boolean isDisableService)
    {
        boolean result = false;

        DbHelper dbHelper = new DbHelper(mContext);

        String sql = "select * from tb_config";
        Cursor cursor = dbHelper.queryRaw(sql);
        // If tb_config has no rows, config_id stays 0 and the update targets Config_Id=0.
        int config_id = 0;
        if (cursor != null)
        {
            while (cursor.moveToNext())
            {
                config_id = cursor.getInt(cursor.getColumnIndex("Config_Id"));
            }

            ContentValues contentValue = new ContentValues();
            if(isDisableService==true)
            {
                contentValue.put("Enable_DoorBell", 1);
            }else{
                contentValue.put("Enable_DoorBell", 0);
            }

            // Config_Id is passed as a bound argument, built by string concatenation, e.g. 5
            // becomes "5".
            long i = dbHelper.update("tb_config", contentValue, "Config_Id=?", new String[]{"" + config_id});

            if (cursor != null)
            {
                cursor.close();
            }

            if (dbHelper != null)
            {
                dbHelper.close();
            }
            if (!(i == -1))
            {
                result = true;
            }
        }

        // False when queryRaw returned no cursor or when update reported -1.
        return result;
    }

    /**
     * Reads Enable_DoorBell from the first row only; 1 means true and any other value, or an empty
     * table, gives false.
     */
    public static boolean getDisableService(Context mContext )
    {
        boolean isDisableService = false;
        DbHelper dbHelper = new DbHelper(mContext);

        String sql = "select * from tb_config";
        Cursor cursor = dbHelper.queryRaw(sql);
        if (cursor != null)
        {
            while (cursor.moveToNext())
            {
                if(cursor.isFirst()==true) {
                    int mode = cursor.getInt(cursor.getColumnIndex("Enable_DoorBell"));
                    Log.i("debugMode", "debugMode:" + isDisableService);
                    if (mode == 1) {
                        isDisableService = true;
                    } else {
                        isDisableService = false;
                    }
                }
            }
        }

        if (cursor != null)
        {
            cursor.close();
        }

        if (dbHelper != null)
        {
            dbHelper.close();
        }

        return isDisableService;
    }

    /**
     * The built-in URL is returned only when tb_config has no rows; otherwise the first row's
     * Config_Debug_Mode_Url is returned as stored.
     */
    public static String getDebugServer(Context mContext)
    {
        String debugModeUrl = "http://guard.example:2222";
        DbHelper dbHelper = new DbHelper(mContext);

        String sql = "select * from tb_config";
        Cursor cursor = dbHelper.queryRaw(sql);
        if (cursor != null)
        {
            while (cursor.moveToNext())
            {
                if(cursor.isFirst()==true)
                {
                    debugModeUrl = cursor.getString(cursor.getColumnIndex("Config_DebugMode_Url"));
                    Log.i("debugModeUrl", "debugModeUrl:" + debugModeUrl);
                }
            }
        }

        if (cursor != null)
        {
            cursor.close();
        }

        if (dbHelper != null)
        {
            dbHelper.close();
        }

        return debugModeUrl;
    }

    /**
     * Appends a new run row instead of replacing one, with Debug_Mode 1 and Debug_Count 0; this
     * new row has the highest Debug_Id, so it becomes the one the other auto-test methods work on.
     */
    public static boolean setAutoTestMode(Context mContext)
    {
        DbHelper dbHelper = new DbHelper(mContext);

        ContentValues contentValue = new ContentValues();

        contentValue.put("Debug_Mode", 1);
        contentValue.put("Debug_Count", 0);

        long i = dbHelper.insert("tb_debug_info", contentValue);

        if (dbHelper != null)
        {
            dbHelper.close();
        }

        return !(i == -1);
    }

    /**
     * Sets Debug_Mode to 0 on the newest run only; earlier run rows are left as they are.
     */
    public static boolean setAutoTestModeDisable(Context mContext)
    {
        boolean result = false;
        DbHelper dbHelper = new DbHelper(mContext);

        // Descending order puts the highest Debug_Id first, which is why the isFirst checks below
        // pick the newest run.
        String sql = "select * from tb_debug_info order by Debug_Id desc";
        Cursor cursor = dbHelper.queryRaw(sql);
        // With no run rows, debug_id stays 0 and the update targets Debug_Id=0.
        int debug_id = 0;
        if (cursor != null)
        {
            while (cursor.moveToNext())
            {
                if(cursor.isFirst()==true)
                {
                    debug_id = cursor.getInt(cursor.getColumnIndex("Debug_Id"));
                }
            }

            ContentValues contentValue = new ContentValues();

            contentValue.put("Debug_Mode", 0);
            long i = dbHelper.update("tb_debug_info", contentValue, "Debug_Id=?", new String[]{"" + debug_id});
            cursor.close();

            if (dbHelper != null)
            {
                dbHelper.close();
            }

            if (!(i == -1))
            {
                result = true;
            }
        }



        return result;
    }

    /**
     * Reports whether the newest run still has Debug_Mode 1; false when there are no runs.
     */
    public static boolean getAutoTestMode(Context mContext)
    {
        boolean debug_mode = false;
        DbHelper dbHelper = new DbHelper(mContext);

        String sql = "select * from tb_debug_info order by Debug_Id desc";
        Cursor cursor = dbHelper.queryRaw(sql);
        if (cursor != null)
        {
            while (cursor.moveToNext())
            {
                if(cursor.isFirst()==true)
                {
                    int mode = cursor.getInt(cursor.getColumnIndex("Debug_Mode"));
                    Log.i("debugMode","debugMode:"+debug_mode);
                    if (mode == 1)
                    {
                        debug_mode = true;
                    }else{
                        debug_mode = false;
                    }
                }
            }
        }

        if (cursor != null)
        {
            cursor.close();
        }

        if (dbHelper != null)
        {
            dbHelper.close();
        }

        return debug_mode;
    }

    /**
     * Adds one to the stored count of the newest run: a stored Debug_Count of 4 becomes 5. The new
     * value is computed only from the stored count.
     */
    public static boolean setAutoTestCount(Context mContext,int count)
    {
        boolean result = false;
        DbHelper dbHelper = new DbHelper(mContext);

        String sql = "select * from tb_debug_info order by Debug_Id desc";
        Cursor cursor = dbHelper.queryRaw(sql);
        int debug_id = 0;
        int counts = 0;
        if (cursor != null)
        {
            while (cursor.moveToNext())
            {
                if(cursor.isFirst()==true)
                {
                    debug_id = cursor.getInt(cursor.getColumnIndex("Debug_Id"));
                    counts = cursor.getInt(cursor.getColumnIndex("Debug_Count"));
                    Log.e("debug_id","debug_id="+debug_id);
                }
            }

            ContentValues contentValue = new ContentValues();

            // Reading and then writing the count are two separate steps, so two calls running at
            // the same time can both read 4 and both write 5.
            contentValue.put("Debug_Count", counts+1);
            long i = dbHelper.update("tb_debug_info", contentValue, "Debug_Id=?", new String[]{"" + debug_id});

            if (cursor != null)
            {
                cursor.close();
            }

            if (dbHelper != null)
            {
                dbHelper.close();
            }

            if (!(i == -1))
            {
                result = true;
            }
        }



        return result;
    }

    /**
     * Returns 0 when queryRaw gives no cursor or tb_debug_info is empty.
     */
    public static int getAutoTestCount(Context mContext)
    {
        int counts = 0;
        DbHelper dbHelper = new DbHelper(mContext);

        String sql = "select * from tb_debug_info order by Debug_Id desc";
        Cursor cursor = dbHelper.queryRaw(sql);
        if (cursor != null)
        {
            // The newest run's count, the one setAutoTestCount raises.
            if (cursor.moveToFirst())
            {
                counts = cursor.getInt(cursor.getColumnIndex("Debug_Count"));
            }
            cursor.close();
        }

        dbHelper.close();

        return counts;
    }

    /**
     * Appends one tb_auto_test_history row tagged with the newest run's Debug_Id, so each call
     * records one event for getAutoTestHistory to group.
     */
    public static boolean setAutoTestHistory(Context mContext)
    {
        boolean result = false;
        DbHelper dbHelper = new DbHelper(mContext);

        String sql = "select * from tb_debug_info order by Debug_Id desc";
        Cursor cursor = dbHelper.queryRaw(sql);
        int debug_id = 0;
        if (cursor != null)
        {
            while (cursor.moveToNext())
            {
                if(cursor.isFirst()==true)
                {
                    debug_id = cursor.getInt(cursor.getColumnIndex("Debug_Id"));
                    Log.e("debug_id","debug_id="+debug_id);
                }
            }

            ContentValues contentValue = new ContentValues();

            // Only Debug_Id is set here; any other column of the history row gets whatever value
            // the table definition provides.
            contentValue.put("Debug_Id", debug_id);

            long i = dbHelper.insert("tb_auto_test_history", contentValue);

            if (cursor != null)
            {
                cursor.close();
            }

            if (dbHelper != null)
            {
                dbHelper.close();
            }

            if (!(i == -1))
            {
                result = true;
            }
        }



        return result;
    }

    /**
     * Empties both auto-test tables and resets their AUTOINCREMENT counters.
     */
    public static void clearAutoTestHistory(Context mContext)
    {
        DbHelper dbHelper = new DbHelper(mContext);

        String sql = "delete from tb_debug_info";
        dbHelper.executeSQL(sql);

        sql = "delete from tb_auto_test_history";
        dbHelper.executeSQL(sql);


        ContentValues vl = new ContentValues();
        vl.put("seq", 0);

        // SQLite stores the highest used AUTOINCREMENT id in sqlite_sequence; setting seq to 0
        // makes the next setAutoTestMode row get Debug_Id 1 again.
        dbHelper.update("sqlite_sequence", vl, "name = ?", new String[]{"tb_debug_info"});
        dbHelper.update("sqlite_sequence", vl, "name = ?", new String[]{"tb_auto_test_history"});
        dbHelper.close();
    }

    /**
     * Returns an open cursor that the caller must close; it holds one row per run.
     */
    public static Cursor getAutoTestHistory(Context mContext)
    {

        DbHelper dbHelper = new DbHelper(mContext);

        // Total is Debug_Id times the number of history rows in the group, e.g. run 3 with 4 rows
        // gives 12. The ungrouped datetime column comes from one row of the group, as SQLite does
        // for a bare column.
        String sql = "select sum(Debug_Id) as Total, AUTO_TEST_HISTORY_DATETIME , Debug_Id from tb_auto_test_history " +
                "GROUP BY (Debug_Id) order by Auto_Test_History_Datetime asc";
        Cursor cursor = dbHelper.queryRaw(sql);

        return cursor;
    }

    /**
     * Returns an open cursor over every history row of one run, newest first; the caller must
     * close it.
     */
    public static Cursor getAutoTestHistoryList(Context mContext , int id){
        DbHelper dbHelper = new DbHelper(mContext);

        // id is an int, so concatenating it can only add digits and a minus sign to the SQL.
        String sql = "select * from tb_auto_test_history where Debug_Id = " + id +" order by Auto_Test_History_Datetime desc ";
        Cursor cursor = dbHelper.queryRaw(sql);

        return cursor;
    }

    /**
     * Removes the four hyphens from a random UUID, which sit at positions 8, 13, 18 and 23, giving
     * 32 hex characters; for example 123e4567-e89b-12d3-a456-426614174000 becomes
     * 123e4567e89b12d3a456426614174000.
     */
    public static String getUUID()
    {
        String s = UUID.randomUUID().toString();
        return s.substring(0,8)+s.substring(9,13)+s.substring(14,18)+s.substring(19,23)+s.substring(24);
    }

    public static String[] getUUID(int number)
    {
        // A count of zero or below gives null, not an empty array.
        if(number<1)
        {
            return null;
        }
        String[] ss=new String[number];
        // Each entry comes from its own getUUID call, so the strings are independent random
        // values.
        for(int i=0;i<number;i++)
        {
            ss[i]=getUUID();
        }
        return ss;
    }


    /**
     * True only when there is an active network that reports isConnected and whose state is
     * CONNECTED; no service or no active network gives false.
     */
    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager conManager = (ConnectivityManager) context.getSystemService(
                Context.CONNECTIVITY_SERVICE);
        if (null != conManager) {
            NetworkInfo networkInfo = conManager.getActiveNetworkInfo();
            if (networkInfo != null && networkInfo.isConnected()) {
                if (networkInfo.getState() == NetworkInfo.State.CONNECTED) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 检测网络是否连接
     */
    public boolean isNetworkConnected2(Context context) {
        if (context != null) {
            ConnectivityManager mConnectivityManager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
            if (mNetworkInfo != null) {
                return mNetworkInfo.isAvailable();
            }
        }
        return false;
    }

    /**
     * 在wifi连接时判断是否连接
     */
    public boolean isWifiConnected(Context context) {
        if (context != null) {
            ConnectivityManager mConnectivityManager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo mWiFiNetworkInfo = mConnectivityManager
                    .getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            if (mWiFiNetworkInfo != null) {
                return mWiFiNetworkInfo.isAvailable();
            }
        }
        return false;
    }

    /**
     * 在手机连接判断是否连接
     */
    public boolean isMobileConnected(Context context) {
        if (context != null) {
            ConnectivityManager mConnectivityManager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo mMobileNetworkInfo = mConnectivityManager
                    .getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            if (mMobileNetworkInfo != null) {
                return mMobileNetworkInfo.isAvailable();
            }
        }
        return false;
    }

    /**
     * 获取连接类型
     *
     * @return 类型
     */
    public static int getConnectedType(Context context) {
        if (context != null) {
            ConnectivityManager mConnectivityManager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
            if (mNetworkInfo != null && mNetworkInfo.isAvailable()) {
                return mNetworkInfo.getType();
            }
        }
        return -1;
    }
    /**
     * Resolves the server host name and returns the last address in the list, or the fixed
     * fallback IP when resolution fails.
     */
    public static String getServerIP( )
    {
        String hostIP = "203.0.113.32";
        try {
            // This is a blocking DNS lookup; on the main thread Android throws
            // NetworkOnMainThreadException, which the empty catch below absorbs, so the fallback
            // is returned.
            InetAddress[] myServer = InetAddress.getAllByName("guard.example");
            for (int i = 0; i < myServer.length; i++)
            {
                Log.i("getServerIP", "" + myServer[i].getHostAddress());
                // Each pass overwrites hostIP, so with several A or AAAA records the last one
                // wins, whatever the resolver's order.
                hostIP = myServer[i].getHostAddress();
            }
        } catch (Exception e) {

        }
        return hostIP;
    }

    /**
     * Same lookup as getServerIP with a different fallback address, logging at error level.
     */
    public static String getDomainServerIP( )
    {
        String hostIP = "203.0.113.2";
        try {
            InetAddress[] myServer = InetAddress.getAllByName("guard.example");
            for (int i = 0; i < myServer.length; i++)
            {
                Log.e("getServerIP","" + myServer[i].getHostAddress());
                hostIP = myServer[i].getHostAddress();
            }
        } catch (Exception e) {
        }
        return hostIP;
    }

    /**
     * Replaces tb_config_domain with one row holding the given IP string; getDomainIP reads it
     * back.
     */
    public static boolean setDomainIP(Context mContext,String hostip)
    {
        DbHelper dbHelper = new DbHelper(mContext);

        String sql = "delete from tb_config_domain";
        dbHelper.executeSQL(sql);

        ContentValues contentValues = new ContentValues();

        contentValues.put("Domain_Ip", hostip);

        long i = dbHelper.insert("tb_config_domain", contentValues);

        if (dbHelper != null)
        {
            dbHelper.close();
        }

        return !(i == -1);
    }

    /**
     * The last row the cursor returns wins; an empty table gives null, never an empty string.
     */
    public static String getDomainIP(Context mContext)
    {
        String hostip="" ;
        DbHelper dbHelper = new DbHelper(mContext);

        String sql = "select * from tb_config_domain order by Domain_Id";
        Cursor cursor = dbHelper.queryRaw(sql);
        if (cursor != null)
        {
            while (cursor.moveToNext())
            {
                hostip = cursor.getString(cursor.getColumnIndex("Domain_Ip"));
                Log.e("getDomainIP() hostip",hostip);
            }
        }

        if (cursor != null)
        {
            cursor.close();
        }

        if (dbHelper != null)
        {
            dbHelper.close();
        }

        if (hostip.equals(""))
        {
            hostip = null;
        }

        return hostip;
    }

    /**
     * Both call-flag methods lock the class, so a getCallIn in this process cannot run between the
     * delete and the insert and see an empty table.
     */
    public synchronized static boolean setCallIn(Context mContext,boolean isCallIn)
    {
        DbHelper dbHelper = new DbHelper(mContext);

        String sql = "delete from tb_call";
        dbHelper.executeSQL(sql);

        ContentValues contentValue = new ContentValues();
        if(isCallIn==true)
        {
            contentValue.put("Is_Call_In",1);
        }else{
            contentValue.put("Is_Call_In", 0);
        }
        long i = dbHelper.insert("tb_call", contentValue);

        if (dbHelper != null)
        {
            dbHelper.close();
        }

        Log.d("sum", "sum:"+i);

        // True when the insert did not report -1; the flag is then 1 for true and 0 for false.
        return !(i == -1);
    }

    /**
     * The last row decides; no rows or a stored 0 gives false, and any non-zero value gives true.
     */
    public synchronized static boolean getCallIn(Context mContext)
    {
        int isCallIn = 0;
        DbHelper dbHelper = new DbHelper(mContext);

        String sql = "select * from tb_call order by Call_Id";
        Cursor cursor = dbHelper.queryRaw(sql);
        if (cursor != null)
        {
            while (cursor.moveToNext())
            {
                isCallIn = cursor.getInt(cursor.getColumnIndex("Is_Call_In"));
                Log.e("isCallIn","isCallIn:"+isCallIn);
            }
        }

        if (cursor != null)
        {
            cursor.close();
        }

        if (dbHelper != null)
        {
            dbHelper.close();
        }

        if(isCallIn==0)
        {
            return false;
        }else{
            return true;
        }
    }


    /**
     * 获取SD卡路径
     */
    public static String getSDPath() {
        File sdDir = null;
        boolean sdCardExist = Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED); // 判断sd卡是否存在
        if (sdCardExist) {
            sdDir = Environment.getExternalStorageDirectory();// 获取根目录
            return sdDir.toString();

        }
        return null;
    }

    /**
     * 在SD卡上创建目录
     */
    public static File createDirInSdDir(String dirName) throws IOException {
        // When storage is not mounted, getSDPath gives null and new File(null) throws
        // NullPointerException before makeDir runs.
        File sdDir = new File(CommonUtils.getSDPath());
        File createDir = makeDir(sdDir, dirName);
        return createDir;
    }

    /**
     * 在任意已存在的目录下创建文件夹
     */
    public static File makeDir(File baseDir, String newDirName) throws IOException {
        File newDir = new File(baseDir, newDirName);
        if (newDir.exists() == false) {
            if (newDir.mkdirs() == false) {
                // Thrown when mkdirs reports false, for example when there is no write permission
                // for the parent directory.
                throw new IOException("Unable to make dir.");
            }
        }
        return newDir;
    }
}
