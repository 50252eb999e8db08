package com.torlerel.rt.core;

/**
 * Basic trace class. Trace records are passed to the tracer that has been set;
 * without a tracer they are dropped.
 * 
 */
public class Trace {

    /**
     * Null means tracing is off. Each trace call reads this field exactly once.
     */
    private static ITracer mTracer = null;
	
    /**
     * Sets a new tracer class. Use null to disable tracing
     * @param tracer tracer implementation or null
     */
    public static void setTracer(ITracer tracer) {
        // Takes effect for the next record. Calls already in progress finish with the tracer they
        // read.
        mTracer = tracer;
    }
    
    /**
     * Outputs a verbose trace record
     * @param tag trace tag
     * @param msg info message
     */
    public static void v(String tag, String msg) {
    	// Copy into a local first, so a setTracer(null) from another thread between the check and
    	// the call cannot raise a NullPointerException.
    	ITracer tracer = mTracer;
    	if(tracer != null) tracer.onVerboseTrace(tag, msg);
    }

    /**
     * Outputs a verbose trace record
     * @param tag trace tag
     * @param msg info message
     * @param e exception
     */
    public static void v(String tag, String msg, Throwable e) {
    	// Same single read as above. The throwable is passed through unchecked, so the tracer
    	// receives whatever the caller gave, including null.
    	ITracer tracer = mTracer;
    	if(tracer != null) tracer.onVerboseTrace(tag, msg, e);
    }

    /**
     * Outputs a debug trace record
     * @param tag trace tag
     * @param msg info message
     */
    public static void d(String tag, String msg) {
    	// Debug records follow the same copy-then-check pattern as verbose ones.
    	ITracer tracer = mTracer;
    	if(tracer != null) tracer.onDebugTrace(tag, msg);
    }

    /**
     * Outputs a debug trace record
     * @param tag trace tag
     * @param msg info message
     * @param e exception
     */
    public static void d(String tag, String msg, Throwable e) {
    	// Same copy-then-check pattern as above.
    	ITracer tracer = mTracer;
    	if(tracer != null) tracer.onDebugTrace(tag, msg, e);
    }

    /**
     * Outputs an info trace record
     * @param tag trace tag
     * @param msg info message
     */
    public static void i(String tag, String msg) {
    	// Info records follow the same pattern as above.
    	ITracer tracer = mTracer;
    	if(tracer != null) tracer.onInfoTrace(tag, msg);
    }

    /**
     * Outputs an info trace record
     * @param tag trace tag
     * @param msg info message
     * @param e exception
     */
    public static void i(String tag, String msg, Throwable e) {
    	// Same copy-then-check pattern as above.
    	ITracer tracer = mTracer;
    	if(tracer != null) tracer.onInfoTrace(tag, msg, e);
    }

    /**
     * Outputs a warning trace record
     * @param tag trace tag
     * @param msg info message
     */
    public static void w(String tag, String msg) {
    	// Warning records follow the same pattern as above.
    	ITracer tracer = mTracer;
    	if(tracer != null) tracer.onWarningTrace(tag, msg);
    }

    /**
     * Outputs a warning trace record
     * @param tag trace tag
     * @param msg info message
     * @param e exception
     */
    public static void w(String tag, String msg, Throwable e) {
    	// Same copy-then-check pattern as above.
    	ITracer tracer = mTracer;
    	if(tracer != null) tracer.onWarningTrace(tag, msg, e);
    }

    /**
     * Outputs an error trace record
     * @param tag trace tag
     * @param msg info message
     */
    public static void e(String tag, String msg) {
    	// Error records follow the same pattern as above.
    	ITracer tracer = mTracer;
    	if(tracer != null) tracer.onErrorTrace(tag, msg);
    }

    /**
     * Outputs an error trace record
     * @param tag trace tag
     * @param msg info message
     * @param e exception
     */
    public static void e(String tag, String msg, Throwable e) {
    	// Same copy-then-check pattern as above. Note that the parameter named e shadows the
    	// method name only, not any field.
    	ITracer tracer = mTracer;
    	if(tracer != null) tracer.onErrorTrace(tag, msg, e);
    }


    /**
     * Interface for tracer.
     *
     */
    public interface ITracer {
    	
    	/**
    	 * Callback for verbose trace records
    	 * @param tag trace tag
    	 * @param logMessage info message
    	 */
    	public void onVerboseTrace(String tag, String logMessage);
    	
    	/**
    	 * Callback for verbose trace records
    	 * @param tag trace tag
    	 * @param logMessage info message
    	 * @param tr exception
    	 */
    	public void onVerboseTrace(String tag, String logMessage, Throwable tr);
    	
    	/**
    	 * Callback for debug trace records
    	 * @param tag trace tag
    	 * @param logMessage info message
    	 */
    	public void onDebugTrace(String tag, String logMessage);
    	
    	/**
    	 * Callback for debug trace records
    	 * @param tag trace tag
    	 * @param logMessage info message
    	 * @param tr exception
    	 */
    	public void onDebugTrace(String tag, String logMessage, Throwable tr);
    	
    	/**
    	 * Callback for info trace records
    	 * @param tag trace tag
    	 * @param logMessage info message
    	 */
    	public void onInfoTrace(String tag, String logMessage);
    	
    	/**
    	 * Callback for info trace records
    	 * @param tag trace tag
    	 * @param logMessage info message
    	 * @param tr exception
    	 */
    	public void onInfoTrace(String tag, String logMessage, Throwable tr);
    	
    	/**
    	 * Callback for warning trace records
    	 * @param tag trace tag
    	 * @param logMessage info message
    	 */
    	public void onWarningTrace(String tag, String logMessage);
    	
