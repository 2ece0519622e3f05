package com.zenleza.pandora;

import static org.junit.Assert.assertTrue;

import android.widget.Button;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

	@Test
	public void startsWithLoginForm() {
		LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
		assertTrue(activity.findViewById(R.id.loginField) instanceof EditText);
		assertTrue(activity.findViewById(R.id.passwordField) instanceof EditText);
		assertTrue(activity.findViewById(R.id.login_button) instanceof Button);
		assertTrue(activity.findViewById(R.id.demo_button) instanceof Button);
	}
}
