package com.gardalio.helper;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

/**
 * Seat-map view: draws each seat's image in the grid cell given by its "colonna" and "riga"
 * attributes (1-based; row 1 at the top), with square cells sized to fit the view, keeps each
 * seat's cell in its rect, and reports a tap on a free seat (status "0") to the callback.
 */
public class MapCustom extends View {

	public interface MapCustomCallback {
		void onPostoSelected(SeatMap s);
	}

	private MapCustomCallback callback;
	private ArrayList<SeatMap> seats = new ArrayList<SeatMap>();
	private int columns = 1;
	private int rows = 1;

	public MapCustom(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setCallback(MapCustomCallback callback) {
		this.callback = callback;
	}

	/**
	 * max_colonna and max_fila give the grid size. Values below 1 become 1, so the cell maths
	 * never divides by zero. Seats are placed now if the view has a width, otherwise in
	 * onSizeChanged.
	 */
	public void setMappa(ArrayList<SeatMap> seats, int max_colonna, int max_fila) {
		this.seats = seats;
		columns = Math.max(1, max_colonna);
		rows = Math.max(1, max_fila);
		placeSeats();
		requestLayout();
		invalidate();
	}

	/**
	 * Puts the seats selected before the view was recreated back in place of the fresh seats with
	 * the same idposto, so their booking state, fare and image are kept.
	 */
	public void reloadSelected(ArrayList<SeatMap> selected) {
		for (SeatMap s : selected) {
			for (int i = 0; i < seats.size(); i++) {
				if (seats.get(i).getPosto().get("idposto").equals(s.getPosto().get("idposto"))) {
					// The kept seat takes the fresh seat's rect, which was computed for the
					// current size.
					s.setRect(seats.get(i).getRect());
					seats.set(i, s);
				}
			}
		}
		invalidate();
	}

	public void updateSeatImage(SeatMap seat, Drawable img, float price, boolean booking, String idbiglietto) {
		seat.setImage(img);
		seat.price = price;
		seat.isBooking = booking;
		seat.idbiglietto = idbiglietto;
		invalidate();
	}

	/**
	 * Largest square that fits the width per column and, when a height is known, the height per
	 * row; never below 1. Example: 300 px wide, 10 columns, no padding gives 30 px cells.
	 */
	private int cellSize(int width, int height) {
		int cell = (width - getPaddingLeft() - getPaddingRight()) / columns;
		if (height > 0)
			cell = Math.min(cell, (height - getPaddingTop() - getPaddingBottom()) / rows);
		return Math.max(1, cell);
	}

	private void placeSeats() {
		if (getWidth() <= 0)
			return;
		int cell = cellSize(getWidth(), getHeight());
		// Centres the grid horizontally. With 300 px, 10 columns and 28 px cells, 20 px are left
		// over, so the grid starts 10 px in.
		int left = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - cell * columns) / 2;
		for (SeatMap s : seats) {
			// colonna and riga must parse as integers after trimming; otherwise
			// NumberFormatException is thrown.
			int x = left + (Integer.parseInt(s.getPosto().get("colonna").trim()) - 1) * cell;
			int y = getPaddingTop() + (Integer.parseInt(s.getPosto().get("riga").trim()) - 1) * cell;
			s.setRect(new Rect(x, y, x + cell, y + cell));
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		// With no width limit, each column gets 32 dp.
		if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED)
			width = columns * (int) (32 * getResources().getDisplayMetrics().density) + getPaddingLeft() + getPaddingRight();
		// A height of 0 makes the cell depend on the width only. The height then wraps the rows
		// unless the parent's spec fixes it.
		int cell = cellSize(width, 0);
		int height = rows * cell + getPaddingTop() + getPaddingBottom();
		setMeasuredDimension(width, resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		placeSeats();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		for (SeatMap s : seats) {
			Rect r = s.getRect();
			if (r == null || s.getImage() == null)
				continue;
			// A small gap between seats, except where the two halves of a love seat meet.
			int gap = r.width() / 10;
			// A right half (isDx) gets no left gap and a left half (isSx) no right gap. With 30 px
			// cells the gap is 3 px.
			s.getImage().setBounds(r.left + (s.getIsDx() ? 0 : gap), r.top + gap, r.right - (s.getIsSx() ? 0 : gap), r.bottom - gap);
			s.getImage().draw(canvas);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Only the finger lift selects. Returning true for every event keeps the DOWN, so the UP
		// is delivered.
		if (event.getAction() == MotionEvent.ACTION_UP) {
			for (SeatMap s : seats) {
				if (s.getRect() != null && s.getRect().contains((int) event.getX(), (int) event.getY())) {
					if ("0".equals(s.getStatus()) && callback != null)
						callback.onPostoSelected(s);
					// Stops at the first seat hit, free or not; taps on taken seats do nothing.
					break;
				}
			}
			// Keeps click listeners and accessibility in step with the touch handling.
			performClick();
		}
		return true;
	}
}
