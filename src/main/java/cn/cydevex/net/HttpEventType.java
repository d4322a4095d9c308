package cn.cydevex.net;

/**
 * Events HttpTask posts on the EventBus as EnumValue types. kEventAuthFail follows a response whose
 * shouldLogout() is true; AccountManagerImpl answers it by refreshing the session.
 */
public enum HttpEventType {
    kEventAuthFail,
}
