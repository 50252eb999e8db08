package com.solmetor.app.android.core.test;

import java.io.Serializable;

public class SystemTestResult implements Serializable {

    /**
     * WARNING has no factory here and can only be set through the constructor or setValue.
     */
    public enum resultstate
    {
        TODO,
        OK,
        NOK,
        WARNING
    }
    private resultstate value;
    /**
     * Null until setMessage is called; each factory sets it.
     */
    private String message = null;

    public SystemTestResult(resultstate state) {
        value = state;
    }

    public void setValue(resultstate value) {
        this.value = value;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public resultstate getResultState() {
        return value;
    }

    public String getMessage() {
        return message;
    }

    public static SystemTestResult createError(String message)
    {
        SystemTestResult result = new SystemTestResult(resultstate.NOK);
        result.setMessage(message);
        return result;
    }

    public static SystemTestResult createSuccess(String message)
    {
        SystemTestResult result = new SystemTestResult(resultstate.OK);
        result.setMessage(message);
        return result;
    }

    public static SystemTestResult createUserTodo(String message)
    {
        SystemTestResult result = new SystemTestResult(resultstate.TODO);
        result.setMessage(message);
        return result;
    }
}
