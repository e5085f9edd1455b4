/*
 * Callbacks for message-send and sign-in outcomes, including a request for a verify code.
 */
package com.melvebex.qqspeak.service;

public interface LogicListener
{
	void sendMsgSucess();

	void sendMsgFailed();

	void loginSucess(String sid);

	void loginSucess();

	void inputVerifyCode();

	void loginFailed();
}
