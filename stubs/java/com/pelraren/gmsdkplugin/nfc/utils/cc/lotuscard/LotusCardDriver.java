// Stand-in for the LotusCard USB NFC reader driver (the vendor's native libLotusCardDriver, a
// device): answers the driver calls as a LotusCard reader holding one NTAG213/215/216 tag in
// memory (page map, capability container, GET_VERSION, PWD_AUTH and AUTH0 write protection).
package com.pelraren.gmsdkplugin.nfc.utils.cc.lotuscard;

import java.util.Arrays;

import cc.lotuscard.LotusCardParam;

public class LotusCardDriver {
    /** The driver hands its USB I/O to this callback (the app sets it). */
    public static ILotusCallBack m_lotusCallBack;

    /** The one reader: its open handle (-1 = closed) and the tag lying on it (null = none). */
    private static long sOpenHandle = -1;
    private static Ntag sTag = new Ntag(213);

    public LotusCardDriver() {
    }

    /** Lays a factory-fresh NTAG213, 215 or 216 on the reader, in place of the one before. */
    public static synchronized void putTag(int model) {
        sTag = new Ntag(model);
    }

    /** Takes the tag off the reader. */
    public static synchronized void removeTag() {
        sTag = null;
    }

    public long OpenDevice(String devName, int vid, int pid, int usbIndex, int recvTimeout, boolean bUseExendReadWrite) {
        synchronized (LotusCardDriver.class) {
            // With external read/write the driver talks to the reader only through the callback.
            if (bUseExendReadWrite && m_lotusCallBack == null) {
                return -1;
            }
            sOpenHandle = 1;
            return sOpenHandle;
        }
    }

    public void CloseDevice(long h) {
        synchronized (LotusCardDriver.class) {
            if (h == sOpenHandle) {
                sOpenHandle = -1;
            }
        }
    }

    public boolean Beep(long h, int ms) {
        return isOpen(h);
    }

    /** REQA: a tag on the reader answers and is selected; a new selection drops its authentication. */
    public boolean Request(long h, int reqType, LotusCardParam p) {
        synchronized (LotusCardDriver.class) {
            if (!isOpen(h) || sTag == null) {
                return false;
            }
            sTag.active = true;
            sTag.authenticated = false;
            p.nCardType = 0x0044;
            return true;
        }
    }

    public boolean Anticoll(long h, LotusCardParam p) {
        synchronized (LotusCardDriver.class) {
            Ntag tag = activeTag(h);
            if (tag == null) {
                return false;
            }
            System.arraycopy(tag.mem, 0, p.arrCardNo, 0, 3);
            System.arraycopy(tag.mem, 4, p.arrCardNo, 3, 4);
            return true;
        }
    }

    public boolean NtagGetVersion(long h, byte[] buf) {
        synchronized (LotusCardDriver.class) {
            Ntag tag = activeTag(h);
            if (tag == null || buf == null || buf.length < 8) {
                return false;
            }
            byte[] version = {0x00, 0x04, 0x04, 0x02, 0x01, 0x00, tag.storageSize, 0x03};
            System.arraycopy(version, 0, buf, 0, 8);
            return true;
        }
    }

    public boolean NtagPwdAuth(long h, byte[] pwd) {
        synchronized (LotusCardDriver.class) {
            Ntag tag = activeTag(h);
            if (tag == null || pwd == null || pwd.length != 4) {
                return false;
            }
            tag.authenticated = Arrays.equals(pwd, tag.page(tag.pwdPage()));
            // A refused password sends the tag back to idle: it must be selected again.
            tag.active = tag.authenticated;
            return tag.authenticated;
        }
    }

