/*
 * Event types posted on EventBus around a logout's account clearing.
 */
package cn.cydevex.module.account;

public enum  AccountStateType {
    kBeforeLoggedOut,
    kLoggedOut,
}
