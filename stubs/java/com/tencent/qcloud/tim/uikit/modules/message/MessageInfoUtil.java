// Stand-in for TUIKit, Tencent's IM UI kit with the members this app adds to it (served by no
// registry), working on the IM SDK stand-in com.tencent.imsdk.
package com.tencent.qcloud.tim.uikit.modules.message;

import com.tencent.imsdk.TIMMessage;
import com.tencent.imsdk.TIMMessageStatus;

import java.util.ArrayList;
import java.util.List;

public class MessageInfoUtil {
    /** One MessageInfo per element of the message (text messages have one); null for null. */
    public static List<MessageInfo> TIMMessage2MessageInfo(TIMMessage timMessage, boolean isGroup) {
        if (timMessage == null) {
            return null;
        }
        List<MessageInfo> list = new ArrayList<>();
        boolean revoked = timMessage.status() == TIMMessageStatus.HasRevoked;
        list.add(new MessageInfo(revoked ? MessageInfo.MSG_STATUS_REVOKE : MessageInfo.MSG_TYPE_TEXT,
                revoked ? null : timMessage.getText(), timMessage.isSelf(), timMessage.getSender()));
        return list;
    }
}
