/*
 * Records the outcome of a login readiness check as one of four codes plus an optional message,
 * both fixed at construction.
 */
package eu.ralvara.common.model;

import java.io.Serializable;

public class LoginState implements Serializable
{
    public enum LoginStateError { UNDEFINED, LOGIN_READY, NO_BOX_CONNECTION, ILLEGAL_BOX_CONFIG }

    private LoginStateError loginStateError = LoginStateError.UNDEFINED;
    private String loginStateErrorMsg = null;

    public LoginState(LoginStateError error, String errorMsg)
    {
        loginStateError = error;
        loginStateErrorMsg = errorMsg;
    }

    /**
     * Only LOGIN_READY counts as ready; UNDEFINED and both error codes return false.
     */
    public boolean isLoginReady() {
        return loginStateError == LoginStateError.LOGIN_READY;
    }

    public LoginStateError getLoginStateError() {
        return loginStateError;
    }

    public String getLoginStateErrorMsg() {
        return loginStateErrorMsg;
    }
}
