/*
 * A reply packet with an action code and a nested status bean, whose state is a small integer code
 * that can optionally carry a GMDevice.
 */
package com.pelraren.gmsdk.bean.reply;

import com.pelraren.gmsdk.bean.device.GMDevice;

public class ReplySendCmdDealPacket extends Packet {

    public int action;
    public SendCmdDealBean status;

    /**
     * The state value is not checked against the three constants, so any int is accepted.
     */
    public static class SendCmdDealBean {
        public static final int SET_FAIL = 0;
        public static final int SET_SUCCESS = 1;
        public static final int CONNECT_DEVICE_SUCCESS = 2;

        public int state; // 0代表失败，1代表成功，2代表连接设备成功

        /**
         * Leaves gmDevice null, so callers of getGmDevice must handle null.
         */
        public SendCmdDealBean(int state) {
            this.state = state;
        }

        public SendCmdDealBean(int state, GMDevice gmDevice) {
            this.state = state;
            this.gmDevice = gmDevice;
        }

        private GMDevice gmDevice;

        public GMDevice getGmDevice() {
            return gmDevice;
        }

        public void setGmDevice(GMDevice gmDevice) {
            this.gmDevice = gmDevice;
        }

        /**
         * Prints only state and leaves out gmDevice, for example SendCmdDealBean{state=2}.
         */
        @Override
        public String toString() {
            return "SendCmdDealBean{" +
                    "state=" + state +
                    '}';
        }
    }

    /**
     * A null status prints as status=null; otherwise the bean's text is nested, for example
     * ReplySendCmdDealPacket{action=3, status=SendCmdDealBean{state=1}}.
     */
    @Override
    public String toString() {
        return "ReplySendCmdDealPacket{" +
                "action=" + action +
                ", status=" + status +
                '}';
    }
}
