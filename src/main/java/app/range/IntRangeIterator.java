/*
 * Yields an arithmetic int progression from first to last inclusive by step. It keeps the next
 * value and a hasNext flag, and recognises the final element by equality with last, so last must
 * be reachable from first in whole steps.
 */
package app.range;

import java.util.NoSuchElementException;

import kotlin.collections.IntIterator;

public final class IntRangeIterator extends IntIterator {
    private final int end;
    private final int step;
    private boolean hasNext;
    private int next;

    public IntRangeIterator(int first, int last, int step) {
        this.step = step;
        this.end = last;
        boolean z = true;
        // A positive step needs first <= last, any other step first >= last; otherwise the
        // progression is empty and next is parked at last.
        if (step > 0) {
            if (first > last) {
                z = false;
            }
        } else {
            if (first < last) {
                z = false;
            }
        }
        this.hasNext = z;
        this.next = this.hasNext ? first : last;
    }

    @Override
    public int nextInt() {
        int next = this.next;
        // Reaching end returns it once and clears hasNext, and a further call throws; for example,
        // 1 to 7 by 3 yields 1, 4, 7.
        if (next == this.end) {
            if (this.hasNext) {
                this.hasNext = false;
            } else {
                throw new NoSuchElementException();
            }
        } else {
            this.next = next + this.step;
        }
        return next;
    }

    @Override
    public boolean hasNext() {
        return this.hasNext;
    }
}
