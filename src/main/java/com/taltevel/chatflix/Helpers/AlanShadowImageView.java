package com.taltevel.chatflix.Helpers;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

/*The following custom image view draws its bitmap with a shadow effect.*/

public class AlanShadowImageView extends ImageView {

	public AlanShadowImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public AlanShadowImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AlanShadowImageView(Context context) {
		super(context);
	}

	private Paint createShadow() {
		// Setup shadow
		Paint paint = new Paint();
		// Blur radius 10, shifted 2 pixels down with no horizontal offset.
		paint.setShadowLayer(10, 0.0f, 2.0f, Color.BLACK);
		return paint;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Set up shadow
		Paint paint = createShadow();
		// A non-null drawable must be a BitmapDrawable, or the cast throws. The bitmap is drawn at
		// 0,0 unscaled, so padding and scaleType are not applied.
		if(getDrawable() != null) {
			/**
			 *
			 *  To draw shadow, the hardware acceleration must be turned off.
			 *  The setLayerType() method will turned off the hardware acceleration for this view.

			 * */

			setLayerType(View.LAYER_TYPE_SOFTWARE, paint);
			// Draw shadow
			canvas.drawBitmap(((BitmapDrawable) getDrawable()).getBitmap(), 0.0f, 0.0f, paint);
		} else {
			// The normal drawing path is only used when there is no drawable.
			super.onDraw(canvas);
		}
	}

}
