/*
 * Keeps a single shared instance of this LinkMovementMethod subclass. The first getInstance call
 * builds it, and every later call returns that same object.
 */
package com.dranolor.assistant.view;

import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;

/**
 * The movement method of answers with links: a tap on a link runs its span.
 */
public class MyLinkMovementMethod extends LinkMovementMethod {

	private static MyLinkMovementMethod instance;

	public static MovementMethod getInstance() {
		if (instance == null)
			instance = new MyLinkMovementMethod();
		return instance;
	}
}
