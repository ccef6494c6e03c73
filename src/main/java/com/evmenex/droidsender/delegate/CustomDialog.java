/*
 * Builds and shows a modal dialog from a caller-supplied layout whose title, message, two buttons
 * and side padding views are found by resource id. A Builder collects the ids, texts and listeners
 * through chained setters. CreateAndShow then inflates the layout, fills or hides each part, wires
 * the buttons to the listeners, locks cancelling, and sizes the window. The resulting CustomDialog
 * keeps references to the title, message and button views so callers can reach them later through
 * getButton, setTitle2 and setMessage2. Those methods only have views to work on after
 * CreateAndShow has assigned the fields.
 */
package com.evmenex.droidsender.delegate;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Html;
import android.text.Spanned;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;

public class CustomDialog extends Dialog
{
	/**
	 * Assigned by Builder.CreateAndShow from the inflated layout; they stay null on a dialog made
	 * directly with a constructor.
	 */
	public Button positiveButtonView = null;
	public Button negativeButtonView = null;//两个按钮的引用	
	public TextView titleView 	= null;
	public TextView msgView  	= null;
    public CustomDialog(Context context) {
        super(context);
    }
    public CustomDialog(Context context, int theme) {
    	super(context, theme);
    }
    /**
     * Maps the legacy DialogInterface.BUTTON1 to the positive button and BUTTON2 to the negative
     * one, the same codes the Builder passes to the click listeners; any other code gives null.
     */
    public Button getButton(int whichButton)
    {
        if (whichButton == DialogInterface.BUTTON1) {
            return this.positiveButtonView;
        } else if (whichButton == DialogInterface.BUTTON2) {
            return this.negativeButtonView;
        }
        return null;
    }
    /**
     * Updates the title of an already built dialog; a null title, or a dialog whose title view was
     * never assigned, leaves the text as it was.
     */
    public void setTitle2(String title)
    {
    	if(titleView!=null && title!=null)
    	{
    		titleView.setText(title);
    	}
    }
    /**
     * Same guard as setTitle2, applied to the message view.
     */
    public void setMessage2(String message)
    {
    	if(msgView!=null && message!=null)
    	{
    		msgView.setText(message);
    	}
    }
    /**
     * Each setter stores one value and returns this so calls can be chained; no view is touched
     * until CreateAndShow runs, so setters called after it do not affect an existing dialog.
     */
    public static class Builder
    {
    	private Context context;
    	private int themeId;
    	private int animationId;
    	private int layoutId;
    	private int rootViewId;
    	private int titleId;
    	private int msgId;
    	private int positiveButtonId;
    	private int negativeButtonId;
    	private int leftPaddingViewId;
    	private int rightPaddingViewId;
    	/**
    	 * Copied into the window attributes' alpha in CreateAndShow, so it sets the opacity of the
    	 * whole dialog window.
    	 */
    	private float alpha = 1.0f;
    	private String title = null;                
    	private String message = null;
    	private String positiveButtonText = null;
    	private String negativeButtonText = null;
    	private View contentView = null;
        /**
         * Left null by callers that pass no listener; CreateAndShow then fills them with its
         * default closing listeners.
         */
        DialogInterface.OnClickListener positiveButtonClickListener = null;
        DialogInterface.OnClickListener negativeButtonClickListener = null;
    	private DialogInterface.OnKeyListener keyPressListener = null;
        private ViewTreeObserver.OnGlobalLayoutListener globalLayoutListener = null;    	
        /**
         * All view ids must exist inside the layout given by layout_id; rootview_id must name a
         * LinearLayout because CreateAndShow casts it, and the two padding views are only made
         * visible when exactly one button is shown.
         */
        public Builder(Context ctx, int theme_id, int animation_id, float background_layer_alpha,
		               int layout_id, int rootview_id, int msg_title_id, int msg_text_id, 
		               int button_positive_id, int button_negative_id,
		               int padding_left_id, int padding_right_id)
        {
    		this.context = ctx;
    		this.themeId = theme_id;
    		this.animationId = animation_id;
    		this.alpha = background_layer_alpha;
    		this.layoutId = layout_id;
    		this.rootViewId = rootview_id;
    		this.titleId = msg_title_id;
    		this.msgId = msg_text_id;
    		this.positiveButtonId  = button_positive_id;
    		this.negativeButtonId  = button_negative_id;
    		this.leftPaddingViewId  = padding_left_id;
    		this.rightPaddingViewId  = padding_right_id;
        }
        
