package com.dalmeria.inevent.content;

/**
 * A schedule entry (a lecture or a meeting); entries sort by their date, in seconds.
 */
public abstract class SortableModel extends AbstractModel implements Comparable<SortableModel> {

    public abstract long getDate();

    @Override
    public int compareTo(SortableModel another) {
        long date = getDate();
        long anotherDate = another.getDate();
        return date < anotherDate ? -1 : (date == anotherDate ? 0 : 1);
    }
}
