/*
 * Handles the device-boot broadcast and a set of app-specific actions. On boot it only launches
 * the home activity, and only for a package name with a given prefix. Every other action needs a
 * running SenderService and an "accessid" extra equal to SenderService._update.ID. It then either
 * signals exit to the home activity, restarts the mirror service, or forwards a mark-screen
 * command to the remote screen activity's native view. All failures are discarded silently.
 */
package com.evmenex.droidsender;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.evmenex.droidsender.delegate.Global;

public class SenderReceiver extends BroadcastReceiver {

	/**
	 * The custom actions below are matched by exact string equality in onReceive, and each of them
	 * also needs the "accessid" extra.
	 */
	public static final String BOOT_ACTION = Intent.ACTION_BOOT_COMPLETED;
	public static final String EXIT_ACTION = "com.evmenex.droidsender.EXIT_PROC";
	public static final String RESTART_ACTION = "com.evmenex.droidsender.RESTART_MIRRORSERV";
	public static final String MARKSCREEN_START_ACTION = "com.evmenex.droidsender.MARKSCREEN_START";
	public static final String MARKSCREEN_SETPEN_ACTION = "com.evmenex.droidsender.MARKSCREEN_SETPEN";
	public static final String MARKSCREEN_SETTYPE_ACTION = "com.evmenex.droidsender.MARKSCREEN_SETTYPE";
	public static final String MARKSCREEN_BACK_ACTION = "com.evmenex.droidsender.MARKSCREEN_BACK";
	public static final String MARKSCREEN_CLEAR_ACTION = "com.evmenex.droidsender.MARKSCREEN_CLEAR";
	public static final String MARKSCREEN_END_ACTION = "com.evmenex.droidsender.MARKSCREEN_END";
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String act = intent.getAction();
		if(act==null)
			return;
		
		if (act.equals(BOOT_ACTION))
		{
			try {
				String pkg = context.getPackageName();
				// Only a package name starting with this prefix opens the home activity at boot;
				// any other package does nothing. The boot branch always returns here, so it never
				// reaches the access check below.
				if(pkg.startsWith("com.evmenex.droidsender_RM"))
				{
					Log.i(Global.LOGTAG, "SenderReceiver(starting homeactivity)");
					Intent i = new Intent(context, HomeTabActivity.class);
					// A receiver is no activity, so the home activity starts in a task of its own.
					i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(i);
				}
			} catch (Exception e) {
				;
			}
			return;
		}

