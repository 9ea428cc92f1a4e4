/*
 * Supplies firmware bytes: reads a file whole, cuts the data into fixed 128-byte chunks by index,
 * and names the default upgrade.bin path at the external storage root. Chunk n comes from
 * slipUpdata(data, n) for n from 0 to ceil(length / 128) − 1, and the last one is zero-padded to
 * full size.
 */
package devin.com.linkmanager.util;

import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * 固件升级文件的读取与分片
 */
public class FileUtil {

    private static final int SLIP_SIZE = 128;

    /**
     * @return the whole file's bytes, or null when it can't be read
     */
    public static byte[] File2byte(String filePath) {
        try {
            return Files.readAllBytes(new File(filePath).toPath());
        } catch (IOException e) {
            // Any IOException, such as a missing or unreadable file, gives null instead of an
            // exception, so callers must check for null before slicing.
            return null;
        }
    }

    /**
     * @return the 128 bytes from index * 128, zero-padded past the end of data
     */
    public static byte[] slipUpdata(byte[] data, int index) {
        byte[] slip = new byte[SLIP_SIZE];
        // The start is clamped to the end: for 300 bytes, index 2 starts at 256 and copies 44
        // bytes, leaving 84 zeros; index 3 or more copies nothing; a negative index makes
        // arraycopy throw.
        int from = Math.min(index * SLIP_SIZE, data.length);
        System.arraycopy(data, from, slip, 0, Math.min(SLIP_SIZE, data.length - from));
        return slip;
    }

    /**
     * 头环主动请求升级、而没有调用connectDeviceFirstUpData时所用的升级文件
     */
    public static String getUpgradeFilePath() {
        // Resolved at each call from the platform's external storage directory.
        return new File(Environment.getExternalStorageDirectory(), "upgrade.bin").getPath();
    }
}
