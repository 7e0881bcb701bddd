/*
 * Holds a linked list of cl elements that callers add, remove and iterate, and looks up a match
 * for an ii argument by reference identity in the sequence returned by s.t().
 */
package com.google.android.gms.b;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

@gb
public class cm implements Iterable<cl> {
    private final List<cl> a = new LinkedList<>();

    /**
     * Walks the iterator of s.t(), not this list, returning the first element whose field a is the
     * same reference as adRequest, or null once it runs out.
     */
    private cl c(ii adRequest) {
        Iterator<cl> it = com.google.android.gms.ads.internal.s.t().iterator();
        cl queuedTask;
        do {
            if (!it.hasNext()) {
                queuedTask = null;
                break;
            }
            queuedTask = it.next();
        } while (queuedTask.a != adRequest);
        return queuedTask;
    }

    public void a(cl queuedTask) {
        this.a.add(queuedTask);
    }

    /**
     * Returns false when nothing matches; otherwise calls b() on the match's field b and returns
     * true.
     */
    public boolean a(ii adRequest) {
        cl task = c(adRequest);
        if (task == null) {
            return false;
        }
        task.b.b();
        return true;
    }

    public void b(cl queuedTask) {
        this.a.remove(queuedTask);
    }

    /**
     * Uses the same search as above but calls nothing on the match.
     */
    public boolean b(ii adRequest) {
        return c(adRequest) != null;
    }

    public Iterator<cl> iterator() {
        return this.a.iterator();
    }
}
