/*
 * Logs the native heap figures from Android's Debug class whenever they differ from the previous
 * call, plus Java allocation counts. The static LogMemory and LogJavaMemory forward to the last
 * constructed instance, so the constructor must run first. The fields keep the last seen values;
 * logCall counts every call, and logNum counts only the calls that found a change.
 */
package selberel.kme;

import android.os.Debug;
import android.util.Log;

public class MemoryTracker {

	long nativeHeap = 0;
	long nativeHeapFree = 0;
	long nativeHeapAlloc = 0;
	
	final String RENDER_MEM_TAG = "Memory";
    final boolean LOG_MEMORY = true;
    long logNum = 0;
    
    long logCall =0;
    
    public static MemoryTracker instanceOf;    
    
	MemoryTracker()
	{
		instanceOf = this;
	}    
    
	public static void LogMemory(String from)
	{
		instanceOf.logMemory(from);
	}
	public static void LogJavaMemory()
	{
		instanceOf.logJavaMemory();
	}	
	
    public void logJavaMemory()
    {
    	if (LOG_MEMORY) 
        {
    		long allocCount = Debug.getGlobalAllocCount();
    		long allocSize = Debug.getGlobalAllocSize();
    		
    		// The global counts stay zero unless allocation counting has been started, so nothing
    		// is logged in that case.
    		if(allocCount != 0)
    			Log.w(RENDER_MEM_TAG, "Java Allocs "  + allocCount + " For size " + allocSize);
        }
    	
    	
    }    
	
    public void logMemory(String from)
    {
    	
    	if (LOG_MEMORY) 
        {
    	
        	long tempnativeHeap = Debug.getNativeHeapSize();
        	long tempnativeHeapFree = Debug.getNativeHeapFreeSize();
        	long tempnativeHeapAlloc = Debug.getNativeHeapAllocatedSize();
        	
        	logCall++;
        	
        	boolean log = false;
   	
        	// The fields start at 0, so the first call logs every nonzero reading as a change from
        	// zero.
        	if(nativeHeap != tempnativeHeap)
        	{
        		log = true;
        		// Divides by 1000.0, so growth from 2,048,000 to 3,072,000 bytes logs as "1024.0K
        		// To 3072.0K".
        		Log.w(RENDER_MEM_TAG, "Native Heap Changed " + ((tempnativeHeap - nativeHeap) / 1000.0) + "K To " + (tempnativeHeap /1000.0) + "K");
        		nativeHeap = tempnativeHeap;
        	}
        	
        	if(nativeHeapFree != tempnativeHeapFree)
        	{
        		log = true;
        		Log.i(RENDER_MEM_TAG, "Native Free Heap Changed " + ((tempnativeHeapFree - nativeHeapFree) / 1000.0) + "K To " + (tempnativeHeapFree /1000.0) + "K");
        		nativeHeapFree = tempnativeHeapFree;
        	}        
			
        	if(nativeHeapAlloc != tempnativeHeapAlloc)
        	{
        		log = true;
        		Log.i(RENDER_MEM_TAG, "Native Alloc Heap Changed " + ((tempnativeHeapAlloc - nativeHeapAlloc) / 1000.0) + "K To " + (tempnativeHeapAlloc /1000.0) + "K");
        		nativeHeapAlloc = tempnativeHeapAlloc;
        	}
        	
        	// Adds one summary line naming the caller only when at least one figure changed.
        	if(log)
        	{
        		logNum++;
        		Log.d(RENDER_MEM_TAG, "^Log Number: " + logNum + " Log Calls: " + logCall + " From : " + from);
        	}
        }
    }	
	
	
}
