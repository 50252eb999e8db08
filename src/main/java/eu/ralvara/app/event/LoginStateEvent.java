/*
 * Wraps a LoginState object; the constructor stores it and getLoginState returns that reference.
 */
package eu.ralvara.app.event;

import eu.ralvara.common.model.LoginState;

public class LoginStateEvent {
    private LoginState loginState;

    public LoginStateEvent(LoginState loginState){
        this.loginState =loginState;
    }

    public LoginState getLoginState() {
        return loginState;
    }
}
