/*
 * Builds outgoing frames by appending a bitwise CRC-16 of the content to the command prefix and
 * content, and turns an int into a two-byte big-endian field.
 */
package devin.com.linkmanager.util;

/**
 * 发给头环的帧：AA AA 长度 内容 CRC-16（高字节在前）
 */
public class CRCUtil {

    /**
     * @return cmd, then content, then the CRC-16 of content alone (polynomial 0x1021, initial
     * value 0), high byte first
     */
    public static byte[] crcData(byte[] cmd, byte[] content) {
        int crc = 0;
        for (byte b : content) {
            // Each content byte is folded into the register's high byte and then shifted through
            // bit by bit; crc grows past 16 bits, but higher bits never feed back into the low 16,
            // which are all that reach the frame.
            crc ^= (b & 0xff) << 8;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
            }
        }
        byte[] frame = new byte[cmd.length + content.length + 2];
        System.arraycopy(cmd, 0, frame, 0, cmd.length);
        System.arraycopy(content, 0, frame, cmd.length, content.length);
        // The two casts keep bits 15 to 8 and 7 to 0; anything above bit 15 is dropped here.
        frame[frame.length - 2] = (byte) (crc >> 8);
        frame[frame.length - 1] = (byte) crc;
        return frame;
    }

    /**
     * @return the value's two low bytes, high byte first
     */
    public static byte[] intToBytesBig(int value) {
        // Only the low 16 bits survive, e.g. 1 gives 00 01 and 65536 gives 00 00.
        return new byte[]{(byte) (value >> 8), (byte) value};
    }
}
