// The binder interface PushServiceBlizzard_V1 returns from onBind: the calls a bound app makes.
package com.netease.pushservice.core;

interface IMessageService {
    void register(String msgId, String domain, String pkgName, String appKey, in Map params);
    boolean isRegistered(String domain);
    void bindAccount(String msgId, String user, String domain, String pkgName, String appKey,
            String signature, String extra, String info, boolean enforce, in Map params);
    void cancelBind(String msgId, String domain, String user);
    void sendMessage(String msgId, String domain, in Map params);
    void reportInfo(String msgId, String domain, in Map params);
    boolean isConnected();
}