        /**
         * Set the Dialog message from String
         * @param message
         * @return
         */
        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }
        /**
         * Set the Dialog message from resource
         * @param message
         * @return
         */
        public Builder setMessage(int message) {
            // getText returns a CharSequence, and the String cast holds for plain resource
            // strings, so the resource must not carry styling; the same applies to the other int
            // overloads.
            this.message = (String) context.getText(message);
            return this;
        }
        /**
         * Set the Dialog title from resource
         * @param title
         * @return
         */
        public Builder setTitle(int title) {
            this.title = (String) context.getText(title);
            return this;
        }
        /**
         * Set the Dialog title from String
         * @param title
         * @return
         */
        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }
        /**
         * Set a custom content view for the Dialog.
         * If a message is set, the contentView is not added to the Dialog...
         * @param v
         * @return
         */
        public Builder setView(View v) {
            this.contentView = v;
            return this;
        }
        /**
         * Set the positive button resource and it's listener
         * @param positiveButtonText
         * @param listener
         * @return
         */

        public Builder setPositiveButton(int positiveButtonText, final DialogInterface.OnClickListener listener)
        {
            this.positiveButtonText = (String) context.getText(positiveButtonText);
            this.positiveButtonClickListener = listener;
            return this;
        }
        /**
         * Set the positive button text and it's listener
         * @param positiveButtonText
         * @param listener
         * @return
         */
        public Builder setPositiveButton(String positiveButtonText,
                DialogInterface.OnClickListener listener) {
            this.positiveButtonText = positiveButtonText;
            this.positiveButtonClickListener = listener;
            return this;
        }
        /**
         * Set the negative button resource and it's listener
         * @param negativeButtonText
         * @param listener
         * @return
         */
        public Builder setNegativeButton(int negativeButtonText,
                DialogInterface.OnClickListener listener) {
            this.negativeButtonText = (String) context.getText(negativeButtonText);
            this.negativeButtonClickListener = listener;
            return this;
        }
        /**
         * Set the negative button text and it's listener
         * @param negativeButtonText
         * @param listener
         * @return
         */
        public Builder setNegativeButton(String negativeButtonText,
                DialogInterface.OnClickListener listener) {
            this.negativeButtonText = negativeButtonText;
            this.negativeButtonClickListener = listener;
            return this;
        }
        /**
         * Replaces the default Back/Escape handler that CreateAndShow would otherwise install.
         */
        public Builder setOnKeyListener(DialogInterface.OnKeyListener listener)
        {
        	this.keyPressListener = listener;
        	return this;
        }
        
        /**
         * Attached to the view tree of the dialog window's decor view, so it is called on each
         * layout pass of that window.
         */
        public Builder setOnGlobalLayoutListener(ViewTreeObserver.OnGlobalLayoutListener listener)
        {
        	this.globalLayoutListener = listener;
        	return this;
        }
        /**
         * Create the custom dialog
         */
        public CustomDialog CreateAndShow(boolean show)
        {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // instantiate the dialog with the custom Theme
            final CustomDialog dialog = new CustomDialog(context, themeId);
            // Inflated without a parent, so its sizing comes from the layout params passed to
            // addContentView rather than from the XML root.
            View layout = inflater.inflate(layoutId, null);
            dialog.addContentView(layout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            // The root is used only to swap in contentView when no message is set; the padding
            // views are used only for the one-button case.
            LinearLayout LlayoutRoot = (LinearLayout) layout.findViewById(rootViewId);
            View LlayoutLeft = layout.findViewById(leftPaddingViewId);
            View LlayoutRight = layout.findViewById(rightPaddingViewId);
            dialog.titleView = (TextView) layout.findViewById(titleId);
            dialog.msgView = (TextView) layout.findViewById(msgId);
            // set the buttons
            dialog.positiveButtonView = (Button) layout.findViewById(positiveButtonId);
            dialog.negativeButtonView = (Button) layout.findViewById(negativeButtonId);
            // A missing listener gets a default that cancels and closes the dialog it is called
            // for. The default is stored back into the builder field, so the listener check when
            // wiring the button always passes, and a later dialog of this builder shares it.
            if(positiveButtonClickListener == null)
            {
	            positiveButtonClickListener = new DialogInterface.OnClickListener()
	            {	                                 
	                @Override
	                public void onClick(DialogInterface dialog1, int which)
	                {
	                    dialog1.cancel();
	                    dialog1.dismiss();
	                    SensorsDataAutoTrackHelper.trackDialog(dialog1, which);
	                }
	            };
            }            
            if(negativeButtonClickListener == null)
            {
	            negativeButtonClickListener = new DialogInterface.OnClickListener()
	            {	                                 
	                @Override
	                public void onClick(DialogInterface dialog1, int which)
	                {
	                    dialog1.cancel();                
	                    dialog1.dismiss();
	                    SensorsDataAutoTrackHelper.trackDialog(dialog1, which);
	                }
	            };
            }
            // The default returns false so the key event is not consumed; because
            // setCancelable(false) is applied below, this listener is what lets Back or Escape
            // close the dialog, and it acts only on key down so the matching key up does nothing.
            if(keyPressListener == null)
            {
        		keyPressListener = new DialogInterface.OnKeyListener() {
        			@Override
        			public boolean onKey(DialogInterface dialog1, int keyCode, KeyEvent event)
        			{
        				if((keyCode == KeyEvent.KEYCODE_BACK|| keyCode ==KeyEvent.KEYCODE_ESCAPE) && event.getAction() == KeyEvent.ACTION_DOWN)
        				{
        					dialog1.cancel();
        					dialog1.dismiss();
        				}
        				return false;
        			}
        		};
            }
            // A missing title removes the title view from the layout instead of leaving an empty
            // line.
            if (title != null)
            {            	
                dialog.titleView.setText(title);
            }
            else
            {
                dialog.titleView.setVisibility(View.GONE);
            }
            
            if (message != null)
            {
            	Spanned strRich = null;
            	// Only messages containing a literal <br> are parsed as HTML; for example "a<br>b"
            	// shows on two lines, while "a<b>b</b>" has no <br> and is shown as raw text with
            	// its tags.
            	if(message.contains("<br>"))
            	{
            		strRich = Html.fromHtml(message);
            	}            		
            	if(strRich != null)
            	{
                    dialog.msgView.setText(strRich);
            	}
            	else
            	{
                    dialog.msgView.setText(message);
				}
            }            
            else if (contentView != null)
            {
                // if no message set add the contentView to the dialog body
                LlayoutRoot.removeAllViews();
                LlayoutRoot.addView(contentView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            }                     
            // Counts the buttons that get a label; a null or empty label hides that button and is
            // not counted.
            int visibleButtons = 0;
            if (positiveButtonText != null && positiveButtonText.length()>0)
            {
                dialog.positiveButtonView.setText(positiveButtonText);
                if (positiveButtonClickListener != null)
                {
                    // The listener receives this CustomDialog and BUTTON1, matching getButton, so
                    // it can close the dialog or look the button up.
                    dialog.positiveButtonView.setOnClickListener(new android.view.View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            positiveButtonClickListener.onClick(dialog, android.content.DialogInterface.BUTTON1);
								SensorsDataAutoTrackHelper.trackViewOnClick(v);
						}
					});
				}
                visibleButtons++;
            }
            else
            {
                // if no confirm button just set the visibility to GONE
                dialog.positiveButtonView.setVisibility(View.GONE);
            }
            
            if (negativeButtonText != null && negativeButtonText.length()>0) {
                dialog.negativeButtonView.setText(negativeButtonText);
                if (negativeButtonClickListener != null)
                {
                    // Same wiring as the positive button, reporting BUTTON2.
                    dialog.negativeButtonView.setOnClickListener(new android.view.View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            negativeButtonClickListener.onClick(dialog, android.content.DialogInterface.BUTTON2);
								SensorsDataAutoTrackHelper.trackViewOnClick(v);
						}
					});
				}
                visibleButtons++;
            }
            else
            {
                // if no cancel button just set the visibility to GONE
                dialog.negativeButtonView.setVisibility(View.GONE);
            }
            // With one button, for example only a positive label, both padding views are made
            // visible to flank it; with zero or two buttons they keep the visibility declared in
            // the layout.
            if(visibleButtons == 1)
            {            	
            	LlayoutLeft.setVisibility(View.VISIBLE);
            	LlayoutRight.setVisibility(View.VISIBLE);
            }
            dialog.setOnKeyListener(keyPressListener);
            dialog.setContentView(layout);
            // Neither outside touches nor the framework's Back handling can cancel the dialog now,
            // so it closes only through the button listeners or the key listener.
            dialog.setCanceledOnTouchOutside(false);
            dialog.setCancelable(false);
            if(globalLayoutListener != null)
            {
                dialog.getWindow().getDecorView().getViewTreeObserver().addOnGlobalLayoutListener(globalLayoutListener);            	
            }
            // With show false the dialog is fully built and sized, and the caller has to call
            // show() itself.
            if(show)
            {
            	dialog.show();
            }
            // dialog width: smaller of 5/6 of the screen and half the screen (at least 800)
            int screenWidth = ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getWidth();
            // For a 1920-pixel screen, max_width is 1600 and min_width 910, so the width is 910;
            // for 1080 it is 900 against 800, giving 800; for 720, max_width 600 is already below
            // 800 and stays 600, so the floor does not widen narrow screens.
            int max_width = (screenWidth - (screenWidth/6));            
            int min_width = ((screenWidth - 100) / 2); 
            if(min_width < 800) min_width = 800;            
            if(max_width > min_width) max_width = min_width;
            // These attributes are set after show(); setAttributes applies them to the window
            // whether or not it is already showing.
            WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
            lp.width = max_width;	
            lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
            lp.gravity = Gravity.CENTER;
            lp.alpha = alpha;
            dialog.getWindow().setWindowAnimations(animationId); //设置窗口弹出动画
            dialog.getWindow().setAttributes(lp);
            return dialog;
        }  
    }
}
