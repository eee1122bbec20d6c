/*
 * A single callback that receives a Bundle of arguments when a navigation item is selected.
 */
package me.papa.listener;

import android.os.Bundle;

public interface OnNavSelectedListener {

  void onNavSelected(Bundle args);

}