    	/**
    	 * Callback for warning trace records
    	 * @param tag trace tag
    	 * @param logMessage info message
    	 * @param tr exception
    	 */
    	public void onWarningTrace(String tag, String logMessage, Throwable tr);
    	
    	/**
    	 * Callback for error trace records
    	 * @param tag trace tag
    	 * @param logMessage info message
    	 */
    	public void onErrorTrace(String tag, String logMessage);
    	
    	/**
    	 * Callback for error trace records
    	 * @param tag trace tag
    	 * @param logMessage info message
    	 * @param tr exception
    	 */
    	public void onErrorTrace(String tag, String logMessage, Throwable tr);
    }
    
    /**
     * Tracer implementation that outputs all records to the sys out.
     *  
     */
    public static class SystemOutTracer implements ITracer {
    	
    	/*
    	 * (non-Javadoc)
    	 * @see com.torlerel.rt.core.Trace.ITracer#onVerboseTrace(java.lang.String, java.lang.String)
    	 */
    	public void onVerboseTrace(String tag, String logMessage) {
    		// Each line is prefixed with a one-letter level marker: v, d, i, w or e.
    		System.out.println("[v] " + tag + ": " + logMessage);
    	}

    	/*
    	 * (non-Javadoc)
    	 * @see com.torlerel.rt.core.Trace.ITracer#onVerboseTrace(java.lang.String, java.lang.String, java.lang.Throwable)
    	 */
    	public void onVerboseTrace(String tag, String logMessage, Throwable tr) {
    		// The exception may be null; its lines are then skipped.
    		System.out.println("[v] " + tag + ": " + logMessage);
    		// The message line is skipped when the exception has none, so no literal "null" is
    		// printed.
    		if(tr != null && tr.getMessage() != null) System.out.println(tr.getMessage());
    		// printStackTrace writes to System.err, so the trace text and the stack may appear out
    		// of order in combined output.
    		if(tr != null) tr.printStackTrace();
    	}

    	/*
    	 * (non-Javadoc)
    	 * @see com.torlerel.rt.core.Trace.ITracer#onDebugTrace(java.lang.String, java.lang.String)
    	 */
    	public void onDebugTrace(String tag, String logMessage) {
    		System.out.println("[d] " + tag + ": " + logMessage);
    	}

    	/*
    	 * (non-Javadoc)
    	 * @see com.torlerel.rt.core.Trace.ITracer#onDebugTrace(java.lang.String, java.lang.String, java.lang.Throwable)
    	 */
    	public void onDebugTrace(String tag, String logMessage, Throwable tr) {
    		// Same layout as the verbose variant, with the [d] marker.
    		System.out.println("[d] " + tag + ": " + logMessage);
    		if(tr != null && tr.getMessage() != null) System.out.println(tr.getMessage());
    		if(tr != null) tr.printStackTrace();
    	}

    	/*	
    	 * (non-Javadoc)
    	 * @see com.torlerel.rt.core.Trace.ITracer#onInfoTrace(java.lang.String, java.lang.String)
    	 */
    	public void onInfoTrace(String tag, String logMessage) {
    		System.out.println("[i] " + tag + ": " + logMessage);
    	}

    	/*
    	 * (non-Javadoc)
    	 * @see com.torlerel.rt.core.Trace.ITracer#onInfoTrace(java.lang.String, java.lang.String, java.lang.Throwable)
    	 */
    	public void onInfoTrace(String tag, String logMessage, Throwable tr) {
    		// Same layout as the verbose variant, with the [i] marker.
    		System.out.println("[i] " + tag + ": " + logMessage);
    		if(tr != null && tr.getMessage() != null) System.out.println(tr.getMessage());
    		if(tr != null) tr.printStackTrace();
    	}

    	/*	
    	 * (non-Javadoc)
    	 * @see com.torlerel.rt.core.Trace.ITracer#onWarningTrace(java.lang.String, java.lang.String)
    	 */
    	public void onWarningTrace(String tag, String logMessage) {
    		System.out.println("[w] " + tag + ": " + logMessage);
    	}

    	/*
    	 * (non-Javadoc)
    	 * @see com.torlerel.rt.core.Trace.ITracer#onWarningTrace(java.lang.String, java.lang.String, java.lang.Throwable)
    	 */
    	public void onWarningTrace(String tag, String logMessage, Throwable tr) {
    		// Same layout as the verbose variant, with the [w] marker.
    		System.out.println("[w] " + tag + ": " + logMessage);
    		if(tr != null && tr.getMessage() != null) System.out.println(tr.getMessage());
    		if(tr != null) tr.printStackTrace();
    	}

    	/*	
    	 * (non-Javadoc)
    	 * @see com.torlerel.rt.core.Trace.ITracer#onErrorTrace(java.lang.String, java.lang.String)
    	 */
    	public void onErrorTrace(String tag, String logMessage) {
    		System.out.println("[e] " + tag + ": " + logMessage);
    	}

    	/*
    	 * (non-Javadoc)
    	 * @see com.torlerel.rt.core.Trace.ITracer#onErrorTrace(java.lang.String, java.lang.String, java.lang.Throwable)
    	 */
    	public void onErrorTrace(String tag, String logMessage, Throwable tr) {
    		// Same layout as the verbose variant, with the [e] marker.
    		System.out.println("[e] " + tag + ": " + logMessage);
    		if(tr != null && tr.getMessage() != null) System.out.println(tr.getMessage());
    		if(tr != null) tr.printStackTrace();
    	}

    }
}