    /** NTAG READ: four pages (16 bytes) from the page, rolling over to page 0; PWD and PACK read as 0. */
    public boolean Read(long h, int page, LotusCardParam p) {
        synchronized (LotusCardDriver.class) {
            Ntag tag = activeTag(h);
            if (tag == null || page < 0 || page > tag.lastPage) {
                return false;
            }
            boolean readProtected = (tag.mem[4 * (tag.cfg0Page() + 1)] & 0x80) != 0;
            for (int i = 0; i < 4; i++) {
                int pg = (page + i) % (tag.lastPage + 1);
                if (readProtected && !tag.authenticated && pg >= tag.auth0()) {
                    return false;
                }
                boolean hidden = pg == tag.pwdPage() || pg == tag.lastPage;
                for (int b = 0; b < 4; b++) {
                    p.arrBuffer[4 * i + b] = hidden ? 0 : tag.mem[4 * pg + b];
                }
            }
            return true;
        }
    }

    /**
     * NTAG WRITE of arrBuffer[0..3]. Pages from AUTH0 on need a PWD_AUTH since the last Request;
     * pages 0..2 (UID, static lock bytes) are not written here, page 3 (capability container) is
     * one-time programmable.
     */
    public boolean Write(long h, int page, LotusCardParam p) {
        synchronized (LotusCardDriver.class) {
            Ntag tag = activeTag(h);
            if (tag == null || page < 3 || page > tag.lastPage) {
                return false;
            }
            if (page >= tag.auth0() && !tag.authenticated) {
                return false;
            }
            for (int b = 0; b < 4; b++) {
                tag.mem[4 * page + b] = page == 3 ? (byte) (tag.mem[12 + b] | p.arrBuffer[b]) : p.arrBuffer[b];
            }
            return true;
        }
    }

    public static boolean isZero(byte[] arr) {
        for (byte b : arr) {
            if (b != 0) {
                return false;
            }
        }
        return true;
    }

    private static boolean isOpen(long h) {
        return h != -1 && h == sOpenHandle;
    }

    private static Ntag activeTag(long h) {
        return isOpen(h) && sTag != null && sTag.active ? sTag : null;
    }

    /** One NTAG21x: its memory as 4-byte pages and its selection and authentication state. */
    private static class Ntag {
        final int lastPage;
        final byte storageSize;
        final byte[] mem;
        boolean active;
        boolean authenticated;

        Ntag(int model) {
            int ccSize;
            if (model == 215) {
                lastPage = 134;
                storageSize = 0x11;
                ccSize = 0x3E;
            } else if (model == 216) {
                lastPage = 230;
                storageSize = 0x13;
                ccSize = 0x6D;
            } else {
                lastPage = 44;
                storageSize = 0x0F;
                ccSize = 0x12;
            }
            mem = new byte[4 * (lastPage + 1)];
            // UID 04 A1 B2 | C3 D4 E5 F6 with its check bytes BCC0 and BCC1.
            byte[] head = {0x04, (byte) 0xA1, (byte) 0xB2, 0, (byte) 0xC3, (byte) 0xD4, (byte) 0xE5, (byte) 0xF6,
                    0, 0x48, 0, 0, (byte) 0xE1, 0x10, (byte) ccSize, 0, 0x03, 0x00, (byte) 0xFE, 0};
            head[3] = (byte) (0x88 ^ head[0] ^ head[1] ^ head[2]);
            head[8] = (byte) (head[4] ^ head[5] ^ head[6] ^ head[7]);
            System.arraycopy(head, 0, mem, 0, head.length);
            // CFG0 = MIRROR, RFUI, MIRROR_PAGE, AUTH0 = FF (no protection); CFG1 = ACCESS 00; PWD FFFFFFFF.
            System.arraycopy(new byte[]{0x04, 0, 0, (byte) 0xFF, 0, 0x05, 0, 0, -1, -1, -1, -1}, 0, mem, 4 * cfg0Page(), 12);
        }

        int cfg0Page() {
            return lastPage - 3;
        }

        int pwdPage() {
            return lastPage - 1;
        }

        int auth0() {
            return mem[4 * cfg0Page() + 3] & 0xFF;
        }

        byte[] page(int pg) {
            return Arrays.copyOfRange(mem, 4 * pg, 4 * pg + 4);
        }
    }
}
