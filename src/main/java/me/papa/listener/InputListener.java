package me.papa.listener;

import me.papa.widget.SpannableEditText;

/**
 * The input listener of SpannableEditText, as the publish commit page names it.
 */
public interface InputListener extends SpannableEditText.InputListener {
}
