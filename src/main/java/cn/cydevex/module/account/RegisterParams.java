/*
 * Plain holder of registration input that RegisterTask.send reads field by field.
 */
package cn.cydevex.module.account;

/**
 * Parameters for user register .
 */
public class RegisterParams {
    public RegisterParams() {
    }

    public String phone;
    public String area;
    public String code;
    public String nickName;
    public String password;
    public int gender;
    /**
     * Left at -1, birthday stays out of the request body.
     */
    public int birthday = -1;
    public int version = 0;
}
