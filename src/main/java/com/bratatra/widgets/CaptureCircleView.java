/*
 * Draws a red-stroked capture guide over the full screen: a circle on each side edge at mid-height
 * and a horizontal line with a gap around the right circle. Positions come from the display size
 * read in the constructor. updateParameters then moves the circles, recolours the shared paint and
 * asks for a redraw on the UI thread.
 */
package com.bratatra.widgets;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.os.Build;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

public class CaptureCircleView extends View {
	private Paint paint;
	private Context context;

	private int screenXcenter, screenYcenter, screenWidth, screenHeight;
	private int initialYPosition, circleLeftX, circleLeftY, circleRightX, circleRightY, lineY;
	private int circleLeftRadius, circleRightRadius, strokeWidth;
	private int color;
	private int red, green, blue;

	@SuppressLint("NewApi")
	public CaptureCircleView(Context context) {
		super(context);
		this.context = context;

		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		Point size = new Point();
		// Display.getSize only exists from this API level, so older devices read width and height
		// directly.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2) {
			size.set(display.getWidth(), display.getHeight());
		} else {
			display.getSize(size);
		}
		this.screenWidth = size.x;
		this.screenHeight = size.y;
		this.screenXcenter = screenWidth / 2;
		this.screenYcenter = screenHeight / 2;

		this.initialYPosition = screenYcenter;

		this.circleLeftX = 0;
		this.circleLeftY = initialYPosition;

		this.circleRightX = screenWidth;
		this.circleRightY = initialYPosition;

		this.lineY = initialYPosition;

		this.circleLeftRadius = 52;
		this.circleRightRadius = 60;

		this.strokeWidth = 10;

		this.color = Color.rgb(255, 0, 0);

		this.paint = new Paint();
		this.paint.setStyle(Paint.Style.STROKE);
		this.paint.setColor(this.color);
		this.paint.setStrokeWidth(this.strokeWidth);
	}

	@Override
	public void onDraw(Canvas canvas) {
		canvas.drawCircle(this.circleLeftX, this.circleLeftY, this.circleLeftRadius, this.paint);
		canvas.drawCircle(this.circleRightX, this.circleRightY, this.circleRightRadius, this.paint);
		// The line stops at the right circle's left edge and resumes past its right edge, leaving
		// a gap one diameter wide.
		canvas.drawLine(0, this.lineY, this.circleRightX - this.circleRightRadius, this.lineY, this.paint);
		canvas.drawLine(this.circleRightX + this.circleRightRadius, this.lineY, this.screenWidth, this.lineY, this.paint);
	}

	public void updateParameters(double yaw_factor, double pitch_factor) {
		// Both circles move inward symmetrically: with width 1080 and yaw 0.5, left X is 270 and
		// right X is 810; yaw 1 puts both at 540.
		circleLeftX = (int) (screenXcenter * yaw_factor);
		circleRightX = (int) (screenWidth - (screenXcenter * yaw_factor));

		// A pitch of magnitude under 0.1 leaves the left circle at mid-height. Otherwise height
		// 1920 and pitch 0.5 give 960 + 480 = 1440.
		if (pitch_factor > -0.1 && pitch_factor < 0.1) {
			this.circleLeftY = this.initialYPosition;
		}
		else {
			this.circleLeftY = (int) (initialYPosition + (initialYPosition * pitch_factor));
		}

		if (yaw_factor == 0) {
			this.red = 255;
		}
		else {
			// Yaw 0.5 gives |255 − 510| = 255 and yaw 1 gives 0, so red fades as yaw nears 1.
			this.red = Math.abs((int) (255 - (255 / yaw_factor)));
			this.red = this.red > 255 ? 255 : this.red;
		}

		this.green = (int) (255 * yaw_factor * 2);
		this.green = this.green <= 255 ? this.green : 255;
		this.blue = 0;

		this.color = Color.rgb(this.red, this.green, this.blue);
		this.paint.setColor(this.color);

		((Activity) context).runOnUiThread(new Runnable() {
			public void run() {
				invalidate();
			}
		});
	}
}
