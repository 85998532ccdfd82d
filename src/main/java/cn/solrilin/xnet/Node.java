package cn.solrilin.xnet;

import com.alibaba.fastjson2.JSON;

import java.util.Set;

/**
 * 集群节点信息
 */
public class Node {
    // 应用名
    public String       name;
    // 节点id
    public String       id;
    // 节点地址
    public Hp           hp;
    // 可被哪些应用所知. "*" 为所有
    public Set<String>  exposeTo;
    // 是否接收其它节点的同步
    public boolean      syncToMe;
    // 是否是master
    public boolean      _master;
    // 最后更新时间
    public Long         _uptime;


    public Hp getHp() { return hp; }


    public Node setHp(Hp hp) { this.hp = hp; return this; }


    public Node set_master(boolean master) { this._master = master; return this; }


    /**
     * 复制 src 的所有属性到自己
     * @param src 来源
     * @return 自己
     */
    public Node copyFrom(Node src) {
        name = src.name; id = src.id; hp = src.hp; exposeTo = src.exposeTo;
        syncToMe = src.syncToMe; _master = src._master; _uptime = src._uptime;
        return this;
    }


    /**
     * 复制自己的所有属性到 target
     * @param target 目标
     * @return target
     */
    public Node copyTo(Node target) { return target.copyFrom(this); }


    /**
     * 是否暴露给应用 app
     * @param app 应用名
     */
    public boolean isExposeTo(String app) { return exposeTo != null && (exposeTo.contains("*") || exposeTo.contains(app)); }


    @Override
    public String toString() { return JSON.toJSONString(this); }
}
