/*
 * Transparent touch-drawing view that records freehand strokes or circles. onTouch builds the
 * shape in progress from ACTION_DOWN through ACTION_MOVE. On ACTION_UP or ACTION_CANCEL it commits
 * the shape by appending its paint (and, for circles, its radius) to lists that onDraw replays,
 * then makes a fresh Paint from the stored stroke and color. pathList with linepaintList, and
 * circlepoints with radii and circlepaintList, are parallel lists indexed together. setMODE
 * chooses which kind of shape the next gesture makes.
 */
package com.norvatro.shopmanagementalldata;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;

import java.util.ArrayList;
import java.util.List;

public class PaintSurface extends View implements OnTouchListener {

	/**
	 * Paint for the shape in progress; after each gesture it is handed to a list and replaced, so
	 * finished shapes keep their own look.
	 */
	Paint paint = new Paint();
	Path path = new Path();
	/**
	 * Centre of the current circle, or the last accepted point of the current stroke.
	 */
	float mX, mY;
	private int MODE;
	public static final int STROKE_THICK = 16;
	public static final int STROKE_MEDIUM = 8;
	public static final int STROKE_THIN = 2;
	public static final int MODE_CIRCLE = 0;
	public static final int MODE_DRAW = 1;
	
	float radius, stroke;
	int color;
	
	/**
	 * 1 while a stroke is in progress, so onDraw skips the last entry of pathList, which has no
	 * paint in linepaintList yet; 0 otherwise.
	 */
	int offset;
	
	List<Point> circlepoints = new ArrayList<Point>();
	List<Path> pathList = new ArrayList<Path>();
	List<Paint> circlepaintList = new ArrayList<Paint>();
	List<Paint> linepaintList = new ArrayList<Paint>();
	
	ArrayList<Float> radii = new ArrayList<Float>();
	
	public void setMODE(int MODE) {
		this.MODE = MODE;
	}
	
	public PaintSurface(Context context) {
		super(context);
		init(context);
	}
	
	public PaintSurface(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	
	public PaintSurface(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}
	
	private void init(Context context) {
		setFocusable(true);
		setFocusableInTouchMode(true);
		setBackgroundColor(Color.TRANSPARENT);
		setOnTouchListener(this);
		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setStyle(Style.STROKE);
		// stroke and color are still 0 during construction, which gives a hairline in fully
		// transparent color, so setStroke and setColor are needed before anything shows.
		paint.setStrokeWidth(stroke);
		paint.setColor(color);
		paint.setAntiAlias(true);
	}
	
	public void setStroke(float w) {
		paint.setStrokeWidth(w);
		stroke = w;
	}
	
	public void setColor(int c) {
		paint.setColor(c);
		color = c;
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		
		// draw new or updating circle/path
		switch (MODE) {
			case MODE_CIRCLE:
				canvas.drawCircle(mX, mY, radius, paint);		
				break;
			case MODE_DRAW:
				canvas.drawPath(path, paint);
				break;
			default:
				break;
		}
		
		// draw existing lines
		for(int x = 0; x < pathList.size() - offset; x++) {
			canvas.drawPath(pathList.get(x), linepaintList.get(x));
		}
		
		// draw existing circles
		for(int z = 0; z < radii.size(); z++) {
			canvas.drawCircle(circlepoints.get(z).x, circlepoints.get(z).y, radii.get(z), circlepaintList.get(z));
		}
	}
	
	/**
	 * Empties every list and the current path but keeps the mode, stroke and color as set.
	 */
	public void Clear() {
		radius = 0;
		path.reset();
		linepaintList.clear();
		circlepaintList.clear();
		circlepoints.clear();
		radii.clear();
		pathList.clear();
		invalidate();
	}
	
	class Point {
		float x, y;
		
		@Override
		public String toString() {
			return x + ", " + y;
		}
	}
	
	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouch(View arg0, MotionEvent event) {
		Point point = new Point();
		point.x = event.getX();
		point.y = event.getY();
		
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			radius = 0;
			mX = point.x;
			mY = point.y;
			// In draw mode the new path is listed at once, and offset keeps it out of the replay
			// loop until its paint is added.
			if(MODE == MODE_DRAW) {
				path = new Path();
				pathList.add(path);
				path.moveTo(point.x, point.y);
				offset = 1;
			} else {
				circlepoints.add(point);
				offset = 0;
			}
			invalidate();
			break;
		case MotionEvent.ACTION_MOVE:
			float dx = Math.abs(point.x - mX);
			float dy = Math.abs(point.y - mY);
			if(MODE == MODE_CIRCLE) {
				// The radius is the distance from the touch-down point: a drag of dx 3 and dy 4
				// gives 5.
				radius = (float) Math.sqrt(Math.pow(dx, 2) + Math.pow(dy, 2));
			} else {
				// Moves under 4 pixels on both axes are ignored and keep the last point. Accepted
				// moves curve through the previous point to the midpoint, which smooths the
				// stroke.
				if(dx >= 4 || dy >= 4) {
					path.quadTo(mX, mY, (point.x + mX) / 2, (point.y + mY) / 2);
					mX = point.x;
					mY = point.y;
				}
			}
			invalidate();
			break;
		// A cancelled gesture ends its path or circle as drawn so far, so the lists stay in step
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:
			if(MODE == MODE_DRAW) {
				linepaintList.add(paint);
				// The finished path is drawn from the lists with its own paint from now on
				path = new Path();
				offset = 0;
			} else {
				// Radius and paint are appended together, so radii and circlepaintList stay the
				// same length as the committed circlepoints.
				radii.add(radius);
				circlepaintList.add(paint);
			}
			invalidate();
			// Replacing the committed paint keeps later setStroke or setColor calls from restyling
			// finished shapes.
			newPaint();
			break;
		}
		// Returning true consumes every event, so the view keeps receiving the rest of the
		// gesture.
		return true;
	}
	
	private void newPaint() {
		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setStyle(Style.STROKE);
		paint.setStrokeWidth(stroke);
		paint.setColor(color);
		paint.setAntiAlias(true);
	}
}
