/*
 * Repeatedly shows one message as a long toast from a background thread until a newer session id
 * replaces it or its time budget runs out. Each loop pass takes Global.infoToastLock and checks
 * the session id and the remaining Global.infoToastTimeout. It then posts a Runnable to the main
 * looper that builds and shows the toast, subtracts one durationNormal from the timeout, and
 * sleeps outside the lock.
 */
package com.evmenex.droidsender.delegate;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.widget.Toast;

class InfoToastThread extends Thread
{
	private final Context ctx;
	private final View view;
	private final String msg;

	private final int sessId;
	private final int gravity;
	private final int dx;
	private final int dy;
	InfoToastThread(int sessionId, Context context, String message, View v, int xy_gravity, int dist_x, int dist_y)
	{
		this.sessId = sessionId;
		this.ctx = context;
		this.msg = message;
		this.view = v;    	       	    	    
		this.gravity = xy_gravity;
		this.dx = dist_x;
		this.dy = dist_y;
	}
	@Override
	public void run()
	{
		// re-show the toast every durationNormal until the session changes or the timeout runs out
		while(true)
		{
			Global.infoToastLock.lock();
			if(this.sessId != Global.infoToastSessionId
			|| Global.infoToastTimeout < Global.durationNormal)
			{
				Global.infoToastLock.unlock();
				break;
			}
			try
			{
				Handler toastHandler = new Handler(ctx.getMainLooper());
				toastHandler.post(new Runnable()
				{
					@Override
					public void run()
					{
						Global.infoToastLock.lock();
						try
						{

							// Rechecked on the main thread because the session id can change
							// between posting this Runnable and its running.
							if(sessId == Global.infoToastSessionId)
							{
								Global.infoToast = Toast.makeText(ctx, msg, Toast.LENGTH_LONG);
								if(view!=null)
								{
									try
									{
										Global.infoToast.setGravity(gravity, dx, dy);
										Global.infoToast.setView(view); 
									}
									catch (Exception e)
									{
									}
								}
								Global.infoToast.show();
							}
						}
						catch (Exception e){}
						Global.infoToastLock.unlock();
					}
				});
			}
			catch (Exception e){}
			// For example, a timeout of three durationNormal passes the check three times, so the
			// toast is shown three times before the timeout reaches zero and the loop ends.
			Global.infoToastTimeout = Global.infoToastTimeout - Global.durationNormal;
			Global.infoToastLock.unlock();
			Global.do_sleep(Global.durationNormal-100);
		}
	}
}
