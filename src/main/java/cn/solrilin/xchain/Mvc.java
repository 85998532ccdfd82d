/*
 * Registers annotated controller methods as routes and matches requests against them one path
 * segment at a time. resolve walks a controller's declared methods, joins class and method paths,
 * splits them into segments and appends a Mapping to a copy-on-write list, so find can iterate
 * while other threads register. find returns the first mapping, in registration order, whose
 * protocol, method and segments fit, binding {name} segments as path variables. It wraps that
 * mapping in an Invoker that fills the method's arguments from variables, params, body and extras
 * only when called.
 */
package cn.solrilin.xchain;

import com.alibaba.fastjson2.JSON;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * {@link IMvc} 的实现
 */
public class Mvc implements IMvc {
    // 已注册的路由
    protected final List<Mapping>       mappings = new CopyOnWriteArrayList<>();


    @Override
    public IMvc resolve(Object ctrl) {
        Route cr = ctrl.getClass().getAnnotation(Route.class);
        for (Method m : ctrl.getClass().getDeclaredMethods()) {
            Route r = m.getAnnotation(Route.class);
            if (r == null) continue;
            m.setAccessible(true);
            // Runs of slashes are collapsed, e.g. class "/api/" and method "/user/{id}" give
            // "/api///user/{id}" then "/api/user/{id}", which splits to ["", "api", "user",
            // "{id}"], matching the leading empty segment of a request path.
            String path = ((cr == null ? "" : cr.path()) + "/" + r.path()).replaceAll("/+", "/");
            // The class protocol is used only when the method's own protocol is empty.
            String protocol = r.protocol().isEmpty() && cr != null ? cr.protocol() : r.protocol();
            mappings.add(new Mapping(ctrl, m, path.split("/"), r.method(), protocol));
        }
        return this;
    }


    @Override
    public Invoker find(String protocol, String method, String path) {
        // The request path is normalised the same way so segment counts line up; split drops
        // trailing empty strings, so "/a/" and "/a" both give ["", "a"].
        String[] segs = path.replaceAll("/+", "/").split("/");
        for (Mapping mp : mappings) {
            // A null protocol is treated as a plain request ("").
            if (!mp.protocol.equals(protocol == null ? "" : protocol)) continue;
            if (!mp.method.isEmpty() && !mp.method.equalsIgnoreCase(method)) continue;
            if (mp.segs.length != segs.length) continue;
            Map<String, String> vars = new HashMap<>();
            int i = 0;
            for (; i < segs.length; i++) {
                String s = mp.segs[i];
                // A {name} segment matches any value and records it, e.g. pattern ["", "user",
                // "{id}"] against ["", "user", "15"] yields {id=15}; any other segment must match
                // exactly.
                if (s.startsWith("{") && s.endsWith("}")) vars.put(s.substring(1, s.length() - 1), segs[i]);
                else if (!s.equals(segs[i])) break;
            }
            // The index reaching the end means no segment broke the loop; vars is created per
            // lookup, so each returned Invoker carries its own variables.
            if (i == segs.length) return (params, body, extras) -> mp.invoke(vars, params, body, extras);
        }
        return null;
    }


    /**
     * 一个路由
     */
    protected static class Mapping {
        protected final Object      ctrl;
        protected final Method      fn;
        protected final String[]    segs;
        // http 方法, 空为所有
        protected final String      method;
        protected final String      protocol;


        Mapping(Object ctrl, Method fn, String[] segs, String method, String protocol) {
            this.ctrl = ctrl; this.fn = fn; this.segs = segs; this.method = method; this.protocol = protocol;
        }


        Object invoke(Map<String, String> vars, Map<String, String> params, String body, Object... extras) throws Exception {
            Parameter[] ps = fn.getParameters();
            Object[] args = new Object[ps.length];
            for (int i = 0; i < ps.length; i++) {
                Class<?> type = ps[i].getType();
                // Extras are matched by type first; if several fit, the last one wins, and a
                // parameter filled this way skips the name lookup.
                for (Object o : extras) if (type.isInstance(o)) args[i] = o;
                if (args[i] != null) continue;
                // Parameter names come from reflection, which gives source names only when classes
                // are compiled with -parameters; a path variable wins over a param of the same
                // name.
                String v = vars.containsKey(ps[i].getName()) ? vars.get(ps[i].getName()) : params.get(ps[i].getName());
                // Simple types are converted from the string value; any other type is parsed from
                // the whole JSON body, and stays null when the body is null or empty.
                if (type.isPrimitive() || type == String.class || type == Boolean.class || Number.class.isAssignableFrom(type)) {
                    args[i] = v == null ? null : IMvc.to(v, type);
                } else if (body != null && !body.isEmpty()) args[i] = JSON.parseObject(body, ps[i].getParameterizedType());
            }
            // Unwrapping lets callers see the route method's own exception; a non-Exception cause
            // is rethrown still wrapped.
            try { return fn.invoke(ctrl, args); }
            catch (InvocationTargetException ex) {
                if (ex.getCause() instanceof Exception) throw (Exception) ex.getCause();
                throw ex;
            }
        }
    }
}
