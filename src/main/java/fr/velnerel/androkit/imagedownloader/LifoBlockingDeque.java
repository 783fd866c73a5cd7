/*
 * Makes a blocking deque serve last-in first-out: the insertion methods overridden here put each
 * element at the head, which is also where take and poll read, so the newest element is served
 * first.
 */
package fr.velnerel.androkit.imagedownloader;

import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

/**
 * File d'attente dont le dernier élément ajouté est le premier servi
 */
public class LifoBlockingDeque<E> extends LinkedBlockingDeque<E> {

    private static final long serialVersionUID = -4114786347960826192L;

    @Override
    public boolean offer(E e) {
        return super.offerFirst(e);
    }

    @Override
    public boolean offer(E e, long timeout, TimeUnit unit) throws InterruptedException {
        return super.offerFirst(e, timeout, unit);
    }

    @Override
    public boolean add(E e) {
        // addFirst throws when the deque is full, so reaching the return means the element was
        // added.
        super.addFirst(e);
        return true;
    }

    @Override
    public void put(E e) throws InterruptedException {
        super.putFirst(e);
    }
}
