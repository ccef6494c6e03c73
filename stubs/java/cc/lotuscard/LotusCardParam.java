// Stand-in for the LotusCard USB NFC reader SDK (vendor driver of a device, served by no
// registry): the data holder that the driver calls fill and read.
package cc.lotuscard;

public class LotusCardParam {
    /** Card type answered to Request (ATQA). */
    public int nCardType;
    /** Card number (UID) set by Anticoll. */
    public byte[] arrCardNo = new byte[8];
    /** Page data: Read fills it from [0], Write takes [0..3]. */
    public byte[] arrBuffer = new byte[64];
    public int nBufferSize;

    public LotusCardParam() {
    }
}
