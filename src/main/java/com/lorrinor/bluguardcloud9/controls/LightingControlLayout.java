/*
 * Arranges children in rows that all hold the same count, with fixed gaps, and centres the content
 * horizontally. onMeasure sets how many children fit in a row and the width they take, stores both
 * in fields, and onLayout reuses them, so layout depends on a prior measure. Every row is spaced
 * by the first child's height.
 */
package com.lorrinor.bluguardcloud9.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

public class LightingControlLayout extends ViewGroup {
	
	private static final int VERTICAL_SPACING = 20;
	private static final int HORIZONTAL_SPACING = 10;
	/**
	 * Stays at least 1 whenever there are children, because the first child is always counted.
	 */
	private int childPerRow;
	/**
	 * Width taken by the counted children including gaps, used by onLayout to centre; the local of
	 * the same name in onMeasure shadows it.
	 */
	private int contentWidth;
	
	public LightingControlLayout(Context context) {
		super(context);
	}
	
	public LightingControlLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public LightingControlLayout(Context context, AttributeSet attrs, int  defStyle) {
		super(context, attrs, defStyle);
	}
	
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int contentWidth = MeasureSpec.getSize(widthMeasureSpec);
		int contentHeight = MeasureSpec.getSize(heightMeasureSpec);
		// Example: content 300, children 80 wide: offsets 100, 190, 280, then 280+80+10=370 > 300,
		// so 3 per row.
		int elementOffset = HORIZONTAL_SPACING;
		int childCount = getChildCount();
		
		childPerRow = 0;
		
		/* count max column */
		for(int i = 0; i < childCount; i++) {
			View v = getChildAt(i);
			measureChild(v, widthMeasureSpec, heightMeasureSpec);
			// The first child always starts a row, even when it is wider than the content.
			if (i == 0 || elementOffset + v.getMeasuredWidth() + HORIZONTAL_SPACING <= contentWidth) {
				elementOffset += v.getMeasuredWidth() + HORIZONTAL_SPACING;
				childPerRow++;
			}
		}
		
		/* get the total height */
		int rowHeight = childCount > 0 ? getChildAt(0).getMeasuredHeight() : 0;
		// Top and bottom gaps plus the first row.
		int totalHeight = VERTICAL_SPACING + VERTICAL_SPACING +rowHeight; 
		
		for(int i = 0; i < childCount; i++) {
			// A row that the last child completes is already counted above.
			if((i + 1) % childPerRow == 0 && i + 1 < childCount) {
				totalHeight += getChildAt(i).getMeasuredHeight() + VERTICAL_SPACING; 
			}
		}
		
		this.contentWidth = elementOffset;
		
		contentWidth = Math.max(contentWidth, elementOffset);
		contentHeight = Math.max(contentHeight, totalHeight);
		setMeasuredDimension(
				resolveSize(contentWidth, widthMeasureSpec),
				resolveSize(contentHeight, heightMeasureSpec)
		);
	}
	
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		/* align center horizontal */
		int offsetWidth = (getMeasuredWidth() - this.contentWidth) / 2;
		int childCount = getChildCount();
		int initX = offsetWidth + HORIZONTAL_SPACING;
		int initY = VERTICAL_SPACING;
		int currentX = initX;
		int currentY = initY;
		int rowHeight = childCount > 0 ? getChildAt(0).getMeasuredHeight() : 0;
		for(int i = 0; i < childCount; i++) {
			View v = getChildAt(i);
			int width = v.getMeasuredWidth();
			int height = v.getMeasuredHeight();
			v.layout(currentX, currentY, currentX + width, currentY + height);
			// After each childPerRow-th child, drop one row height plus gap and return to the left
			// edge.
			if((i + 1) % childPerRow == 0) {
				currentY += (rowHeight + VERTICAL_SPACING);
				currentX = initX;
			} else {
				currentX += width + HORIZONTAL_SPACING;
			}
		}
	} 
}
