/*
 * An ImageView that does not take the pressed look from a pressed parent, so tapping a containing
 * row doesn't highlight the image. Its own presses and every setPressed(false) still reach
 * ImageView.
 */
package com.melrolia.filemanager.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

public class NopressImageView extends ImageView
{
	public NopressImageView(Context context)
	{
		super(context);
	}

	public NopressImageView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public NopressImageView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	@Override
	public void setPressed(boolean pressed)
	{
		// Don't show the pressed state when it only comes from a pressed parent
		if (pressed && getParent() instanceof View
				&& ((View) getParent()).isPressed())
		{
			return;
		}
		super.setPressed(pressed);
	}
}
