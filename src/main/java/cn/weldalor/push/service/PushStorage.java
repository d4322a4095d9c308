package cn.weldalor.push.service;

/**
 * 推送服务的文件存储位置
 */
public class PushStorage {
    /**
     * 推送文件所在目录，以 "/" 结尾；由 PushService 创建时设置
     */
    public static String baseDir;
}
