/*
 * Runs a standalone XNet configured from command-line key=value arguments and serves the Hello
 * routes. When cluster.name is set, it prints each message the ap handler receives, with its
 * fields decoded as UTF-8 and joined by commas. A shutdown hook closes the XNet when the JVM
 * exits.
 */
package cn.solrilin.xnet;

import cn.solrilin.xchain.Route;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

/**
 * 例子: 嵌入 xnet 的应用. 参数 key=value 为 XNet 的属性(hp, cluster.name, cluster.master ...)
 */
public class Example {

    public static void main(String[] args) {
        Map<String, Object> attrs = new ConcurrentHashMap<>();
        // Splits at the first '=', so a value may itself contain '='. An argument without '='
        // makes substring(0, -1) throw.
        for (String arg : args) attrs.put(arg.substring(0, arg.indexOf('=')), arg.substring(arg.indexOf('=') + 1));
        XNet xNet = new XNet(attrs, null, null);
        xNet.http().chain().resolve(new Hello());
        // A lambda cannot throw the checked IOException from readAllBytes, so it is rethrown as
        // UncheckedIOException.
        if (attrs.containsKey("cluster.name")) xNet.ap().handler((fields, session) -> System.out.println(fields.stream().map(f -> {
            try { return new String(f.readAllBytes(), StandardCharsets.UTF_8); }
            catch (IOException e) { throw new UncheckedIOException(e); }
        }).collect(Collectors.joining(", "))));
        xNet.start();
        Runtime.getRuntime().addShutdownHook(new Thread(xNet::close)); // 集群节点关闭时发送 nodeDown
    }


    public static class Hello {
        /**
         * name is bound from the request parameter of the same name, so ?name=x answers "hello x".
         */
        @Route(path = "hello", method = "get")
        public String hello(String name) { return "hello " + name; }

        // WebSocket 回显文本
        @Route(path = "echo", method = "get")
        public void echo(WebSocket ws) {
            ws.listener(new WsListener() {
                @Override
                public void onText(String text) { ws.send(text); }
            });
        }
    }
}
