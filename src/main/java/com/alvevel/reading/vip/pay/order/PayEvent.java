/*
 * Defines the enum of payment events, holding a single constant.
 */
package com.alvevel.reading.vip.pay.order;

public enum PayEvent {
    kWeiXinPayReturn,
}