		try {
			// Until the sender service reports it has started, every non-boot action is dropped
			// after this log line.
			if(!SenderService.servStarted)
			{
				Log.i(Global.LOGTAG, "SenderReceiver(RESTART homeactivity)");
				return;
			}
			
			String _aid = intent.getStringExtra("accessid");
			if(_aid==null)
				return;
			
			// A missing or different ID drops the broadcast silently, so only a sender that holds
			// this ID reaches the branches below.
			if(!_aid.equals(SenderService._update.ID))
				return;

			if(act.equals(EXIT_ACTION))
			{
				// Exit is only signalled, as a fixed message code to the home activity's handler,
				// and only when both that context and that handler are set.
				if(SenderApplication.HomeTabActivityCtx!=null)
					if(SenderApplication.HomeTabActivityHandler!=null)
			    		SenderApplication.HomeTabActivityHandler.sendEmptyMessage(24581);
			}
			else if(act.equals(RESTART_ACTION))
			{
				// The restart is requested first. If the home activity exists, it is then told the
				// mirror is not ready through SendMirrorReadyBroadcast(false).
				SenderService.requestRestartMirrorService(0, 0);
				if(SenderApplication.HomeTabActivityCtx!=null)
				{
					HomeTabActivity _ctx = (HomeTabActivity) SenderApplication.HomeTabActivityCtx;
					_ctx.SendMirrorReadyBroadcast(false);
				}
			}
			else if(act.equals(MARKSCREEN_START_ACTION))
			{
		        // Each mark-screen action runs only while a remote screen activity exists and
		        // is_Playing2 is true; otherwise it is dropped. Start sends "markstart" and turns
		        // on both cursor direct mode and mark-screen mode.
		        if(SenderApplication.RemoteScreenCtx!=null
		        		&& ((RemoteScreenActivity)SenderApplication.RemoteScreenCtx).is_Playing2())
		        {
		        	((RemoteScreenActivity)SenderApplication.RemoteScreenCtx).sDNativeView.pc(
		        			((RemoteScreenActivity)SenderApplication.RemoteScreenCtx).sDNativeView.mReceiver
		        			,"markstart", "");
		        	((RemoteScreenActivity)SenderApplication.RemoteScreenCtx).CURSOR_DIRECT_MODE = true;
					((RemoteScreenActivity)SenderApplication.RemoteScreenCtx).mMarkScreenMode = true;
      	        }
			}
			else if(act.equals(MARKSCREEN_SETPEN_ACTION))
			{
				// Missing extras fall back to defaults, so a bare SETPEN broadcast sends
				// "col=16711680/wid=3". The values are passed on as strings with no parsing or
				// range check.
				String col = intent.getStringExtra("color");
				if(col==null)
					col = "16711680"; //0xFF0000
				String wid = intent.getStringExtra("width");
				if(wid==null)
					wid = "3";
		        if(SenderApplication.RemoteScreenCtx!=null
		        		&& ((RemoteScreenActivity)SenderApplication.RemoteScreenCtx).is_Playing2())
		        {
		        	((RemoteScreenActivity)SenderApplication.RemoteScreenCtx).sDNativeView.pc(
		        			((RemoteScreenActivity)SenderApplication.RemoteScreenCtx).sDNativeView.mReceiver
		        			,"marksetpen", "col="+col+"/wid="+wid);
      	        }
			}
			else if(act.equals(MARKSCREEN_SETTYPE_ACTION))
			{
				// A missing type becomes "line", which gives the argument "type=line".
				String type = intent.getStringExtra("type");
				if(type==null)
					type = "line";
		        if(SenderApplication.RemoteScreenCtx!=null
		        		&& ((RemoteScreenActivity)SenderApplication.RemoteScreenCtx).is_Playing2())
		        {
		        	((RemoteScreenActivity)SenderApplication.RemoteScreenCtx).sDNativeView.pc(
		        			((RemoteScreenActivity)SenderApplication.RemoteScreenCtx).sDNativeView.mReceiver
		        			,"marksettype", "type="+type);
      	        }
			}
			else if(act.equals(MARKSCREEN_BACK_ACTION))
			{
		        if(SenderApplication.RemoteScreenCtx!=null
		        		&& ((RemoteScreenActivity)SenderApplication.RemoteScreenCtx).is_Playing2())
		        {
		        	((RemoteScreenActivity)SenderApplication.RemoteScreenCtx).sDNativeView.pc(
		        			((RemoteScreenActivity)SenderApplication.RemoteScreenCtx).sDNativeView.mReceiver
		        			,"markback", "");
      	        }
			}
			else if(act.equals(MARKSCREEN_CLEAR_ACTION))
			{
		        if(SenderApplication.RemoteScreenCtx!=null
		        		&& ((RemoteScreenActivity)SenderApplication.RemoteScreenCtx).is_Playing2())
		        {
		        	((RemoteScreenActivity)SenderApplication.RemoteScreenCtx).sDNativeView.pc(
		        			((RemoteScreenActivity)SenderApplication.RemoteScreenCtx).sDNativeView.mReceiver
		        			,"markclear", "");
		        }
			}
			else if(act.equals(MARKSCREEN_END_ACTION))
			{
				// End undoes start. Direct mode goes back to CURSOR_DIRECT_MODE_SAVED rather than
				// to false, and mark-screen mode is cleared.
				if(SenderApplication.RemoteScreenCtx!=null
		        		&& ((RemoteScreenActivity)SenderApplication.RemoteScreenCtx).is_Playing2())
		        {
		        	((RemoteScreenActivity)SenderApplication.RemoteScreenCtx).sDNativeView.pc(
		        			((RemoteScreenActivity)SenderApplication.RemoteScreenCtx).sDNativeView.mReceiver
		        			,"markend", "");
		        	((RemoteScreenActivity)SenderApplication.RemoteScreenCtx).CURSOR_DIRECT_MODE = ((RemoteScreenActivity)SenderApplication.RemoteScreenCtx).CURSOR_DIRECT_MODE_SAVED;
					((RemoteScreenActivity)SenderApplication.RemoteScreenCtx).mMarkScreenMode = false;
      	        }
			}
		} catch (Throwable t) {
			// Any throwable, including a failed cast of a stored context, is swallowed, so the
			// receiver returns normally.
			;
		}
	}

}
