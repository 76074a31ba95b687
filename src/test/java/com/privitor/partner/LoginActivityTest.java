/*
 * Drives the login screen through sign-up and sign-in, the input checks made before any request,
 * the hint and agreement toggles, and password recovery. Accounts that a test needs beforehand are
 * made by posting straight to the server, and what the screen stored is read back from the shared
 * preferences. Most tests end by making the server fail and checking that the same action hides
 * the loader and shows the failure toast.
 */
package com.privitor.partner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class LoginActivityTest extends ScreenTest {

	/**
	 * Opens a fresh login screen with both fields filled and nothing pressed, so each test picks
	 * which button to press.
	 */
	static LoginActivity login(String name, String password) {
		LoginActivity login = open(LoginActivity.class, new Intent());
		((EditText) login.findViewById(R.id.input_username)).setText(name);
		((EditText) login.findViewById(R.id.input_password)).setText(password);
		return login;
	}

	@Test
	public void signsUpThenSignsIn() {
		LoginActivity signup = login("新用户", "");
		click(signup.findViewById(R.id.btn_signup));
		// With the password still empty, the first sign-up press only shows the agreement link;
		// the second press, made after a password is typed, is the one that gets a reply.
		assertEquals(View.VISIBLE, signup.findViewById(R.id.agreement).getVisibility());
		((EditText) signup.findViewById(R.id.input_password)).setText("secret1");
		click(signup.findViewById(R.id.btn_signup));
		awaitReply(signup);
		assertEquals("注册成功", toast());
		assertEquals("新用户", prefs().getString("acc_username", null));
		String token = prefs().getString("acc_token", null);
		// A successful sign-up stores the name and a token and starts the story list.
		follow(signup, StoryListActivity.class);

		LoginActivity signin = login("新用户", "secret1");
		click(signin.findViewById(R.id.btn_signin));
		awaitReply(signin);
		assertEquals("登录成功", toast());
		// Signing in hands out a token other than the one stored at sign-up and taken just above.
		assertTrue(!token.equals(prefs().getString("acc_token", null)));
	}

	@Test
	public void wrongPasswordStoresNothing() throws Exception {
		post("user/login", "mode", "signup", "username", "amy", "password", "secret1");
		LoginActivity login = login("amy", "wrong-password");
		click(login.findViewById(R.id.btn_signin));
		awaitReply(login);
		assertEquals("用户名或密码错误", toast());
		assertNull(prefs().getString("acc_username", null));

		server.failing(true);
		click(login.findViewById(R.id.btn_signin));
		awaitFailure(login);
	}

	@Test
	public void badInputIsRefusedBeforeSending() {
		// Each row holds a name, a password and the expected toast: a one-character name, a
		// five-character password, a slash, and angle brackets, which the same message as the
		// slash covers.
		String[][] cases = {
				{"a", "secret1", "用户名需2到40个字符"},
				{"amy", "short", "密码长度不应少于6个字符"},
				{"a/b", "secret1", "用户名不能包含@, #, 斜线和括号"},
				{"a<b>", "secret1", "用户名不能包含@, #, 斜线和括号"}};
		for (String[] c : cases) {
			LoginActivity login = login(c[0], c[1]);
			click(login.findViewById(R.id.btn_signin));
			assertEquals(c[2], toast());
			// The loader stays hidden for every row, so these inputs are refused without any
			// request.
			assertEquals(View.GONE, login.findViewById(R.id.loader).getVisibility());
		}
	}

	@Test
	public void hintsToggleAndAgreementOpensFromAssets() {
		LoginActivity login = login("", "");
		click(login.findViewById(R.id.btn_signup));
		View hint = login.findViewById(R.id.hint_username);
		click(login.findViewById(R.id.btn_username_confirm));
		assertEquals(View.VISIBLE, hint.getVisibility());
		click(login.findViewById(R.id.btn_username_confirm));
		assertEquals(View.GONE, hint.getVisibility());
		click(login.findViewById(R.id.btn_password_confirm));
		assertEquals(View.VISIBLE, login.findViewById(R.id.hint_password).getVisibility());

		click(login.findViewById(R.id.agreement));
		View zone = login.findViewById(R.id.agreement_zone);
		assertEquals(View.VISIBLE, zone.getVisibility());
		assertTrue(((TextView) login.findViewById(R.id.agreement_text)).getText().toString().contains("用户协议"));
		click(zone);
		assertEquals(View.GONE, zone.getVisibility());
	}

	@Test
	public void findsAPasswordAfterConfirming() throws Exception {
		LoginActivity empty = login("", "");
		// With no name typed, recovery only asks for one by toast and opens no confirmation
		// dialog.
		click(empty.findViewById(R.id.find_password));
		assertEquals("请在用户名处输入账户名或邮箱后再点击找回密码", toast());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		post("user/login", "mode", "signup", "username", "amy", "password", "secret1");
		LoginActivity login = login("amy", "");
		click(login.findViewById(R.id.find_password));
		// Confirming the dialog sends the recovery request; the toast for its reply carries the
		// contact address.
		click(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE));
		awaitReply(login);
		assertTrue(toast(), toast().contains("helpdesk@mail.example"));

		server.failing(true);
		click(login.findViewById(R.id.find_password));
		click(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE));
		awaitFailure(login);
	}
}
