/*
 * Shows one of two caller-supplied layouts in a single PopupWindow, centred across the screen and
 * placed directly above or below an anchor view. The constructor reads the screen size and
 * configures the window once. Each showNear call then picks a layout by which half of the screen
 * the anchor is in, measures it, places it with computeX and computeY, and shows it.
 */
package brirovel.marksix;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

public class AnchoredPopup
{

	private Context context;
	private PopupWindow popupWindow;
	private RelativeLayout popupAbove;
	private RelativeLayout popupBelow;
	private WindowManager windowManager;
	/**
	 * Read only once, in the constructor, so later display size changes are not seen here.
	 */
	private int screenWidth;
	private int screenHeight;
	
	public AnchoredPopup(Context c, int animation, RelativeLayout above, RelativeLayout below) 
	{
		windowManager = (WindowManager) c.getSystemService(Context.WINDOW_SERVICE);
		context = c;
		popupAbove = above;
		popupBelow = below;
		measureScreen();
		setupPopup(animation);
	}
	
	/**
	 * Only the two widths are used, so the popup is centred on the screen: with screen width 1080
	 * and popup width 400, x = 540 - 200 = 340.
	 */
	private int computeX(View anchor, Rect anchorRect, int popupWidth, int screenWidth)
	{
		return screenWidth / 2 - popupWidth / 2;
	}
	
	private int computeY(Rect anchorRect, int popupHeight, boolean isAbove)
	{
		// With anchor top 200, bottom 300 and popup height 150, above gives y = 50. Otherwise the
		// popup's top lines up with the anchor's bottom, giving y = 300.
		return isAbove ? anchorRect.top - popupHeight : anchorRect.bottom;
	}
	
	private void setupPopup(int animation)
	{
		popupWindow = new PopupWindow(context);
		popupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		popupWindow.setTouchable(true);
		popupWindow.setFocusable(true);
		popupWindow.setOutsideTouchable(true);
		popupWindow.setBackgroundDrawable( new ColorDrawable( Color.TRANSPARENT ) );
		popupWindow.setAnimationStyle(animation);
		
		// ACTION_OUTSIDE closes the popup and consumes the event; any other event returns false
		// and goes on to the content view.
		popupWindow.setTouchInterceptor(new View.OnTouchListener() 
		{
		   public boolean onTouch(View v, MotionEvent event)
		   {
		     if(event.getAction() == MotionEvent.ACTION_OUTSIDE)
		     {
		       popupWindow.dismiss();
		       return true;
		     }
		     return false;
		   }
		});
	}
	
	private void measureScreen()
	{
		Display display = windowManager.getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		screenWidth = size.x;
		screenHeight = size.y;
	}
	
	public void showNear(View anchor) 
	{
		try
		{
			int location[] = new int[2];
			anchor.getLocationOnScreen(location);
			Rect anchorRect = new Rect(location[0], 
					location[1], 
					location[0] + anchor.getWidth(), 
					location[1] + anchor.getHeight());
	
			boolean isAbove = true;
			// The anchor's top edge decides the side. With screen height 1920, a top of 800 is
			// under 960, so the below layout is used.
			if (location[1] < screenHeight / 2)
			{
				isAbove = false;
			}
			
			RelativeLayout containerView = isAbove ? popupAbove : popupBelow;
			if (containerView.getLayoutParams() == null)
				containerView.setLayoutParams(new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.WRAP_CONTENT, 
						ViewGroup.LayoutParams.WRAP_CONTENT));
			
			// Measuring with UNSPECIFIED lets the layout report its natural size, which computeX
			// and computeY need before the popup is shown.
			containerView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
			
			int yPos = computeY(anchorRect, containerView.getMeasuredHeight(), isAbove);
			int xPos = computeX(anchor, anchorRect, containerView.getMeasuredWidth(), screenWidth);
		
			popupWindow.setContentView(containerView);
			// Dismissing first lets a repeat call show the new content at the new position,
			// because PopupWindow does not re-show a window that is already open.
			popupWindow.dismiss();
			popupWindow.showAtLocation(anchor, Gravity.NO_GRAVITY, xPos, yPos);
		}
		catch (Exception e)
		{
			// Any failure is only printed, and the popup is then simply not shown.
			e.printStackTrace();
		}
	} 
	

}
