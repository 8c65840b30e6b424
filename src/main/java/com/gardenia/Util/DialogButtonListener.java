/*
 * Receives the text of whichever CustomDialog button the user pressed.
 */
package com.gardenia.Util;

public interface DialogButtonListener {

	void setOnButtonClicked(String buttonText);
}
