/*
 * A FrameLayout that offers every touch event to its hosting Context first, which must implement
 * MapTouchEvent; only events that callback does not consume continue through normal dispatch to
 * child views.
 */
package selberel.kme;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

public class TouchableWrapper extends FrameLayout 
{
    public TouchableWrapper(Context context) 
    {
        super(context);
        ConstructorHelper( context );
    }
    public TouchableWrapper(Context context, AttributeSet attrs) 
    {
        super(context, attrs);
        ConstructorHelper( context );
    }
    public TouchableWrapper(Context context, AttributeSet attrs, int defStyle) 
    {
        super(context, attrs, defStyle);
        ConstructorHelper( context );
    }
    
    private void ConstructorHelper ( Context context ) 
    {
    	try
    	{
    		// A failed cast aborts construction with a message naming the context, instead of
    		// failing at the first touch.
    		mapTouchEvent = (MapTouchEvent)context;
    	}
    	catch (ClassCastException e)
    	{
    		throw new ClassCastException(context.toString() + " must implement MapTouchEvent");
    	}
    }
    
  //interface for delegating the touch events to the maps
    public interface MapTouchEvent 
    {
	  public boolean onMapTouchEvent (MotionEvent ev);
	}
    
    private MapTouchEvent mapTouchEvent;
    
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) 
    {
    	// True from the callback consumes the event so children never see it; false passes it to
    	// normal dispatch.
    	if(!mapTouchEvent.onMapTouchEvent(event))
    	{
    		return super.dispatchTouchEvent(event);
    	}
    	return true;
    }
}
