/*
 * Holds one question-and-answer exchange with its emotion, data and instruction strings, plus the
 * containers last built to show it; both checks return false for a null instruction.
 */
package com.dranolor.matt.data;

import android.view.ViewGroup;

public class SpeechFrame
{
	public String question;
	public String answer;
	public String emotion;
	public String data;
	public String instruction;
	public boolean hideQuestion = false;
	public ViewGroup vgQuestion;
	public ViewGroup vgAnswer;

	public SpeechFrame(String answer, String question, String emotion)
	{
		this.answer = answer;
		this.question = question;
		this.emotion = emotion;
	}

	public boolean hasShowMiniBrowser()
	{
		return instruction != null && instruction.equals("browser.openMiniUrl");
	}

	public boolean hasOpenBrowser()
	{
		return instruction != null && instruction.equals("browser.openUrl");
	}
}
