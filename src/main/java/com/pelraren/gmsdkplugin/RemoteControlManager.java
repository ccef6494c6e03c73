/*
 * Translates remote-control key events from a Weex JS call into calls on the device proxy and
 * reports each outcome through the JSCallback. sendKeyEvent takes a key code and a press or
 * release state. Some keys fire once on release, some forward both edges, and the direction, Home
 * and volume keys start a repeat loop on a press. Each loop is a Runnable that reposts itself on
 * CommonUtils' main handler while the static sTouchUp flag is false. A release stops it by setting
 * that flag and by clearing the handler's queue. sLastTouchUp keeps the previous state so
 * removeReverseKeyEvent can tell when a press follows a release, or the reverse.
 */
package com.pelraren.gmsdkplugin;

import com.taobao.weex.bridge.JSCallback;
import com.pelraren.gmsdk.connect.GMDeviceProxyFactory;
import com.pelraren.gmsdkplugin.utils.CommonUtils;
import com.pelraren.gmsdkplugin.utils.LogUtil;

public class RemoteControlManager {
    /**
     * Key codes matched against the key argument of sendKeyEvent.
     */
    private static final int GMKeyEventLeft = 0x0;
    private static final int GMKeyEventRight = 0x1;
    private static final int GMKeyEventUp = 0x2;
    private static final int GMKeyEventDown = 0x3;
    private static final int GMKeyEventOk = 0x4;
    private static final int GMKeyEventHome = 0x5;
    private static final int GMKeyEventBack = 0x6;
    private static final int GMKeyEventVolumeUp = 0x7;
    private static final int GMKeyEventVolumeDown = 0x8;
    private static final int GMKeyEventMenu = 0x9;
    private static final int GMKeyEventFocusLeft = 0xa;
    private static final int GMKeyEventFocusRight = 0xb;
    private static final int GMKeyEventThreeD = 0xd;
    private static final int GMKeyEventFunction = 0xe;

    /**
     * Values of the state argument: 0 is a release and 1 a press. Any other value leaves sTouchUp
     * false, so the volume keys treat it as a press, while the arrow, OK, Home and focus branches
     * send nothing for it.
     */
    private static final int GMKeyEventStateUp = 0;
    private static final int GMKeyEventStateDown = 1;
    /**
     * Compared with the key argument, not the state; it opens the off menu on release.
     */
    private static final int GMKeyEventTurnOff = 0x74;

    /**
     * Wait between the first press being sent and the start of a repeat loop, so a short tap sends
     * one key and only a hold longer than a second repeats.
     */
    private static final long POST_DELAY_TIME = 1000L;//长按延迟时间
    /**
     * Gap between repeats of a held arrow key; after the 1000 ms start the first repeat lands at
     * 1200 ms.
     */
    private static final long DIRECTION_INTERVAL_TIME = 200L;//长按发送消息间隔
    private static final long HOME_SELF_INTERVAL_TIME = 200L;//长按发送消息间隔
    /**
     * Gap between volume repeats; upVoice queues its first send 100 ms after the 1000 ms wait, so
     * repeats fall at 1100, 1200, 1300 ms and so on.
     */
    private static final long VOICE_INTERVAL_TIME = 100L;//调音量间隔
    private long mStartTime;

    public static long sStartTime;
    /**
     * True once the latest connected call was a release, or once a release arrived while
     * disconnected. Every repeat loop reads it after each send and stops reposting when it is
     * true.
     */
    public static boolean sTouchUp;
    /**
     * Copied from sTouchUp at the end of each call that reaches the success callback; a
     * disconnected call or one that throws leaves it unchanged.
     */
    public static boolean sLastTouchUp;//防止快速按：长按和抬起后没有继续移除按下事件

