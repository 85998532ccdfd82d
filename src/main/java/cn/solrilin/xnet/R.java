package cn.solrilin.xnet;

/**
 * 接口返回结果
 * @param <T> 数据类型
 */
public class R<T> {
    public static final String      OK_CODE     = "00";
    public static final String      FAIL_CODE   = "01";

    // 结果码
    public String   code;
    // 描述
    public String   desc;
    // 数据
    public T        data;


    public static <T> R<T> ok() { return ok(null); }


    public static <T> R<T> ok(T data) {
        R<T> r = new R<>();
        r.code = OK_CODE; r.data = data;
        return r;
    }


    public static <T> R<T> fail(String desc) {
        R<T> r = new R<>();
        r.code = FAIL_CODE; r.desc = desc;
        return r;
    }


    public String getCode() { return code; }


    public T getData() { return data; }
}
