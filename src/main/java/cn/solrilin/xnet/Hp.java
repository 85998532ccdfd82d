package cn.solrilin.xnet;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Objects;

/**
 * 主机和端口(host:port)
 */
public class Hp {
    // 主机, 空为所有网卡
    public String       host;
    public Integer      port;
    // 是否 https
    public boolean      secure;


    public Hp() {}


    public Hp(String host, Integer port) {
        this.host = host;
        this.port = port;
    }


    /**
     * 解析 "host:port", ":port", "https://host:port"
     * @param hp 地址
     * @return Hp
     */
    public static Hp parse(String hp) {
        boolean secure = hp.startsWith("https://");
        if (secure) hp = hp.substring("https://".length());
        // The last colon splits host and port, e.g. ":8080" gives host "" and port 8080; a string
        // with no colon gives -1 and substring throws.
        int i = hp.lastIndexOf(':');
        Hp r = new Hp(hp.substring(0, i).trim(), Integer.valueOf(hp.substring(i + 1).trim()));
        r.secure = secure;
        return r;
    }


    /**
     * 空主机或0.0.0.0 换成本机地址
     * @return Hp
     */
    public Hp resolved() {
        // Concrete hosts return this same object; otherwise a new Hp keeps port and secure flag.
        if (host != null && !host.isEmpty() && !"0.0.0.0".equals(host)) return this;
        try {
            Hp r = new Hp(InetAddress.getLocalHost().getHostAddress(), port);
            r.secure = secure;
            return r;
        } catch (UnknownHostException e) { throw new RuntimeException(e); }
    }


    @Override
    public boolean equals(Object o) {
        return o instanceof Hp && Objects.equals(host, ((Hp) o).host) && Objects.equals(port, ((Hp) o).port);
    }


    @Override
    public int hashCode() { return Objects.hash(host, port); }


    @Override
    public String toString() { return (host == null ? "" : host) + ":" + port; }
}
