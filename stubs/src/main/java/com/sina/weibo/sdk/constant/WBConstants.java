/*
 * Stand-in for the Weibo SDK (com.sina.weibo.sdk, not on a public registry): the result codes of a
 * share answer.
 */
package com.sina.weibo.sdk.constant;

public class WBConstants {
    public static final class ErrorCode {
        public static final int ERR_OK = 0;
        public static final int ERR_CANCEL = 1;
        public static final int ERR_FAIL = 2;
    }
}
