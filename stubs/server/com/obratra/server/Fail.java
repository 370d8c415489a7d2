// Part of the stand-in for obratra-server: a reply other than success.
package com.obratra.server;

/**
 * Thrown by a handler to answer with another code than success. A business error is any other code
 * with a msg the client shows ("fail" here).
 */
public class Fail extends RuntimeException {
    public final String code;

    public Fail(String code, String msg) {
        super(msg);
        this.code = code;
    }

    public static Fail business(String msg) {
        return new Fail("fail", msg);
    }

    public static Fail invalid() {
        return new Fail("invalid", "参数错误");
    }

    public static Fail denied() {
        return new Fail("denied", "无权访问");
    }
}
