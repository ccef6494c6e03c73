/*
 * Shows a short text message with an icon, either as an overlay window added through
 * WindowManager, as a plain Toast, or through Global.displayToastStd when overlay permission is
 * missing. Show picks a position from a 3x3 grid and reuses the inflated view unless the position,
 * the full-screen flag or the rotation changed. It then starts a countdown runnable that re-runs
 * every tickdelay ms and calls Hide when the time runs out. All state is static and shared between
 * calls.
 */
package com.evmenex.droidsender;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evmenex.droidsender.delegate.Global;

public class SenderToast {

	/**
	 * Show and the countdown runnable both run under this lock; Hide takes no lock itself.
	 */
	private static final Object toastLock = new Object();
	private static Handler handler = null;
	
	private static boolean	  mShowToastStd = false;
	private static int        mToastStdSessId = -1;
	
	private static WindowManager winMgr = null;
	private static LayoutParams winParam = null;
	private static boolean      _is_shown = false;
	private static Toast last_toast = null;
	private static int  last_screen_pos  = -1;
	private static boolean  last_full_screen = false;
	private static int  last_rotation = -1;
	/**
	 * Countdown step and remaining time, in ms. Show reloads timeout from delay_ms, and each tick
	 * subtracts tickdelay.
	 */
	private static int tickdelay=500;
	private static int timeout=0;
	
	private static Runnable toastThread = new Runnable(){
		
		@Override
		public void run()
		{
			synchronized ( toastLock ) {
				try {
					// Time is subtracted before the check. With delay_ms 3000 the ticks leave
					// 2500, 2000, 1500, 1000, 500 and then 0, so Hide runs on the sixth tick,
					// about 3000 ms after Show.
					timeout -= tickdelay;
					if(last_toast!=null && timeout > 0)
					{
						last_toast.getView();
						// Overlay windows stay on screen; plain toasts need re-showing
						if(winMgr==null || winParam==null)
						{
							last_toast.show();
						}
						handler.postDelayed(toastThread, tickdelay);
					}
					else
					{
						Hide();
					}
				} catch(Exception ex) {
					Hide();
				}
			}
		}
	};
	
	public static void Hide()
	{
		try {
			// In standard-toast mode the saved session id goes back to Global.displayToastStd with
			// a null context and empty text.
			if(mShowToastStd)
			{
				Global.displayToastStd(mToastStdSessId, null, "", 0, null, 0, 0, 0);
			}
			
			if(last_toast!=null)
			{
				// The same winMgr/winParam test as in Show decides how the view is removed:
				// removeView for the overlay, cancel for a plain toast.
				if(winMgr!=null && winParam!=null)
				{
					View v = last_toast.getView();
					winMgr.removeView(v);
				}	
				else 
				{
					last_toast.cancel();
				}
			}
		} catch(Exception ex) {
			
		}

		// This is reset even when removal fails, so the next Show tries to add the view again.
		_is_shown = false;
	}
	
