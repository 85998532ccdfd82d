package cn.solrilin.xnet;

import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * 工具方法
 */
public class Utils {

    /**
     * md5 摘要
     * @param bs 数据
     * @return 32位小写十六进制
     */
    public static String md5Hex(byte[] bs) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(bs)) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (NoSuchAlgorithmException e) { throw new RuntimeException(e); }
    }


    /**
     * 在 buf 的 position 到 limit 之间查找 target
     * @param buf 数据
     * @param target 查找的字节
     * @return target 首字节在 buf 中的绝对下标, 没找到为 -1
     */
    public static int indexOf(ByteBuffer buf, byte[] target) {
        for (int i = buf.position(); i <= buf.limit() - target.length; i++) {
            int j = 0;
            while (j < target.length && buf.get(i + j) == target[j]) j++;
            if (j == target.length) return i;
        }
        return -1;
    }
}
