package com.google.android.gms.b;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

@gb
public class cm implements Iterable<cl_2> {
    /**
     * Duplicates are allowed; remove drops only the first equal entry.
     */
    private final List<cl_2> a = new LinkedList<>();

    /**
     * Linear search that matches requests by reference, not equals(). Returns the first match or
     * null.
     */
    private cl_2 c(ii adRequest) {
        Iterator<cl_2> it = com.google.android.gms.ads.internal.s.t().iterator();
        cl_2 queuedTask;
        do {
            if (!it.hasNext()) {
                queuedTask = null;
                break;
            }
            queuedTask = it.next();
        } while (queuedTask.a != adRequest);
        return queuedTask;
    }

    public void a(cl_2 queuedTask) {
        this.a.add(queuedTask);
    }

    /**
     * Returns false and does nothing when no task holds this request.
     */
    public boolean a(ii adRequest) {
        cl_2 findTask = c(adRequest);
        if (findTask == null) {
            return false;
        }
        findTask.b.b();
        return true;
    }

    public void b(cl_2 queuedTask) {
        this.a.remove(queuedTask);
    }

    /**
     * True when a task holds this exact request object.
     */
    public boolean b(ii adRequest) {
        return c(adRequest) != null;
    }

    public Iterator<cl_2> iterator() {
        return this.a.iterator();
    }
}
