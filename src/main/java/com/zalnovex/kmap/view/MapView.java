/*
 * Draws a scrollable, zoomable grid of cell values from a Map on a SurfaceView, with row and
 * column headers, variable titles and coloured rounded rectangles for the groups a solver finds. A
 * separate thread does the drawing. UI-thread code (touch, animators, AsyncTask callbacks) changes
 * the layout and scroll fields and sets RUN to ask for frames; run() keeps calling draw() while
 * RUN is above zero, and each posted frame takes one off. onMeasure must run init1 and init2
 * before any drawing or touch handling, since they create the paints, gradients and edge animators
 * the rest uses. A click or new data changes cells in the Map and starts a Solver, which builds
 * the equation and group rectangles in the background and hands each group to the UI thread, where
 * it gets a colour and is reported through the abstract callbacks.
 */
package com.zalnovex.kmap.view;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;

import com.zalnovex.kmap.Map;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicIntegerFieldUpdater;

/**
 * Subclasses supply the abstract callbacks; no drawing thread exists until resume is called, and
 * pause stops it.
 */
public abstract class MapView extends SurfaceView implements Runnable {

	/**
	 * Size of the view in pixels, taken from the measure specs in onMeasure; every layout value is
	 * derived from these.
	 */
	public int 
		SCREEN_WIDTH = 0,
		SCREEN_HEIGHT = 0;
	/**
	 * RUN counts frames still to draw: UI-thread code sets it to 2 and the drawing thread takes
	 * one off per posted frame. TOTAL, total and interval hold the palette layout set by
	 * initColor; red, green, blue, xfr and cgroup are scratch values of addColor.
	 */
	volatile int 
		RUN = 5,TOTAL,total, interval,mod_value,ex_x_count,ex_y_count,red,green,blue,xfr = 1,cgroup = 1;
	/**
	 * left, top, right and bottom say which edge gradients draw; is_measured and measure let
	 * onMeasure lay out at most twice; is_click marks a press that may still count as a cell
	 * click.
	 */
	volatile boolean 
		IS_RUNNING = true,
		left = false,
		top = false,
		right = false,
		bottom = false,
		is_measured = false,
		measure = false,
		anim_addX = true,
		anim_addY = true,
		is_click = false,
		xclick = false;
	float
		scale,
		xs,
		ys,
		l1,
		l2,
		ex_startX,
		ex_startY;

	/**
	 * Drawing thread, created anew by each resume.
	 */
	Thread main_thread = null;
	// Takes a drawn frame off RUN in one step, so a RUN = 2 set by another thread meanwhile stays.
	static final AtomicIntegerFieldUpdater<MapView> FRAMES = AtomicIntegerFieldUpdater.newUpdater(MapView.class, "RUN");

	//gradient width
	int gradient_width = 40;
	int alpha_left = 0, alpha_top = 0, alpha_right = 0, alpha_bottom = 0;
	int background_color = 0;
	/**
	 * Layout and scroll state in pixels. touchX and touchY run from 0 to full_boundaryX/Y and
	 * measure the scroll from the far end: at full_boundaryX column 0 is first in view, at 0 the
	 * last columns are. offsetX/Y is the part of a cell scrolled out of view, and the boundary
	 * values enclose the cell area.
	 */
	float 
		blank_endY = 0,
		blank_endX = 0,
		marginX=0,
		marginY = 0,
		touchX = 0, 
		touchY = 0, 
		currentX = 0, 
		currentY =0,
		offX,
		offY,
		offsetX = 0, 
		offsetY = 0,
		char_offsetY = 0,
		char_offsetX = 0,
		char_start_offsetX = 0,
		char_start_offsetY = 0,
		char_dimen_endX = 0,
		char_dimen_endY =0,
		dx = 0, 
		dy = 0,
		oldX = 0,
		oldY = 0, 
		temp_step_draw,tchX,tchY,temp_char_dimen_endX,temp_char_dimen_endY,
		boundaryX_start = 0,
		boundaryX_end = 0,
		boundaryY_start = 0,
		boundaryY_end = 0;

	float 
		lineX_start = 0,
		lineY_start = 0,
		step = 0, 
		paddingX = 0, 
		paddingY = 0, 
		temp_touchX,
		temp_touchY,
		temp_paddingX,
		temp_paddingY,
		temp_startX,
		temp_startY,
		temp_step;

	/**
	 * startX and startY are the indices of the first column and row in view; x_count and y_count
	 * are how many whole cells fit.
	 */
	int		
		x_count = 0, 
		y_count = 0,
		startX =0, 
		startY = 0,
		head_positionX,
		head_positionY,
		temp_position,
		position_X = 0,
		position_Y = 0,
		temp_width;

	/**
	 * default_step is used only by init1 to pick the first cell size; the paddings are the outer
	 * margin on each side in both layouts.
	 */
	float 
		default_step = 50,
		default_paddingX = 16,
		default_paddingY = 16;

	/**
	 * Grid and header sizes; the constructor replaces these with the Map's dimensions.
	 */
	int 
		element_countX = 8,
		element_countY = 8,
		head_countX = 3,
		head_countY = 3;

	float 
		head_boundary_startX = 0,
		head_boundary_startY = 0,
		head_boundary_endX = 0,
		head_boundary_endY = 0,
		r,
		tempX,
		tempY,
		x,
		y,
		full_boundaryX = 0,
		full_boundaryY = 0,
		group_start_boundaryX,
		group_start_boundaryY,
		group_end_boundaryX,
		group_end_boundaryY,
		group_boundary_start_X,
		group_boundary_start_Y,
		group_boundary_end_X,
		group_boundary_end_Y;

	/**
	 * Time of the press and its length at release, used to tell a click from a drag.
	 */
	long 
		t_down,
		dt;

	char[] titles;
	boolean[][] data;
	String[] cell_sign = {"0","1","d"};
	boolean double_touch = false, 
			is_solving = false,
			is_drawable=true;

	float head_stepX,head_stepY;

	/**
	 * x1 to y2 are the two pinch fingers, mx/my the margins at pinch start, and x_down to y_up the
	 * single-finger press and release points.
	 */
	float
		x1,x2,
		y1,y2,
		mx,
		my,
		x_down,
		y_down,
		x_up,
		y_up;
	
	String equation = "0";
	SurfaceHolder map_holder;
	Canvas canvas;

	ObjectAnimator 
		hilight_animation,
		animatorX,
		endLeft_start,endLeft_end,
		endTop_start,endTop_end,
		endRight_start,endRight_end,
		endBottom_start,endBottom_end,
		animatorY;
	
	AnimatorSet animatorSet;

	Paint
		paint,
		text_paint,
		rect,
		box,
		blank,
		groupPaintStroke,
		groupPaintFilled;

	/**
	 * Each entry of group is one solver group as rectangles {firstColumn, firstRow, lastColumn,
	 * lastRow} with inclusive ends; bgroup and the b-prefixed colour lists point at the last
	 * finished result, drawn while a solve runs.
	 */
	ArrayList<int[][]> 
		group,
		bgroup;
	/**
	 * color_filled and color_stroke hold one ARGB colour per entry of group, at the same index.
	 * groupMask maps the index reported to onAddGroup to that entry's current position in these
	 * lists, which focusGroup reorders.
	 */
	ArrayList<Integer>
		color_filled,
		color_stroke,
		bcolor_filled,
		bcolor_stroke,
		groupMask;

	GradientDrawable
		gradient_left,
		gradient_right,
		gradient_top,
		gradient_bottom;

	/**
	 * hilight_position is the color_stroke index whose alpha the highlight animation pulses, and
	 * hilight_color is its RGB with the alpha bits cleared.
	 */
	public int 
		hilight_color=0,
		hilight_position = 0;
	public float 
		salpha = 0;
	
