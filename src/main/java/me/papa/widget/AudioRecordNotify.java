/*
 * A RelativeLayout exposing setters for a notice image and text; setNotifyImage and setVolumeImage
 * both write the same image view.
 */
package me.papa.widget;

import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class AudioRecordNotify extends RelativeLayout {
	private ImageView notifyImage;
	private TextView notifyText;
	
	public void setNotifyImage(int imgId) {
		this.notifyImage.setImageResource(imgId);
	}
	
	public void setNotifyText(String text) {
		this.notifyText.setText(text);
	}
	
	public void setVolumeImage(int imgId) {
		this.notifyImage.setImageResource(imgId);
	}

	protected AudioRecordNotify() {
		super(null);
	}
}