    /**
     * Answers through callback: disconnect when the proxy has no device, fail if any step throws,
     * and success otherwise, including for codes that no branch handles.
     */
    public static void sendKeyEvent(final int key, int state, JSCallback callback) {
        try {
            // When disconnected a release still ends a running repeat loop, as a connected one does.
            if (!GMDeviceProxyFactory.createDeviceProxy().isConnectedToDevice()) {
                if (state == GMKeyEventStateUp) {
                    sTouchUp = true;
                    // A null token removes every callback and message queued on this handler, not
                    // only this class's loops.
                    CommonUtils.getMainHandler().removeCallbacksAndMessages(null);
                }
                CommonUtils.callBackCommonDeviceDisconnect(callback);
                // Returns before sLastTouchUp is updated, so the next connected call compares
                // against the state from before the disconnect.
                return;
            }
            // Set before any branch runs, because removeReverseKeyEvent and the repeat loops read
            // the new value.
            sTouchUp = (state == GMKeyEventStateUp);
            LogUtil.e("sendKeyEvent", "\u83b7\u53d6\u6309\u952e\uff1a\u300b\u300b\u300b\u300b\u300b\u300b\u300b\u300b\u300b\u300b\u300b\u300b\u300b\u300b\u300b\u300b\u300b\u300b --------------key: " + key + ">>>>>>>>>>>>>>  sTouchUp：" + sTouchUp);

            // Function, off, Back and Menu each make a single proxy call on release and ignore the
            // press, so holding them sends nothing until the key is let go.
            if (key == GMKeyEventFunction) {
                if (sTouchUp) {
                    GMDeviceProxyFactory.createDeviceProxy().sendShortCutMenuKey();
                }
            } else if (key == GMKeyEventTurnOff) {
                if (sTouchUp) {
                    GMDeviceProxyFactory.createDeviceProxy().sendShowOffTvMenuKey();
                }
            } else if (key == GMKeyEventBack) {
                if (sTouchUp) {
                    GMDeviceProxyFactory.createDeviceProxy().sendBackKey();
                }
            } else if (key == GMKeyEventVolumeUp) {
                // Runs on both edges. On a release after a press the states differ, so the handler
                // is cleared, dropping a pending start or repeat of the volume loop.
                removeReverseKeyEvent();
                if (!sTouchUp) {
                    LogUtil.e("sendKeyEvent", "音量增加 111 ---------------- ");
                    // One step is sent at once on the press. Repeats come only if the key is still
                    // held when the 1000 ms post runs, since upVoice returns when sTouchUp is
                    // true.
                    GMDeviceProxyFactory.createDeviceProxy().sendIncreaseVolumeKey();
                    CommonUtils.getMainHandler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            LogUtil.w("sendKeyEvent", "音量增加 post执行 ");
                            upVoice();
                        }
                    }, POST_DELAY_TIME);
                }
            } else if (key == GMKeyEventVolumeDown) {
                // Same flow as volume up, with downVoice as the repeat loop.
                removeReverseKeyEvent();

                if (!sTouchUp) {
                    GMDeviceProxyFactory.createDeviceProxy().sendReduceVolumeKey();
                    LogUtil.w("sendKeyEvent", "音量降低111111 " + key + " sTouchUp: " + sTouchUp);
                    CommonUtils.getMainHandler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            downVoice();
                        }
                    }, POST_DELAY_TIME);
                }
               LogUtil.w("按键", "音量降低333333 " + key + " sTouchUp: " + sTouchUp);
            } else  {
                if (key == GMKeyEventMenu) {
                    if (sTouchUp) {
                        GMDeviceProxyFactory.createDeviceProxy().sendMenuKey();
                    }
                } else {
                    // Arrow and Home presses send a down key and schedule a repeat loop, and their
                    // release clears the handler and sends the matching up key. OK and the focus
                    // keys forward each edge once, with no repeat.
                    switch (key) {
                        case GMKeyEventLeft:
                            // Left checks for a state change on both edges, while Right below
                            // calls removeReverseKeyEvent only on a press.
                            removeReverseKeyEvent();

                            if (state == GMKeyEventStateDown) {
                                LogUtil.w("按键", "左键按下");
                                GMDeviceProxyFactory.createDeviceProxy().sendLeftDownKey();
                                CommonUtils.getMainHandler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        sendKeyLeft();
                                    }
                                }, POST_DELAY_TIME);
                            } else if (state == GMKeyEventStateUp) {
                                LogUtil.w("按键", "左键按上");
                                // Clearing before the up key drops the pending start or next
                                // repeat, so no further left press stays queued behind the
                                // release.
                                CommonUtils.getMainHandler().removeCallbacksAndMessages(null);
                                GMDeviceProxyFactory.createDeviceProxy().sendLeftUpKey();
                            }
                            break;
                        case GMKeyEventRight:
                            if (state == GMKeyEventStateDown) {
                                removeReverseKeyEvent();
                                GMDeviceProxyFactory.createDeviceProxy().sendRightDownKey();
                                CommonUtils.getMainHandler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        sendKeyRight();
                                    }
                                }, POST_DELAY_TIME);
                            } else if (state == GMKeyEventStateUp) {
                                CommonUtils.getMainHandler().removeCallbacksAndMessages(null);
                                GMDeviceProxyFactory.createDeviceProxy().sendRightUpKey();
                            }
                            break;
                        case GMKeyEventUp:
                            removeReverseKeyEvent();

                            if (state == GMKeyEventStateDown) {
                                GMDeviceProxyFactory.createDeviceProxy().sendUpDownKey();
                                CommonUtils.getMainHandler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        sendKeyUp();
                                    }
                                }, POST_DELAY_TIME);
                            } else if (state == GMKeyEventStateUp) {
                                CommonUtils.getMainHandler().removeCallbacksAndMessages(null);
                                GMDeviceProxyFactory.createDeviceProxy().sendUpUpKey();
                            }
                            break;
                        case GMKeyEventDown:
                            removeReverseKeyEvent();

                            if (state == GMKeyEventStateDown) {
                                GMDeviceProxyFactory.createDeviceProxy().sendDownDownKey();
                                CommonUtils.getMainHandler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        sendKeyDown();
                                    }
                                }, POST_DELAY_TIME);
                            } else if (state == GMKeyEventStateUp) {
                                CommonUtils.getMainHandler().removeCallbacksAndMessages(null);
                                GMDeviceProxyFactory.createDeviceProxy().sendDownUpKey();
                            }
                            break;
                        case GMKeyEventOk:
                            if (state == GMKeyEventStateDown) {
                                GMDeviceProxyFactory.createDeviceProxy().sendOKDownKey();
                            } else if (state == GMKeyEventStateUp) {
                                GMDeviceProxyFactory.createDeviceProxy().sendOKUpKey();
                            }
                            break;
                        case GMKeyEventHome:
                            if (state == GMKeyEventStateDown) {
                                GMDeviceProxyFactory.createDeviceProxy().sendHomeDownKey();
                                CommonUtils.getMainHandler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        sendKeyHome();
                                    }
                                }, POST_DELAY_TIME);
                            } else if (state == GMKeyEventStateUp) {
                                CommonUtils.getMainHandler().removeCallbacksAndMessages(null);
                                GMDeviceProxyFactory.createDeviceProxy().sendHomeUpKey();
                            }
                            break;
                        case GMKeyEventMenu:
                            if (state == GMKeyEventStateDown) {
                                GMDeviceProxyFactory.createDeviceProxy().sendMenuKey();
                            } else if (state == GMKeyEventStateUp) {
                                GMDeviceProxyFactory.createDeviceProxy().sendLeftUpKey();
                            }
                            break;
                        case GMKeyEventFocusLeft:
                            if (state == GMKeyEventStateDown) {
                                GMDeviceProxyFactory.createDeviceProxy().sendFocusLeftDown();
                            } else if (state == GMKeyEventStateUp) {
                                GMDeviceProxyFactory.createDeviceProxy().sendFocusLeftUp();
                            }
                            break;
                        case GMKeyEventFocusRight:
                            if (state == GMKeyEventStateDown) {
                                GMDeviceProxyFactory.createDeviceProxy().sendFocusRightDown();
                            } else if (state == GMKeyEventStateUp) {
                                GMDeviceProxyFactory.createDeviceProxy().sendFocusRightUp();
                            }
                            break;
                    }
                }

            }
            // Reached by every connected call that did not throw, whether or not the key matched a
            // branch.
            CommonUtils.callBackCommonSuccess(callback);
            // Saved only after success, so the next call's removeReverseKeyEvent compares against
            // this call's state.
            sLastTouchUp = sTouchUp;
        } catch (Exception e) {
            e.printStackTrace();
            // A throw from the proxy or the handler ends here with a fail callback, and
            // sLastTouchUp keeps its earlier value.
            CommonUtils.callBackCommonFail(callback);
        }
    }

    /**
     * 左键长按，限时时间就发送消息
     */
    private static void sendKeyLeft() {
        // Each tick reposts itself while the key is held, giving one left press every
        // DIRECTION_INTERVAL_TIME. A 2 s hold sends at 0, 1200, 1400, 1600, 1800 and 2000 ms.
        CommonUtils.getMainHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Throwable is caught inside the tick so one failed send does not break the chain;
                // the flag check below still decides whether to repost.
                try {
                    GMDeviceProxyFactory.createDeviceProxy().sendLeftDownKey();
                } catch (Throwable e) {
                    e.printStackTrace();
                }
                LogUtil.w("按键", "左键按下  2222222");
                LogUtil.w("sendKeyEvent", "sendKeyHome>>>>>>>>>>>>>>  sTouchUp：" + sTouchUp);
                // Checked after the send, so the tick that first sees the release still sends its
                // press and then stops reposting.
                if (!sTouchUp) {
                    sendKeyLeft();
                }
            }
        }, DIRECTION_INTERVAL_TIME);
    }

    /**
     * 右键长按，限时时间就发送消息
     */
    private static void sendKeyRight() {
        // Same chain as sendKeyLeft for the right key: one press every 200 ms while sTouchUp is
        // false.
        CommonUtils.getMainHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    GMDeviceProxyFactory.createDeviceProxy().sendRightDownKey();
                } catch (Throwable e) {
                    e.printStackTrace();
                }
                LogUtil.w("sendKeyEvent", "sendKeyHome>>>>>>>>>>>>>>  sTouchUp：" + sTouchUp);
                if (!sTouchUp) {
                    sendKeyRight();
                }
            }
        }, DIRECTION_INTERVAL_TIME);
    }

    /**
     * 上键长按，限时时间就发送消息
     */
    private static void sendKeyUp() {
        // Up-key counterpart of sendKeyLeft; each tick sends sendUpDownKey, the press of the up
        // key, not its release.
        CommonUtils.getMainHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    GMDeviceProxyFactory.createDeviceProxy().sendUpDownKey();
                } catch (Throwable e) {
                    e.printStackTrace();
                }
                LogUtil.w("sendKeyEvent", "sendKeyHome>>>>>>>>>>>>>>  sTouchUp：" + sTouchUp);
                if (!sTouchUp) {
                    sendKeyUp();
                }
            }
        }, DIRECTION_INTERVAL_TIME);
    }

    /**
     * 下键长按，限时时间就发送消息
     */
    private static void sendKeyDown() {
        // Down-key counterpart of sendKeyLeft; sendDownDownKey is the press of the down key.
        CommonUtils.getMainHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    GMDeviceProxyFactory.createDeviceProxy().sendDownDownKey();
                } catch (Throwable e) {
                    e.printStackTrace();
                }
                LogUtil.w("sendKeyEvent", "sendKeyHome>>>>>>>>>>>>>>  sTouchUp：" + sTouchUp);
                if (!sTouchUp) {
                    sendKeyDown();
                }
            }
        }, DIRECTION_INTERVAL_TIME);
    }

    /**
     * Clears the handler when the touch state flipped since the last successful call. Press after
     * release: last true, now false, so it clears; a release after a press clears too. Two presses
     * in a row leave the queue alone, so a loop started by the first press keeps running.
     */
    private static void removeReverseKeyEvent() {
        boolean reverse = sLastTouchUp != sTouchUp;
        LogUtil.w("sendKeyEvent", "sLastTouchUp != sTouchUp: " + reverse);
        if (reverse) {
            LogUtil.e("sendKeyEvent", "取消handler" + reverse);
            //假设前面的是按下，按键抬起，需要把之前发的消息全部取消
            CommonUtils.getMainHandler().removeCallbacksAndMessages(null);
        }
    }

    /**
     * Returns early on release, so a 1000 ms post that runs after the key was let go starts no
     * loop. Otherwise it queues one increase 100 ms later, and that tick calls upVoice again,
     * which rechecks the flag.
     */
    private static void upVoice() {


        if (sTouchUp) return;
        LogUtil.w("sendKeyEvent", "执行post增量>>>>>>>>>>>>>>  sTouchUp：" + sTouchUp);
        CommonUtils.getMainHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    LogUtil.w("sendKeyEvent", "音量增加 222 ---------------- ");
                    GMDeviceProxyFactory.createDeviceProxy().sendIncreaseVolumeKey();
                } catch (Throwable e) {
                    e.printStackTrace();
                }
                LogUtil.e("sendKeyEvent", "发送了按键增加指令>>>>>>>>>>>>>>  sTouchUp：" + sTouchUp);
                if (!sTouchUp) {
                    upVoice();
                }
            }
        }, VOICE_INTERVAL_TIME);

    }

    /**
     * 降低音量
     */
    private static void downVoice() {
        // Mirror of upVoice for the reduce key, with the same entry check and 100 ms spacing.
        if (sTouchUp) return;
        CommonUtils.getMainHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    GMDeviceProxyFactory.createDeviceProxy().sendReduceVolumeKey();
                } catch (Throwable e) {
                    e.printStackTrace();
                }
                LogUtil.w("sendKeyEvent", "333333333>>>>>>>>>>>>>>  sTouchUp：" + sTouchUp);
                if (!sTouchUp) {
                    downVoice();
                }
            }
        }, VOICE_INTERVAL_TIME);
    }

    /**
     * Home repeats at HOME_SELF_INTERVAL_TIME instead of DIRECTION_INTERVAL_TIME, so the two can be
     * tuned apart.
     */
    private static void sendKeyHome() {
        CommonUtils.getMainHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    GMDeviceProxyFactory.createDeviceProxy().sendHomeDownKey();
                } catch (Throwable e) {
                    e.printStackTrace();
                }
                LogUtil.w("sendKeyEvent", "sendKeyHome>>>>>>>>>>>>>>  sTouchUp：" + sTouchUp);
                // The loop ends when this flag is true or when the Home release clears the
                // handler.
                if (!sTouchUp) {
                    sendKeyHome();
                }
            }
        }, HOME_SELF_INTERVAL_TIME);
    }

    /**
     * Forwards the pointer coordinates directly, with no connection check and no callback; a
     * thrown exception is only printed.
     */
    public static void sendTouchMousePosition(float x, float y) {
        try {
            GMDeviceProxyFactory.createDeviceProxy().sendTouchMousePosition(x, y);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
