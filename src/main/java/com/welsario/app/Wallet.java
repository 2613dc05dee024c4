package com.welsario.app;

/**
 * The "UserRoom" record kept as JSON (Gson) in the "WelsarioPref" preferences.
 */
public class Wallet {

    private String name;
    private int msg;

    public void setName(String name) {
        this.name = name;
    }

    public void setMsg(int msg) {
        this.msg = msg;
    }
}
