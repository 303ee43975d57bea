package com.talbetix.android.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * RelativeLayout that is measured with its width spec for both dimensions, so its height always
 * matches its width.
 */
public class SquareGridView extends RelativeLayout {
	//constructor
	public SquareGridView(Context c){
		super(c);
	}
	
	public SquareGridView(Context c, AttributeSet attrs){
		super(c,attrs);
	}
	
	public SquareGridView(Context c, AttributeSet attrs, int defStyle){
		super(c, attrs, defStyle);
	}
	
	//onMeasure method takes two params, which are layout width/height
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec){
		//use the width spec for both dimensions to keep the view square
		super.onMeasure(widthMeasureSpec, widthMeasureSpec);
	}
}
