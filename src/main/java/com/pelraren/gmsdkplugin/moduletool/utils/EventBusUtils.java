/*
 * Posts an event object to the default EventBus's registered subscribers.
 */
package com.pelraren.gmsdkplugin.moduletool.utils;

import org.greenrobot.eventbus.EventBus;

public class EventBusUtils {
    public static void sendEventObject(Object event) {
        EventBus.getDefault().post(event);
    }
}