	/**
	 * These accessors let the edge-fade ObjectAnimators, built with property names such as
	 * "alpha_left", set and read the alpha values by reflection.
	 */
	public void setAlpha_left(int alpha) {
		alpha_left = alpha;
	}
	public int getAlpha_left() {
		return alpha_left;
	}
	public void setAlpha_top(int alpha) {
		alpha_top = alpha;
	}
	public int getAlpha_top() {
		return alpha_top;
	}
	public void setAlpha_right(int alpha) {
		alpha_right = alpha;
	}
	public int getAlpha_right() {
		return alpha_right;
	}
	public void setAlpha_bottom(int alpha) {
		alpha_bottom = alpha;
	}
	public int getAlpha_bottom() {
		return alpha_bottom;
	}

	Map map;
	int var_count;
	
	Solver solver;
	
	/**
	 * Builds the Map and takes the grid and header sizes from it, with map.var_y giving the header
	 * columns and map.var_x the header rows. RUN starts at 0, so nothing draws until onMeasure has
	 * laid out the view. The highlight animator drives salpha through setSalpha over one full sine
	 * period per second.
	 */
	public MapView(Context context, ViewGroup parent, int var_count, char[] titles) {
		super(context);	
		this.titles = titles;
		is_measured = false;
		measure = false;
		map = new Map(var_count,this.titles);
		this.var_count = var_count;
		RUN =0;
		initGroup();
		element_countX = map.x;
		element_countY = map.y;
		head_countX = map.var_y;
		head_countY = map.var_x;
		map_holder = getHolder();
		parent.addView(this);
		hilight_animation = ObjectAnimator.ofFloat(this,"salpha",0.0f,(float) (2 * Math.PI));
		hilight_animation.setDuration(1000);
		hilight_animation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator arg0) {
				try{
					// alpha pulses between 0x21 and 0xff
					int alpha = (int)(144-Math.sin(salpha)*111)<<24;
					int color = hilight_color | alpha;
					// Writes the pulsing alpha into the focused group's stroke colour; an index
					// that no longer exists throws and the catch ignores it.
					color_stroke.set(hilight_position,color);
					Log.d("***","Alpha: "+Integer.toHexString(alpha)+"Color: "+Integer.toHexString(color));
					RUN = 2;
					}catch(Exception e){
						
					}
			}
			
		});
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		// The first call lays out the view and the second lays it out again with the newer size;
		// later calls skip it. Trace: call 1 has is_measured false, enters and sets is_measured;
		// call 2 enters because measure is false and sets it; call 3 finds both true.
		if(!is_measured || !measure){
			if(is_measured){
				measure = true;
			}
			SCREEN_HEIGHT = MeasureSpec.getSize(heightMeasureSpec);
			SCREEN_WIDTH = MeasureSpec.getSize(widthMeasureSpec);
			// init2 needs the boundaries init1 computes, for the gradient bounds and the starting
			// scroll.
			init1();
			init2();
			is_measured = true;
			RUN = 2;
		}

		Log.d("***","Height: "+MeasureSpec.getSize(heightMeasureSpec));
	}
	/**
	 * Drawing thread body: it polls RUN without sleeping and draws while frames are pending, until
	 * pause clears IS_RUNNING. If the surface is not valid, draw posts nothing and RUN stays, so
	 * the inner loop retries.
	 */
	@Override
	public void run() {
		while (IS_RUNNING) {
			while (RUN >0 ) {
				draw();
			}
		}
	}
	/**
	 * Empty hook called from draw on the drawing thread after the frame's values are copied and
	 * before the canvas is locked; subclasses may override it.
	 */
	public void update(){

	}
	public void draw() {
		if(map_holder.getSurface().isValid()) { // only draw on a valid surface
			// Copies the fields the UI thread changes, so one frame uses a single scroll and zoom
			// state throughout. Cell text starts one step before the cell area, so row startY-1
			// and column startX-1 are drawn and a partly scrolled-in cell shows.
			offX = offsetX+char_start_offsetX;
			offY = offsetY+char_start_offsetY;
			temp_step_draw = step;
			// first_row and first_column are kept because head_positionY and temp_position are
			// reused by the header loops below.
			int first_row = head_positionY = startY-1;
			int first_column = temp_position = startX-1;
			temp_char_dimen_endX = char_dimen_endX;
			temp_char_dimen_endY = char_dimen_endY;
			tchX = touchX;
			tchY = touchY;
			update();
			canvas = map_holder.lockCanvas(); // get canvas from holder
			canvas.drawColor(Color.argb(255,10,10,10));
			// An exception while drawing cells or groups ends only that part; headers, borders and
			// titles are still drawn and the frame is posted.
			try{
			for(float i=offY; i<=temp_char_dimen_endY; head_positionY++,i+=temp_step_draw){
				head_positionX = temp_position;
				for(float j=offX; j<=temp_char_dimen_endX; head_positionX++, j+=temp_step_draw){
					canvas.drawText(cell_sign[map.get(head_positionX, head_positionY)],j,i,text_paint); //paint map
				}
			}
			drawGroup(canvas,temp_step_draw,tchX,tchY);
			}catch(Exception e){}
			// The header strips are filled after the cells, covering the text of the partly hidden
			// row and column that spills into them.
			canvas.drawRect(lineX_start,boundaryY_start,boundaryX_start,boundaryY_end, rect);
			canvas.drawRect(boundaryX_start, lineY_start, boundaryX_end, boundaryY_start, rect);
			head_positionY = first_row;
			temp_position = head_countX-1;
			// Row headers: for each visible row, header index head_countX-1 is drawn leftmost and
			// index 0 rightmost, head_stepX apart.
			for(float i = offY; i<=temp_char_dimen_endY; head_positionY++,i+=temp_step_draw){
				head_positionX = temp_position;
				for(float j=lineX_start+char_offsetX; head_positionX>=0; head_positionX--, j+=head_stepX){
					canvas.drawText(map.getHeadY(head_positionY,head_positionX),j,i,text_paint); //paint row header
				}

			}
			// Column headers: header row head_countY-1 at the top down to 0 at the bottom,
			// head_stepY apart, one label per visible column.
			head_positionY = head_countY-1;
			temp_position = first_column;
			for(float i = lineY_start+char_offsetY; head_positionY>=0; head_positionY--,i+=head_stepY){
				head_positionX = temp_position;
				for(float j = offX; j<=temp_char_dimen_endX; head_positionX++,j+=temp_step_draw){
					canvas.drawText(map.getHeadX(head_positionX,head_positionY), j, i, text_paint); //paint column header
				}
			}

			canvas.drawRect(lineX_start, lineY_start, boundaryX_start, boundaryY_start, rect); //paint header corner background
			// These two fills cover cell text that runs past the bottom and right of the cell
			// area, one step deep.
			canvas.drawRect(lineX_start, boundaryY_end, boundaryX_end, blank_endY, blank); //clear area below the map
			canvas.drawRect(boundaryX_end, lineY_start, blank_endX, blank_endY, blank); //clear area right of the map

			canvas.drawRect(lineX_start, lineY_start, boundaryX_end, boundaryY_end, paint); //paint map border
			// Left wins over right and top over bottom, so at most one gradient per axis is drawn.
			if(left){
				gradient_left.draw(canvas);
			}else if(right){
				gradient_right.draw(canvas);
			}
			if(top){
				gradient_top.draw(canvas);
			}else if(bottom){
				gradient_bottom.draw(canvas);			
			}

			// The first loop draws titles[0..head_countY-2] down the last header column and the
			// second draws titles[head_countY..head_countY+head_countX-1] across the last header
			// row, so titles needs at least head_countY+head_countX entries. With 2 header rows
			// and 2 header columns, titles 0, 2 and 3 are drawn and index 1 is not.
			head_positionY = head_countY-2;
			x = lineX_start+char_offsetX+head_stepX*(head_countX-1);
			char c = 0;
			for(float i = lineY_start+char_offsetY; head_positionY>=0; head_positionY--,i+=head_stepY,c++){
				head_positionX = temp_position;
				
					canvas.drawText(""+titles[c], x, i, text_paint); //paint variable title
				
			}
			y = lineY_start+char_offsetY+head_stepY*(head_countY-1);
			c = (char) head_countY;
			head_positionX = head_countX-1;
			for(float j = lineX_start+char_offsetX; head_positionX>=0; head_positionX--,j+=head_stepX,c++){
				
					canvas.drawText(""+titles[c], j, y, text_paint); //paint variable title
			}
			canvas.drawLine(lineX_start, boundaryY_start, boundaryX_end, boundaryY_start, paint);
			canvas.drawLine(boundaryX_start,lineY_start, boundaryX_start, boundaryY_end, paint);
			
			map_holder.unlockCanvasAndPost(canvas); // unlock the canvas
			// Only a posted frame is counted off.
			FRAMES.decrementAndGet(this);
		}
	}
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int pointerCount = event.getPointerCount();
		// Two fingers: pinch zoom. Any fling is stopped and its velocity cleared first.
		if(pointerCount==2){
			if(animatorX!=null){
				animatorX.cancel();
			}
			if(animatorY!=null){
				animatorY.cancel();
			}
			dy = 0; 
			dx = 0;
			// First two-finger event: store the squared finger distance and a copy of the zoom and
			// scroll state; later events scale from these copies, not from values they already
			// changed.
			if(!double_touch){ //measure
				double_touch = true;
				x1 = event.getX(0);
				y1 = event.getY(0);
				x2 = event.getX(1);
				y2 = event.getY(1);
				// Locals, as the drawing thread places the titles with the fields x and y.
				float x = x1-x2;
				float y = y1-y2;
				l1 = x*x+y*y;
				x = x1+x2;
				y = y1+y2;
				mx = marginX;
				my = marginY;
				temp_step = step;
				temp_touchX = touchX;
				temp_touchY = touchY;
				temp_paddingX = paddingX;
				temp_paddingY = paddingY;
				temp_startX = startX;
				temp_startY = startY;
				temp_width = (gradient_width);
				is_click = false;
				xclick = false;
			}else{ //scale
				x1 = event.getX(0);
				y1 = event.getY(0);
				x2 = event.getX(1);
				y2 = event.getY(1);
				xs = x1-x2;
				ys = y1-y2;
				l2 = (xs*xs)+(ys*ys);
				// scale is the ratio of the finger distances; l1 and l2 are squared, hence the
				// square root. Example: fingers 100 px apart at the start and 150 px now give
				// scale 1.5, so a step of 40 becomes 60.
				scale = (float) Math.sqrt(l2/l1);
				step = temp_step*scale;
				// Cells never shrink below 10 px.
				if(step<10.0f)step = 10.0f;
				// The scroll is scaled with the cell size, keeping it in proportion to the new
				// step.
				touchX = temp_touchX*scale;
				touchY = temp_touchY*scale;
				// refresh recomputes the counts and full_boundaryX for the new step before the
				// scroll is clamped against them.
				refresh();
				// Clamp the scroll and split it into a first index and a sub-cell offset. Example
				// with 8 columns, 4 in view and step 50: full_boundaryX is 200; touchX 120 gives
				// offsetX 20.05 and startX (200-120+20.05)/50 = 2; touchX 0 shows columns 4 to 7.
				if(touchX<0){
					touchX = 0;
					offsetX = 0;
					startX = element_countX-x_count;
				}else if(touchX>full_boundaryX){
					touchX = full_boundaryX;
					offsetX = 0;
					startX = 0;
				}else{
					offsetX = (touchX+0.05f)%step; //+0.05 guards against rounding error
					startX = (int) ((full_boundaryX-touchX+offsetX)/step);
				}
				if(touchY<0){
					touchY = 0;
					offsetY = 0;
					startY = element_countY-y_count;
				}else if(touchY>full_boundaryY){
					touchY = full_boundaryY;
					offsetY = 0;
					startY = 0;
				}else{
					offsetY = (touchY+0.05f)%step;//+0.05 guards against rounding error
					startY = (int) ((full_boundaryY-touchY+offsetY)/step);
				}
			}

			RUN = 2;
		}else if(pointerCount==1){
			// Leaving a pinch: double_touch is cleared so a later two-finger event measures a
			// fresh start distance.
			if(double_touch){
				oldX = currentX;
				oldY = currentY;
				currentX = event.getX();
				currentY = event.getY();			
				RUN = 2;
				double_touch = false;
			}			
			Log.d("kmap_log", "touch...");
			switch (event.getAction()&MotionEvent.ACTION_MASK){
			// Press: stop any fling and note where and when; it can become a click only if it
			// lands strictly inside the cell area.
			case MotionEvent.ACTION_DOWN:
				Log.d("kmap_log", "down...");
				x_down = event.getX();
				y_down = event.getY();
				t_down = System.currentTimeMillis();
				if(animatorX!=null){
					animatorX.cancel();
				}
				if(animatorY!=null){
					animatorY.cancel();
				}
				dy=0; 
				dx=0;
				currentX = event.getX();
				currentY = event.getY();
				oldX = currentX;
				oldY = currentY;
				if(currentX>boundaryX_start && currentX<boundaryX_end){
					if(currentY>boundaryY_start && currentY<boundaryY_end){
						is_click = true;
						xclick = true;
					}else{
						is_click = false;
						xclick = false;
					}
				}else{
					is_click = false;
					xclick = false;
				}
				RUN = 2;
				break;
			case MotionEvent.ACTION_UP:
				Log.d("kmap_log", "up...");
				x_up = event.getX();
				y_up = event.getY();
				// Release fades out all edge gradients.
				animateLeftEnd();
				animateRightEnd();
				animateTopEnd();
				animateBottomEnd();

				background_color = 0;
				anim_addY = anim_addX = false;
				// dx and dy still hold the last move's delta. It becomes a fling speed of sign
				// times 1.5 times sqrt(|delta|) per update, and only a speed above 5 starts a
				// fling: a delta of 16 gives 6 and flings, a delta of 9 gives 4.5 and does not.
				if(dx<0){
					dx = -((float)Math.sqrt(-dx)*1.5f);
					if(-dx>5f){
						anim_addX = true;

					}
				}else{
					dx = (float)Math.sqrt(dx)*1.5f;
					if(dx>5f){
						anim_addX = true;
					}
				}
				if(dy<0){
					dy = -((float)Math.sqrt(-dy)*1.5f);
					if(-dy>5f){
						anim_addY = true;
					}
				}else{
					dy = ((float)Math.sqrt(dy)*1.5f);
					if(dy>5f){
						anim_addY = true;

					}
				}
				// Squared movement from press to release; more than 500 (about 22 px) or a press
				// longer than 150 ms is not a click.
				float spy = (x_up-x_down)*(x_up-x_down)+(y_up-y_down)*(y_up-y_down);
				dt = System.currentTimeMillis()-t_down;
				Log.d("kmap_log", "margin: "+spy+"  dt: "+dt);
				if((spy>(5*5*20) || dt>150)){
					is_click = false;
				}
				if(anim_addX){
					// The animator eases dx to 0 through setDx and getDx; each update adds the
					// current dx to touchX and clamps it as a drag does, so the scroll slows over
					// 2.5 s.
					animatorX = ObjectAnimator.ofFloat(MapView.this, "dx", 0);
					animatorX.setDuration(2500);
					animatorX.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
						@Override
						public void onAnimationUpdate(ValueAnimator animation) {
							touchX+=dx;
							if(touchX<0){
								touchX = 0;
								offsetX = 0;
								startX = element_countX-x_count;
							}else if(touchX>full_boundaryX){
								touchX = full_boundaryX;
								offsetX = 0;
								startX = 0;
							}else{
								offsetX = (touchX+0.05f)%step; //+0.05 guards against rounding error
								startX = (int) ((full_boundaryX-touchX+offsetX)/step);
							}
							RUN = 2;
						}
					});
					animatorX.setInterpolator(new DecelerateInterpolator(0.8f));
				}
				if(anim_addY){
					animatorY = ObjectAnimator.ofFloat(MapView.this, "dy", 0);
					animatorY.setDuration(2500);
					animatorY.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
						@Override
						public void onAnimationUpdate(ValueAnimator animation) {
							touchY+=dy;
							if(touchY<0){
								touchY = 0;
								offsetY = 0;
								startY = element_countY-y_count;
							}else if(touchY>full_boundaryY){
								touchY = full_boundaryY;
								offsetY = 0;
								startY = 0;
							}else{
								offsetY = (touchY+0.05f)%step;//+0.05 guards against rounding error
								startY = (int) ((full_boundaryY-touchY+offsetY)/step);
							}
							RUN = 2;
						}
					});
					animatorY.setInterpolator(new DecelerateInterpolator(0.8f));
				}
				// A fling on either axis takes priority; only a release with no fling can be a
				// click.
				if(!anim_addY && anim_addX){
					animatorX.start();
				}else if(anim_addY && !anim_addX){
					animatorY.start();
				}else if(anim_addX && anim_addY){
					animatorSet = new AnimatorSet();
					animatorSet.play(animatorX).with(animatorY);
					animatorSet.start();
				}else if(is_click){
					// Converts the release point to a cell: pixels past the cell area's edge, less
					// the hidden offset, over step, added to startX and truncated. Example with
					// boundaryX_start 100, offsetX 20.05, step 50, startX 2: x 110 gives 2 - 0.2 =
					// 1.8, so column 1, the partly hidden one. The locals shadow the fling fields
					// dx and dy.
					float dx = (event.getX()-(boundaryX_start)-(offsetX))/step;
					float dy = (event.getY()-(boundaryY_start)-(offsetY))/step;
					click((int) (startX+dx), (int) (startY+dy));
				}
				is_click = false;
				RUN = 2;
				break;
			// Drag: only moves inside the cell area scroll, each adding its delta to touchX and
			// touchY.
			case MotionEvent.ACTION_MOVE:
				Log.d("kmap_log", "motion...");
				currentX = event.getX();
				currentY = event.getY();
				xclick = false;
				if(currentX>boundaryX_start && currentX<boundaryX_end){
					if(currentY>boundaryY_start && currentY<boundaryY_end){
						dx = currentX-oldX; 
						dy = currentY-oldY;
						touchX+=dx;
						touchY+=dy;
						oldX = currentX;
						oldY = currentY;
						// Reaching an end of the scroll range fades in the gradient on that edge;
						// being between the ends fades both out.
						if(touchX<0){
							touchX = 0;
							offsetX = 0;
							startX = element_countX-x_count;
							animateRightStart();
						}else if(touchX>full_boundaryX){
							touchX = full_boundaryX;
							offsetX = 0;
							startX = 0;
							animateLeftStart();
						}else{
							animateLeftEnd();
							animateRightEnd();
							offsetX = (touchX+0.05f)%step; //+0.05 guards against rounding error
							startX = (int) ((full_boundaryX-touchX+offsetX)/step);
						}
						if(touchY<0){
							touchY = 0;
							offsetY = 0;
							startY = element_countY-y_count;
							animateBottomStart();
						}else if(touchY>full_boundaryY){
							touchY = full_boundaryY;
							offsetY = 0;
							startY = 0;
							animateTopStart();
						}else{
							offsetY = (touchY+0.05f)%step;//+0.05 guards against rounding error
							startY = (int) ((full_boundaryY-touchY+offsetY)/step);
							animateTopEnd();
							animateBottomEnd();
						}
						RUN = 2;
					}
				}
				break;
			default:
				break;
			}
		}
		// Every event is consumed.
		return true;
	}
	/**
	 * dx and dy accessors for the fling ObjectAnimators, which address them by property name.
	 */
	public void setDx(float dx){
		this.dx = dx;
	}
	public void setDy(float dy){
		this.dy = dy;
	}
	public float getDx(){
		return dx;
	}
	public float getDy(){
		return dy;
	}


	/**
	 * Lays out for the current step without changing it: counts whole cells that fit after the 16
	 * px margins and the headers (header columns 0.5 step wide, header rows 0.6 step tall), caps
	 * them at the grid size, centres the block and derives all drawing bounds. Example: width 480,
	 * step 50 and 3 header columns give (480-32-75)/50 = 7 columns before the cap.
	 */
	public void refresh() {
		ex_x_count = x_count;
		ex_y_count = y_count;
		x_count = (int) ((SCREEN_WIDTH-default_paddingX*2f-step*0.5f*head_countX)/step);
		y_count = (int) ((SCREEN_HEIGHT-default_paddingY*2f-step*0.6f*head_countY)/step);
		head_stepY = step*0.6f;
		head_stepX = step*0.5f;
		float head_width = step+(head_countX-1)*head_stepX;
		float head_height = step+(head_countY-1)*head_stepY;
		if(x_count>element_countX){
			x_count = element_countX;
		}
		if(y_count>element_countY){
			y_count = element_countY;
		}
		if(x_count!=ex_x_count || y_count!=ex_y_count){
			// data is reallocated only when a count changed, three larger than the visible counts
			// in each direction.
			data = new boolean[y_count+3][x_count+3];
		}
		paddingX = (SCREEN_WIDTH-(x_count*step+head_width))/2;
		paddingY = (SCREEN_HEIGHT-(y_count*step+head_height))/2;
		tempX = x_count*step;
		tempY = y_count*step;
		// full_boundaryX/Y is the width and height of the grid not in view, the range touchX and
		// touchY scroll over.
		full_boundaryX = element_countX*step-tempX;
		full_boundaryY = element_countY*step-tempY;
		boundaryX_start = marginX+paddingX+head_width;
		boundaryX_end = marginX-paddingX+SCREEN_WIDTH;
		boundaryY_start = head_height+paddingY+marginY;
		boundaryY_end = marginY-paddingY+SCREEN_HEIGHT;
		char_offsetY = step*0.75f;
		char_offsetX = step*0.3f;
		// Text of the partly hidden column and row starts one step before the cell area; 0.3 step
		// in and 0.75 step down place the baseline within a cell.
		char_start_offsetX = boundaryX_start-step+char_offsetX;
		char_start_offsetY = boundaryY_start-step+char_offsetY;
		char_dimen_endX = boundaryX_end+char_offsetX;
		char_dimen_endY = boundaryY_end+char_offsetY;
		lineX_start = (int)(marginX+paddingX);
		lineY_start = (int)(marginY+paddingY);
		head_boundary_startX = lineX_start+head_stepX;
		head_boundary_startY = lineY_start+head_stepY;
		head_boundary_endX = boundaryX_start-marginX+lineX_start;
		head_boundary_endY = boundaryY_start-marginY+lineY_start;
		blank_endX = boundaryX_end+step;
		blank_endY = boundaryY_end+step;
		text_paint.setTextSize(step*0.7f);
		Rect left_rect = new Rect((int)boundaryX_start,(int)boundaryY_start,(int)(boundaryX_start+gradient_width),(int)boundaryY_end), 
				top_rect = new Rect((int)boundaryX_start,(int)boundaryY_start,(int)boundaryX_end,(int)(boundaryY_start+gradient_width)),
				right_rect = new Rect((int)(boundaryX_end-gradient_width),(int)boundaryY_start,(int)boundaryX_end,(int)boundaryY_end), 
				bottom_rect = new Rect((int)boundaryX_start,(int)(boundaryY_end-gradient_width),(int)boundaryX_end,(int)boundaryY_end);
		gradient_left.setBounds(left_rect);
		gradient_top.setBounds(top_rect);
		gradient_right.setBounds(right_rect);
		gradient_bottom.setBounds(bottom_rect);
		r = step/4.0f;
		// drawGroup adds touchX to these, so at touchX = full_boundaryX column 0 starts 3 px
		// inside the cell area; the 3 px on each side insets every rectangle from its cells'
		// edges.
		group_boundary_start_X = boundaryX_start-full_boundaryX+3f;
		group_boundary_start_Y = boundaryY_start-full_boundaryY+3f;
		group_boundary_end_X = boundaryX_start-full_boundaryX-3f;
		group_boundary_end_Y = boundaryY_start-full_boundaryY-3f;
		// Group rectangles are clipped a quarter step outside the cell area on each side.
		group_start_boundaryX = boundaryX_start-step/4f;
		group_start_boundaryY = boundaryY_start-step/4f;
		group_end_boundaryX = boundaryX_end+step/4f;
		group_end_boundaryY = boundaryY_end+step/4f;
		
	}
	/**
	 * Picks the first cell size: estimates how many cells fit at default_step, then step1 is the
	 * size at which those columns plus headers fill the width and step2 the size at which those
	 * rows plus headers fill the height. The smaller wins and the other axis's count is recomputed
	 * for it. Example: 480 by 800, 2 header rows and columns, 4 by 4 grid: counts 4 and 4, step1 =
	 * 448/5.5 ≈ 81.5 and step2 = 768/5.6 ≈ 137.1, so step ≈ 81.5.
	 */
	public void init1() {
		x_count = (int) ((SCREEN_WIDTH-default_paddingX*2f-default_step*0.5f*head_countX)/default_step);
		y_count = (int) ((SCREEN_HEIGHT-default_paddingY*2f-default_step*0.6f*head_countY)/default_step);
		if(x_count>element_countX){
			x_count = element_countX;
		}
		if(y_count>element_countY){
			y_count = element_countY;
		}

		float step1 = (SCREEN_WIDTH-default_paddingX*2f)/(x_count+(head_countX-1)*0.5f+1);
		float step2 = (SCREEN_HEIGHT-default_paddingY*2f)/(y_count+(head_countY-1)*0.6f+1);

		if(step1>step2){
			step = step2;
			x_count = (int) ((SCREEN_WIDTH-default_paddingX*2f-step*0.5f*head_countX)/step);
			if(x_count>element_countX)x_count = element_countX;
		}else{
			step = step1;
			y_count = (int) ((SCREEN_HEIGHT-default_paddingY*2f-step*0.6f*head_countY )/step);
			if(y_count>element_countY)y_count=element_countY;
		}
		head_stepY = step*0.6f;
		head_stepX = step*0.5f;
		float head_width = step+(head_countX-1)*head_stepX;
		float head_height = step+(head_countY-1)*head_stepY;
		paddingX = (SCREEN_WIDTH-(x_count*step+head_width))/2;
		paddingY = (SCREEN_HEIGHT-(y_count*step)-head_height)/2;
		tempX = x_count*step;
		tempY = y_count*step;
		full_boundaryX = element_countX*step-tempX;
		full_boundaryY = element_countY*step-tempY;
		boundaryX_start = marginX+paddingX+head_width;
		boundaryX_end = marginX-paddingX+SCREEN_WIDTH;
		boundaryY_start = head_height+paddingY+marginY;
		boundaryY_end = marginY-paddingY+SCREEN_HEIGHT;
		char_offsetY = step*0.75f;
		char_offsetX = step*0.3f;
		char_start_offsetX = boundaryX_start-step+char_offsetX;
		char_start_offsetY = boundaryY_start-step+char_offsetY;
		char_dimen_endX = boundaryX_end+char_offsetX;
		char_dimen_endY = boundaryY_end+char_offsetY;
		lineX_start = (int)(marginX+paddingX);
		lineY_start = (int)(marginY+paddingY);
		head_boundary_startX = lineX_start+head_stepX;
		head_boundary_startY = lineY_start+head_stepY;
		head_boundary_endX = boundaryX_start-marginX+lineX_start;
		head_boundary_endY = boundaryY_start-marginY+lineY_start;

		// The paints are created here, so nothing may draw before the first onMeasure.
		paint = new Paint();
		text_paint = new Paint();
		text_paint.setColor(Color.GRAY);
		text_paint.setTextSize(step*0.7f);
		paint.setColor(Color.GRAY);
		paint.setAntiAlias(true);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(2);
		paint.setTextSize(20);
		rect = new Paint();
		rect.setColor(Color.DKGRAY);
		box = new Paint();
		box.setStrokeWidth(2);
		box.setColor(0xbb555555);
		blank_endX = boundaryX_end+step;
		blank_endY = boundaryY_end+step;
		blank = new Paint();	
		r = step/4.0f;
		group_boundary_start_X = boundaryX_start-full_boundaryX+3f;
		group_boundary_start_Y = boundaryY_start-full_boundaryY+3f;
		group_boundary_end_X = boundaryX_start-full_boundaryX-3f;
		group_boundary_end_Y = boundaryY_start-full_boundaryY-3f;
		group_start_boundaryX = boundaryX_start-step/4f;
		group_start_boundaryY = boundaryY_start-step/4f;
		group_end_boundaryX = boundaryX_end+step/4f;
		group_end_boundaryY = boundaryY_end+step/4f;
	}

	/**
	 * Starts the scroll at full_boundaryX, which puts column and row 0 first in view, and creates
	 * the edge gradients and first edge animators. The animate methods call isRunning on these
	 * animators, so they need this to have run.
	 */
	public void init2() {
		touchX=full_boundaryX;
		touchY=full_boundaryY;
		Rect left_rect = new Rect((int)boundaryX_start,(int)boundaryY_start,(int)boundaryX_start+gradient_width,(int)boundaryY_end), 
				top_rect = new Rect((int)boundaryX_start,(int)boundaryY_start,(int)boundaryX_end,(int)boundaryY_start+gradient_width),
				right_rect = new Rect((int)boundaryX_end-gradient_width,(int)boundaryY_start,(int)boundaryX_end,(int)boundaryY_end), 
				bottom_rect = new Rect((int)boundaryX_start,(int)boundaryY_end-gradient_width,(int)boundaryX_end,(int)boundaryY_end);
		gradient_left = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,new int[]{0x880361b4,0x440361b4,0x000361b4});
		gradient_left.setShape(GradientDrawable.RECTANGLE);
		gradient_left.setGradientRadius((float)((Math.sqrt(2))*60));
		gradient_left.setBounds(left_rect);
		gradient_top = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,new int[]{0x880361b4,0x440361b4,0x000361b4});
		gradient_top.setShape(GradientDrawable.RECTANGLE);
		gradient_top.setGradientRadius((float)((Math.sqrt(2))*60));
		gradient_top.setBounds(top_rect);
		gradient_right = new GradientDrawable(GradientDrawable.Orientation.RIGHT_LEFT,new int[]{0x880361b4,0x440361b4,0x000361b4});
		gradient_right.setShape(GradientDrawable.RECTANGLE);
		gradient_right.setGradientRadius((float)((Math.sqrt(2))*60));
		gradient_right.setBounds(right_rect);
		gradient_bottom = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP,new int[]{0x880361b4,0x440361b4,0x000361b4});
		gradient_bottom.setShape(GradientDrawable.RECTANGLE);
		gradient_bottom.setGradientRadius((float)((Math.sqrt(2))*60));
		gradient_bottom.setBounds(bottom_rect);
		endLeft_start = ObjectAnimator.ofInt(MapView.this, "alpha_left", 255);
		endLeft_end = ObjectAnimator.ofInt(MapView.this, "alpha_left", 0);
		endTop_start = ObjectAnimator.ofInt(MapView.this, "alpha_top", 255);
		endTop_end = ObjectAnimator.ofInt(MapView.this, "alpha_top", 0);
		endRight_start = ObjectAnimator.ofInt(MapView.this, "alpha_right", 255);
		endRight_end = ObjectAnimator.ofInt(MapView.this, "alpha_right", 0);
		endBottom_start = ObjectAnimator.ofInt(MapView.this, "alpha_bottom", 255);
		endBottom_end = ObjectAnimator.ofInt(MapView.this, "alpha_bottom", 0);
	}


	/**
	 * Stops drawing and waits for the drawing thread to end; it expects resume to have created
	 * main_thread.
	 */
	public void pause() {
		RUN = 0;
		IS_RUNNING = false;		
		try {
			main_thread.join();
		} catch (InterruptedException e) {}
	}
	/**
	 * Starts a new drawing thread each time; a frame is requested only once layout is done.
	 */
	public void resume(){
		try {
			IS_RUNNING = true;
			main_thread = new Thread(this);
			main_thread.start();
			if(is_measured){
				RUN = 2;
			}
		} catch (Exception e) {
		}
	}

	public float getSalpha() {
		return salpha;
	}

	public void setSalpha(float s) {
		this.salpha = s;
	}
	
	
	/**
	 * Creates the group lists, the group paints and a first Solver, which solve cancels before
	 * starting its own.
	 */
	public void initGroup(){
		group = new ArrayList<int[][]>();
		color_filled = new ArrayList<Integer>();
		color_stroke = new ArrayList<Integer>();
		groupPaintStroke = new Paint();
		groupPaintFilled = new Paint();
		groupMask = new ArrayList<Integer>();
		groupPaintStroke.setStyle(Paint.Style.STROKE);
		groupPaintStroke.setStrokeWidth(4);
		groupPaintFilled.setStyle(Paint.Style.FILL_AND_STROKE);
		solver = new Solver();
	}


	/*
	 * clicks the cell at (column, row) and solves the map again
	 */
	public void click(int column, int row) {
		hilight_animation.setRepeatCount(0);
		
		map.click(column,row);
		solve();
	}
	
	/*
	 * clicks the cell at position and solves the map again
	 */
	public void click(int position) {
		hilight_animation.setRepeatCount(0);
		map.click(position);
		solve();
	}
	
	/**
	 * 
	 * @param position cell index
	 * @return "1":high, "0":low, "d":don't care
	 */
	public String getValue(int position){
		return cell_sign[map.get(position)];
	}

	/**
	 * An AsyncTask runs only once, so each solve cancels the running one with interruption and
	 * starts a fresh Solver.
	 */
	public void solve() {
		solver.cancel(true);
		solver = new Solver();
		solver.execute();
	}
	public void addGroup(int[][] rect_pos){
		group.add(rect_pos);

	}
	/**
	 * Replaces the lists instead of clearing them, so the backups that point at the previous lists
	 * keep the last result for drawing.
	 */
	public void resetGroup(){
		color_filled = new ArrayList<Integer>();
		color_stroke = new ArrayList<Integer>();
		group = new ArrayList<int[][]>();
		groupMask = new ArrayList<Integer>();
	}
	
	/**
	 * Highlights the group reported under index: moves its entry to the end of the lists so it is
	 * drawn last, on top, then pulses its stroke alpha. A running highlight is cancelled first and
	 * its stroke alpha set back to 0x90. Any exception, such as an unknown index, is ignored.
	 */
	public void focusGroup(int index, boolean loop){
		try{
			int position = groupMask.get(index);
			if(hilight_animation.isRunning()){
				hilight_animation.cancel();
				color_stroke.set(hilight_position, hilight_color|0x90000000);
			}
			if(loop)hilight_animation.setRepeatCount(100);
			else hilight_animation.setRepeatCount(0);
			// move the focused group to the end so it is drawn on top
			if(position!=groupMask.size()-1){
				// Each mask entry above the moved position shifts down by one and the focused
				// index then points at the end. Example: mask [0,1,2] and index 0 give [2,0,1],
				// with the lists reordered from A,B,C to B,C,A.
				for(int i = groupMask.size(), j = 0; j<i;j++){
					if(groupMask.get(j)>position){
						groupMask.set(j, groupMask.get(j)-1);
					}
				}
				groupMask.set(index, groupMask.size()-1);
				group.add(group.get(position));
				color_filled.add(color_filled.get(position));
				color_stroke.add(color_stroke.get(position));
				// position is an int, so remove takes it as an index, not as an Integer value; the
				// copies were appended first, so removing at position leaves them at the end.
				group.remove(position);
				color_filled.remove(position);
				color_stroke.remove(position);
			}
			this.hilight_position = color_stroke.size()-1;
			hilight_color = color_stroke.get(this.hilight_position);
			// Only the RGB is kept; the animator supplies the alpha on each update.
			hilight_color &= 0x00ffffff;
			hilight_animation.start();
			RUN = 2;
		}catch(Exception e){
			
		}
	}
	/**
	 * Draws each group's rectangles at the scroll given by offset_x and offset_y, clipped to the
	 * area around the cells and skipped when clipping leaves nothing. While a solve runs it reads
	 * the backup lists, since the live ones are being rebuilt. A rectangle spans columns cell[0]
	 * to cell[2] inclusive, hence the +1: columns 1 to 2 at step 50 are 100 px wide less the 6 px
	 * inset.
	 */
	public void drawGroup(Canvas canvas, float step, float offset_x, float offset_y){
		try{
			if(!is_solving){
				for(int i = 0, j=color_stroke.size();i<j;i++){
							groupPaintStroke.setColor(color_stroke.get(i));
							groupPaintFilled.setColor(color_filled.get(i));
					for(int[] cell: group.get(i)){
						float start_x = cell[0]*step+offset_x+group_boundary_start_X;
						float start_y = cell[1]*step+offset_y+group_boundary_start_Y;
						float end_x = (cell[2]+1)*step+offset_x+group_boundary_end_X;
						float end_y = (cell[3]+1)*step+offset_y+group_boundary_end_Y;
						if(start_x<group_start_boundaryX)start_x = group_start_boundaryX;
						if(start_y<group_start_boundaryY)start_y = group_start_boundaryY;
						if(end_x>group_end_boundaryX)end_x = group_end_boundaryX;
						if(end_y>group_end_boundaryY)end_y = group_end_boundaryY;
						if(end_x>start_x && end_y>start_y){
							canvas.drawRoundRect(new RectF(start_x, start_y, end_x, end_y), r,r, groupPaintFilled);
							canvas.drawRoundRect(new RectF(start_x, start_y, end_x, end_y), r,r, groupPaintStroke);
						}
					}
				}
			}else{
				Log.d("***","from backup");
				for(int i = 0, j=bcolor_stroke.size();i<j;i++){
					groupPaintStroke.setColor(bcolor_stroke.get(i));
					groupPaintFilled.setColor(bcolor_filled.get(i));
					for(int[] cell: bgroup.get(i)){
						float start_x = cell[0]*step+offset_x+group_boundary_start_X;
						float start_y = cell[1]*step+offset_y+group_boundary_start_Y;
						float end_x = (cell[2]+1)*step+offset_x+group_boundary_end_X;
						float end_y = (cell[3]+1)*step+offset_y+group_boundary_end_Y;
						if(start_x<group_start_boundaryX)start_x = group_start_boundaryX;
						if(start_y<group_start_boundaryY)start_y = group_start_boundaryY;
						if(end_x>group_end_boundaryX)end_x = group_end_boundaryX;
						if(end_y>group_end_boundaryY)end_y = group_end_boundaryY;
						if(end_x>start_x && end_y>start_y){
							canvas.drawRoundRect(new RectF(start_x, start_y, end_x, end_y), r,r, groupPaintFilled);
							canvas.drawRoundRect(new RectF(start_x, start_y, end_x, end_y), r,r, groupPaintStroke);
						}
					}
				}
			}
		}catch(Exception e){
		}
	}


	/**
	 * Fades the left gradient in over 500 ms. left is set after the fade-out is cancelled, because
	 * cancelling an Animator also calls its end listener, which clears left. A new animator is
	 * built each time and starts from the current alpha.
	 */
	public void animateLeftStart() {
		if(endLeft_end.isRunning()){
			endLeft_end.cancel();
		}
		if(!endLeft_start.isRunning()){
			left = true;
			endLeft_start = ObjectAnimator.ofInt(MapView.this, "alpha_left", 255);
			endLeft_start.setDuration(500);
			endLeft_start.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {					
				@Override
				public void onAnimationUpdate(ValueAnimator arg0) {
					gradient_left.setAlpha(alpha_left);
					RUN = 2;
				}
			});
			endLeft_start.start();
		}
	}
	/**
	 * Fades the left gradient out over 500 ms and stops drawing it when the fade ends; a fade
	 * already running is left alone, so the calls from every move do not restart it.
	 */
	public void animateLeftEnd() {
		if(endLeft_start.isRunning()){
			endLeft_start.cancel();
		}
		if(!endLeft_end.isRunning()){
			endLeft_end = ObjectAnimator.ofInt(MapView.this, "alpha_left", 0);
			endLeft_end.setDuration(500);
			endLeft_end.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {					
				@Override
				public void onAnimationUpdate(ValueAnimator arg0) {
					gradient_left.setAlpha(alpha_left);
					RUN = 2;
				}
			});
			endLeft_end.addListener(new Animator.AnimatorListener() {

				@Override
				public void onAnimationCancel(Animator animation) {

				}

				@Override
				public void onAnimationEnd(Animator animation) {
					left = false;
					RUN = 2;
				}

				@Override
				public void onAnimationRepeat(Animator animation) {

				}

				@Override
				public void onAnimationStart(Animator animation) {

				}
			});
			endLeft_end.start();
		}
	}
	/**
	 * Same as animateLeftStart, for the right edge.
	 */
	public void animateRightStart() {
		if(endRight_end.isRunning()){
			endRight_end.cancel();
		}
		if(!endRight_start.isRunning()){
			right = true;
			endRight_start = ObjectAnimator.ofInt(MapView.this, "alpha_right", 255);
			endRight_start.setDuration(500);
			endRight_start.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {					
				@Override
				public void onAnimationUpdate(ValueAnimator arg0) {
					gradient_right.setAlpha(alpha_right);
					RUN = 2;
				}
			});
			endRight_start.start();
		}
	}
	/**
	 * Same as animateLeftEnd, for the right edge.
	 */
	public void animateRightEnd() {
		if(endRight_start.isRunning()){
			endRight_start.cancel();
		}
		if(!endRight_end.isRunning()){
			endRight_end = ObjectAnimator.ofInt(MapView.this, "alpha_right", 0);
			endRight_end.setDuration(500);
			endRight_end.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {					
				@Override
				public void onAnimationUpdate(ValueAnimator arg0) {
					gradient_right.setAlpha(alpha_right);
					RUN = 2;
				}
			});
			endRight_end.addListener(new Animator.AnimatorListener() {

				@Override
				public void onAnimationCancel(Animator animation) {

				}

				@Override
				public void onAnimationEnd(Animator animation) {
					right = false;
					RUN = 2;
				}

				@Override
				public void onAnimationRepeat(Animator animation) {

				}

				@Override
				public void onAnimationStart(Animator animation) {

				}
			});
			endRight_end.start();
		}
	}
	/**
	 * Same as animateLeftStart, for the top edge.
	 */
	public void animateTopStart() {
		if(endTop_end.isRunning()){
			endTop_end.cancel();
		}
		if(!endTop_start.isRunning()){
			top = true;
			endTop_start = ObjectAnimator.ofInt(MapView.this, "alpha_top", 255);
			endTop_start.setDuration(500);
			endTop_start.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {					
				@Override
				public void onAnimationUpdate(ValueAnimator arg0) {
					gradient_top.setAlpha(alpha_top);
					RUN = 2;
				}
			});
			endTop_start.start();
		}
	}
	/**
	 * Same as animateLeftEnd, for the top edge.
	 */
	public void animateTopEnd() {
		if(endTop_start.isRunning()){
			endTop_start.cancel();
		}
		if(!endTop_end.isRunning()){
			endTop_end = ObjectAnimator.ofInt(MapView.this, "alpha_top", 0);
			endTop_end.setDuration(500);
			endTop_end.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {					
				@Override
				public void onAnimationUpdate(ValueAnimator arg0) {
					gradient_top.setAlpha(alpha_top);
					RUN = 2;
				}
			});
			endTop_end.addListener(new Animator.AnimatorListener() {

				@Override
				public void onAnimationCancel(Animator animation) {

				}

				@Override
				public void onAnimationEnd(Animator animation) {
					top = false;
					RUN = 2;
				}

				@Override
				public void onAnimationRepeat(Animator animation) {

				}

				@Override
				public void onAnimationStart(Animator animation) {

				}
			});
			endTop_end.start();
		}
	}
	/**
	 * Same as animateLeftStart, for the bottom edge.
	 */
	public void animateBottomStart() {
		if(endBottom_end.isRunning()){
			endBottom_end.cancel();
		}
		if(!endBottom_start.isRunning()){
			bottom = true;

			endBottom_start = ObjectAnimator.ofInt(MapView.this, "alpha_bottom", 255);
			endBottom_start.setDuration(500);
			endBottom_start.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {					
				@Override
				public void onAnimationUpdate(ValueAnimator arg0) {
					gradient_bottom.setAlpha(alpha_bottom);
					RUN = 2;
				}
			});
			endBottom_start.start();
		}
	}
	/**
	 * Same as animateLeftEnd, for the bottom edge.
	 */
	public void animateBottomEnd() {
		if(endBottom_start.isRunning()){
			endBottom_start.cancel();
		}
		if(!endBottom_end.isRunning()){
			endBottom_end = ObjectAnimator.ofInt(MapView.this, "alpha_bottom", 0);
			endBottom_end.setDuration(500);
			endBottom_end.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {					
				@Override
				public void onAnimationUpdate(ValueAnimator arg0) {
					gradient_bottom.setAlpha(alpha_bottom);
					RUN = 2;
				}
			});
			endBottom_end.addListener(new Animator.AnimatorListener() {

				@Override
				public void onAnimationCancel(Animator animation) {

				}

				@Override
				public void onAnimationEnd(Animator animation) {
					bottom = false;
					RUN = 2;
				}

				@Override
				public void onAnimationRepeat(Animator animation) {

				}

				@Override
				public void onAnimationStart(Animator animation) {

				}
			});
			endBottom_end.start();
		}
	}
	
	/**
	 * Called on the UI thread after each solve with the joined equation, or "0" when there are no
	 * groups.
	 */
	public abstract void onDeliverEquation(String equation);
	/**
	 * Called once per group with the group's cell count as text, its opaque colour and its index;
	 * with no groups it gets "No Group", -1 and -1.
	 */
	public abstract void onAddGroup(String term, int color, int index);
	/**
	 * Called on the UI thread before each solve starts.
	 */
	public abstract void onReset();
	
	/**
	 * Rounds the group count up to a multiple of 6, adding a full 6 when TOTAL already is one, and
	 * spreads 254 over each sixth. Example: 5 groups give TOTAL 4, total 6, interval 254; 7 groups
	 * give TOTAL 6, total 12, interval 127.
	 */
	public void initColor(int size){
		TOTAL = size-1;
		total = TOTAL+(6-TOTAL%6);		
		interval = (254)/(total/6);
	}
	/**
	 * Maps position to a colour on a six-segment ramp around the colour wheel, each segment
	 * total/6 steps long: cgroup picks the segment and xfr the step within it. The base RGB is
	 * stored with alpha 0x50 for the fill and 0x90 for the stroke and returned opaque.
	 */
	public int addColor(int position){
		// alternate between both ends of the palette so neighbouring groups differ
		if(position%2==0){	
			position/=2;
		}else{
			// Example with TOTAL 4: positions 0, 1, 2, 3, 4 map to 0, 4, 1, 3, 2.
			position=TOTAL-position/2;
		}
		// With total 6 each segment has one step, so xfr is always 1 and position p falls in
		// segment p+1: position 0 gives pure red, since green = 254 × (1-1) = 0.
		xfr = position%(total/6);
		xfr = total/6-xfr;
		cgroup = 1+position/(total/6);
		switch (cgroup) {
		case 1:
			red = 0xff;
			green = interval*(total/6-xfr);
			blue = 0;
			break;
		case 2:
			red = interval*(xfr);
			green = 0xff;
			blue = 0;
			break;
		case 3:
			red = 0;
			green = 0xff;
			blue = interval*(total/6-xfr);
			break;
		case 4:
			red = 0;
			green = interval*(xfr);
			blue = 0xff;
			break;
		case 5:
			red = interval*(total/6-xfr);
			green = 0;
			blue = 0xff;
			break;
		case 6:
			red = 0xff;
			green = 0;
			blue = interval*(xfr);
			break;
		default:
			break;
		}

		int color = (red<<16) |(green<<8)|blue;
		color_filled.add(color|0x50000000);
		color_stroke.add(color|0x90000000);
		return (color|0xff000000);
	}

	/**
	 * Recomputes the groups: a background pass solves the map and turns each group into
	 * rectangles, and each group is published to the UI thread, where it is coloured, stored and
	 * reported.
	 */
	private class Solver extends AsyncTask<Void,Object,Void>{
		int color,position;String size;
		boolean reset=true;
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			reset = true;
			onReset();
		}

		@Override
		protected void onProgressUpdate(Object... values) {
			super.onProgressUpdate(values);
			// values are {rectangles, index, cell count as text}; a negative index means there are
			// no groups.
			position = (Integer) values[1];
			if(position>=0){
				size = (String) values[2];
				color = addColor(position);
				addGroup((int[][]) values[0]);
				onAddGroup(size, color, position);
				groupMask.add(position);
			}else{

				onAddGroup("No Group", -1, -1);
			}
			RUN = 2;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			onDeliverEquation(equation);
		}
		@Override
		protected Void doInBackground(Void... params) {

			// is_solving makes drawGroup use the backup lists while the live ones are replaced.
			is_solving = true;
			ArrayList<int[][]> _group = map.solveIt();
			String[] temp = map.getEquation();
			String result;
			// Terms are joined with "+", so {"a","b"} gives "a+b".
			if(temp.length>0){
				result = temp[0];
				for(int i=1, j = temp.length; i<j; i++){
					result+="+"+temp[i];
				}

				initColor(_group.size());		
				int n=0;
				for(int[][] g: _group){
					// Marks which columns and rows the group's cells use; d[0] indexes the map.x
					// columns and d[1] the map.y rows.
					boolean[] _row = new boolean[map.x];
					boolean[] _column = new boolean[map.y];
					for(int[] d:g){					
						_row[d[0]] = true;
						_column[d[1]] = true;
					}
					// collect start/end index pairs of each contiguous run
					int max_x = map.y;	
					ArrayList<Integer> xp = new ArrayList<Integer>();
					ArrayList<Integer> xyp = new ArrayList<Integer>();
					boolean start = false;
					boolean flip = false;
					// One pass over 0 to map.y-1 records runs in both arrays; it reads _row up to
					// map.y-1, so it relies on map.x being at least map.y. A row run still open at
					// the end gets map.y-1 as its end.
					for(int x=0;x<max_x;x++){

						if(!start){
							if(_row[x]){
								start = true;
								xp.add(x);
							}
						}else{
							if(!_row[x]){
								start = false;
								xp.add(x-1);
							}
						}
						if(!flip){
							if(_column[x]){
								flip = true;
								xyp.add(x);
							}
						}else{
							if(!_column[x]){
								flip = false;
								xyp.add(x-1);
							}
						}
					}
					if(flip){
						xyp.add(max_x-1);
					}
					// The rest of _row is scanned alone; start carries over, so a column run
					// crossing index map.y-1 stays one run.
					max_x = map.x;
					for(int x=map.y;x<max_x;x++){
						if(!start){
							if(_row[x]){
								start = true;
								xp.add(x);
							}
						}else{
							if(!_row[x]){
								start = false;
								xp.add(x-1);
							}
						}
					}
					if(start){
						xp.add(max_x-1);
					}

					int c = xp.size();
					int cxy = xyp.size();
					// Each column run paired with each row run gives one rectangle, and xp and xyp
					// hold two entries per run. Example: columns 0 and 3 of 4 with rows 1 and 2
					// give xp [0,0,3,3] and xyp [1,2], so m = 4·2/4 = 2 rectangles, {0,1,0,2} and
					// {3,1,3,2}.
					int m=c*cxy/4;
					int[][] y = new int[m][4];

					for(int i=0,ym=0;i<c;i+=2){
						for(int j=0;j<cxy;j+=2){
							y[ym][0] = xp.get(i);
							y[ym][1] = xyp.get(j);
							y[ym][2] = xp.get(i+1);
							y[ym][3] = xyp.get(j+1);
							ym++;
						}
					}
					// The lists are replaced only once, just before the first group is published,
					// so the backups show the previous result until then.
					if(reset){
						reset = false;
						resetGroup();
					}
					publishProgress(y,n,""+g.length);
					// After the first publish drawGroup reads the live lists again.
					is_solving = false;			
					n++;
				}
			}else{
				// No terms: clear the groups, report a negative index and deliver "0".
				resetGroup();		
				publishProgress(null,-1,"No Group");
				result="0";
			}
			is_drawable = false;
			equation = result;
			is_drawable = true;
			RUN = 2;

			// Points the backups at this result's lists; the next solve's resetGroup swaps in new
			// lists instead of clearing these.
			bcolor_filled=color_filled;
			bcolor_stroke=color_stroke;
			bgroup=group;
			return null;
		}

	}

	/**
	 * Applies the don't-care and one flags in the background, then solves; nothing happens unless
	 * both arrays are given.
	 */
	public void setDatas(boolean[] dc, boolean[] one){
		if(dc!=null && one!=null)new DataAdder().execute(dc,one);
	}
	class DataAdder extends AsyncTask<boolean[],Void,Void>{

		@Override
		protected Void doInBackground(boolean[]... datas) {
			// Covers 2^var_count cells, or fewer when dc is shorter; one must be at least that
			// long. A don't-care flag wins over a one for the same cell.
			int max = (int) Math.pow(2,var_count);
			max = (datas[0].length<max)?datas[0].length:max;
			for(int i = 0; i<max; i++){
				if(datas[0][i]){
					map.setDC(i);
				}else if(datas[1][i]){
					map.setOne(i);
				}
			}
			return null;
		}
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// Runs on the UI thread, where solve starts the new Solver.
			solve();
		}
		
	}
	
	/**
	 * Requests two frames from the drawing thread.
	 */
	public void redraw(){
		RUN = 2;
	}
}