	public static void Show(Context ctx, int screen_pos, boolean full_screen, String txt, int delay_ms)
	{
		// The handler, window manager and layout params are created once, on the first call.
		// winParam exists whenever a window manager was obtained, which selects the overlay path.
		if(handler==null)
			handler = new Handler(ctx.getMainLooper());
		if(winMgr==null)
			winMgr = (WindowManager)ctx.getSystemService(Context.WINDOW_SERVICE);
		if(winMgr!=null && winParam==null)
			winParam = new LayoutParams();
		
		synchronized ( toastLock ) {
			mShowToastStd = false;
			// On Android 6 and later, when the app targets it and lacks overlay permission, the
			// message goes to Global.displayToastStd instead of a window.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ctx.getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.M)
			{
				if (!Settings.canDrawOverlays(ctx.getApplicationContext()))
				{
					mShowToastStd = true;
				}
			}
			
			// Empty or null text is a hide request. It is honoured only for the same position and
			// full-screen flag as the last message, and the pending countdown is left in place.
			if(txt==null || txt.length()==0)
			{
				if( SenderToast.last_full_screen == full_screen &&
						SenderToast.last_screen_pos == screen_pos)
					Hide();
				return;
			}
			try {
				// Cancelling the pending tick keeps a single countdown running when Show is called
				// again before the last one expires.
				handler.removeCallbacks(toastThread);
			} catch(Exception ex) {}
			
			int scrw = 0;
			int scrh = 0;
			int rotation = 0;
			try {   
				scrw=winMgr.getDefaultDisplay().getWidth(); 
				scrh=winMgr.getDefaultDisplay().getHeight(); 
	        	rotation = winMgr.getDefaultDisplay().getRotation();
	        	// Rotation is folded to 0 or 1, so a 180-degree turn counts as no change and does
	        	// not rebuild the view.
	        	if(rotation == Surface.ROTATION_180 )
	        		rotation = 0;
	        	else if(rotation == Surface.ROTATION_270 )
	        		rotation = 1;
	        } 
	        catch(Exception ex) {
	        
	        }	
			
	        // Top positions sit an eighth of the screen height down and bottom positions a sixth
	        // up; on a 1920 px high display that is 240 px and 320 px.
	        int scrh_tb = scrh/8;
	        int scrh_bb = scrh/6;
			 
	        int hor_bias = 20;
	        int ver_bias = 20;
	        int _screen_pos = scrh_tb;
	        int gravity = Gravity.TOP | Gravity.LEFT;
			{
		        // Values 1 to 9 form a grid read row by row from the top left, and a centred axis
		        // drops its 20 px bias. For 8 on a 1920 px screen, x is 0 and y is 320 + 20 = 340.
		        // Any other value means top left with no offset.
		        if(screen_pos==1) 
		        {
		        	_screen_pos  = scrh_tb;
		        	gravity = Gravity.TOP | Gravity.LEFT;
		        }
		        else if(screen_pos==2)
		        {
		        	_screen_pos  = scrh_tb;
		        	gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
		        	hor_bias = 0;
		        }
		        else if(screen_pos==3)
		        {
		        	_screen_pos  = scrh_tb;
		        	gravity = Gravity.TOP | Gravity.RIGHT;
		        }
		        else if(screen_pos==4)
		        {
		        	_screen_pos  = 0;
		        	gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
		        	ver_bias = 0;
		        }
		        else if(screen_pos==5)
		        {
		        	_screen_pos  = 0;
		        	gravity = Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL;
		        	hor_bias = 0;
		        	ver_bias = 0;
		        }
		        else if(screen_pos==6)
		        {
		        	_screen_pos  = 0;
		        	gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
		        	ver_bias = 0;
		        }
		        else if(screen_pos==7)
		        {
		        	_screen_pos  = scrh_bb;
		        	gravity = Gravity.BOTTOM | Gravity.LEFT;
		        }
		        else if(screen_pos==8)
		        {
		        	_screen_pos  = scrh_bb;
		        	gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
		        	hor_bias = 0;
		        }
		        else if(screen_pos==9) 
		        {
		        	_screen_pos  = scrh_bb;
		        	gravity = Gravity.BOTTOM | Gravity.RIGHT;	    	
		        }
		        else
		        {
					hor_bias = 0;
					ver_bias = 0;
		        	_screen_pos  = 0;
		        	gravity = Gravity.TOP | Gravity.LEFT;
		        }
			}
		    // Gravity and offsets are set only when a view is built, so a change of cell,
		    // full-screen flag or rotation hides the current view and builds a new one.
		    if(SenderToast.last_screen_pos != screen_pos || 
		    	SenderToast.last_full_screen != full_screen ||
		    	SenderToast.last_rotation != rotation)
		    {
		    	Hide();
		    	last_toast = null;
		    }
			int _xoffset = 0+hor_bias;
			int _yoffset = _screen_pos + ver_bias;
			View v;
			if(last_toast==null)
			{
				last_toast = new Toast(ctx);
				last_toast.setGravity(gravity, _xoffset, _yoffset);
				v = LayoutInflater.from(ctx)
						.inflate(R.layout.h_toast_content, null);
				last_toast.setView(v);
				if(winMgr!=null && winParam!=null)
				{
					winParam.x = _xoffset;
					winParam.y = _yoffset;
					winParam.width = LayoutParams.WRAP_CONTENT;
					winParam.height = LayoutParams.WRAP_CONTENT;
			        // Full screen spans the display width at a quarter of its height and ignores
			        // the horizontal offset; for 1080x1920 that is 1080x480.
			        if(full_screen && scrw>0 && scrh>0)
					{
			        	winParam.x = 0;
						winParam.width = scrw;
						winParam.height = scrh/4;
					}
					winParam.gravity = gravity;
			        winParam.flags = LayoutParams.FLAG_NOT_FOCUSABLE |
			                LayoutParams.FLAG_NOT_TOUCHABLE;
			        winParam.format = PixelFormat.RGBA_8888;
			        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && ctx.getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.O)
			        	winParam.type = LayoutParams.TYPE_APPLICATION_OVERLAY;
			        else
			        	winParam.type = LayoutParams.TYPE_TOAST;
				}
			}
			else
			{
				v = last_toast.getView();
			}
			
			LinearLayout _bkg = (LinearLayout) v.findViewById(R.id.h_toast_background);
			TextView mTextView = (TextView) v.findViewById(R.id.h_toast_content);
	        // Padding grows above about one megapixel: 1080x1920 gives 20 and 6 px, and
	        // standard-toast mode raises these to 80 and 12.
	        int bkg_pad = scrw*scrh>1024000?20:15;
	        int txt_pad = scrw*scrh>1024000?6:4;
	        if(mShowToastStd)
	           {bkg_pad *= 4; txt_pad *= 2;}
	        if(full_screen)
	        {
	        	_bkg.setPadding(bkg_pad, bkg_pad, bkg_pad, bkg_pad);
	        }
	        else
	        {
	        	_bkg.setPadding(txt_pad, txt_pad, txt_pad, txt_pad);
	        }
			mTextView.setTextColor(Color.WHITE);
			mTextView.setText(txt);
			if(full_screen && scrw>0 && scrh>0)
			{
				mTextView.setTextSize(30.0f);
			}
			ImageView mImageView = (ImageView) v.findViewById(R.id.h_toast_image);
			mImageView.setImageResource(R.drawable.icon_toast);
			
			if(mShowToastStd)
			{
				mToastStdSessId = Global.displayToastStd(-1, ctx, txt, delay_ms, v, gravity, _xoffset, _yoffset);
			}
			else
			{
				// While a message is already shown, only the text and padding change in place; the
				// view is added, or the toast shown, once per build.
				if(!_is_shown)
				{
					try
					{
						if(winMgr!=null && winParam!=null)
						{
							winMgr.addView(v, winParam);
						}	
						else 
						{
							last_toast.setDuration(Toast.LENGTH_LONG);
							last_toast.show();
						}
						_is_shown = true;
					} catch(Exception ex) {
						
					}
				}
			}
			
			// Position memory and the countdown apply only to the window and plain-toast paths;
			// the standard path receives delay_ms directly.
			if(!mShowToastStd)
			{
				SenderToast.last_screen_pos  = screen_pos;
				SenderToast.last_full_screen  = full_screen;
				SenderToast.last_rotation = rotation;
				
				timeout = delay_ms;
				handler.postDelayed(toastThread, tickdelay);
			}
		}
	}
}
