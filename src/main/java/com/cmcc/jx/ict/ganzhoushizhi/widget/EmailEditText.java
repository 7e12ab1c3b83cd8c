/*
 * Wraps the keyboard's input connection so that one kind of delete is re-sent as a key press; all
 * other editing goes straight to the wrapped connection.
 */
package com.cmcc.jx.ict.ganzhoushizhi.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;
import android.widget.EditText;

/**
 * Address input field. Soft keyboards delete through the input connection and send no key event
 * when the field is empty, so a delete there is turned into a KEYCODE_DEL key event: the field's
 * OnKeyListener can then remove the previous address chip.
 */
public class EmailEditText extends EditText {

    public EmailEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        // Null means the field takes no input method, so no wrapper is made.
        InputConnection target = super.onCreateInputConnection(outAttrs);
        if (target == null) {
            return null;
        }
        // true marks the wrapper as mutable, so its target may be replaced later with setTarget.
        return new InputConnectionWrapper(target, true) {
            @Override
            public boolean deleteSurroundingText(int beforeLength, int afterLength) {
                // Only a backward delete of one character on empty text is converted; deletes with
                // text present, or of other lengths, go to the real connection.
                if (getText().length() == 0 && beforeLength == 1 && afterLength == 0) {
                    // Both down and up are sent, so a key listener reacting to either sees a full
                    // press; up is sent only if down was accepted.
                    return sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL))
                            && sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL));
                }
                return super.deleteSurroundingText(beforeLength, afterLength);
            }
        };
    }
}
