/*
 * Broadcast receiver that keeps the KeepAliveService connection alive by asking it to send pings.
 * On a connectivity change or a user unlock it sends one ping at once, but only if
 * KeepAliveService is already running. On the repeating "loogloop" alarm it either stops the
 * request server, when the user has disabled the service, or sends a ping at most once per five
 * minutes, using a timestamp kept in SharedFileUtils. SetLongLoopAlarm schedules that alarm and
 * CancelLongLoopAlarm removes it; both must build the same intent for the cancel to match.
 */
package com.welbefen.call.service;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.util.Log;

import com.welbefen.call.utlis.CommonUtils;
import com.welbefen.call.utlis.Constants;
import com.welbefen.call.utlis.SharedFileUtils;

import java.util.List;

public class StaticAlarm extends BroadcastReceiver{  
    private final String TAG = StaticAlarm.class.getName() ;
    @Override  
    public void onReceive(Context context, Intent intent)   
    {  	
    	/*
    	 * LoopLoop 这里是不停地循环执行(定期唤醒且被系统kill了)
    	 */
    	
    	/* networkChange  */ 
    	
    	if (intent==null || intent.getAction()==null) {
			return ;
		}
    	
    	Log.e(TAG, "ACTION:"+intent.getAction() );
    	KeepAliveService.log("ACTION:"+intent.getAction());
    	
    	// Connectivity and unlock events ping with no five-minute throttle and do not update
    	// lastPingTime; if KeepAliveService is not running, nothing is sent and nothing starts it.
    	if (intent.getAction().equals("android.net.conn.CONNECTIVITY_CHANGE") || intent.getAction().equals(Intent.ACTION_USER_PRESENT)) {

    		ActivityManager activityManager = (ActivityManager) context.getApplicationContext().getSystemService(
    				Context.ACTIVITY_SERVICE);
    		List<ActivityManager.RunningServiceInfo> serviceList = activityManager
    				.getRunningServices(Integer.MAX_VALUE);

    		
    		Intent servIntent = new Intent() ;
    			
    		// One servIntent is reused, and a ping goes out for each running-service entry whose
    		// class name matches KeepAliveService.
    		for (ActivityManager.RunningServiceInfo serviceInfo : serviceList) {
				if (KeepAliveService.class.getName().equals(serviceInfo.service.getClassName()))
				{
					KeepAliveService.log("服务正在运行中...");
					
					servIntent.setAction("com.welbefen.call.SENDCMD");
					servIntent.putExtra("cmd", Constants.OUTGO_PING);
					context.sendBroadcast(servIntent);
				}

			}
		}
    	
    	
    	// The disabled check takes priority: while CommonUtils reports the service disabled, no
    	// ping is sent and the server is told to stop on every alarm tick.
    	if (intent.getAction().equals("com.welbefen.call.alarm.loogloop"))
    	{
    		/*disableService 服务被手机用户禁止启动*/
    		if (CommonUtils.getDisableService(context))
    		{
    			Log.e(TAG, "服务被禁止启动");
    			
    			// A partial wake lock keeps the CPU awake while the stop request is issued, and it
    			// is released right after.
    			PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
    			PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "");
    			wl.acquire();
    			
    			KeepAliveService.actionStopRequestServer(context) ;
    			wl.release();	
    		}
    		
    		else
    		{
    			ActivityManager activityManager = (ActivityManager) context.getApplicationContext().getSystemService(
    					Context.ACTIVITY_SERVICE);
    			List<ActivityManager.RunningServiceInfo> serviceList = activityManager
    					.getRunningServices(Integer.MAX_VALUE);
    				
    			for (ActivityManager.RunningServiceInfo serviceInfo : serviceList) {
    				if (KeepAliveService.class.getName().equals(serviceInfo.service.getClassName()))
    				{
    					KeepAliveService.log("服务正在运行中...");
    					
    					SharedFileUtils fileUtils = new SharedFileUtils(context) ;
    					
    					// The value is written only further down, after a throttled ping has been
    					// sent.
    					long lastPingTime = fileUtils.getLong("lastPingTime") ;
    					long currentTime = System.currentTimeMillis() ;
    					
    					KeepAliveService.log("lastPingTime:"+lastPingTime+"   currentTime:"+currentTime);
    					KeepAliveService.log("currentTime-lastPingTime="+(currentTime-lastPingTime)/1000);  				
    					
    					Log.e(TAG, "lastPingTime:"+lastPingTime+"   currentTime:"+currentTime);
    					Log.e(TAG, "currentTime-lastPingTime="+ (currentTime-lastPingTime)/1000);  	
    					
    					//(currentTime-lastPingTime)/60000   把毫秒转化为分钟
    					if ((currentTime-lastPingTime)/60000 >= 5)   //距上次发送已满五分钟则发送
    					{
    						Intent servIntent = new Intent() ;
    						
    						servIntent.setAction("com.welbefen.call.SENDCMD");
    						servIntent.putExtra("cmd", Constants.OUTGO_PING);
    						context.sendBroadcast(servIntent);
    						
    						// Saved only after sending, so the next five-minute window starts from
    						// this ping.
    						fileUtils.putLong("lastPingTime", currentTime) ;
    					}

    				}
    			}  			
    		} 		
    	}
    } 
	
    /***
     * 启动
     * @param context
     * @param repeat_time
     */
    public void SetLongLoopAlarm(Context context,long repeat_time)
    {    	    	
    	AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    	
    	Intent i = new Intent(context, StaticAlarm.class);
    	i.setAction("com.welbefen.call.alarm.loogloop") ;
    	// Request code 0 and flags 0 mean that the same component and action give back the same
    	// PendingIntent, so a second call replaces the earlier alarm rather than adding another.
    	PendingIntent pi = PendingIntent.getBroadcast(context, 0, i, 0);
    	
    	/**
    	 * 第一个参数type（int类型) 表示的是alarm的类型，其取值有以下五种： 
    	 * ELAPSED_REALTIME: 采用相对时间，系统唤醒并不会唤醒cpu. 
    	 * ELAPSED_REALTIME_WAKEUP(常用): 采用相对时间，系统唤醒时唤醒cpu. 
    	 * RTC: 采用绝对时间，系统唤醒并不会唤醒cpu. 
    	 * RTC_WAKEUP：采用绝对时间，系统唤醒时唤醒cpu. 
    	 * POWER_OFF_WAKEUP: 不管什么时间，系统休眠状态，断电～～，也会唤醒cpu.
    	 * */
    	
        long systemTime = System.currentTimeMillis() ;
        
        // First fires now on the wall clock, then every 15000 ms, and RTC_WAKEUP wakes the device
        // for each tick.
        am.setRepeating(AlarmManager.RTC_WAKEUP, systemTime, 15 *1000, pi);
    } 
    
    
    public void CancelLongLoopAlarm(Context context)
    {
    	// Component, action and request code must equal those in SetLongLoopAlarm, or cancel finds
    	// no matching alarm.
    	Intent intent = new Intent(context, StaticAlarm.class);
    	intent.setAction("com.welbefen.call.alarm.loogloop");
    	PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent, 0);
    	AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    	alarmManager.cancel(sender);	
    }  	
}
