/*
 * Base for tool threads: a subclass implements execute() and reports progress by appending lines
 * to a log list, and each append fires an optional callback. The constructor numbers each instance
 * from a static counter. Subclasses set the status and failure fields, and isRunning reads status
 * 1 as running. writeLog copies the collected lines to a stream or writer.
 */
package com.fenvedex;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.StringTokenizer;

public
abstract class ToolThread extends Thread {

    // Log lines
    protected ArrayList m_log = new ArrayList(32);

    /**
     * Set once from lastId in the constructor; unrelated to Thread.getId.
     */
    protected int toolId;

    // Callbacks
    protected Runnable m_logInvoker;
    protected Runnable m_endInvoker;

    // Tool Status and Failure
    protected int m_status;
    protected Throwable exception;

    // The number of the last tool thread made, so that each thread shows its own.
    private static int lastId;

    public
    ToolThread() {
        // Locks on the class because lastId is static and threads may be constructed concurrently;
        // the first thread gets 1.
        synchronized (ToolThread.class) {
            setId(++lastId);
        }
    }

    public void invokeOnLogChange(Runnable r) {
        m_logInvoker = r;
    }

    public void invokeOnFinish(Runnable r) {
        m_endInvoker = r;
    }

    public
    abstract void execute();

    public boolean isRunning() {
        // Status 1 means running
        return m_status == 1;
    }

    public
    ArrayList getLog() {
        return m_log;
    }

    public
    Throwable getException() {
        return exception;
    }

    public
    void writeLog(OutputStream os) throws IOException {
        // The OutputStreamWriter uses the platform default charset; the stream is flushed but not
        // closed.
        writeLog(new OutputStreamWriter(os));
    }

    public
    void writeLog(Writer out) {
        PrintWriter pw = new PrintWriter(
            new BufferedWriter(out));

        int ix, size = m_log.size();

        for (ix = 0; ix < size; ++ix) {
            pw.println(m_log.get(ix));
        }

        pw.flush();
    }

    protected
    void setId(int toolId) {
        this.toolId = toolId;
    }

    protected
    int getToolId() {
        return toolId;
    }

    protected
    void writeExceptionToLog(Throwable e) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);

        e.printStackTrace(pw);

        // Splitting on CR and LF drops empty lines and makes each stack frame its own log entry,
        // and each entry fires m_logInvoker.
        StringTokenizer tk = new StringTokenizer(
            sw.toString(), "\r\n");

        while (tk.hasMoreTokens()) {
            // Replace tabs with spaces
            String str = tk.nextToken().replace('\t', ' ');
            appendLog(str);
        }
    }

    protected
    void appendLog(String item) {
        m_log.add(item);
        // The callback runs synchronously on the appending thread, after the line has been added.
        if (m_logInvoker != null) {
            m_logInvoker.run();
        }
    }
}
